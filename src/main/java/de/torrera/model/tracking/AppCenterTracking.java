/*
 * Starts App Center with its Analytics and Crashes modules when the app supplies an App Center id,
 * and keeps App Center's on/off state in a shared preference the way AdjustManager does. A missing
 * key counts as disabled, and setTrackingDisabled writes the inverted flag, calling
 * AppCenter.setEnabled only when the stored value changes.
 */
package de.torrera.model.tracking;

import android.content.SharedPreferences;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import de.torrera.SZApp;

public class AppCenterTracking {
    public static final String PREF_APPCENTER_TRACKING_ON = C.HOCKEY_APPID_SETTING== C.HOCKEY_APPID.STA?"prefStaAppCenterTrackingOn":"prefAppCenterTrackingOn";

    public AppCenterTracking(SZApp app) {
        String appId = app.getAppCenterId();
        if(appId!=null && appId.length()>0) {
            // The stored flag, which is off when no key exists yet, is applied before
            // AppCenter.start is called.
            AppCenter.setEnabled(!isTrackingDisabled());
            AppCenter.start(app, appId, Analytics.class, Crashes.class);
        }
    }

    public String debugInfoString(){
        return  "AppCenter: "+(isTrackingDisabled()?"FALSE":"TRUE") + "\n";
    }

    public boolean isTrackingDisabled(){
        SharedPreferences pref = App.getPreferences();
        if(pref.contains(PREF_APPCENTER_TRACKING_ON)){
            return !(pref.getBoolean(PREF_APPCENTER_TRACKING_ON,false));
        }else{
            return true;
        }
    }

    public void setTrackingDisabled(boolean disabled){
        SharedPreferences pref = App.getPreferences();
        SharedPreferences.Editor e = pref.edit();
        if(!pref.contains(PREF_APPCENTER_TRACKING_ON)){
            e.putBoolean(PREF_APPCENTER_TRACKING_ON,!disabled).apply();
        }else if(disabled==(!pref.getBoolean(PREF_APPCENTER_TRACKING_ON,false))) {
            // Leaves App Center and the preference untouched when the stored value already equals
            // the requested state.
            return;
        }else{
            e.putBoolean(PREF_APPCENTER_TRACKING_ON,!disabled).apply();
        }

        AppCenter.setEnabled(!disabled);
    }
}
