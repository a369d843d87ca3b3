/*
 * One checkable row stores the "htmlReaderStickyToc" preference. updateState reads it on each
 * resume, and onClick toggles the row, commits the new value and tracks "on" or "off". The section
 * title is hidden while a navigation fragment reports navigation disabled.
 */
package de.torrera.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.model.tracking.c1sdk.C1;

public class SettingsTocFragment extends SettingsBaseContentFragment implements View.OnClickListener {

    private CheckedTextView tocCheckBox;
    private TextView tocTitle;

    public SettingsTocFragment() {
        super();
    }

    private void updateState() {
        // A missing key reads as true, so the row starts checked until the user turns it off.
        tocCheckBox.setChecked(App.getPreferences().getBoolean("htmlReaderStickyToc", true));
        tocCheckBox.setEnabled(true);
    }

    @Override
    protected String getTitle() {
        return this.getString(R.string.settingsTocTitle);
    }

    @Override
    public void onClick(View v) {
        if (v == this.tocCheckBox) {
            // The row is toggled first and its new state is then written, so the preference, the
            // row and the tracked label agree.
            this.tocCheckBox.toggle();
            // commit writes synchronously, so the value is stored before the tracking call.
            App.editPreferences().putBoolean("htmlReaderStickyToc", this.tocCheckBox.isChecked()).commit();

            SZApp.get().getGA().trackEvent("inhaltsverzeichnis", this.tocCheckBox.isChecked() ? "on" : "off");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.settings_toc_fragment, container, false);

        this.tocCheckBox = ret.findViewById(R.id.settingsTocBtn);
        this.tocCheckBox.setOnClickListener(this);
        this.tocTitle = ret.findViewById(R.id.settingsTocTitle);

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.updateState();
        SZApp.get().getGA().trackScreen(getActivity(), "einstellungen_push_nachrichten", getClass().getName());
        C1.get().trackEvent("kiosk");

        // With no navigation fragment, the title stays visible.
        if (getNavigationFragment() != null && !getNavigationFragment().isNavigationEnabled()) {
            tocTitle.setVisibility(View.GONE);
        } else {
            tocTitle.setVisibility(View.VISIBLE);
        }
    }

}
