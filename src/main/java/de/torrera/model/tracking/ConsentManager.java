/*
 * Shows the consent UI and turns its result into tracking settings. get() lazily creates one
 * shared instance, and loadConsentView or showConsentView builds a GDPRConsentLib whose callbacks
 * then run in turn. UI ready adds the consent view over the current activity and suppresses
 * Firebase in-app messages; UI finished removes the view and lifts the suppression. Consent ready
 * stores the consent and switches each tracker through applyVendorConsent. consentViewShown,
 * consentLoading and consentLib together drive isConsentDisplayed, and the current activity hears
 * of display changes when it implements ConsentManagerViewListener.
 */
package de.torrera.model.tracking;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.sourcepoint.gdpr_cmplibrary.ConsentLibException;
import com.sourcepoint.gdpr_cmplibrary.GDPRConsentLib;
import com.sourcepoint.gdpr_cmplibrary.GDPRUserConsent;

import de.torrera.Consts;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.model.tracking.c1sdk.C1;

import java.util.ArrayList;
import java.util.List;

public class ConsentManager {
    /**
     * Only the activity returned by SZApp.get().getCurrActivity() is notified, and only if it
     * implements this interface.
     */
    public interface ConsentManagerViewListener {
        void onConsentDisplayed(boolean displayed);
    }

    private static ConsentManager instance;

    /**
     * consentViewShown is true from addConsentView until removeConsentView. consentLoading is true
     * from createConsentLib until onConsentReady or onConsentError.
     */
    private boolean consentViewShown = false;
    private boolean consentLoading = false;

    /**
     * consentLib is set by loadConsentView and showConsentView and cleared in removeConsentView;
     * consent holds the last result from onConsentReady.
     */
    private GDPRConsentLib consentLib = null;
    private GDPRUserConsent consent;

    public ConsentManager(App app) {}

    private GDPRConsentLib createConsentLib(@NonNull Context context) {
        // Set before the library is built, so isConsentDisplayed reports true while the consent
        // flow is still loading and before any view exists.
        consentLoading = true;
        return GDPRConsentLib.newBuilder(
                0,
                "YOUR_PROPERTY_NAME",
                0,
                "YOUR_PRIVACY_MANAGER_ID",
                context)
                .setOnConsentUIReady(view -> onConsentUiReady(view))
                .setOnConsentUIFinished(view -> onConsentUiFinished(view))
                .setOnConsentReady(userConsent -> onConsentReady(userConsent))
                .setOnError(error -> onConsentError(error))
                .build();
    }

    /**
     * Creates the shared instance on the first call, passing SZApp.get(), and returns the same
     * instance afterwards.
     */
    public static ConsentManager get() {
        if (instance == null) {
            instance = new ConsentManager(SZApp.get());
        }

        return instance;
    }

    /**
     * event triggered by consent library once the consent UI is ready to be shown
     */
    private void onConsentUiReady(View view) {
        //  stop firebase in App messages from showing
        FirebaseInAppMessaging inAppMessaging = FirebaseAnalyticsManager.getInAppMessaging();
        // getInAppMessaging may return null; messages are then simply not suppressed. The view is
        // attached to whichever activity is current when the library reports readiness.
        if (inAppMessaging != null) {
            inAppMessaging.setMessagesSuppressed(true);
        }
        // add the consent ui
        addConsentView(SZApp.get().getCurrActivity(), view);
    }

    private void onConsentUiFinished(View view) {
        // close webview
        removeConsentView(SZApp.get().getCurrActivity(), view);
        // resume firebase in App messages
        FirebaseInAppMessaging inAppMessaging = FirebaseAnalyticsManager.getInAppMessaging();
        if (inAppMessaging != null) {
            inAppMessaging.setMessagesSuppressed(false);
        }
    }

    /**
     * event triggered once user consent interaction has been completed
     */
    private void onConsentReady(GDPRUserConsent consent) {
        // Collects the ids of vendors whose grant flag is true; grants {a: true, b: false} yield
        // [a], and null grants are skipped.
        List<String> consentedVendorIds = new ArrayList<>();
        // save consent
        this.consent = consent;

        for (String vendorId : consent.vendorGrants.keySet()) {
            GDPRUserConsent.VendorGrants.VendorGrant vg = consent.vendorGrants.get(vendorId);
            if (vg != null && vg.vendorGrant) {
                consentedVendorIds.add(vendorId);
            }
        }
        // Applied before consentLoading is cleared and the listener is notified, so the listener
        // sees trackers that are already updated.
        applyVendorConsent(consent.acceptedVendors, consent.acceptedCategories, consentedVendorIds);

        // we can now notify the listener
        consentLoading = false;
        // By this point consentLoading is false, so the value passed reflects only whether a view
        // is still shown.
        P4PActivity activity = SZApp.get().getCurrActivity();
        if (activity instanceof ConsentManagerViewListener) {
            ((ConsentManagerViewListener) activity).onConsentDisplayed(isConsentDisplayed());
        }
    }

