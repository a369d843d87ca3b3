/*
 * Settings menu: a column of buttons, each opening a content screen through the parent
 * SettingsContainerFragment, or a dialog for privacy, stats and debug. On each resume, the push,
 * toc, restore and storage buttons are shown or hidden by the same checks the container applies to
 * requested screens, and debug is hidden in release builds. Only in the settingsParentFragment
 * slot of the split view does the menu disable the button of the screen on display, driven from
 * onClick and from the container's onResume.
 */
package de.torrera.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.pushlib.PushService;

import de.torrera.Consts;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.SZFragment;
import de.torrera.WebViewDialogFragment;
import de.torrera.model.tracking.ConsentManager;
import de.torrera.model.tracking.c1sdk.C1;

public class SettingsFragment extends SZFragment implements SettingsBaseFragment, View.OnClickListener {
    /**
     * Passed as ARG_SHOW_SCREEN to SettingsContainerFragment, whose onResume maps each value to a
     * screen or to none.
     */
    public enum SettingsScreenType { MAIN, ABOS, REGION, PUSH, TOC, RESTORE, FEEDBACK, DATENSCHUTZ, HELP, IMPRESSUM, ARCHIVE, STORAGE }
    private View aboButton;
    private View regionsButton;
    private View pushButton;
    private View tocButton;
    private View restoreButton;
    private View feedbackButton;
    private View privacyButton;
    private View helpButton;
    private View statsButton;
    private View impressumButton;
    private View archiveButton;
    private View storageButton;
    private View debugButton;

    /**
     * Does nothing unless the parent is a SettingsContainerFragment, so the buttons open no
     * screens when this fragment is hosted elsewhere.
     */
    private void showInContainer(SZFragment newFragment, boolean animate) {
        if(getParentFragment() != null && getParentFragment() instanceof SettingsContainerFragment)
            ((SettingsContainerFragment)getParentFragment()).showFragment(newFragment, this, animate);
    }

    /**
     * Called after a tap with the tapped button, which is disabled to mark it as selected. With
     * null, the abo button is marked, matching the screen the split view shows by default. It
     * returns early outside the settingsParentFragment slot or before the view exists, because the
     * button fields are set only in onCreateView.
     */
    void resetButtonStates(View skipEnableButton) {
        if(getId() != R.id.settingsParentFragment || getView() == null)
            return;

        pushButton.setEnabled(true);
        tocButton.setEnabled(true);
        aboButton.setEnabled(true);
        regionsButton.setEnabled(true);
        restoreButton.setEnabled(true);
        feedbackButton.setEnabled(true);
        privacyButton.setEnabled(true);
        helpButton.setEnabled(true);
        statsButton.setEnabled(true);
        impressumButton.setEnabled(true);
        archiveButton.setEnabled(true);
        debugButton.setEnabled(true);
        storageButton.setEnabled(true);

        if(skipEnableButton != null)
            skipEnableButton.setEnabled(false);
        else
            aboButton.setEnabled(false);
    }

    /**
     * Enables every button, then disables the one belonging to newFragment. A fragment that
     * matches none of the checks leaves all buttons enabled. Privacy, stats and debug are never
     * disabled here because they open no content screen.
     */
    void updateButtonStates(SZFragment newFragment) {
        //Split View
        if(getId() != R.id.settingsParentFragment || getView() == null)
            return;

        pushButton.setEnabled(true);
        tocButton.setEnabled(true);
        aboButton.setEnabled(true);
        regionsButton.setEnabled(true);
        restoreButton.setEnabled(true);
        feedbackButton.setEnabled(true);
        privacyButton.setEnabled(true);
        helpButton.setEnabled(true);
        statsButton.setEnabled(true);
        impressumButton.setEnabled(true);
        archiveButton.setEnabled(true);
        debugButton.setEnabled(true);
        storageButton.setEnabled(true);
        if(newFragment instanceof SettingsAboFragment)
            aboButton.setEnabled(false);
        if(newFragment instanceof SettingsPushFragment)
            pushButton.setEnabled(false);
        if(newFragment instanceof SettingsTocFragment)
            tocButton.setEnabled(false);
        if(newFragment instanceof SettingsRegionsFragment)
            regionsButton.setEnabled(false);
        if(newFragment instanceof SettingsRestoreFragment)
            restoreButton.setEnabled(false);
        if(newFragment instanceof SettingsFeedbackFragment)
            feedbackButton.setEnabled(false);
        if(newFragment instanceof SettingsArchiveFragment)
            archiveButton.setEnabled(false);
        if(newFragment instanceof SettingsStorageFragment)
            storageButton.setEnabled(false);
        // Both web screens share one class, so argAction, compared ignoring case, tells them
        // apart. Example: argAction faq disables helpButton; impressum disables impressumButton.
        if(newFragment instanceof SettingsWebViewFragment && newFragment.getArguments() != null && newFragment.getArguments().getString("argAction") != null) {
            String action = newFragment.getArguments().getString("argAction");
            if(action.equalsIgnoreCase("impressum"))
                impressumButton.setEnabled(false);
            if(action.equalsIgnoreCase("faq"))
                helpButton.setEnabled(false);
        }
    }

