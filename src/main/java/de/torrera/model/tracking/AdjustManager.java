/*
 * Wraps the Adjust SDK for the app. The constructor starts Adjust only when an app id is
 * configured, sets its enabled state from a stored preference, and registers lifecycle callbacks
 * that report resume and pause to Adjust. Event tokens are static constants, several of them
 * picked by store flavor when the class is first loaded, and getTokenIdForProduct maps a product
 * code to its purchase token. trackEvent and trackRevenue wrap a token in an AdjustEvent and send
 * it. The on/off flag is read by isTrackingDisabled and written by setTrackingDisabled, which
 * ConsentManager calls after each consent result.
 */
package de.torrera.model.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import de.torrera.Consts;

public class AdjustManager {
    /**
     * The preference key is chosen once at class load from C.HOCKEY_APPID_SETTING, so builds with
     * the STA setting keep their flag under a different key from other builds.
     */
    public static final String PREF_ADJUST_TRACKING_ON = C.HOCKEY_APPID_SETTING== C.HOCKEY_APPID.STA?"prefStaAdjustTrackingOn":"prefAdjustTrackingOn";

    /**
     * isGooglePlay() runs during static initialization, so every flavor-dependent token is fixed
     * at the first use of AdjustManager, and App.get() must already return the application by
     * then.
     */
    public static final String ABO_TOKEN = isGooglePlay()?"y2hg32":"ircb1i";

    public static final String ABO_ANGEBOTE_14TAGE_KOSTENFREI_TOKEN = isGooglePlay()?"amd3ge":"5ui6lp";
    public static final String ABO_ANGEBOTE_STUDENTEN_ABO_TOKEN = isGooglePlay()?"uy1uzc":"tbvuql";
    public static final String ABO_ANGEBOTE_MONATS_ZUGANG_TOKEN = isGooglePlay()?"3k1aqe":"a7jdvu";

    public static final String ABO_BUBBLE_14TAGE_KOSTENFREI_TOKEN = isGooglePlay()?"ypirwy":"tq6zla";

    public static final String DEMOVERSION_TOKEN = isGooglePlay()?"io4v8e":"2asq5t";

    /**
     * Tokens without a ternary are the same for both store flavors.
     */
    public static final String DEMOVERSION_SZM_LADEN_TOKEN = "8kbx32";
    public static final String DEMOVERSION_SZ_LADEN_TOKEN = "j7merc";

    public static final String ABO_ANGEBOTE_PRINTERWEITERUNG_TOKEN = isGooglePlay()?"6guqdn":"q8uvc2";

    public static final String SZ_LOGIN_TOKEN =  isGooglePlay()?"r8t9au":"y6lwtl";

    public static final String LADEN_SZM_TOKEN = "cl12pu";

    public static final String LADEN_SZ_TOKEN = "nxo1cf";
    public static final String LADEN_SOPU_TOKEN = "4knry3";

    public static final String VORSCHAU_SZM_TOKEN = "15di6f";
    public static final String VORSCHAU_SZ_TOKEN = "gol1cm";
    public static final String VORSCHAU_SPOWE_TOKEN = "c7hkju";
    public static final String VORSCHAU_SOPU_TOKEN = "g1rlh4";

    public static final String VORSCHAU_SZM_ABO_TOKEN = "z3neip";
    public static final String VORSCHAU_SZ_ABO_TOKEN = "4nnyyx";
    public static final String VORSCHAU_SOPU_ABO_TOKEN = "c9a73o";
    public static final String VORSCHAU_SPOWE_ABO_TOKEN = "8s6vgo";

    public static final String VORSCHAU_SZM_KAUFEN_TOKEN = "noegsv";
    public static final String VORSCHAU_SZ_KAUFEN_TOKEN = "vn7y0d";
    public static final String VORSCHAU_SOPU_KAUFEN_TOKEN = "f8v0j5";
    public static final String VORSCHAU_SPOWE_KAUFEN_TOKEN = "83v7lq";

    public static final String KAUFEN_SZM_TOKEN = "kmy7zj";
    public static final String KAUFEN_SZ_TOKEN = "z1nfib";
    public static final String KAUFEN_SOPU_TOKEN = "12j239";
    public static final String KAUFEN_SPO_TOKEN = "kfji0v";

    public static final String KAUFEN_SZM_14TAGE_KOSTENFREI_TOKEN = "mj6hbh";
    public static final String KAUFEN_SZ_14TAGE_KOSTENFREI_TOKEN = "dtthz0";
    public static final String KAUFEN_SOPU_14TAGE_KOSTENFREI_TOKEN = "rjnbw5";

    public static final String KAUFEN_SZM_STUDENTEN_ABO_TOKEN = "4qqhor";
    public static final String KAUFEN_SZ_STUDENTEN_ABO_TOKEN  = "5yl4tw";
    public static final String KAUFEN_SOPU_STUDENTEN_ABO_TOKEN = "7k1w7q";

    public static final String KAUFEN_SZM_MONATS_ZUGANG_TOKEN = "r20431";
    public static final String KAUFEN_SZ_MONATS_ZUGANG_TOKEN = "d27sh2";
    public static final String KAUFEN_SOPU_MONATS_ZUGANG_TOKEN = "s3364x";