    /**
     * event triggered by consent lib once an unexpected error has occured
     */
    private void onConsentError(ConsentLibException error) {
        // we are done
        consentLoading = false;
        // On error only the loading flag is cleared; a view that was already added and consentLib
        // stay as they are.
        P4PActivity activity = SZApp.get().getCurrActivity();
        if (activity instanceof ConsentManagerViewListener) {
            ((ConsentManagerViewListener) activity).onConsentDisplayed(isConsentDisplayed());
        }

        // allow in App messages again
        FirebaseInAppMessaging inAppMessaging = FirebaseAnalyticsManager.getInAppMessaging();
        if (inAppMessaging != null) {
            inAppMessaging.setMessagesSuppressed(false);
        }
    }

    private void addConsentView(@NonNull Activity activity, View view) {
        // Both the flag and a parentless view are required, which prevents adding the view twice.
        // The listener hears true before the view is attached.
        if (!consentViewShown && view.getParent() == null) {
            consentViewShown = true;
            if (activity instanceof ConsentManagerViewListener) {
                ((ConsentManagerViewListener) activity).onConsentDisplayed(true);
            }
            // required: sets the webviews default layout
            view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            // Height and width are set on the params object created just before, so the view fills
            // the content area.
            view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // ensure it is in front
            view.bringToFront();
            view.requestLayout();
            // add the view

            ViewGroup viewgroup = activity.findViewById(android.R.id.content);
            // A LayoutTransition on the content root animates the insertion of the view and its
            // later removal.
            viewgroup.setLayoutTransition(new LayoutTransition());
            viewgroup.addView(view);
        }
    }

    /**
     * Only an attached view is removed and reported. Because the flag is reset first, the listener
     * receives consentLoading. consentLib is dropped in either case, so afterwards
     * isConsentDisplayed depends only on consentLoading.
     */
    private void removeConsentView(@NonNull Activity activity, View view) {
        // ensure the view is part of the hierarchy
        if (view.getParent() != null) {
            ViewGroup viewgroup = activity.findViewById(android.R.id.content);
            viewgroup.removeView(view);
            // reset
            consentViewShown = false;
            // notify activity
            if (activity instanceof ConsentManagerViewListener) {
                ((ConsentManagerViewListener) activity).onConsentDisplayed(isConsentDisplayed());
            }
        }

        consentLib = null;
    }