    /**
     * For request code 1000 this repeats a click. A non-empty argUrl with result 402 repeats the
     * privacy click, and a null argUrl with result 403 repeats the stats click. This matches the
     * url that onClick passes to checkNetworkMonitor: the privacy url for privacyButton, null for
     * statsButton.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (requestCode == 1000) {
            String urlToOpen = resultIntent.getStringExtra("argUrl");
            if(urlToOpen != null && urlToOpen.length() > 0 && resultCode == 402)
                privacyButton.performClick();
            else if(urlToOpen == null && resultCode == 403)
                statsButton.performClick();
        }
    }

    @Override
    public void onClick(final View v) {
        // Each content button opens its screen in the container with animation and tracks one
        // analytics event.
        if (v == aboButton) {
            showInContainer(new SettingsAboFragment(), true);

            SZApp.get().getGA().trackEvent("abo", null);

        } else if (v == regionsButton) {
            showInContainer(new SettingsRegionsFragment(), true);

            SZApp.get().getGA().trackEvent("lokalteil_auswahl", null);

        } else if (v == pushButton) {
            showInContainer(new SettingsPushFragment(), true);

            SZApp.get().getGA().trackEvent("push_nachrichten", null);

        } else if (v == tocButton) {
            showInContainer(new SettingsTocFragment(), true);

            SZApp.get().getGA().trackEvent("inhaltsverzeichnis", null);

        } else if (v == restoreButton) {
            showInContainer(new SettingsRestoreFragment(), true);

            SZApp.get().getGA().trackEvent("wiederherstellen", null);
        } else if (v == feedbackButton) {
            showInContainer(new SettingsFeedbackFragment(), true);

            SZApp.get().getGA().trackEvent("kontakt", null);

        } else if (v == privacyButton) {
            // The repository's datenschutzUrl parameter takes precedence; the built-in address is
            // used only when it is null.
            String url = App.get().getState().getAppRepository().getCustomParameter("datenschutzUrl");
            if(url == null)
                url = "https://privacy.publisher.example/zeitungsapp";

            // The web dialog opens only if checkNetworkMonitor returns true. It is shown on the
            // activity's fragment manager with the tag modal, not on this fragment's child
            // manager.
            if(SZApp.get().checkNetworkMonitor(getFragmentManager(), this, null, true, url)) {
                WebViewDialogFragment dialog = new WebViewDialogFragment();
                Bundle args = new Bundle();
                args.putString("argUrl", url);
                args.putString("argTitle", getString(R.string.infoDatenschutz));
                dialog.setArguments(args);
                dialog.show(getActivity().getSupportFragmentManager(), "modal");
            }

        } else if (v == impressumButton) {
            SettingsWebViewFragment fragment = new SettingsWebViewFragment();

            Bundle args = new Bundle();
            args.putString("argAction", "impressum");
            fragment.setArguments(args);

            showInContainer(fragment, true);

            SZApp.get().getGA().trackEvent("Impressum", null);

        } else if (v == statsButton) {
            // Tracked before the network check, so the tap counts even if the consent view does
            // not open.
            SZApp.get().getGA().trackEvent("stats", null);
            if(SZApp.get().checkNetworkMonitor(getFragmentManager(), this, null, true, null)) {
                ConsentManager.get().showConsentView(getActivity());
            }

        } else if (v == helpButton) {
            SettingsWebViewFragment fragment = new SettingsWebViewFragment();

            Bundle args = new Bundle();
            args.putString("argAction", "faq");
            fragment.setArguments(args);

            showInContainer(fragment, true);

            SZApp.get().getGA().trackEvent("faq", null);

        } else if(v == archiveButton) {
            showInContainer(new SettingsArchiveFragment(), true);

            SZApp.get().getGA().trackEvent("sz-archiv", null);
        } else if(v == storageButton) {
            showInContainer(new SettingsStorageFragment(), true);

            SZApp.get().getGA().trackEvent("storage", null);
        } else if (v == debugButton) {
            // Developer dialog that toggles web view debugging and edits the base URL and the SSO
            // base URL.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.debug_dialog, null);
            final CheckBox enableWebViewDebugCheckBox = view.findViewById(R.id.debugDialog_enableWebViewDebug);
            final EditText baseUrlEditText = view.findViewById(R.id.debugDialog_baseUrl);
            final EditText baseSsoUrlEditText = view.findViewById(R.id.debugDialog_baseSSOUrl);

            // The default comes from the STA or PROD constant chosen by C.HOCKEY_APPID_SETTING. A
            // stored custom URL replaces it in the field unless that URL is null or empty.
            String defaultBaseUrlEditText = C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.STA ? Consts.get.BASE_URL_STA : Consts.get.BASE_URL_PROD;
            String defaultBaseUrlEditText_CustomUrl = SZApp.get().getCustomBaseUrl();
            if(defaultBaseUrlEditText_CustomUrl == null || defaultBaseUrlEditText_CustomUrl.length() <= 0)
                defaultBaseUrlEditText_CustomUrl = defaultBaseUrlEditText;

            String defaultBaseSsoUrl = C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.STA ? Consts.get.BASE_SSO_URL_STA : Consts.get.BASE_SSO_URL_PROD;
            String defaultBaseSsoUrl_CustomUrl = SZApp.get().getCustomBaseSSOUrl();
            if(defaultBaseSsoUrl_CustomUrl == null || defaultBaseSsoUrl_CustomUrl.length() <= 0)
                defaultBaseSsoUrl_CustomUrl = defaultBaseSsoUrl;

            enableWebViewDebugCheckBox.setChecked(SZApp.get().isWebViewDebugEnabled());
            baseUrlEditText.setText(defaultBaseUrlEditText_CustomUrl);
            baseSsoUrlEditText.setText(defaultBaseSsoUrl_CustomUrl);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.debugDialogTitle));
            builder.setView(view);
            // Cancel needs no action; an AlertDialog button closes the dialog by itself.
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                }
            });
            // Final copies, because the reassigned locals above cannot be captured by the listener
            // below.
            final String defaultBaseUrlEditText_CustomUrl1 = defaultBaseUrlEditText_CustomUrl;
            final String defaultBaseSsoUrl_CustomUrl1 = defaultBaseSsoUrl_CustomUrl;
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    boolean appRestartRequired = false;
                    // The debug switch is saved on every OK, changed or not, and never causes the
                    // logout.
                    SZApp.get().setWebViewDebugEnabled(enableWebViewDebugCheckBox.isChecked());

                    String newBaseUrl = null;
                    String newBaseSsoUrl = null;
                    if (baseUrlEditText.getText() != null) {
                        newBaseUrl = baseUrlEditText.getText().toString();
                    }
                    if (baseSsoUrlEditText.getText() != null) {
                        newBaseSsoUrl = baseSsoUrlEditText.getText().toString();
                    }

                    // A URL is stored only if its text differs from what the field was prefilled
                    // with. Example: leaving the prefilled value untouched stores nothing and
                    // keeps the session. Any edit stores the text and then logs out through sso().
                    if (newBaseUrl != null && !newBaseUrl.equals(defaultBaseUrlEditText_CustomUrl1)) {
                        SZApp.get().setCustomBaseUrl(newBaseUrl);
                        appRestartRequired = true;
                    }
                    if (newBaseSsoUrl != null && !newBaseSsoUrl.equals(defaultBaseSsoUrl_CustomUrl1)) {
                        SZApp.get().setCustomBaseSSOUrl(newBaseSsoUrl);
                        appRestartRequired = true;
                    }

                    if(appRestartRequired) {
                        SZApp.get().sso().logout();
                    }
                }
            });

            builder.setNeutralButton(R.string.debug_dialog_show_tracking, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes this dialog before the tracking debug view is shown.
                    dialog.dismiss();
                    ConsentManager.get().showDebugInfo(getActivity());
                }
            });
            builder.show();
        }

        // Privacy, stats and debug open dialogs and leave the content screen unchanged, so only
        // the other buttons move the selection. showFragment does not update button states itself,
        // so this call does.
        if(v != debugButton && v != statsButton && v != privacyButton)
            resetButtonStates(v);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;
        // SettingsContainerFragment.resetFragments sets the flag. An empty Animation with zero
        // duration makes the transition instant; otherwise the default animation applies.
        if(SettingsContainerFragment.mDisableTransitionAnimation) {
            animation = new Animation() {};
            animation.setDuration(0);
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // The button fields are assigned here and nowhere else, so the state and visibility
        // methods need this view to exist first.
        View retval = inflater
                .inflate(R.layout.settings_fragment, container, false);

        aboButton = retval.findViewById(R.id.settingsAboButton);
        aboButton.setOnClickListener(this);

        regionsButton = retval.findViewById(R.id.settingsRegionsButton);
        regionsButton.setOnClickListener(this);

        pushButton = retval.findViewById(R.id.settingsPushButton);
        pushButton.setOnClickListener(this);

        tocButton = retval.findViewById(R.id.settingsTocButton);
        tocButton.setOnClickListener(this);

        restoreButton = retval.findViewById(R.id.settingsRestoreButton);
        restoreButton.setOnClickListener(this);

        feedbackButton = retval.findViewById(R.id.settingsFeedbackButton);
        feedbackButton.setOnClickListener(this);

        privacyButton = retval.findViewById(R.id.settingsDatenschutzButton);
        privacyButton.setOnClickListener(this);

        helpButton = retval.findViewById(R.id.settingshelpButton);
        helpButton.setOnClickListener(this);

        statsButton = retval.findViewById(R.id.settingsStatsButton);
        statsButton.setOnClickListener(this);

        impressumButton = retval.findViewById(R.id.settingsImpressumButton);
        impressumButton.setOnClickListener(this);

        archiveButton = retval.findViewById(R.id.settingsArchiveButton);
        archiveButton.setOnClickListener(this);

        storageButton = retval.findViewById(R.id.settingsStorageButton);
        storageButton.setOnClickListener(this);

        debugButton = retval.findViewById(R.id.settingsDebugButton);
        debugButton.setOnClickListener(this);

        // GA and C1 screen tracking runs only outside the split view menu slot, while Firebase
        // screen tracking always runs.
        if(getId() != R.id.settingsParentFragment) {
            SZApp.get().getGA().trackScreen(getActivity(), "einstellungen", getClass().getName());
            C1.get().trackEvent("kiosk");
        }
        SZApp.get().getFirebase().trackScreen(getActivity(), "Einstellungen", getClass().getName());

        return retval;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again after being hidden counts as a new screen view, under the same
        // slot rule as in onCreateView.
        if(!hidden && getId() != R.id.settingsParentFragment) {
            SZApp.get().getGA().trackScreen(getActivity(), "einstellungen", getClass().getName());
            C1.get().trackEvent("kiosk");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each optional button is shown or hidden together with its separator view.
        View storageSeparator = getView().findViewById(R.id.settingsStorageButtonSeparator);

        // This is the same condition under which the container's onResume creates
        // SettingsStorageFragment for a STORAGE request.
        if(App.get().isGooglePlay() && P4PStorageManager.get().multipleFileStorageOptionsAvailable()) {
            storageSeparator.setVisibility(View.VISIBLE);
            storageButton.setVisibility(View.VISIBLE);
        } else {
            storageSeparator.setVisibility(View.GONE);
            storageButton.setVisibility(View.GONE);
        }

        View debugSeparator = getView().findViewById(R.id.settingsDebugButtonSeparator);
        // The debug button and its separator stay hidden in release builds.
        if (App.appIsReleaseBuild()) {
            debugSeparator.setVisibility(View.GONE);
            debugButton.setVisibility(View.GONE);
        } else {
            debugSeparator.setVisibility(View.VISIBLE);
            debugButton.setVisibility(View.VISIBLE);
        }

        View push = getView().findViewById(R.id.settingsPushButtonSeparator);
        View toc = getView().findViewById(R.id.settingsTocButtonSeparator);
        View restore = getView().findViewById(R.id.settingsRestoreButtonSeparator);

        // Push, restore and toc use the same service and feature checks as the container's
        // onResume when it builds those screens.
        if (PushService.isServiceActive()) {
            push.setVisibility(View.VISIBLE);
            pushButton.setVisibility(View.VISIBLE);
        } else {
            push.setVisibility(View.GONE);
            pushButton.setVisibility(View.GONE);
        }

        if(BasePayLib.get().isServiceActive()) {
            restore.setVisibility(View.VISIBLE);
            restoreButton.setVisibility(View.VISIBLE);
        } else {
            restore.setVisibility(View.GONE);
            restoreButton.setVisibility(View.GONE);
        }

        if (SZApp.get().isStickyIndexSupported()) {
            toc.setVisibility(View.VISIBLE);
            tocButton.setVisibility(View.VISIBLE);
        } else {
            toc.setVisibility(View.GONE);
            tocButton.setVisibility(View.GONE);
        }
    }
}
