/*
 * Holds an in-app message and link parsed from JSON and cacheable through P4PCache, and decides
 * with shared preferences whether to show it. setHelloMessageShowed records a hash of the message,
 * the display time and the app state's timestamp. shouldPerformHelloMessageAction reads those
 * back, so the same message shows at most once per calendar day and not again for the same state
 * timestamp, and never when the state was restored after a successful init.
 */
package com.obnomex.p4p.model;

import android.content.SharedPreferences;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Settings;
import com.obnomex.util.DateUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HelloMessageModel implements P4PCache.P4PCacheable {
    private String message;
    private String link;

    /**
     * Missing keys give empty strings from optString, and unparseable JSON returns null.
     */
    public static HelloMessageModel fromJSON(String json) throws JSONException {
        try {
            JSONObject jsonObject = new JSONObject(json);
            HelloMessageModel model = new HelloMessageModel();
            model.message = jsonObject.optString("text");
            model.link = jsonObject.optString("link");
            return model;
        } catch (Throwable t) {
        }
        return null;
    }

    public String getLink() {
        return link;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        @SuppressWarnings("unused")
        int version = in.readInt(); // current version

        // Reads in the same order p4pCacheSerialize writes, after skipping the version.
        message = in.readUTF();
        link = in.readUTF();

    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws Throwable {
        out.writeInt(1); // writing current version
        out.writeUTF(message);
        out.writeUTF(link);
    }

    /**
     * Meant to be called after the message is displayed; it stores what
     * shouldPerformHelloMessageAction compares later.
     */
    public void setHelloMessageShowed() {
        Date now = new Date();
        SharedPreferences.Editor editor = App.getPreferences().edit();
        String currentMessageHash = Settings.calculateMD5(message);
        editor.putString("prefLastInappMessageShowed", currentMessageHash);
        editor.putLong("prefLastInappMessageDisplayTime", now.getTime());
        if (App.get().getState() != null) {
            editor.putLong("prefLastInappMessageUpdateTime", App.get().getState().getTimestamp());
        } else {
            // Stores 0 when there is no app state, which a state whose timestamp is nonzero will
            // not match.
            editor.putLong("prefLastInappMessageUpdateTime", 0);
        }
        editor.apply();

    }

    public boolean shouldPerformHelloMessageAction() {
        // A missing message means nothing to show.
        if (message == null) {
            return false;
        }
        SharedPreferences prefs = App.getPreferences();
        String lastMessage = prefs.getString("prefLastInappMessageShowed", null);
        boolean isSameMessage = false;
        if (lastMessage != null) {
            isSameMessage = lastMessage.equals(Settings.calculateMD5(message));
        }
        if (isSameMessage) {
            long lastTime = prefs.getLong("prefLastInappMessageDisplayTime", 0);
            Date lastMessageDate = new Date(lastTime);
            Date now = new Date();
            // The same message already shown earlier today is suppressed; a different message
            // skips this check.
            if (DateUtils.isSameDay(now, lastMessageDate)) {
                return false;
            }
        }
        AppState appState = App.get().getState();
        if (appState == null) {
            return false;
        }
        // Shows only if the state is not a restored one after INIT_OK and its timestamp differs
        // from the one saved at the last display, so an unchanged state timestamp suppresses even
        // a new message.
        return !(appState.getStatusCode() == AppState.INIT_OK && appState.isRestoredState()) && appState.getTimestamp() != prefs.getLong("prefLastInappMessageUpdateTime", 0);
    }
}
