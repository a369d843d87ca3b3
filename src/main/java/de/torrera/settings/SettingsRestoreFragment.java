/*
 * Offers one button that restores store purchases. onClick first passes a network check in SZApp,
 * then clears the abo's Google Play state and calls restoreManagedItemsFromStore. The outcome
 * arrives as one of four events registered in onResume, and uiEvent answers each with its own OK
 * dialog. onActivityResult repeats the click for request code 1000 with result code 403.
 */
package de.torrera.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.model.tracking.c1sdk.C1;

public class SettingsRestoreFragment extends SettingsBaseContentFragment implements View.OnClickListener, EvReceiver {

    private View mRestoreBtn;

    public SettingsRestoreFragment() {}

    @Override
    protected String getTitle() {
        return this.getString(R.string.settingsRestore);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Replaying the click runs the network check again before restoring.
        if (requestCode == 1000 && resultCode == 403) {
            mRestoreBtn.performClick();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mRestoreBtn) {
            // When the check returns false, the restore is not started. The fragment itself is
            // passed to the check.
            if (!SZApp.get().checkNetworkMonitor(getFragmentManager(), this, null, true, null)) {
                return;
            }

            // Clearing comes before the restore call, so the restore does not build on earlier
            // Google Play state.
            App.get().abo().clearGooglePlay();
            App.get().restoreManagedItemsFromStore();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.settings_restore_fragment, container, false);

        mRestoreBtn = ret.findViewById(R.id.settingsRestoreStartBtn);
        mRestoreBtn.setOnClickListener(this);

        return ret;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Success, success without payments, failure without an account and plain failure each map
        // to a dialog in uiEvent.
        EV.register("evPayLibRestoreSuccess", this);
        EV.register("evPayLibRestoreSuccessNoPayments", this);
        EV.register("evPayLibRestoreFailedNoAccount", this);
        EV.register("evPayLibRestoreFailed", this);

        SZApp.get().getGA().trackScreen(getActivity(), "einstellungen_wiederherstellen", getClass().getName());
        C1.get().trackEvent("kiosk");
    }


    @Override
    public boolean uiEvent(String type, Object payload) {
        // Returns false when detached or when the type is null. Each of the four restore outcomes
        // shows its dialog and returns true. Other events return true only while the fragment is
        // resumed and visible.
        if (!isAdded()) {
            return false;
        }

        if (type == null) {
            return false;
        }

        if (type.equals("evPayLibRestoreSuccess")) {
            getMainActivity().showMsgOkDialog(0,  R.string.abo_restore_comlpeted, R.string.ok, null);
            return true;
        } else if (type.equals("evPayLibRestoreFailed")) {
            getMainActivity().showMsgOkDialog(0,  R.string.abo_restore_failed, R.string.ok, null);
            return true;
        } else if (type.equals("evPayLibRestoreFailedNoAccount")) {
            getMainActivity().showMsgOkDialog(0,  R.string.abo_restore_failed_no_account, R.string.ok, null);
            return true;
        } else if (type.equals("evPayLibRestoreSuccessNoPayments")) {
            getMainActivity().showMsgOkDialog(0,  R.string.abo_restore_comlpeted_no_payments, R.string.ok, null);
            return true;
        }

        return isResumed() && isVisible();
    }
}