    public static final String KAUFEN_SZM_PRINTERWEITERUNG_TOKEN = "eom2o9";
    public static final String KAUFEN_SZ_PRINTERWEITERUNG_TOKEN = "ybyufz";
    public static final String KAUFEN_SOPU_PRINTERWEITERUNG_TOKEN = "lg0o72";


    public static final String TESTEN_TOKEN = isGooglePlay()?"wnslck":"v6ce1v";;

    public static final String TESTEN_14_TAGE_TESTEN_HIER_ZUGANG_ANLEGEN_TOKEN = "7qm73n";

    private static boolean isGooglePlay() {
        return App.get().isGooglePlay();
    }

    /**
     * Maps a product code to its purchase event token. Any other code falls through to the default
     * branch and yields null, which trackEvent and trackRevenue then ignore. A null pcode throws
     * NullPointerException from the String switch.
     */
    public static String getTokenIdForProduct(String pcode) {
        switch (pcode) {
            case "SZ":
                return KAUFEN_SZ_TOKEN;
            case "SA":
                return KAUFEN_SOPU_TOKEN;
            case "SZM":
                return KAUFEN_SZM_TOKEN;
            case "SPO":
                return KAUFEN_SPO_TOKEN;
            default:
        }

        return null;
    }

    public AdjustManager(Context ctx){
        String appId = Consts.get.ADJUST_APP_ID;
        // With a null or empty ADJUST_APP_ID nothing is set up: Adjust.onCreate is not called and
        // no lifecycle callbacks are registered.
        if(appId!=null && appId.length()>0) {
            // Release builds report to the production environment; all other builds report to the
            // sandbox.
            String environment = App.appIsReleaseBuild()? AdjustConfig.ENVIRONMENT_PRODUCTION: AdjustConfig.ENVIRONMENT_SANDBOX;
            AdjustConfig config = new AdjustConfig(ctx, appId, environment);
            config.setLogLevel(LogLevel.ERROR);
            Adjust.onCreate(config);

            // Applied after onCreate from the stored flag. When no flag is stored yet,
            // isTrackingDisabled returns true, so Adjust starts disabled until consent has been
            // written.
            Adjust.setEnabled(!isTrackingDisabled());
            // Registered on the Application rather than on ctx, so resumes and pauses of every
            // activity of the app reach Adjust.
            App.get().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        }
    }

    /**
     * Only resume and pause are forwarded, to Adjust.onResume and Adjust.onPause; the remaining
     * callbacks do nothing.
     */
    private static final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    public String debugInfoString(){
        // Reports the inverse of isTrackingDisabled, so "TRUE" means tracking is on.
        // ConsentManager concatenates this line into its debug dialog.
        return  "Adjust: "+(isTrackingDisabled()?"FALSE":"TRUE") + "\n";
    }

    public boolean isTrackingDisabled(){
        SharedPreferences pref = App.getPreferences();
        // A missing key counts as disabled, so tracking stays off until setTrackingDisabled has
        // stored a value.
        if(pref.contains(PREF_ADJUST_TRACKING_ON)){
            return !(pref.getBoolean(PREF_ADJUST_TRACKING_ON,false));
        }else{
            return true;
        }
    }

    /**
     * Stores the inverted flag and mirrors it into Adjust.setEnabled. The first call always writes
     * and applies the value; later calls touch neither the preference nor Adjust when the
     * requested state is already stored.
     */
    public void setTrackingDisabled(boolean disabled){
        SharedPreferences pref = App.getPreferences();
        SharedPreferences.Editor e = pref.edit();
        if(!pref.contains(PREF_ADJUST_TRACKING_ON)){
            e.putBoolean(PREF_ADJUST_TRACKING_ON,!disabled).apply();
        }else if(disabled==(!pref.getBoolean(PREF_ADJUST_TRACKING_ON,false))) {
            // Example: the stored flag is true (on) and disabled is false; then false == !true
            // holds, and the method returns here.
            return;
        }else{
            e.putBoolean(PREF_ADJUST_TRACKING_ON,!disabled).apply();
        }

        Adjust.setEnabled(!disabled);
    }

    /**
     * Logs first, then drops a null token, such as the one getTokenIdForProduct returns for an
     * unknown code. Otherwise it sends an event carrying only the token.
     */
    public void trackEvent(String token){
        logDebug("trackEvent | token: "+token);
        if(token==null){
            return;
        }

        AdjustEvent event = new AdjustEvent(token);

        Adjust.trackEvent(event);
    }

    /**
     * Same null-token rule as trackEvent; the event additionally carries the amount as revenue
     * and, when given, the order id.
     */
    public void trackRevenue(String token, float amount, String currency,String orderid){
        logDebug("trackRevenue | token: "+token+", value: "+amount+", currency: "+currency+", orderId: "+ orderid);
        if(token==null){
            return;
        }

        AdjustEvent event = new AdjustEvent(token);
        // A null currency is sent as "EUR": trackRevenue(token, 9.99f, null, null) records 9.99
        // EUR with no order id.
        event.setRevenue(amount, currency != null ? currency : "EUR");

        if(orderid!=null) {
            event.setOrderId(orderid);
        }

        Adjust.trackEvent(event);
    }

    // debug logging is disabled
    private void logDebug(String msg){
    }

}