    /**
     * Nothing is shown for a null or finishing activity.
     */
    public void showDebugInfo(@NonNull Activity activity) {
        // open dialog and display debug info
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.consent_debug_dialog_title));
            String sdkInfo = debugInfoString();
            String consentInfo = getConsentDebugInfo();
            // The message combines each tracker's state line with the consent JSON, or with
            // "missing data" when no consent is stored or it could not be serialized.
            builder.setMessage(activity.getString(R.string.consent_debug_dialog_message, sdkInfo, ((consentInfo != null && consentInfo.length() > 0) ? consentInfo : "missing data")));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // ok button is just for closing the dialog
                }
            });
            // The copy button, which puts the JSON on the clipboard, appears only when consent
            // JSON exists.
            if (consentInfo != null && consentInfo.length() > 0) {
                builder.setNeutralButton(R.string.consent_debug_dialog_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("info", consentInfo);
                        clipboard.setPrimaryClip(clip);
                    }
                });
            }
            builder.show();
        }
    }

    /**
     * @return true if either vendors or vendorGrants contain the provided vendorId
     */
    public static boolean checkVendorId(String vendorId, List<String> vendors, List<String> categories, List<String> vendorGrants) {
        // Example: "v1" returns true both with vendors [v1] and with vendorGrants [v1], and false
        // when it is in neither list.
        if (vendorId == null || vendorId.length() == 0) {
            return false;
        }
        if (vendors != null && vendors.contains(vendorId)) {
           return true;
        }
        if (vendorGrants != null && vendorGrants.contains(vendorId)) {
            return true;
        }

        return false;
    }

    public String debugInfoString() {
        // Concatenates each tracker's state lines in this fixed order; every piece ends in a
        // newline.
        return SZApp.get().getAdjust().debugInfoString()
                + SZApp.get().getGA().debugInfoString()
                + SZApp.get().getFirebase().debugInfoString()
                + SZApp.get().getP4PAnalytics().debugInfoString()
                + C1.get().debugInfoString()
                + SZApp.get().getAppCenter().debugInfoString()
                + SZApp.get().getExternalContentTracking().debugInfoString();
    }

    /**
     *
     * @return the saved consent data as JSON string
     */
    public String getConsentDebugInfo() {
        // Any failure while serializing is swallowed and reported as null, the same as when no
        // consent is stored.
        try {
            if (consent != null) {
                return consent.toJsonObject().toString();
            }
        } catch (Throwable e) {
            // do nothing
        }
        return null;
    }

    private void applyVendorConsent(List<String> acceptedVendors, List<String> acceptedCategories, List<String> consentedVendorIds) {
        // Each tracker is disabled unless its own consent id from Consts matches. Firebase gets
        // two checks, one for tracking and one for Crashlytics, and external content receives the
        // raw lists to decide per vendor itself.
        SZApp.get().getAdjust().setTrackingDisabled(!checkVendorId(Consts.get.CONSENT_ADJUST, acceptedVendors, acceptedCategories, consentedVendorIds));
        SZApp.get().getGA().setTrackingDisabled(!checkVendorId(Consts.get.CONSENT_GA, acceptedVendors, acceptedCategories, consentedVendorIds));
        SZApp.get().getFirebase().setTrackingDisabled(!checkVendorId(Consts.get.CONSENT_FIREBASE, acceptedVendors, acceptedCategories, consentedVendorIds));
        SZApp.get().getFirebase().setCrashlyticsDisabled(!checkVendorId(Consts.get.CONSENT_CRASHLYTICS, acceptedVendors, acceptedCategories, consentedVendorIds));
        SZApp.get().getP4PAnalytics().setTrackingDisabled(!checkVendorId(Consts.get.CONSENT_P4PANALYTICS, acceptedVendors, acceptedCategories, consentedVendorIds));
        C1.get().setTrackingDisabled(!checkVendorId(Consts.get.CONSENT_C1, acceptedVendors, acceptedCategories, consentedVendorIds));
        SZApp.get().getAppCenter().setTrackingDisabled(!checkVendorId(Consts.get.CONSENT_APPCENTER, acceptedVendors, acceptedCategories, consentedVendorIds));
        SZApp.get().getExternalContentTracking().setEnabledTrackers(acceptedVendors, acceptedCategories, consentedVendorIds);
    }

    /**
     * True once any consent result has arrived, whichever vendors it accepts.
     */
    public boolean hasConsentGiven() {
        return consent != null;
    }

    public boolean isConsentDisplayed() {
        // True while loading, or while a view is shown and the library is still held.
        return (consentViewShown && consentLib != null) || consentLoading;
    }

    public void loadConsentView(@NonNull Context context) {
        // Does nothing while a view is already shown. Otherwise each call builds a new library,
        // replacing any previous consentLib.
        if (!consentViewShown) {
            consentLib = createConsentLib(context);
            WebView webView = consentLib.webView;
            if (webView != null) {
                // resumeTimers acts on WebView timers process-wide, so timers paused elsewhere run
                // again before the consent page loads.
                webView.resumeTimers();
            }
            // run() starts the library's consent flow, and its outcome arrives through the
            // callbacks registered in createConsentLib.
            consentLib.run();
        }
    }

    public boolean onBackPressed() {
        // Returns true, so the caller treats the back press as handled, only while the consent
        // view is shown and the library is held.
        if (consentViewShown && consentLib != null) {
            consentLib.closeAllViews(false);
            return true;
        }
        return false;
    }

    public void showConsentView(@NonNull Context context) {
        // Same setup as loadConsentView, but calls showPm() instead of run().
        if (!consentViewShown) {
            consentLib = createConsentLib(context);
            WebView webView = consentLib.webView;
            if (webView != null) {
                webView.resumeTimers();
            }
            consentLib.showPm();
        }
    }
}
