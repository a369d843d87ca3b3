/*
 * Keeps the device's push channel subscriptions in step with a push server through HTTP GET
 * requests. init builds one instance per server URL, starts the push service, turns push on, and
 * syncs when the URL changed or no channel list is cached. The wanted subscription state of each
 * channel is kept in private SharedPreferences under a per-channel key. The last server channel
 * list is cached there as raw JSON and parsed lazily into mCurrChannels and its id index.
 * Background tasks fetch the list, send the wanted set as a bulk subscribe, and then hand the
 * current list to EV.post under EV_PUSH_CHANNELS_UPDATE.
 */
package com.obnomex.pushlib;

import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectPushManager implements EvReceiver {
    /**
     * Event name used to deliver the channel list after each sync or bulk subscribe;
     * requestSync(EvReceiver) passes receivers to EV.register with it.
     */
    public static final String EV_PUSH_CHANNELS_UPDATE = "evPushchannelsUpdate";

    public static final boolean DBG = false;
    public static final String TAG = "DirectPushManager";
    protected static DirectPushManager singleton = null;

    public static final String PREF_STORE = "prefStoreDirectPushManager";
    /**
     * Holds the body of the last channel-list response as JSON text; when it is missing, init
     * forces a sync.
     */
    public static final String PREF_LAST_CHANNELS_RESPONSE = "prefLastPushChannelsResponse";

    /**
     * Prefix of each channel's boolean key, so the channel "news" is stored under
     * "prefChannelSubscribed-news"; the value is the state the device wants, which may differ from
     * the server's.
     */
    public static final String PREF_CHANNEL_PREFFIX = "prefChannelSubscribed-";

    protected String baseUrl;

    /**
     * Filled lazily from the cached response; mCurrChannelsById is rebuilt together with it, so
     * both describe the same channels.
     */
    protected List<PushChannel> mCurrChannels;

    protected Map<String, PushChannel> mCurrChannelsById;


    /**
     * Every "/mobile" occurrence is removed, so "base/mobile" becomes "base".
     */
    protected DirectPushManager(String pushServerBaseUrl) {
        // the channel API lives below the server root, not below "/mobile"
        this.baseUrl = pushServerBaseUrl.replace("/mobile", "");
    }

    private static SharedPreferences.Editor editPrefs() {
        return getPrefs().edit();
    }

    /**
     * Returns null until init has created an instance.
     */
    public static DirectPushManager get() {
        return singleton;
    }

    /**
     * Reads the wanted state of a channel, or false when no entry was ever saved.
     */
    public static boolean getChannelSubscribeStatusSaved(String channelId) {
        String prefsKey = PREF_CHANNEL_PREFFIX + channelId;
        return getPrefs().getBoolean(prefsKey, false);
    }

    private static SharedPreferences getPrefs() {
        SharedPreferences prefs = App.get().getSharedPreferences(PREF_STORE, App.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Always returns true, because any Throwable is swallowed. The new instance is passed to
     * EV.register for "evPushStateUpdated", which uiEvent handles to retry enabling push.
     */
    public static boolean init(AppState state) {
        try {
            String pushServerUrl = state.getConfigJSON().getPushServerUrl();
            boolean mustSync = false;
            // Applies the same "/mobile" stripping as the constructor, so an unchanged URL keeps
            // the existing instance and its loaded lists.
            if (singleton == null || !singleton.baseUrl.equals(pushServerUrl.replace("/mobile", ""))) {
                singleton = new DirectPushManager(pushServerUrl);
                EV.register("evPushStateUpdated", singleton);
                mustSync = true;
            }
            if (!getPrefs().contains(PREF_LAST_CHANNELS_RESPONSE)) {
                mustSync = true;
            }
            PushService.startService();
            if (!PushManager.get().getCurrentPushState()) {
                PushManager.get().setPushState(true);
            }
            if (mustSync) {
                singleton.requestSync();
            }
        } catch (Throwable e) {
        }
        return true;
    }

    /**
     * Replaces both in-memory structures from a fresh response and seeds a preference with the
     * server state for each channel not seen before, then caches the raw text. A parse failure
     * throws before any assignment, so the previous lists and cache stay as they were.
     */
    private synchronized void setCurrChannelList(String responseContent) {
        try {
            mCurrChannels = parsePushChannelList(responseContent);
            mCurrChannelsById = new HashMap<String, PushChannel>();
            for (PushChannel pushChannel : mCurrChannels) {
                pushChannel.savePrefEntryIfNeeded();
                mCurrChannelsById.put(pushChannel.getId(), pushChannel);
            }
            editPrefs().putString(PREF_LAST_CHANNELS_RESPONSE, responseContent).commit();
        } catch (Throwable e) {
        }
    }

    /**
     * Writes only when no entry exists, so a choice already saved is never overwritten by a
     * default.
     */
    public static void setDafaultSubscribeStatus(String channelId, boolean subscribed) {
        String prefsKey = PREF_CHANNEL_PREFFIX + channelId;
        if (!getPrefs().contains(prefsKey)) {
            editPrefs().putBoolean(prefsKey, subscribed).commit();
        }
    }

    protected String getAllChannelsListWithSubscriptionStatusUrl(String appId, String udid, String language) {
        String url = baseUrl + "/directpush/puchannel?appid=" + appId;
        url += "&udid=" + udid;
        if (language != null) {
            url += "&lang=" + language;
        }

        return url;
    }

    /**
     * subscribeChannelCSV is a comma-separated list of channel ids such as "a,b,c"; an empty
     * string sends an empty channel parameter.
     */
    protected String getBulkSubscribeUrl(String appId, String udid, String subscribeChannelCSV) {
        String url = baseUrl + "/directpush/puchannel?appid=" + appId;
        url += "&udid=" + udid;
        url += "&opcode=bulksubscribe";
        url += "&channel=" + subscribeChannelCSV;

        return url;
    }

    /**
     * For an unknown id this returns a new local channel that is not added to the list, but its
     * constructor still seeds a preference set to subscribed if none exists.
     */
    public PushChannel getChannel(String channelId) {
        List<PushChannel> channels = getCurrChannelList();
        for (int i = 0; i < channels.size(); i++) {
            PushChannel channel = channels.get(i);
            if (channel.getId().equals(channelId)) {
                return channel;
            }
        }
        return new PushChannel(channelId);
    }

    /**
     * Parses the cache only while mCurrChannels is null, and an absent cache parses as "[]". A
     * parse failure falls through to empty collections, so the result is never null. Callers
     * receive the live list, not a copy.
     */
    public synchronized List<PushChannel> getCurrChannelList() {
        try {
            if (mCurrChannels == null) {
                mCurrChannels = parsePushChannelList(getPrefs().getString(PREF_LAST_CHANNELS_RESPONSE, "[]"));
                mCurrChannelsById = new HashMap<String, PushChannel>();
                for (PushChannel pushChannel : mCurrChannels) {
                    mCurrChannelsById.put(pushChannel.getId(), pushChannel);
                }
            }
        } catch (Throwable e) {
        }
        if (mCurrChannels == null) {
            mCurrChannels = new ArrayList<PushChannel>();
            mCurrChannelsById = new HashMap<String, PushChannel>();
        }
        return mCurrChannels;
    }

    protected String getSubscribeUrl(String appId, String udid, boolean subscribe, String channelId) {
        String url = baseUrl + "/directpush/puchannel?appid=" + appId;
        url += "&udid=" + udid;
        url += subscribe ? "&opcode=subscribe" : "&opcode=unsubscribe";
        url += "&channel=" + channelId;

        return url;
    }

    /**
     * Each element is fetched with getString and parsed again as a JSONObject. A missing id or
     * name throws and aborts the whole list, while subscribed defaults to false.
     */
    protected List<PushChannel> parsePushChannelList(String jsonStr) throws Exception {
        List<PushChannel> channels = new ArrayList<DirectPushManager.PushChannel>();
        JSONArray mainArray = new JSONArray(jsonStr);
        for (int i = 0; i < mainArray.length(); i++) {
            JSONObject channelObj = new JSONObject(mainArray.getString(i));
            channels.add(new PushChannel(channelObj.getString("id"), channelObj.getString("name"), channelObj.optBoolean("subscribed", false)));
        }

        return channels;
    }

    /**
     * BulkSubscribeTask sends exactly these ids as one bulk subscribe and then overwrites each
     * cached channel's wanted state with the server's state.
     */
    public void requestExclusiveSubcribeToChannels(String... pushChannelIds) {
        new BulkSubscribeTask(pushChannelIds).executeOnP4PExecutor();

    }

    /**
     * Tasks iterate this copy, so requestSubcribeToChannel, which appends to mCurrChannels, does
     * not disturb their loops.
     */
    private synchronized List<PushChannel> copyCurrChannelList() {
        return new ArrayList<PushChannel>(getCurrChannelList());
    }

    /**
     * Saves the wanted state locally, adding a local channel for an unknown id, then syncs. The
     * server learns of the change through SyncChannelsTask, which sends every channel whose
     * preference is true.
     */
    public synchronized void requestSubcribeToChannel(String pushChannelId, boolean subscribe) {
        // Called only to load mCurrChannels and mCurrChannelsById before they are read.
        getCurrChannelList();
        PushChannel channel = mCurrChannelsById.get(pushChannelId);
        if (channel == null) {
            channel = new PushChannel(pushChannelId);
            mCurrChannels.add(channel);
            mCurrChannelsById.put(pushChannelId, channel);
        }
        channel.setSubscribed(subscribe);

        requestSync();


    }

    /**
     * Returns null when App has no state or scheduling throws. Otherwise it returns the current
     * list at once, before the task finishes, so the refreshed list arrives only through
     * EV_PUSH_CHANNELS_UPDATE.
     */
    public List<PushChannel> requestSync() {
        try {
            if (App.get().getState() == null)
                return null;
            new SyncChannelsTask().executeOnP4PExecutor();
            return getCurrChannelList();
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Retries left for turning push back on; each retry spends one, so an instance makes at most 5
     * retries.
     */
    protected int pushEnableTrialsLeft = 5;

    @Override
    public boolean uiEvent(String event, Object data) {
        if (event.equals("evPushStateUpdated")) {
            // A false Boolean while retries remain schedules setPushState(true) five minutes later
            // and reports the event as handled.
            if (!(Boolean) data && pushEnableTrialsLeft > 0) { //push not enabled but it should be
                pushEnableTrialsLeft--;
                App.get().getP4PTaskExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PushManager.get().setPushState(true);
                        } catch (Throwable e) {
                        }
                    }
                }, 5, TimeUnit.MINUTES);

                return true;
            }
        }
        return false;
    }

    /**
     * Passes the receiver to EV.register before the sync starts; a null receiver only syncs.
     */
    public List<PushChannel> requestSync(EvReceiver evReceiver) {
        if (evReceiver != null) {
            EV.register(EV_PUSH_CHANNELS_UPDATE, evReceiver);
        }
        return requestSync();
    }

    /**
     * A channel from the server plus the state the device wants. subscribedOnServer comes from the
     * response and isSubscribed reads the preference; isSynced is false while the two differ.
     */
    public class PushChannel {
        protected String name;
        protected String id;
        protected boolean local = false;
        protected String prefId;
        protected boolean subscribedOnServer;

        public PushChannel(String id, String name, boolean subscribed) {
            this.id = id;
            prefId = PREF_CHANNEL_PREFFIX + id;
            this.name = name;
            subscribedOnServer = subscribed;
            savePrefEntryIfNeeded();
        }

        /**
         * A channel known only locally, with no name and assumed subscribed on the server, so its
         * first preference entry starts as subscribed.
         */
        public PushChannel(String pushChannelId) {
            this.id = pushChannelId;
            prefId = PREF_CHANNEL_PREFFIX + pushChannelId;
            this.name = null;
            this.local = true;
            subscribedOnServer = true;
            savePrefEntryIfNeeded();
        }


        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        protected String getPrefId() {
            return prefId;
        }

        public synchronized boolean isSubscribed() {
            return getPrefs().getBoolean(getPrefId(), false);
        }

        public boolean isSubscribedOnServer() {
            return subscribedOnServer;
        }

        public boolean isSynced() {
            return isSubscribedOnServer() == isSubscribed();
        }

        /**
         * Writes the server state only when the key is missing, so saved choices survive later
         * syncs.
         */
        public void savePrefEntryIfNeeded() {
            if (!getPrefs().contains(getPrefId()))
                editPrefs().putBoolean(getPrefId(), subscribedOnServer).commit();
        }

        public void setSubscribed(boolean subscribed) {
            editPrefs().putBoolean(getPrefId(), subscribed).commit();
        }

    }

    class BulkSubscribeTask extends P4PSimpleAsyncTask {
        protected String subscribeChannelCSV;

        /**
         * Null or empty ids are skipped, except the last, which is appended as is. For example
         * ("a", "", "b") gives "a,b", and ("a", "b", "") gives "a,b,".
         */
        public BulkSubscribeTask(String... pushChannelIds) {
            StringBuilder stB = new StringBuilder();
            String pushChannelId;
            for (int i = 0; i < pushChannelIds.length - 1; i++) {
                pushChannelId = pushChannelIds[i];
                if (pushChannelId != null && pushChannelId.length() > 0) {
                    stB.append(pushChannelId);
                    stB.append(',');
                }
            }
            if (pushChannelIds.length > 0) {
                stB.append(pushChannelIds[pushChannelIds.length - 1]);
            }
            subscribeChannelCSV = stB.toString();
        }

        @Override
        protected Boolean doInBackground() {
            boolean done = false;
            try {
                String appId = C.get.PUSH_APPLICATION_ID;
                String udid = Settings.get().getUDID();
                String language = App.get().getTextsLanguage();
                HttpHelper.Response<String> responseTmp = HttpHelper.RequestGet(getBulkSubscribeUrl(appId, udid, subscribeChannelCSV));


                if (responseTmp.httpOK()) {
                    responseTmp = HttpHelper.RequestGet(getAllChannelsListWithSubscriptionStatusUrl(appId, udid, language));
                    if (responseTmp.httpOK()) {
                        String responseContent = responseTmp.getContent();
                        setCurrChannelList(responseContent);
                        List<PushChannel> listChannels = copyCurrChannelList();
                        for (PushChannel pushChannel : listChannels) {
                            // Makes the server's answer authoritative by copying each channel's
                            // server state into its preference.
                            pushChannel.setSubscribed(pushChannel.isSubscribedOnServer());
                        }
                        done = true;
                    }
                }

            } catch (Exception e) {
            }
            return done;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The list is delivered whether or not the task succeeded, and the result is not
            // passed along.
            EV.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
        }
    }

    class SyncChannelsTask extends P4PSimpleAsyncTask {

        @Override
        protected Boolean doInBackground() {
            boolean done = false;
            String appId = C.get.PUSH_APPLICATION_ID;
            String udid = Settings.get().getUDID();
            String language = App.get().getTextsLanguage();

            String listUrl = getAllChannelsListWithSubscriptionStatusUrl(appId, udid, language);
            try {
                HttpHelper.Response<String> responseTmp;
                String responseContent;
                StringBuilder stB = new StringBuilder();
                String channelSeparator = ",";
                HttpHelper.Response<String> bulkResponse;

                done = false;
                responseTmp = HttpHelper.RequestGet(listUrl);
                if (responseTmp.httpOK()) {
                    responseContent = responseTmp.getContent();
                    setCurrChannelList(responseContent);
                }

                List<PushChannel> listChannels = copyCurrChannelList();
                for (int i = 0; i < listChannels.size(); i++) {
                    PushChannel pushChannel = listChannels.get(i);
                    if (pushChannel.isSubscribed()) {
                        stB.append(pushChannel.getId());
                        stB.append(channelSeparator);
                    }
                }
                // Drops the trailing separator, so subscribed channels a and c give "a,c". With
                // none subscribed, the empty string is still sent.
                if (stB.length() > 0) {
                    stB.deleteCharAt(stB.length() - 1);
                }
                bulkResponse = HttpHelper.RequestGet(getBulkSubscribeUrl(appId, udid, stB.toString()));

                done = bulkResponse.httpOK();

            } catch (Exception e) {
            }

            return done;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            EV.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
        }
    }
}
