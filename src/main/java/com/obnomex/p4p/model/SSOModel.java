/*
 * Keeps single-sign-on state for a logged-in user and for an anonymous, purchase-backed session,
 * stores both in encrypted storage, and answers subscription and token questions from the cached
 * JSON. The session id, anonymous token and the two JSON objects live in fields; save writes them
 * under integer keys and load reads them back. Network work runs in AsyncTask subclasses on App's
 * task executor. Login, purchase authentication, token refresh and logout call Platform or
 * HttpHelper in the background. Back on the main thread they replace the cached state, save, evict
 * the cached HTTP client's responses and post events through EV.
 */
package com.obnomex.p4p.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4plib.R;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSOModel extends CryptedStorage
{
    /**
     * Integer slots in the encrypted storage; save and load must use the same key for each field.
     */
    private static final int KEY_SESSION_ID = 1;
    private static final int KEY_USER_OBJECT_CACHED = 2;
    private static final int KEY_ANONYMOUS_TOKEN = 3;
    private static final int KEY_ANONYMOUS_OBJECT_CACHED = 4;

    /**
     * Subscription kinds as sent by the server; from parses a server code and toString produces
     * one.
     */
    public enum ABO_TYPE
    {
        SZ_DAY_PASS,
        SZ_DIGITAL_PACKAGE_S,
        SZ_DIGITAL_PACKAGE_M,
        SZ_DIGITAL_PACKAGE_L;

        /**
         * Matching ignores case, so "sz_day_pass" gives SZ_DAY_PASS; null and unrecognised codes
         * give null.
         */
        public static ABO_TYPE from(String aboTypeCode)
        {
            if (aboTypeCode == null)
                return null;

            if (aboTypeCode.equalsIgnoreCase("SZ_DAY_PASS"))
                return SZ_DAY_PASS;

            if (aboTypeCode.equalsIgnoreCase("SZ_DIGITAL_PACKAGE_S"))
                return SZ_DIGITAL_PACKAGE_S;

            if (aboTypeCode.equalsIgnoreCase("SZ_DIGITAL_PACKAGE_M"))
                return SZ_DIGITAL_PACKAGE_M;

            // Two server codes map to the largest package, which keeps
            // from(SZ_DIGITAL_PACKAGE_L.toString()) returning SZ_DIGITAL_PACKAGE_L.
            if (aboTypeCode.equalsIgnoreCase("SZ_DIGITAL_PACKAGE_L") || aboTypeCode.equalsIgnoreCase("SZ_DIGITAL_ABO"))
                return SZ_DIGITAL_PACKAGE_L;


            // Unknown type
            return null;
        }

        @Override
        public String toString()
        {
            switch (this)
            {
                case SZ_DAY_PASS:
                    return "SZ_DAY_PASS";

                case SZ_DIGITAL_PACKAGE_S:
                    return "SZ_DIGITAL_PACKAGE_S";

                case SZ_DIGITAL_PACKAGE_M:
                    return "SZ_DIGITAL_PACKAGE_M";

                // The largest package prints as the older code, not as its constant name.
                case SZ_DIGITAL_PACKAGE_L:
                    return "SZ_DIGITAL_ABO";

                default:
                    return "SZ_NO_DIGITAL_ABO";
            }
        }
    }

    /**
     * Exceptions with no fields; the tasks catch the authenticate and no-response kinds to decide
     * what to cache after a failed request.
     */
    public static final class SSOAuthenticateException extends Exception {}
    public final static class SSOInvalidTokenException extends Exception {}
    public static final class SSONoResponseException extends Exception {}

    /**
     * Set by SessionLoginTask's progress step and cleared on logout or by a null refresh result;
     * isLoggedIn needs it together with userObject.
     */
    private String sessionId;
    private JSONObject userObject;

    /**
     * Read from storage and sent as the current token by TokenRefreshTask while not logged in;
     * cleared when an anonymous refresh returns no object.
     */
    private String anonymousToken;
    private JSONObject anonymousObject;

    /**
     * Non-null while a refresh is running, so update starts at most one TokenRefreshTask at a
     * time; onPostExecute resets it.
     */
    private TokenRefreshTask refreshTask = null;

    /**
     * Fields stay null until load is called.
     */
    public SSOModel(String cryptID, byte[] buf)
    {
        super(cryptID, buf);
    }

    /**
     * Starts purchase authentication only when AboModel has a registered purchase with both order
     * id and secret. True means a request was started, not that it succeeded; the outcome arrives
     * as evSSOStateChanged and evSSOTokenRefreshed.
     */
    public boolean createAnnonymousSession()
    {
        String secret = null;
        String orderID = null;

        AboModel abo = App.get().abo();
        if (abo != null)
        {
            Pair<String, String> pair = App.get().abo().getRegisteredPurchase();
            if (pair != null)
            {
                orderID = pair.first;
                secret = pair.second;
            }
        }

        if (orderID != null && secret != null)
        {
            new PurchaseAuthTask(orderID, secret).executeOnExecutor(App.getP4PTaskExecutor());

            return true;
        }

        return false;
    }

    /**
     * A null or empty username returns false with no request; the password may be null. The result
     * arrives later as evSSOLogin or evSSOLoginFailed.
     */
    public boolean createSession(String username, String password)
    {
        if (username == null || username.length() == 0)
            return false;

        new SessionLoginTask().executeOnExecutor(App.getP4PTaskExecutor(), username, password);

        return true;
    }

    /**
     * Builds localized text from the subscription state. ACTIVE with an end other than the
     * open-ended sentinel gives the limited text with the end reformatted from yyyy-MM-dd to
     * dd.MM.yyyy. ACTIVE with the sentinel gives the unlimited text, NO_CUSTOMER the missing text,
     * and anything else the inactive text. It returns null with no subscription object.
     */
    public String getAboDurationDescription()
    {
        JSONObject aboObj = getAboObject();
        if (aboObj != null)
        {
            String state = aboObj.optString("state");
            // optString without a default returns "" for a missing field, so an ACTIVE state with
            // no end takes the limited branch; the parse fails and the empty string is passed on
            // as is.
            String endDate = aboObj.optString("end");

            if (state != null && state.equalsIgnoreCase("ACTIVE") && endDate != null && !endDate.equals("9999-12-31"))
            {
                try
                {
                    Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(endDate);
                    endDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
                }
                catch (Throwable ignore)
                {
                }

                return App.get().getString(R.string.abo_active_with_limit, endDate);
            }
            else if (state != null && state.equalsIgnoreCase("ACTIVE"))
            {
                return App.get().getString(R.string.abo_active_no_limit);
            }
            else if (state != null && state.equalsIgnoreCase("NO_CUSTOMER"))
            {
                return App.get().getString(R.string.abo_missing);
            }

            // Reached for any other state, including a missing one, which optString returns as "".
            return App.get().getString(R.string.abo_inactive);
        }

        return null;
    }

    /**
     * Returns null when the name is missing, empty, or the literal text "null", which optString
     * yields for a JSON null value.
     */
    public String getAboName()
    {
        JSONObject aboObj = getAboObject();
        if (aboObj != null)
        {
            String s = aboObj.optString("subscriptionName");
            if (s != null && s.length() > 0 && !s.equalsIgnoreCase("null"))
                return s;
        }

        return null;
    }

    /**
     * When a user object exists, only its subscriptionInformation is used, even if that is absent;
     * the anonymous object is consulted only when there is no user object.
     */
    public JSONObject getAboObject()
    {
        // Reads the field once so the null check and the lookup see the same object.
        JSONObject userObj = userObject;
        if (userObj != null)
        {
            return userObj.optJSONObject("subscriptionInformation");
        }

        JSONObject anonymousObj = anonymousObject;
        if (anonymousObj != null)
        {
            return anonymousObj.optJSONObject("subscriptionInformation");
        }

        return null;
    }

    /**
     * Returns null when there is no subscription object or its type code is unknown.
     */
    public ABO_TYPE getAboType()
    {
        JSONObject aboObj = getAboObject();
        if (aboObj != null)
        {
            String s = aboObj.optString("subscriptionType");
            return ABO_TYPE.from(s);
        }

        return null;
    }

    public String getCurrentSessionId()
    {
        return sessionId;
    }

    /**
     * Only the user object is read, so an anonymous session gives null; the mail address is
     * trimmed.
     */
    public String getLoggedInEmail()
    {
        JSONObject userObj = userObject;
        if (userObj != null)
        {
            String eMail = null;
            JSONObject obj = userObj.optJSONObject("accountSettings");

            if (obj != null)
                eMail = obj.optString("eReaderMail", null);

            if (eMail != null)
                eMail = eMail.trim();

            return eMail;
        }

        return null;
    }

    /**
     * Joins first and last name with spaces, then trims. For example, only lastName "X" gives "X".
     * A logged-in user with neither name gets "", not null.
     */
    public String getLoggedInFullname()
    {
        JSONObject userObj = userObject;
        if (userObj != null)
        {
            String fullname = "";
            if (userObject.optString("firstName", null) != null)
                fullname += userObject.optString("firstName", null) + " ";

            if (userObject.optString("lastName", null) != null)
                fullname += userObject.optString("lastName", null) + " ";

            if (fullname != null)
                fullname = fullname.trim();

            return fullname;
        }

        return null;
    }

    /**
     * Returns the first name only, or null when it is missing.
     */
    public String getLoggedInUsername()
    {
        JSONObject userObj = userObject;
        if (userObj != null)
        {
            return userObject.optString("firstName", null);
        }

        return null;
    }

    /**
     * Same preference as getAboObject: a user object without googlePurchases gives null and does
     * not fall back to the anonymous object.
     */
    public JSONArray getPurchasesObject()
    {
        JSONObject userObj = userObject;
        if (userObj != null)
        {
            JSONArray purchases = userObj.optJSONArray("googlePurchases");
            return purchases;
        }

        JSONObject anonymousObj = anonymousObject;
        if (anonymousObj != null)
        {
            return anonymousObj.optJSONArray("googlePurchases");
        }

        return null;
    }

    /**
     * Unlike getAboObject, this falls back to the anonymous object when the user object has no
     * token.
     */
    public String getToken()
    {
        String token = null;
        JSONObject userObj = userObject;

        if (userObj != null)
        {
            token = userObj.optString("token", null);
        }

        if (token == null)
        {
            JSONObject anonymousObj = anonymousObject;
            if (anonymousObj != null)
                token = anonymousObj.optString("token", null);
        }

        return token;
    }

    /**
     * Takes the expiration from the same object as the token and parses it with milliseconds and a
     * zone offset. A missing or unparsable value gives null, which isTokenValid treats as expired.
     */
    public Date getTokenExpirationDate()
    {
        String expirationDate = null;
        JSONObject userObj = userObject;

        if (userObj != null)
        {
            expirationDate = userObj.optString("expiration", null);
        }

        if (expirationDate == null)
        {
            JSONObject anonymousObj = anonymousObject;
            if (anonymousObj != null)
                expirationDate = anonymousObj.optString("expiration", null);
        }

        if (expirationDate != null)
        {
            SimpleDateFormat dateFormat;
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.getDefault());

            try
            {
                return dateFormat.parse(expirationDate);
            }
            catch (ParseException ignore)
            {
            }
        }

        return null;
    }

    /**
     * True for an ACTIVE or an EXPIRED subscription; any other state, or no subscription object,
     * gives false.
     */
    public boolean hadSupscription()
    {
        final JSONObject aboObj = getAboObject();

        if (aboObj != null)
        {
            final String state = aboObj.optString("state");
            if (state != null && state.equalsIgnoreCase("ACTIVE"))
                return true;
            else if (state != null && state.equalsIgnoreCase("EXPIRED"))
                return true;
        }

        return false;
    }

    /**
     * Only ACTIVE counts, compared without regard to case.
     */
    public boolean hasActiveSupscription()
    {
        final JSONObject aboObj = getAboObject();

        if (aboObj != null)
        {
            final String state = aboObj.optString("state");
            if (state != null && state.equalsIgnoreCase("ACTIVE"))
                return true;
        }

        return false;
    }

    /**
     * A session id alone is not enough; the user object from authentication must also be present.
     */
    public boolean isLoggedIn()
    {
        return sessionId != null && userObject != null;
    }

    /**
     * Needs a non-empty token and a parsable expiration lying more than a minute ahead.
     */
    public boolean isTokenValid()
    {
        String token = getToken();

        if (token == null || token.length() == 0)
            return false;

        Date expirationDate = getTokenExpirationDate();
        if (expirationDate == null)
            return false;

        Date dateNow = new Date();
        dateNow.setTime(dateNow.getTime() + 60 * 1000); // Add a minute to the current date, so the token is still valid while the request is being sent

        // Compares strictly. For example, a token expiring in 30 seconds is invalid because now
        // plus 60 seconds is already past it.
        if (dateNow.compareTo(expirationDate) < 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Fills the fields only after the storage itself loaded. Malformed cached JSON leaves that
     * field unchanged, and the method still returns true.
     */
    @Override
    public synchronized boolean load()
    {
        if (super.load())
        {
            sessionId = getString(KEY_SESSION_ID, null);
            anonymousToken = getString(KEY_ANONYMOUS_TOKEN, null);
            final String jsonString = getString(KEY_USER_OBJECT_CACHED, null);
            if (jsonString != null)
            {
                try
                {
                    userObject = new JSONObject(jsonString);
                }
                catch (JSONException ignore)
                {
                }
            }

            final String anonymousJson = getString(KEY_ANONYMOUS_OBJECT_CACHED, null);
            if (anonymousJson != null)
            {
                try
                {
                    anonymousObject = new JSONObject(anonymousJson);
                }
                catch (JSONException ignore)
                {
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Skips reloading when a user object is already in memory. Otherwise it posts
     * evSSOStateChanged with false whether or not load succeeded.
     */
    public synchronized void loadData()
    {
        if (userObject != null)
        {
            return;
        }

        this.load();
        EV.post("evSSOStateChanged", false);
    }

    /**
     * Needs a non-empty session id. True only means the logout request was started; the outcome is
     * posted as evSSOLogout or evSSOLogoutFailed.
     */
    public boolean logout()
    {
        if (sessionId == null || sessionId.length() == 0)
            return false;

        new LogoutTask().executeOnExecutor(App.getP4PTaskExecutor());

        return true;
    }

    /**
     * Each null field removes its key, so cleared state does not come back on the next load. Any
     * failure while writing returns false before super.save persists anything.
     */
    @Override
    public synchronized boolean save()
    {
        try
        {
            if (sessionId != null)
                setString(KEY_SESSION_ID, sessionId);
            else
                unsetString(KEY_SESSION_ID);

            if (userObject != null)
                setString(KEY_USER_OBJECT_CACHED, userObject.toString());
            else
                unsetString(KEY_USER_OBJECT_CACHED);

            if (anonymousToken != null)
                setString(KEY_ANONYMOUS_TOKEN, anonymousToken);
            else
                unsetString(KEY_ANONYMOUS_TOKEN);

            if (anonymousObject != null)
                setString(KEY_ANONYMOUS_OBJECT_CACHED, anonymousObject.toString());
            else
                unsetString(KEY_ANONYMOUS_OBJECT_CACHED);
        }
        catch (Throwable ignore)
        {
            return false;
        }

        return super.save();
    }

    /**
     * Picks the side by sessionId, not by isLoggedIn. A null object clears that side's id or
     * token, then the state is saved and the token now in effect is posted.
     */
    public void setUserObject(JSONObject jsonData)
    {
        if (sessionId != null)
        {
            // User is logged in
            this.userObject = jsonData;

            // A failed refresh while logged in thus logs the user out locally, and getToken then
            // falls back to the anonymous object.
            if (userObject == null)
                sessionId = null;
        }
        else
        {
            // User is anonymous
            this.anonymousObject = jsonData;

            if (anonymousObject == null)
                anonymousToken = null;
        }

        this.save();

        EV.post("evSSOTokenRefreshed", getToken());
    }

    /**
     * With no token at all it tries an anonymous session and returns that result. Otherwise it
     * refreshes when the token is expired or forceTask is set, and returns true even if a refresh
     * was already running.
     */
    public boolean update(boolean forceTask)
    {
        if (getToken() == null)
        {
            // No token available
            return createAnnonymousSession();
        }
        else
        {
            if (!isTokenValid() || forceTask)
            {
                // A forced call made while a refresh is running is dropped, not queued.
                if (refreshTask == null)
                {
                    refreshTask = new TokenRefreshTask();
                    refreshTask.executeOnExecutor(App.getP4PTaskExecutor());
                }
            }

            return true;
        }
    }

    /**
     * Re-authenticates with the registered purchase, if any, and the current session id or
     * anonymous token, then stores the result through setUserObject.
     */
    private class TokenRefreshTask extends AsyncTask<Void, Void, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject rootObj = null;
            // Chosen once, before the request, so a login that finishes meanwhile does not change
            // which token is sent.
            String currentToken = (isLoggedIn() ? sessionId : anonymousToken);

            try
            {
                String secret = null;
                String orderID = null;

                if (App.get().abo() != null)
                {
                    Pair<String, String> pair = App.get().abo().getRegisteredPurchase();
                    if (pair != null)
                    {
                        orderID = pair.first;
                        secret = pair.second;
                    }
                }

                rootObj = Platform.performAuthenticate(orderID, secret, currentToken, false);
            }
            catch (final SSOAuthenticateException ex)
            {
            }
            catch (final SSONoResponseException ex)
            {
                // Keep the cached object when the server does not answer
                rootObj = (SSOModel.this.isLoggedIn() ? SSOModel.this.userObject : SSOModel.this.anonymousObject);
            }
            catch (Exception ignore)
            {
            }

            // Null after an authentication failure or any other exception, which makes
            // setUserObject clear the current side.
            return rootObj;
        }

        /**
         * Runs on the main thread. refreshTask is reset last, so update cannot start a second
         * refresh before this one has stored its result.
         */
        @Override
        protected synchronized void onPostExecute(JSONObject rootObject)
        {
            super.onPostExecute(rootObject);
            setUserObject(rootObject);

            // Drop cached HTTP responses
            try
            {
                HttpHelper.getCachedHttpClient().cache().evictAll();
            }
            catch (Throwable ignore)
            {
            }

            EV.post("evSSOStateChanged", false);
            refreshTask = null;
        }
    }

    /**
     * The WebView is created in onPreExecute on the main thread, cleared on success, and destroyed
     * in onPostExecute in either outcome.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Boolean>
    {
        private WebView webView;

        /**
         * From API 22, removeAllCookies and flush are used; older versions wrap the removal calls
         * in a CookieSyncManager sync so the change is written out.
         */
        private void clearCookies(Context context)
        {
            if (android.os.Build.VERSION.SDK_INT >= 22)
            {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }
            else
            {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // Sends a GET to the logout path on the SSO base URL, with its query cleared and
                // path replaced, through a client carrying the WebView cookies. Cookies are
                // cleared only on an HTTP OK, and any exception counts as failure.
                if (HttpHelper.RequestGet(HttpHelper.addWebViewCookieJarToHttpClient(HttpHelper.getHttpClient()),
                        Uri.parse(C.get.BASE_SSO_URL).buildUpon().clearQuery().path(C.get.LOGOUT_PATH).build().toString()).httpOK())
                {
                    clearCookies(App.get());
                    return true;
                }
            }
            catch (final Exception ignore)
            {
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            if (result != null && result)
            {
                webView.clearCache(true);
                webView.clearHistory();

                // Drops the logged-in side only; the anonymous token and object are kept.
                sessionId = null;
                userObject = null;

                SSOModel.this.save();
                // Forcing an update refreshes the remaining anonymous token or, with no token
                // left, tries to create an anonymous session.
                SSOModel.this.update(true);

                try
                {
                    HttpHelper.getCachedHttpClient().cache().evictAll();
                }
                catch (final IOException ignore)
                {
                }

                EV.post("evSSOLogout", null);
            }
            else
            {
                EV.post("evSSOLogoutFailed", null);
            }

            webView.destroy();
            webView = null;

            // The state event carries the logout result, and the token event reports whichever
            // token is left.
            EV.post("evSSOStateChanged", result);
            EV.post("evSSOTokenRefreshed", getToken());
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            webView =  new WebView(App.get());
        }
    }

    /**
     * Logs in with username and password for a session id, hands it to the main thread through
     * publishProgress, then authenticates with that id and any registered purchase.
     */
    private class SessionLoginTask extends AsyncTask<String, String, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String... params)
        {
            JSONObject rootObj = null;
            if (params != null && params.length >= 1)
            {
                String newSessionID = null;
                String username = params[0];
                String password = ((params.length >= 2) ? params[1] : null);

                try
                {
                    if ((newSessionID = Platform.performSessionLogin(username, password)) != null)
                    {
                        // onProgressUpdate stores and saves the new session id on the main thread
                        // before authentication starts.
                        publishProgress(newSessionID);
                        String secret = null;
                        String orderID = null;

                        if (App.get().abo() != null)
                        {
                            Pair<String, String> pair = App.get().abo().getRegisteredPurchase();
                            if (pair != null)
                            {
                                orderID = pair.first;
                                secret = pair.second;
                            }
                        }

                        rootObj = Platform.performAuthenticate(orderID, secret, newSessionID, false);
                    }
                }
                catch (final SSOAuthenticateException ex)
                {
                    // Publishing null clears the stored session id after a failed authentication;
                    // other exceptions leave it as set.
                    publishProgress((String) null);
                }
                catch (final SSONoResponseException ex)
                {
                    publishProgress((String) null);
                }
                catch (Exception ignore)
                {
                }
            }

            return rootObj;
        }

        /**
         * Replaces the user object even with null, so a failed login drops any earlier user
         * object. It then saves, evicts cached responses and posts the login events.
         */
        @Override
        protected void onPostExecute(JSONObject rootObject)
        {
            super.onPostExecute(rootObject);

            // Always update the user object
            userObject = rootObject;
            SSOModel.this.save();

            // Drop cached HTTP responses
            try
            {
                HttpHelper.getCachedHttpClient().cache().evictAll();
            }
            catch (IOException ignore)
            {
            }

            if (userObject != null)
            {
                EV.post("evSSOLogin", userObject);
            }
            else
            {
                EV.post("evSSOLoginFailed", null);
            }

            // The state event is true only when authentication returned an object.
            EV.post("evSSOStateChanged", (rootObject != null));
            EV.post("evSSOTokenRefreshed", getToken());
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);

            // A single null element also passes this check, which is how failures clear the
            // session id.
            if (values != null && values.length == 1)
            {
                sessionId = values[0];
                SSOModel.this.save();
            }
        }
    }

    /**
     * Authenticates with a registered purchase and no session token; the result becomes the
     * anonymous object.
     */
    private class PurchaseAuthTask extends AsyncTask<Void, String, JSONObject>
    {
        private String purchaseKey = null;
        private String purchaseSecret = null;

        public PurchaseAuthTask(String purchaseKey, String purchaseSecret)
        {
            this.purchaseKey = purchaseKey;
            this.purchaseSecret = purchaseSecret;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject rootObj = null;

            try
            {
                // Without both values no request is made and the result is null.
                if (purchaseKey != null && purchaseSecret != null)
                    rootObj = Platform.performAuthenticate(purchaseKey, purchaseSecret, null, false);
            }
            catch (final SSOAuthenticateException ex)
            {
                // Publishing null clears the saved anonymous token.
                publishProgress((String) null);
            }
            catch (final SSONoResponseException ex)
            {
                publishProgress((String) null);
            }
            catch (Exception ignore)
            {
            }

            return rootObj;
        }

        /**
         * Replaces the anonymous object even with null, saves, evicts cached responses, and
         * reports whether an object came back.
         */
        @Override
        protected void onPostExecute(JSONObject rootObject)
        {
            super.onPostExecute(rootObject);

            // Always update the anonymous object
            anonymousObject = rootObject;
            SSOModel.this.save();

            // Drop cached HTTP responses
            try
            {
                HttpHelper.getCachedHttpClient().cache().evictAll();
            }
            catch (IOException ignore)
            {
            }

            EV.post("evSSOStateChanged", (rootObject != null));
            EV.post("evSSOTokenRefreshed", getToken());
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);

            // Sets anonymousToken from the single published value, including null, and saves at
            // once.
            if (values != null && values.length == 1)
            {
                anonymousToken = values[0];
                SSOModel.this.save();
            }
        }
    }
}
