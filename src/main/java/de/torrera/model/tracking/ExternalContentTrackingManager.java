/*
 * Keeps one shared-preference flag each for Datawrapper, Podigee and YouTube. ConsentManager
 * passes its accepted vendor lists to setEnabledTrackers, which stores each vendor's grant and
 * posts EV_EXTERNAL_CONTENT_CHANGED through EV when any flag was written. The is...Disabled
 * getters read the flags back, and a missing key counts as disabled.
 */
package de.torrera.model.tracking;

import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import de.torrera.Consts;

import java.util.List;

public class ExternalContentTrackingManager {
    /**
     * Event name posted with this manager as payload, so subscribers can read the getters again
     * when it arrives.
     */
    public static final String EV_EXTERNAL_CONTENT_CHANGED = "ExternalContentChanged";

    /**
     * Each key is picked once at class load, with a separate set of keys for builds using the STA
     * setting.
     */
    public static final String PREF_DATAWRAPPER_TRACKING_ON = C.HOCKEY_APPID_SETTING== C.HOCKEY_APPID.STA?"prefStaDataWrapperTrackingOn":"prefDataWrapperTrackingOn";
    public static final String PREF_PODIGEE_TRACKING_ON = C.HOCKEY_APPID_SETTING== C.HOCKEY_APPID.STA?"prefStaPodigeeTrackingOn":"prefPodigeeTrackingOn";
    public static final String PREF_YOUTUBE_TRACKING_ON = C.HOCKEY_APPID_SETTING== C.HOCKEY_APPID.STA?"prefStaYoutubeTrackingOn":"prefYoutubeTrackingOn";

    public ExternalContentTrackingManager(App app) {}

    public String debugInfoString() {
        // Prints TRUE for each enabled vendor; the YouTube ternary is written the other way round
        // but gives the same result as the other two lines.
        return "Datawrapper: "+(isDataWrapperDisabled()?"FALSE":"TRUE") + "\n"
                + "Podigee: "+(isPodigeeDisabled()?"FALSE":"TRUE") + "\n"
                + "YouTube: "+(!isYoutubeDisabled()?"TRUE":"FALSE") + "\n";
    }

    public boolean isDataWrapperDisabled(){
        SharedPreferences pref = App.getPreferences();
        if (pref.contains(PREF_DATAWRAPPER_TRACKING_ON)) {
            return !(pref.getBoolean(PREF_DATAWRAPPER_TRACKING_ON, false));
        } else {
            return true;
        }
    }

    public boolean isPodigeeDisabled(){
        SharedPreferences pref = App.getPreferences();
        if (pref.contains(PREF_PODIGEE_TRACKING_ON)) {
            return !(pref.getBoolean(PREF_PODIGEE_TRACKING_ON, false));
        } else {
            return true;
        }
    }

    /**
     * True when at least one of the three is disabled, so it is false only when all three vendors
     * are allowed.
     */
    public boolean isTrackingDisabled() {
        return isDataWrapperDisabled() || isYoutubeDisabled() || isPodigeeDisabled();
    }

    public boolean isYoutubeDisabled(){
        SharedPreferences pref = App.getPreferences();
        if(pref.contains(PREF_YOUTUBE_TRACKING_ON)){
            return !(pref.getBoolean(PREF_YOUTUBE_TRACKING_ON,false));
        }else{
            return true;
        }
    }

    /**
     * Unlike the tracker setters, each grant is stored as-is rather than inverted, and a single
     * event covers all three vendors.
     */
    public void setEnabledTrackers(List<String> vendors, List<String> categories, List<String> vendorGrants) {
        boolean changed = false;
        boolean podigeeGranted = ConsentManager.checkVendorId(Consts.get.CONSENT_PODIGEE, vendors, categories, vendorGrants);
        boolean youtubeGranted = ConsentManager.checkVendorId(Consts.get.CONSENT_YOUTUBE, vendors, categories, vendorGrants);
        boolean datawrapperGranted = ConsentManager.checkVendorId(Consts.get.CONSENT_DATAWRAPPER, vendors, categories, vendorGrants);


        SharedPreferences pref = App.getPreferences();
        SharedPreferences.Editor e = pref.edit();
        // A missing key always counts as a change, so the first consent result posts the event
        // even when every vendor is refused.
        if (!pref.contains(PREF_DATAWRAPPER_TRACKING_ON)){
            e.putBoolean(PREF_DATAWRAPPER_TRACKING_ON, datawrapperGranted).apply();
            changed = true;
        } else {
            // An existing flag is rewritten only when it differs. With stored true and
            // datawrapperGranted false, it writes false and marks a change; with stored true and
            // granted true, it leaves the flag alone.
            if (datawrapperGranted != pref.getBoolean(PREF_DATAWRAPPER_TRACKING_ON, false)) {
                e.putBoolean(PREF_DATAWRAPPER_TRACKING_ON, datawrapperGranted).apply();
                changed = true;
            }
        }

        if (!pref.contains(PREF_PODIGEE_TRACKING_ON)){
            e.putBoolean(PREF_PODIGEE_TRACKING_ON, podigeeGranted).apply();
            changed = true;
        } else {
            if (podigeeGranted != pref.getBoolean(PREF_PODIGEE_TRACKING_ON, false)) {
                e.putBoolean(PREF_PODIGEE_TRACKING_ON, podigeeGranted).apply();
                changed = true;
            }
        }

        if (!pref.contains(PREF_YOUTUBE_TRACKING_ON)){
            e.putBoolean(PREF_YOUTUBE_TRACKING_ON, youtubeGranted).apply();
            changed = true;
        }else if (youtubeGranted != pref.getBoolean(PREF_YOUTUBE_TRACKING_ON, false)) {
            e.putBoolean(PREF_YOUTUBE_TRACKING_ON, youtubeGranted).apply();
            changed = true;
        }

        // notify listeners about changed state
        if (changed == true) {
            // Posted at most once per call, after all three flags have been written.
            EV.post(EV_EXTERNAL_CONTENT_CHANGED, this);
        }
    }
}
