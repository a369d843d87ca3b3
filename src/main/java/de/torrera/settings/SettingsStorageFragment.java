/*
 * Shows one button that opens the storage manager's standard storage options dialog. onResume
 * enables the button only while the storage manager reports multiple file storage options, then
 * records screen tracking.
 */
package de.torrera.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.p4p.P4PStorageManager;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.model.tracking.c1sdk.C1;

public class SettingsStorageFragment extends SettingsBaseContentFragment implements View.OnClickListener {

    private View storageButton;

    public SettingsStorageFragment() {
    }

    @Override
    protected String getTitle() {
        return this.getString(R.string.settingsStorage);
    }

    @Override
    public void onClick(View v) {
        if (v == this.storageButton) {
            // The dialog is shown over the hosting activity.
            P4PStorageManager.get().showStandardStorageOptionsDialog(getActivity());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.settings_storage_fragment, container, false);

        this.storageButton = ret.findViewById(R.id.settingsStorageBtn);
        this.storageButton.setOnClickListener(this);

        return ret;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Evaluated on each resume rather than once in onCreateView, so the button follows the
        // storage manager's current answer.
        if (P4PStorageManager.get().multipleFileStorageOptionsAvailable()) {
            this.storageButton.setEnabled(true);
        } else {
            this.storageButton.setEnabled(false);
        }

        SZApp.get().getGA().trackScreen(getActivity(), "einstellungen_speicherplatz", getClass().getName());
        C1.get().trackEvent("kiosk");
    }
}
