/*
 * Contact screen that shows the feedback address and app and device details. A tap on the address
 * or the send button hands a prefilled feedback mail to an email app the user picks. onCreateView
 * binds the views that onResume fills, so the two must run in that order.
 */
package de.torrera.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.model.tracking.c1sdk.C1;

public class SettingsFeedbackFragment extends SettingsBaseContentFragment implements View.OnClickListener {
    private View sendButton;
    private TextView emailField;
    private TextView deviceInfoField;

    private void sendFeedbackEmail() {
        // SENDTO with a bare mailto: URI lets only email apps match; the address travels in
        // EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));

        String[] recipients = new String[1];
        recipients[0] = getString(R.string.settingsFeedbackEmail);

        String subject = getContext().getString(R.string.feedbackMailSubject);

        String appVersion = Settings.getAppVersion(getContext()) + "(" + Settings.getAppVersionCode(getContext()) + ")";
        String osVersion = Settings.getOsVersion();

        String screenProps = Settings.getAndroidHardwareName() + " / " + Settings.getScreenProps();
        // A present tracking id is wrapped in brackets, for example abc becomes (abc). A null C1
        // instance, or a missing or empty id, becomes an empty string, so the body gets no empty
        // brackets.
        String trackingId = C1.get() != null ? C1.get().getTrackingId() : null;
        if(trackingId != null && trackingId.length() > 0)
            trackingId = "(" + trackingId + ")";
        else
            trackingId = "";

        String udid = Settings.get().getUDIDForFeedback();

        // feedbackMailContent is the format string, and its arguments come in this order:
        // version(code), OS version, hardware / screen, bracketed tracking id, UDID.
        String emailText = String.format(getContext().getString(R.string.feedbackMailContent), appVersion, osVersion, screenProps, trackingId, udid);
        emailText = "" + emailText;

        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, emailText);
        try {
            // the user needs to choose the email client
            getMainActivity().startActivity(Intent.createChooser(intent, App.get().getString(R.string.feedback_choose_app))); // Note the Chooser
        } catch (ActivityNotFoundException e) {
            // warn user if there is no mail client installed.
            getMainActivity().showMsgOkDialog(0, R.string.noEmailClient, R.string.OK, null);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settingsFeedback);
    }

    @Override
    public void onClick(View v) {
        // The address text and the button send the same mail, and each tap is tracked.
        if (v == sendButton || v == emailField) {
            sendFeedbackEmail();
            SZApp.get().getGA().trackEvent("kontaktieren", null);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View retval = inflater.inflate(R.layout.settings_feedback_fragment, container, false);

        emailField = retval.findViewById(R.id.settingsFeedbackEmail);
        emailField.setOnClickListener(this);

        deviceInfoField = retval.findViewById(R.id.settingsFeedbackDeviceInfo);

        sendButton = retval.findViewById(R.id.settingsFeedbackSendBtn);
        sendButton.setOnClickListener(this);

        return retval;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilled on every resume. The device line uses the version code as a string and, unlike
        // the mail body, has no hardware or id details.
        emailField.setText(R.string.settingsFeedbackEmail);
        String appVersion = Settings.getAppVersion(getMainActivity());
        String appBuild = Settings.getAppVersionCodeString(getMainActivity());
        String osVersion = Settings.getOsVersion();
        deviceInfoField.setText(getString(R.string.settingsFeedbackDeviceInfo, appVersion, appBuild, osVersion));
        SZApp.get().getGA().trackScreen(getActivity(), "einstellungen_kontakt", getClass().getName());
        C1.get().trackEvent("kiosk");
    }
}
