/*
 * Shows five checkable rows, each tied to one push channel of DirectPushManager, and lets the user
 * subscribe to or unsubscribe from each channel. onCreateView wires every row to this fragment's
 * onClick. onResume paints the rows from the channel subscriptions and registers for
 * "evPushchannelsUpdate", whose handler repaints them the same way. A click toggles the row,
 * writes the new state to its channel and sends a tracking event, unless app notifications are
 * disabled in the system; then a dialog leading to the system notification settings is offered
 * instead. onPause asks the push manager to sync.
 */
package de.torrera.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.pushlib.DirectPushManager;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.model.tracking.c1sdk.C1;

public class SettingsPushFragment extends SettingsBaseContentFragment implements View.OnClickListener, EvReceiver {

    /**
     * These ids are the keys passed to DirectPushManager.get().getChannel, one per checkbox, and
     * updateState and onClick must use the same pairing.
     */
    public final static String PUSH_CHANNEL_ID_SZ_MON_THU = "3000";
    public final static String PUSH_CHANNEL_ID_SZ_FRI_SAT = "3001";
    public final static String PUSH_CHANNEL_ID_SZM = "3002";
    public final static String PUSH_CHANNEL_ID_SPO = "3003";
    public final static String PUSH_CHANNEL_ID_SA = "3004";

    private CheckedTextView mPushCheckboxSZMonThu;
    private CheckedTextView mPushCheckboxSZFriSat;
    private CheckedTextView mPushCheckboxSZM;
    private CheckedTextView mPushCheckboxSPO;
    private CheckedTextView mPushCheckboxSA;
    private TextView mSectionTitleTextView;

    public SettingsPushFragment() {
    }


    /**
     * Row enabling depends only on whether DirectPushManager.get() returns an instance. The
     * checked state also needs system notifications to be on; otherwise every row shows unchecked
     * whatever the stored subscription is.
     */
    private void updateState() {
        boolean pushManagerAvailable = DirectPushManager.get() != null;
        mPushCheckboxSZMonThu.setEnabled(pushManagerAvailable);
        mPushCheckboxSZFriSat.setEnabled(pushManagerAvailable);
        mPushCheckboxSZM.setEnabled(pushManagerAvailable);
        mPushCheckboxSPO.setEnabled(pushManagerAvailable);
        mPushCheckboxSA.setEnabled(pushManagerAvailable);

        // getContext() is used here; onResume, and uiEvent behind its isAdded guard, are the
        // callers.
        boolean systemNotifsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

        // The manager check comes first, so getChannel is never reached on a null manager. With
        // notifications off, the rows stay enabled but unchecked, so a tap still reaches onClick
        // and its settings dialog.
        if (pushManagerAvailable && systemNotifsEnabled) {
            mPushCheckboxSZMonThu.setChecked(DirectPushManager.get().getChannel(PUSH_CHANNEL_ID_SZ_MON_THU).isSubscribed());
            mPushCheckboxSZFriSat.setChecked(DirectPushManager.get().getChannel(PUSH_CHANNEL_ID_SZ_FRI_SAT).isSubscribed());
            mPushCheckboxSZM.setChecked(DirectPushManager.get().getChannel(PUSH_CHANNEL_ID_SZM).isSubscribed());
            mPushCheckboxSPO.setChecked(DirectPushManager.get().getChannel(PUSH_CHANNEL_ID_SPO).isSubscribed());
            mPushCheckboxSA.setChecked(DirectPushManager.get().getChannel(PUSH_CHANNEL_ID_SA).isSubscribed());
        } else {
            mPushCheckboxSZMonThu.setChecked(false);
            mPushCheckboxSZFriSat.setChecked(false);
            mPushCheckboxSZM.setChecked(false);
            mPushCheckboxSPO.setChecked(false);
            mPushCheckboxSA.setChecked(false);
        }
    }

    @Override
    protected String getTitle() {
        return this.getString(R.string.settingsPush);
    }

    @Override
    public void onClick(final View v) {
        // Only the checkable rows registered in onCreateView are handled; any other view is
        // ignored.
        if (!(v instanceof Checkable)) {
            return;
        }

        final Checkable vAsCheckable = (Checkable) v;
        boolean systemNotifsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        // With app notifications blocked in the system, the tap does not toggle anything. It
        // builds an intent for the app's notification settings page and shows a dialog whose
        // button starts that intent.
        if(!systemNotifsEnabled) {
            try {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From API 26 (O) the package goes in EXTRA_APP_PACKAGE; older releases get the
                // "app_package" and "app_uid" extras instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                } else {
                    i.putExtra("app_package", getContext().getPackageName());
                    i.putExtra("app_uid", getContext().getApplicationInfo().uid);
                }

                // The dialog listener captures the prepared intent and starts it only when the
                // user presses the dialog button.
                getMainActivity().showMsgOkDialog(0,  R.string.push_system_disabled, R.string.push_system_disabled_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(i);
                    }
                });

