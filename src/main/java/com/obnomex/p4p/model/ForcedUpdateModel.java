/*
 * Holds an update prompt parsed from server JSON and cacheable through P4PCache, and decides
 * whether to show it. The serialize and deserialize methods write and read the same fields in the
 * same order. performUpdateAction compares a hash of the description with the one kept in shared
 * preferences to tell whether this message was shown before, applies the frequency rule and the
 * maxShown cap, and after a shown dialog records the count, time and hash. A static flag limits
 * EVERY_START prompts to one display per process.
 */
package com.obnomex.p4p.model;

import android.content.SharedPreferences;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.Settings;
import com.obnomex.p4plib.R;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Date;

import org.json.JSONObject;

public class ForcedUpdateModel implements P4PCache.P4PCacheable {
    /**
     * Static, so it lasts for the process and is shared by every instance.
     */
    private static boolean forcedMessageShown = false;
    private String description;
    /**
     * Zero or less means no cap on how often the same message is shown.
     */
    private int maxShown;
    private ForcedUpdateAction updateAction;
    private UpdateFrequency updateFrequency;

    /**
     * DAILY gives 86,400,000 ms and WEEKLY 604,800,000 ms. Any other value gives 10,000 ms, but
     * performUpdateAction never reaches this for EVERY_START or FORCED, since those take other
     * branches.
     */
    private static long frequencyToMillis(UpdateFrequency frequency) {
        if (frequency == UpdateFrequency.DAILY) {
            return 1000 * 3600 * 24;
        } else if (frequency == UpdateFrequency.WEEKLY) {
            return 1000 * 3600 * 24 * 7;
        }
        return 1000 * 10;
    }

    /**
     * Missing keys fall back to "ok", which maps to NO_ACTION, and "forced", which maps to FORCED;
     * the description is read from "description" or else "desc". Unparseable JSON returns null.
     */
    public static ForcedUpdateModel fromJSON(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            ForcedUpdateModel model = new ForcedUpdateModel();
            model.updateAction = ForcedUpdateAction.fromName(obj.optString("action", "ok"));
            model.updateFrequency = UpdateFrequency.fromName(obj.optString("frequency", "forced"));
            model.maxShown = obj.optInt("maxShown", 0);
            model.description = obj.optString("description", null);
            if (model.description == null) {
                model.description = obj.optString("desc", null);
            }

            return model;
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean forcedUpdateRequired() {
        // True only when an update action exists and the frequency is FORCED.
        return updateAction != ForcedUpdateAction.NO_ACTION && updateFrequency == UpdateFrequency.FORCED;
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        @SuppressWarnings("unused")
        int version = in.readInt(); // current version
        description = in.readUTF();
        // writeUTF cannot take null, so serialize writes this marker for a missing description and
        // it is mapped back to null here.
        if (description.equals("nUlL")) {
            description = null;
        }
        maxShown = in.readInt();
        // valueOf throws on a stored name no enum constant matches, and the exception reaches the
        // caller through the throws clause.
        updateAction = ForcedUpdateAction.valueOf(in.readUTF());
        updateFrequency = UpdateFrequency.valueOf(in.readUTF());
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws Throwable {
        out.writeInt(1); // writing current version
        if (description != null) {
            out.writeUTF(description);
        } else {
            out.writeUTF("nUlL");
        }
        out.writeInt(maxShown);
        out.writeUTF(updateAction.name());
        out.writeUTF(updateFrequency.name());
    }

    /**
     * Returns true only when the activity reports the dialog shown. Suppression order is: no
     * action; EVERY_START already shown in this process; for DAILY or WEEKLY, the same message
     * within its interval; then the same message shown maxShown times.
     */
    public boolean performUpdateAction(P4PActivity p4PActivity) {
        if (updateAction == ForcedUpdateAction.NO_ACTION) {
            return false;
        }
        SharedPreferences prefs = App.getPreferences();
        String lastMessageShowedHash = prefs.getString("prefLastForcedMessageShowed", null);
        String currentMessageHash = null;
        if (description != null) {
            currentMessageHash = Settings.calculateMD5(description);
        }
        // Both hashes must exist, so a null description is never the same message, and the
        // interval and count limits never apply to it.
        boolean isSameMessage = lastMessageShowedHash != null && currentMessageHash != null && lastMessageShowedHash.equals(currentMessageHash);
        if (updateFrequency == UpdateFrequency.EVERY_START) {
            if (forcedMessageShown) {
                return false;
            }
        } else if (updateFrequency != UpdateFrequency.FORCED && isSameMessage) {
            long time = prefs.getLong("prefLastUpdateCheckTime", -1);
            if (time > -1) {
                long updateTime = time + frequencyToMillis(updateFrequency);
                Date d = new Date(updateTime);
                Date now = new Date();
                // Example: WEEKLY with a last check at T stays silent until the current time
                // passes T + 604,800,000; at exactly that instant compareTo returns 0 and it still
                // returns false.
                if (d.compareTo(now) >= 0) {
                    return false;
                }
            }


        }
        // A new message restarts the count at zero. Example: maxShown 3 with a stored count of 3
        // for the same message returns false.
        int timesShown = isSameMessage ? prefs.getInt("prefLastUpdateTimesShowed", 0) : 0;
        if (maxShown > 0) {
            if (isSameMessage) {
                if (timesShown >= maxShown) {
                    return false;
                }
            }
        }
        final String ok = p4PActivity.getString(updateAction == ForcedUpdateAction.UPDATE_APP ? R.string.update : R.string.ok);
        final String text = p4PActivity.getString(updateAction == ForcedUpdateAction.UPDATE_APP ? R.string.forcedUpdateAppTitle : R.string.forcedUpdateSystemTitle);
        // A skip button is offered only for an app update that is not forced.
        final String skip = updateAction == ForcedUpdateAction.UPDATE_APP && updateFrequency != UpdateFrequency.FORCED ?
                p4PActivity.getString(R.string.skip_update) :
                null;
        if (p4PActivity.showForcedUpdateMessage(text, description,
                ok, skip, updateFrequency == UpdateFrequency.FORCED, updateAction == ForcedUpdateAction.UPDATE_APP)) {
            SharedPreferences.Editor editor = App.getPreferences().edit();
            editor.putInt("prefLastUpdateTimesShowed", timesShown + 1);
            editor.putLong("prefLastUpdateCheckTime", new Date().getTime());
            if (description != null) {
                // The hash is stored only when a description exists, so an earlier hash stays in
                // place otherwise.
                editor.putString("prefLastForcedMessageShowed", currentMessageHash);
            }
            editor.apply();
            forcedMessageShown = true;
            return true;
        }
        return false;
    }

    private enum ForcedUpdateAction {
        NO_ACTION,
        UPDATE_APP,
        UPDATE_OS;

        /**
         * Case-insensitive; any unknown name, including the "ok" default, gives NO_ACTION.
         */
        static ForcedUpdateAction fromName(String name) {
            if (name.equalsIgnoreCase("update-app")) {
                return UPDATE_APP;
            } else if (name.equalsIgnoreCase("update-os")) {
                return UPDATE_OS;
            }
            return NO_ACTION;
        }
    }

    enum UpdateFrequency {
        DAILY,
        WEEKLY,
        EVERY_START,
        FORCED;

        /**
         * Case-insensitive, with the "-os" names treated like the plain ones; any unknown name
         * gives EVERY_START.
         */
        static UpdateFrequency fromName(String name) {
            if (name.equalsIgnoreCase("weekly-os") || name.equalsIgnoreCase("weekly")) {
                return WEEKLY;
            } else if (name.equalsIgnoreCase("daily-os") || name.equalsIgnoreCase("daily")) {
                return DAILY;
            } else if (name.equalsIgnoreCase("forced")) {
                return FORCED;
            }
            return EVERY_START;
        }
    }
}