                // Returning leaves the row and its channel unchanged, so nothing is subscribed
                // while notifications are blocked.
                return;
            } catch (Throwable t) {
                // ignored, falls through to the regular toggle handling
            }
        }


        // Every branch toggles first and then reads isChecked, so the channel and the tracking
        // label both get the new state. For example, tapping an unchecked Mon–Thu row checks it,
        // subscribes channel "3000" and sends "SZ_WO_on".
        if (v == this.mPushCheckboxSZMonThu) { // SZ
            vAsCheckable.toggle();
            DirectPushManager.get()
                    .getChannel(PUSH_CHANNEL_ID_SZ_MON_THU)
                    .setSubscribed(vAsCheckable.isChecked());

            SZApp.get().getGA().trackEvent("push_einstellungen", vAsCheckable.isChecked()? "SZ_WO_on":"SZ_WO_off");
        } else if (v == this.mPushCheckboxSZFriSat) {
            vAsCheckable.toggle();
            DirectPushManager.get()
                    .getChannel(PUSH_CHANNEL_ID_SZ_FRI_SAT)
                    .setSubscribed(vAsCheckable.isChecked());

            SZApp.get().getGA().trackEvent("push_einstellungen", vAsCheckable.isChecked()? "SZ_WE_on":"SZ_WE_off");
        } else if (v == this.mPushCheckboxSZM) {
            vAsCheckable.toggle();
            DirectPushManager.get()
                    .getChannel(PUSH_CHANNEL_ID_SZM)
                    .setSubscribed(vAsCheckable.isChecked());

            SZApp.get().getGA().trackEvent("push_einstellungen", vAsCheckable.isChecked()? "SZM_on":"SZM_off");
        } else if (v == this.mPushCheckboxSPO) {
            vAsCheckable.toggle();
            DirectPushManager.get()
                    .getChannel(PUSH_CHANNEL_ID_SPO)
                    .setSubscribed(vAsCheckable.isChecked());

            SZApp.get().getGA().trackEvent("push_einstellungen", vAsCheckable.isChecked()? "SPO_on":"SPO_off");
        } else if (v == this.mPushCheckboxSA) {
            vAsCheckable.toggle();
            DirectPushManager.get()
                    .getChannel(PUSH_CHANNEL_ID_SA)
                    .setSubscribed(vAsCheckable.isChecked());

            SZApp.get().getGA().trackEvent("push_einstellungen", vAsCheckable.isChecked()? "SA_on":"SA_off");
        }

        // Reached with notifications off only if building the intent threw inside the try. The
        // channel was still written, but the row is forced back to unchecked, matching what
        // updateState shows in that case.
        if(!systemNotifsEnabled) {
            vAsCheckable.setChecked(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the caller attaches the returned view to the container.
        View ret = inflater.inflate(R.layout.settings_push_fragment, container, false);

        this.mPushCheckboxSZMonThu = ret.findViewById(R.id.settingsPushBtn_SZMonThu);
        this.mPushCheckboxSZMonThu.setOnClickListener(this);

        this.mPushCheckboxSZFriSat = ret.findViewById(R.id.settingsPushBtn_SZFriSat);
        this.mPushCheckboxSZFriSat.setOnClickListener(this);

        this.mPushCheckboxSZM = ret.findViewById(R.id.settingsPushBtn_SZM);
        this.mPushCheckboxSZM.setOnClickListener(this);

        this.mPushCheckboxSPO = ret.findViewById(R.id.settingsPushBtn_SPO);
        this.mPushCheckboxSPO.setOnClickListener(this);

        this.mPushCheckboxSA = ret.findViewById(R.id.settingsPushBtn_SA);
        this.mPushCheckboxSA.setOnClickListener(this);

        // Kept so onResume can hide or show the section title.
        mSectionTitleTextView = ret.findViewById(R.id.settingsPushTitle);

        return ret;
    }


    @Override
    public void onPause() {
        super.onPause();

        // The sync request follows any setSubscribed calls that onClick made while the screen was
        // shown.
        if (DirectPushManager.get() != null) {
            DirectPushManager.get().requestSync();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on every resume also picks up a change the user made in the system settings
        // opened from onClick.
        this.updateState();

        SZApp.get().getGA().trackScreen(getActivity(), "einstellungen_push_nachrichten", getClass().getName());
        // The title is hidden only when a navigation fragment exists and reports navigation
        // disabled. With no navigation fragment, the title is shown.
        if (getNavigationFragment() != null && !getNavigationFragment().isNavigationEnabled()) {
            mSectionTitleTextView.setVisibility(View.GONE);
        } else {
            mSectionTitleTextView.setVisibility(View.VISIBLE);
        }

        C1.get().trackEvent("kiosk");

        // From here on, channel updates repaint the rows through uiEvent.
        EV.register("evPushchannelsUpdate", this);
    }

    @Override
    public boolean uiEvent(String event, Object payload) {
        // Once the fragment is detached or being removed, the event is declined and the views are
        // left alone.
        if (!isAdded() || isRemoving()) {
            return false;
        }

        // The event name is compared case-insensitively. Any other event name also gets true
        // below.
        if (event.equalsIgnoreCase("evPushchannelsUpdate")) {
            this.updateState();
        }

        return true;
    }
}
