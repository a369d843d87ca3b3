package com.obnomex.p4p;

import android.text.TextUtils;
import android.util.Pair;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AdsModel;
import com.obnomex.p4p.model.HelloMessageModel;
import com.obnomex.p4p.model.KioskModel;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfDemoDocument;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.RegionModel;
import com.obnomex.p4p.model.SSOModel;
import com.obnomex.util.HttpHelper;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers to interact with the platform server - kiosk, issues, bookmarks, regions...
 */
public class Platform {


    /**
     * Upper bound for the attempt loop in savePayments; the waits between attempts grow with the
     * attempt index.
     */
    public static final int UPDATE_RETRY_VALUE = 3; //Number of attempts when registering purchases

    public static final String DBG_TAG = "Platform";



	/*
    Session


	 */

    /**
     * Helper to get the platform key of the current store
     * @return platform key or null for other stores
     */
    public static String getPlatformString(){

        // Only Google Play and Amazon have a platform key. Everything else returns null, which
        // makes the hello-message and support-text updates return null.
        String appKey= null;
        if ( App.get().isGooglePlay() ){
            appKey = "ANDROID";
        } else if (App.get().isAmazon()){
            appKey = "FIRE";
        }


        return appKey;

    }

    /**
     * Convert service ticket to session id (use POST)
     * @param serviceTicket
     * @param trackingId optional
     * @return session id or null
     */
    public static String performSessionLogin(String serviceTicket,String trackingId) throws Exception{
        // An empty ticket is treated like null and sends no request.
        if (serviceTicket==null || serviceTicket.length()==0) return null; //ignore null

        final String fullUrl = String.format("%s/session", C.get.BASE_URL);
        JSONObject obj = new JSONObject();
        obj.put("serviceTicket",serviceTicket);
        if (trackingId!=null&& trackingId.length()>0) obj.put("trackingId",trackingId);

        HttpHelper.Response<String> response = HttpHelper.RequestPost(fullUrl,obj);

        if (!response.httpOK()) return null; //ignore errors
        String data = response.getContent();

        // optString returns an empty string when "sessionId" is missing, so a 200 without it
        // yields "" rather than null. A body that is not JSON throws.
        return new JSONObject(data).optString("sessionId");
    }


    /**
     * Get user data (use POST)
     * @param sessionId optional
     * @param checkRestore whether to store the received user data in the SSO model
     * @return user data or null
     */
    public static JSONObject performAuthenticate(String google_receipt, String google_signature, String sessionId,boolean checkRestore) throws Exception{
        // Nothing to authenticate with, so no request is made.
        if (google_receipt==null && google_signature==null && sessionId==null) return null; //check

        final String fullUrl_auth = String.format("%s/session/authenticate", C.get.BASE_URL);
        String fullUrl_google = null;
        // Receipt and signature must both be present to use the Google endpoint. With only one of
        // them, the request falls back to the plain endpoint and the receipt is not sent.
        if (google_receipt!=null && google_signature!=null) fullUrl_google = String.format("%s/google/session/authenticate", C.get.BASE_URL);

        JSONObject obj = new JSONObject();
        if (sessionId!=null)    obj.put("sessionId",sessionId);
        obj.put("hwId",Settings.get().getUDID());
        // For stores other than Google Play and Amazon this value is null. JSONObject.put with a
        // null value removes the key, so clientApplication is left out of the request.
        obj.put("clientApplication", getPlatformString() );

        //use google_receipt, if present
        if (fullUrl_google != null) {
            obj.put("googlePurchaseData",google_receipt);
            obj.put("googleDataSignature",google_signature);
        }

        String fullUrl = fullUrl_google!=null ? fullUrl_google : fullUrl_auth;
        HttpHelper.Response<String> response = HttpHelper.RequestPost(fullUrl,obj);

        JSONObject json = null;
        if (response.httpOK()){
            final String data = response.getContent();
            json = new JSONObject(data);
            if (checkRestore && App.get().sso() !=null){
                App.get().sso().setUserObject(json);
            }
            return json;
        }
        else {
            if (fullUrl_google!=null){

                if (sessionId!=null){

                    //clear stored Google Play purchases
                    if (App.get().abo()!=null){
                        App.get().abo().clearGooglePlay();
                    }

                    App.get().retryRestoreFromGooglePlay();

                    //retry with the session only
                    return performAuthenticate(null,null,sessionId,checkRestore);
                }

                else {
                    // Without a session, a rejected Google receipt signs the user out. Unlike the
                    // 401/403 path below, no evSSOStateChanged event is posted here.
                    if (checkRestore && App.get().sso()!=null) App.get().sso().setUserObject(null); //IS LOGGED OUT NOW!

                    //Sign out - and remove any items from google play
                    if (App.get().abo()!=null){
                        App.get().abo().clearGooglePlay();
                    }

                    App.get().restoreManagedItemsFromStore();

                    return null;
                }
            }
            else if (response.getHttpCode()==HttpURLConnection.HTTP_FORBIDDEN || response.getHttpCode()==HttpURLConnection.HTTP_UNAUTHORIZED){

                //IF logged out - inform sso about it
                if (checkRestore && App.get().sso()!=null){
                    App.get().sso().setUserObject(null); //IS LOGGED OUT NOW!
                    EV.post("evSSOStateChanged",false);
                }

                // This exception is what retryAuthenticate turns into removing the "token" header.
                // Every caller checks for that header to decide whether to go on.
                throw new SSOModel.SSOAuthenticateException();

            }
            else {

                //test other errors and signal SSO
                if (response.getHttpCode()==HttpURLConnection.HTTP_BAD_REQUEST){
                    throw new SSOModel.SSOAuthenticateException();
                }
                else if (!response.commStatusOk()){
                    throw new SSOModel.SSONoResponseException(); //communication issues
                }

            }
            return null;
        }

    }


    /**
     * Attempt to login using current context
     * @param headers - where to add token if needed
     * @return true if authentication succeeded
     */
    public static boolean retryAuthenticate(HashMap<String,String> headers) throws Exception{

        String currentSessionId = null;
        String receipt=null;
        String signature=null;

        if (App.get().sso()!=null){
            currentSessionId = App.get().sso().getCurrentSessionId();
        }

        if (App.get().abo()!=null){
            Pair<String,String> googleReceipt = App.get().abo().getRegisteredPurchase();
            if (googleReceipt != null){
                receipt = googleReceipt.first;
                signature = googleReceipt.second;
            }
        }



        // Only a non-null user counts as success. Any other failure, including a null result, is
        // swallowed and leaves the old token in the headers, so callers still send it.
        try {
            //Attempt to authenticate, return
            JSONObject user = Platform.performAuthenticate(receipt, signature, currentSessionId, true);
            if (user != null) {

                //Update jwt token if new
                if (headers!=null && App.get().sso() !=null){
                    final String currentToken = App.get().sso().getToken();
                    // The header is replaced only when SSO holds a non-empty token. Otherwise the
                    // previous value stays.
                    if (currentToken!=null && currentToken.length()>0) headers.put("token",currentToken);
                }

                return true;
            }
        } catch (SSOModel.SSOAuthenticateException e){
            //session is NO LONGER VALID - THIS WAS LOGOUT
            headers.remove("token");
        } catch (Throwable th){}

        //Catch All - RETURN FALSE
        return false;
    }

    /*
    Issue docs


     */

    /**
     * Helper to attempt an update with retry
     * @return list of groups, null on errors or if not modified
     */
    public static List<PdfGroup> performUpdateIssues(){

        //Check user log in state first
        if (App.get().sso() ==null) return null;

        //Try to read token - so we can pass it to webserver
        final String token = App.get().sso().getToken();
        if (token == null || token.length()==0) {
            // Empty list means "no user, no issues", while null means "not modified or failed".
            // Callers rely on that difference to decide whether to keep what they already have.
            return new ArrayList<PdfGroup>(); //NO USER = NO DATA
        }


        try {

            //add auth headers
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("token", token);

            //RETRY IF TOKEN IS NO LONGER VALID
            if (!App.get().sso().isTokenValid()){
               // The return value is ignored on purpose. Only whether "token" is still in the
               // headers decides what happens next.
               retryAuthenticate(headers);
            }

            //If still missing token - no data
            if (!headers.containsKey("token")){
                return new ArrayList<PdfGroup>();
            }

            final String url = String.format("%s/issues", C.get.BASE_URL);
            HttpHelper.Response<String> response = HttpHelper.RequestCachableGetWithHeaders(url, headers);

            String data = null;
            if (response.httpOK()) {
                data = response.getContent();
            } else if (response.getHttpCode() == HttpURLConnection.HTTP_NOT_MODIFIED){
                // A 304 returns null, so callers must keep their cached groups and not treat null
                // as an empty kiosk.
                return null; //ignore data return
            }
            else if (response.getHttpCode() == HttpURLConnection.HTTP_FORBIDDEN || response.getHttpCode()==HttpURLConnection.HTTP_UNAUTHORIZED){
                //we need to resend auth again

                try{
                    retryAuthenticate(headers);
                    if (!headers.containsKey("token")){
                        return new ArrayList<PdfGroup>();
                    }
                    response = HttpHelper.RequestGetWithHeaders(url,headers);
                    if (response.httpOK()){
                        data = response.getContent();
                    }
                } catch (Throwable thr){
                    return null; //return null on any error next, pattern
                }

            }

            if (data!=null && data.length()>0 ){

                //Ok, got some data
                ArrayList<PdfGroup> res = new ArrayList<PdfGroup>();

                try {
                    // A body that is not a JSON array, or a failing group, ends parsing but keeps
                    // the groups read so far.
                    JSONArray arr = new JSONArray(data);
                    for (int t=0;t<arr.length();t++){
                        PdfGroup gr = PdfGroup.fromJSON(arr.optJSONObject(t));
                        if (gr!=null) res.add(gr);
                    }
                } catch (Exception e){
                    //keep the groups parsed so far
                }

                //Return simply just the list
                return res;
            }
            else {

                // By this point response holds the retried answer if a retry happened. An
                // authorization refusal on a working connection is a valid "no access" result, so
                // it gives an empty list; anything else gives null.
                if (response.commStatusOk() && (response.getHttpCode() == HttpURLConnection.HTTP_FORBIDDEN || response.getHttpCode()==HttpURLConnection.HTTP_UNAUTHORIZED) ){
                    //valid response - no data
                    return new ArrayList<>();
                }

                //return null - since we could not fetch OK :(
                return null;
            }

        } catch (Exception e){
            //return null on any error
        }

        return null;

    }

    /**
     * Get issues from server paging based on pagination URL
     * @param page
     * @return documents of the page with their last modified date, or null
     */
    public static Pair<ArrayList<PdfDocument>,Date> getIssuesPage(PdfGroup.PdfGroupPage page){


        //Check user log in state first
        if (App.get().sso() ==null) return null;

        //Try to read token - so we can pass it to webserver
        final String token = App.get().sso().getToken();
        // Unlike performUpdateIssues, a missing token gives null here, not an empty list.
        if (token == null || token.length()==0) return null;


        try {

            //add auth headers
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("token", token);

            //RETRY IF TOKEN IS NO LONGER VALID
            if (!App.get().sso().isTokenValid()){
                retryAuthenticate(headers);
            }

            //If still missing token - fail here
            if (!headers.containsKey("token")){
                return null;
            }


            //Just request page
            final String url = page.getUrl();
            if (url==null) return null;

            HttpHelper.Response<String> response = HttpHelper.RequestCachableGetWithHeaders(url, headers);

            String data = null;
            if (response.httpOK()) {
                data = response.getContent();
            } else {
                if (response.getHttpCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    return null; //Valid response but no data
                }
                else if (response.getHttpCode() == HttpURLConnection.HTTP_FORBIDDEN || response.getHttpCode()==HttpURLConnection.HTTP_UNAUTHORIZED){

                    //we need to resend auth again
                    try {
                        retryAuthenticate(headers);
                        if (!headers.containsKey("token")) {
                            return null;
                        }
                        response = HttpHelper.RequestGetWithHeaders(url, headers);
                        if (response.httpOK()) {
                            data = response.getContent();
                        }
                    } catch (Throwable th){
                        return null; //&catch all return null
                    }


                }
            }

            if (data!=null && data.length()>0 ){

                //Parse data
                JSONArray json_arr = new JSONArray(data);

                ArrayList<PdfDocument> result = new ArrayList<>();
                // The date comes from the response that delivered the data. After a 401/403 retry,
                // that is the retried response.
                Pair<ArrayList<PdfDocument>, Date> res = new Pair<>(result, response.getLastModified());

                //Parse docs
                try {
                    for (int j = 0; j < json_arr.length(); j++) {
                        PdfDocument doc = PdfDocument.fromJSON(json_arr.optJSONObject(j));
                        if (doc != null) {
                            result.add(doc);
                        }
                    }
                } catch (Exception ex){
                    //keep the documents parsed so far
                }

                return res;
            }

        } catch (Exception ex){
            //dismiss on error
        }

        return null;

    }

    /*
    Favorites
     */

    /**
     * Remove favorites item from server
     * @param articleId
     * @return true if the server accepted the request
     */
    public static boolean removeBookmark(String articleId) throws Exception{

        //Check user log in state first
        if (App.get().sso() ==null) return false;

        //Try to read token - so we can pass it to webserver
        final String token = App.get().sso().getToken();
        if (token == null || token.length()==0) return false;

        if (articleId==null || articleId.length()==0) return false; //just ignore

        // The article id is URL-encoded before it goes into the path.
        final String fullUrl = String.format("%s/myarticles/%s", C.get.BASE_URL, URLEncoder.encode(articleId, "utf-8"));

        //add auth headers
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", token);

        //RETRY IF TOKEN IS NO LONGER VALID
        if (!App.get().sso().isTokenValid()){
            retryAuthenticate(headers);
        }

        //If still missing token - fail here
        if (!headers.containsKey("token")){
            return false;
        }

        //Send request
        HttpHelper.Response<String> response = HttpHelper.RequestDelete(fullUrl,headers);
        if (response.httpOK()){
            //ignore data? return true
            String data = response.getContent();
        }
        else {

            if (response.getHttpCode()==HttpURLConnection.HTTP_FORBIDDEN || response.getHttpCode()==HttpURLConnection.HTTP_UNAUTHORIZED){

                try {
                    //we need to resend auth again
                    retryAuthenticate(headers);
                    if (!headers.containsKey("token")) {
                        return false;
                    }
                    response = HttpHelper.RequestDelete(fullUrl, headers);
                    if (response.httpOK()) {
                        final String data = response.getContent();
                    }
                } catch (Throwable th){
                    return false;
                }


            }

        }


        // The result reflects only the last response. After a successful retry this is the retried
        // DELETE.
        return response.httpOK();
    }

    /**
     * Get bookmarks
     * @param productId optional
     * @param fromDate optional
     * @param toDate optional
     * @return bookmarks or null
     * @throws Exception
     */
    public static JSONObject getBookmarks(final String productId,String fromDate, String toDate) throws Exception{

        //Check user log in state first
        if (App.get().sso() ==null) return null;

        //Try to read token - so we can pass it to webserver
        final String token = App.get().sso().getToken();
        if (token == null || token.length()==0) return null;

        //add auth headers
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", token);

        //RETRY IF TOKEN IS NO LONGER VALID
        if (!App.get().sso().isTokenValid()){
            retryAuthenticate(headers);
        }

        //If still missing token - fail here
        if (!headers.containsKey("token")){
            return null;
        }


        final String fullUrl = String.format("%s/myarticles",C.get.BASE_URL);

        final ArrayList<String> params = new ArrayList<String>();

        if (productId!=null) params.add("productId="+ URLEncoder.encode(productId,"utf-8"));
        if (fromDate!=null) params.add("from="+ URLEncoder.encode(fromDate,"utf-8"));
        if (toDate!=null) params.add("to="+ URLEncoder.encode(toDate,"utf-8"));

        // Parameters are added in the order productId, from, to. For example, productId "P1" and
        // toDate "T" give "/myarticles?productId=P1&to=T", and with no parameters the URL has no
        // "?".
        final String finalUrl = (params.size()>0)? fullUrl + "?" + TextUtils.join("&",params): fullUrl;

        HttpHelper.Response<String> response = HttpHelper.RequestCachableGetWithHeaders(finalUrl,headers);
        String data = null;
        if (response.httpOK()){
            data = response.getContent();
        }
        else {

            //Not modified is a special case (no data)
            if (response.getHttpCode() == HttpURLConnection.HTTP_NOT_MODIFIED){
                // A 304 is thrown instead of returned as null, so callers can tell "unchanged"
                // from "failed".
                throw new HttpHelper.NotModifiedException("Bookmarks not modified", finalUrl);
            }

            else if (response.getHttpCode()==HttpURLConnection.HTTP_FORBIDDEN || response.getHttpCode()==HttpURLConnection.HTTP_UNAUTHORIZED){

                try {
                    //we need to resend auth again
                    retryAuthenticate(headers);
                    if (!headers.containsKey("token")) {
                        return null;
                    }
                    response = HttpHelper.RequestGetWithHeaders(finalUrl, headers);
                    if (response.httpOK()) {
                        data = response.getContent();
                    }
                } catch (Throwable th){
                    return null;
                }


            }

            //on any other error, return null

        }

        // A 200 with an empty body makes the JSONObject constructor throw a JSONException out of
        // this method.
        if (data!=null){
            return new JSONObject(data);
        }

        return null;
    }

    /**
     * Add bookmark to server
     * @param item
     * @return server response or null
     * @throws Exception
     */
    public static JSONObject addBookmark(JSONObject item) throws Exception{

        //Check user log in state first
        if (App.get().sso() ==null) return null;

        //Try to read token - so we can pass it to webserver
        final String token = App.get().sso().getToken();
        if (token == null || token.length()==0) return null;

        //empty data - return null safe
        if (item==null || item.length()==0) return null;

        //add auth headers
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", token);

        //RETRY IF TOKEN IS NO LONGER VALID
        if (!App.get().sso().isTokenValid()){
            retryAuthenticate(headers);
        }

        //If still missing token - fail here
        if (!headers.containsKey("token")){
            return null;
        }


        final String fullUrl = String.format("%s/myarticles", C.get.BASE_URL);

        HttpHelper.Response<String> response = HttpHelper.RequestPost(fullUrl,headers,item);

        String data = null;
        if (response.httpOK()){
            data = response.getContent();
        }
        else {

            if (response.getHttpCode()==HttpURLConnection.HTTP_FORBIDDEN || response.getHttpCode()==HttpURLConnection.HTTP_UNAUTHORIZED){
                try {
                    //we need to resend auth again
                    retryAuthenticate(headers);
                    if (!headers.containsKey("token")) {
                        return null;
                    }
                    response = HttpHelper.RequestPost(fullUrl,headers,item);
                    if (response.httpOK()) {
                        data = response.getContent();
                    }
                } catch (Throwable th){
                    return null;
                }


            }

        }

        JSONObject object = null;
        if (data!=null){
            object = new JSONObject(data);
        }

        return object;


    }

    /*
    Regions
     */

    /**
     * Post selected regions to server
     * @param regions
     * @return true if at least one region is returned
     * @throws Exception
     */
    public static boolean putRegions(List<String> regions) throws Exception{

        //Kill protect if feature not needed on web-server yet
        if (!C.get.REGIONS_ON_SERVER_ENABLED) return false;

        //Check user log in state first
        if (App.get().sso() ==null) return false;

        //Try to read token - so we can pass it to webserver
        final String token = App.get().sso().getToken();
        if (token == null || token.length()==0) return false;

        //add auth headers
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", token);

        //RETRY IF TOKEN IS NO LONGER VALID
        if (!App.get().sso().isTokenValid()){
            retryAuthenticate(headers);
        }

        //If still missing token - fail here
        if (!headers.containsKey("token")){
            return false;
        }


        final String fullUrl = C.get.BASE_URL + "/settings/region";

        JSONObject obj = new JSONObject();
        JSONArray arr  = new JSONArray();
        // A null or empty list sends an empty "selectedRegions" array.
        if (regions!=null){
            for (String r: regions){
                arr.put(r);
            }
        }

        //Build JSON request item
        obj.put("selectedRegions",arr);

        //Send request over
        HttpHelper.Response<String> response =  HttpHelper.RequestPutWithHeaders(fullUrl,headers,obj);

        String data = null;
        if (response.httpOK()) {
            data = response.getContent();
        }
        else {

            if (response.getHttpCode()==HttpURLConnection.HTTP_FORBIDDEN || response.getHttpCode()==HttpURLConnection.HTTP_UNAUTHORIZED){

                try {
                    //we need to resend auth again
                    retryAuthenticate(headers);
                    if (!headers.containsKey("token")) {
                        return false;
                    }
                    response = HttpHelper.RequestPutWithHeaders(fullUrl,headers,obj);
                    if (response.httpOK()) {
                        data = response.getContent();
                    }
                } catch (Throwable th){
                    return false;
                }


            }

        }

        //Always return the selected array which server responds
        List<String> list = new ArrayList<String>();
        // True only if the server echoes at least one region. Clearing all regions therefore
        // returns false even when the server accepted it.
        if (data!=null){

            JSONObject resp = new JSONObject(data);
            JSONArray json_array = resp.optJSONArray("selectedRegions");
            if (json_array!=null){
                for (int y=0;y<json_array.length();y++){
                    list.add(json_array.optString(y));
                }
            }
        }


        //Whether we have at least one value or not
        return (list!=null && list.size()>0);


    }

    /**
     * Get selected regions from webserver
     * @return list of selected regions or null
     * @throws Exception
     */
    public static List<String> getRegions() throws Exception{

        //Kill protect if feature not needed on web-server yet
        if (!C.get.REGIONS_ON_SERVER_ENABLED) return null;

        //Check user log in state first
        if (App.get().sso() ==null) return null;

        //Try to read token - so we can pass it to webserver
        final String token = App.get().sso().getToken();
        if (token == null || token.length()==0) return null;


        //add auth headers
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", token);


        //RETRY IF TOKEN IS NO LONGER VALID
        if (!App.get().sso().isTokenValid()){
            retryAuthenticate(headers);
        }

        //If still missing token - fail here
        if (!headers.containsKey("token")){
            return null;
        }

        final String fullUrl = C.get.BASE_URL + "/settings/region";
        HttpHelper.Response<String> response = HttpHelper.RequestGetWithHeaders(fullUrl,headers);

        String data = null;
        if (response.httpOK()) {
            data = response.getContent();
        }
        else {

            if (response.getHttpCode()==HttpURLConnection.HTTP_FORBIDDEN || response.getHttpCode()==HttpURLConnection.HTTP_UNAUTHORIZED){

                try {
                    //we need to resend auth again
                    retryAuthenticate(headers);
                    if (!headers.containsKey("token")) {
                        return null;
                    }
                    response = HttpHelper.RequestGetWithHeaders(fullUrl,headers);
                    if (response.httpOK()) {
                        data = response.getContent();
                    }
                } catch (Throwable th){
                    return null;
                }


            }

        }

        // After the token checks, a failed request gives an empty list, not null. Null comes only
        // from the feature switch, a missing login or a failed re-authentication.
        List<String> list = new ArrayList<String>();
        if (data!=null){

            JSONObject json = new JSONObject(data);
            JSONArray json_array = json.optJSONArray("selectedRegions");
            if (json_array!=null){

                for (int j=0;j<json_array.length();j++){
                    list.add(json_array.optString(j));
                }

            }

        }

        //Return simply the list as it is
        return list;
    }

	/*
	Helpers

	 */
    /**
     * Exact version for document
     * @param baseURL
     * @return version or -1
     */
    public static int getVersionForDocument(String baseURL) throws Exception{

        if (baseURL==null || baseURL.length()==0) return -1; //Issue with passed URL

        //do full get
        HttpHelper.Response<String> response = HttpHelper.RequestGet(baseURL);
        if (response.httpOK()) {
            final String content = response.getContent();
            // The body must be a bare integer. Anything else, including surrounding whitespace,
            // throws NumberFormatException to the caller instead of returning -1.
            return Integer.parseInt(content);
        }

        return -1; //something went wrong here
    }

    /**
     * Get developer payload for Google Play purchases
     * @return payload or null on any error
     */
    public static String getDeveloperPayload(){

        try {
            HttpHelper.Response<String> response = HttpHelper.RequestGet(C.get.BASE_URL + "/google/developerPayload");
            if (response.httpOK()) {
                final String content = response.getContent();
                // The null fallback makes a missing key return null rather than an empty string.
                String payload = new JSONObject(content).optString("developerPayload", null);
                if (payload!=null) return payload;
            }
        } catch (Exception e){
            //ignore errors
        }

        return null;
    }

	/*
	Update functions


	 */

    /**
     * Get ads from the given URL
     * @param desiredUrl
     * @return ads or null
     */
    public static AdsModel performUpdateAds(String desiredUrl) throws Exception{

        AdsModel res = null;
        if ( desiredUrl!=null && desiredUrl.length()>0  ){

            HttpHelper.Response<String> response = HttpHelper.RequestGet(desiredUrl);
            if (response.httpOK()) {
                final String content = response.getContent();

                res = AdsModel.fromJSON(content);
                // The cache entry takes the server's Last-Modified value and is written only on a
                // 200.
                P4PCache.get().put(res,response.getLastModified());
            }

        }


        return res;

    }

    /**
     * Helper to get latest kiosk
     */
    public static KioskModel performUpdateKiosk() throws Exception{


        KioskModel res = null;

        final String url = C.get.BASE_URL + "/public/kiosk";
        HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
        if (response.httpOK()) {
            final String content = response.getContent();
            res = KioskModel.fromJSON(content);
            P4PCache.get().put(res,response.getLastModified());
        }

        return res;

    }

    /**
     * Helper to get latest regions
     */
    public static RegionModel performUpdateRegions() throws Exception{

        RegionModel res = null;

        final String url = C.get.BASE_URL + "/public/regions";
        HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
        if (response.httpOK()) {
            final String content = response.getContent();
            res = RegionModel.fromJSON(content);
            P4PCache.get().put(res,response.getLastModified());
        }

        return res;

    }

    /**
     * Helper to get latest hello message
     * @return hello message or null
     */
    public static HelloMessageModel performUpdateHelloMessage() throws Exception{

        String appKey = getPlatformString();
        // Stores without a platform key get no hello message.
        if (appKey == null) return null;

        HelloMessageModel m = null;

        //try to fetch the latest file
        final String fullUrl = C.get.BASE_URL + "/public/info?appId=" + appKey;
        HttpHelper.Response<String> response = HttpHelper.RequestGet(fullUrl);

            if (response.httpOK()){

                final String content = response.getContent();
                m = HelloMessageModel.fromJSON(content);

                //set last update to server time
                P4PCache.get().put(m,response.getLastModified());
            }

            //or can be null

        return m;
    }

    /**
     * Fetch the timestamp first and the contents only when needed
     * @param langKey type of the support text
     * @param forceFetch fetch new content if requested
     * @return data instance if updated or null
     */
    public static String performUpdateHtml(String langKey,boolean forceFetch) throws Exception{

        if (langKey ==null || langKey.length()==0) return null;

        //Assets
        String appKey = getPlatformString();
        if (appKey == null) return null;

        //first fetch the timestamp, compare to timestamp set, if newer fetch else dont
        final String fullUrl = C.get.BASE_URL + "/public/support/timestamp?appId="+ appKey +"&type="+langKey;
        HttpHelper.Response<String> response = HttpHelper.RequestGet(fullUrl);

        //Timestamp may be missing
        Date _ts = null;

        if (response.httpOK()){

            final String content = response.getContent();

            // The timestamp must match this pattern exactly and is read in the device's default
            // time zone. A body that does not match throws ParseException, and no full fetch is
            // attempted.
            SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd-HH:mm:ss", Locale.getDefault());
            Date timestamp =  format.parse(content);
            _ts = timestamp;

        }

        //no parsed timestamp or no assets or newer than the one stored locally!
        if (_ts==null || forceFetch || App.get().getTextAssetManager().needsUpdate(langKey,_ts)){

            //do full get
            final String urlFull = C.get.BASE_URL + "/public/support?appId="+ appKey +"&type=" + langKey;

            // A full fetch happens when the timestamp request failed, when forced, or when the
            // stored text is older than the server timestamp.
            HttpHelper.Response<String> responseFull = HttpHelper.RequestGet(urlFull);
            if (responseFull.httpOK()){
                // The text is stored with the server timestamp when one was read, otherwise with
                // the current time, so the next needsUpdate check compares against that.
                final String content = responseFull.getContent();

                //Last modified update to actual timestamp fetched before
                Date lastModified = _ts!=null? _ts: new Date();
                //store the fetched new html, overwrite old
                App.get().getTextAssetManager().update(langKey,content,lastModified);

                // Only freshly fetched content is returned. Null means unchanged, no platform key,
                // or a failed fetch.
                return content;

            }


        }

        //no new data fetched
        return null;

    }

    /**
     * Get list of issues, age not checked - better to do that outside
     * @return pairs of issue id and product id the user has access to, or null
     */
    public static List<Pair<String,String>> performUpdateIssueAccess(List<PdfDocument> docs) throws Exception{

        //Check user log in state first
        if (App.get().sso() ==null) return null;

        //Try to read token - so we can pass it to webserver
        final String token = App.get().sso().getToken();
        if (token == null || token.length()==0) return null;

        //No issues - return not needed to check into
        if (docs==null || docs.size()==0) return null;

        //add auth headers
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", token);

        //RETRY IF TOKEN IS NO LONGER VALID
        if (!App.get().sso().isTokenValid()){
            retryAuthenticate(headers);
        }

        //If still missing token - fail here
        if (!headers.containsKey("token")){
            return null;
        }



        //Build data array first (many intances)
        JSONArray arr = new JSONArray();
        for (PdfDocument item: docs){
            // Demo documents are skipped both by type and by the "demo_" issue id prefix. Items
            // without an issue id or product are not sent either.
            if (item instanceof PdfDemoDocument) continue; //PROTECT : demo assets !
            if (item.getIssueId()==null || item.getIssueId().length()==0) continue; //PROTECT ITEMS WITH NO ISSUE ID
            if (item.getProduct()==null || item.getProduct().length()==0) continue; //PROTECT ITEMS WITH NO PRODUCT

            //PROTECT : demo assets
            if (item.getIssueId()!=null && item.getIssueId().startsWith("demo_")) continue;

            JSONObject obj = new JSONObject();
            obj.put("productId",item.getProduct());
            obj.put("issueId",item.getIssueId());
            arr.put(obj);
        }

        //no valid entries?
        if (arr.length()==0) return null;

        //call web server
        final String fullUrl = C.get.BASE_URL + "/authorization/issues";
        HttpHelper.Response<String> response = HttpHelper.RequestPost(fullUrl, headers, arr);

        String data = null;
        if (response.httpOK()) {
            data = response.getContent();
        }
        else {

            if (response.getHttpCode()==HttpURLConnection.HTTP_FORBIDDEN || response.getHttpCode()==HttpURLConnection.HTTP_UNAUTHORIZED){

                try {
                    //we need to resend auth again
                    retryAuthenticate(headers);
                    if (!headers.containsKey("token")) {
                        return null;
                    }
                    response = HttpHelper.RequestPost(fullUrl,headers, arr);
                    if (response.httpOK()) {
                        data = response.getContent();
                    }
                } catch (Throwable th){
                    return null;
                }

            }

        }

        if (data!=null && data.length()>0){

            //Ok, got some data
            JSONArray json_arr = new JSONArray(data);
            ArrayList<Pair<String,String>> res = new ArrayList<Pair<String, String>>();

            for (int t=0;t<json_arr.length();t++){

                JSONObject auth_obj = json_arr.optJSONObject(t);
                if (auth_obj!=null) {

                    //Parse items and create pair out of them
                    String product = auth_obj.optString("productId");
                    String issue = auth_obj.optString("issueId");

                    if (product!=null && issue!=null){
                        // Pairs are (issueId, productId), the reverse of the key order in the
                        // request. Missing keys come back from optString as empty strings, so such
                        // entries are still added.
                        res.add(new Pair<String, String>(issue, product));
                    }

                }

            }

            //Return simply just the list
            return res;

        }
        else if (!response.commStatusOk()) {

            //Error during communication?
            throw new SSOModel.SSONoResponseException();

        }


        // A non-OK answer on a working connection, or an empty body, gives null. A communication
        // failure throws SSONoResponseException instead.
        return null;

    }

    /**
     * Register Google Play purchases on the server, retrying on errors
     * @param items purchases to register
     * @return purchases not rejected by the server, or null
     */
    public static List<AboModel.GooglePlayItem> savePayments(List<AboModel.GooglePlayItem> items){

        if (items==null || items.size()==0) return null;

        //Check user log in state first
        if (App.get().sso() ==null) return null;

        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        // A failure while building the JSON stops adding purchases but keeps those already added.
        try {
            for (AboModel.GooglePlayItem item: items){
                if (item==null) continue;
                JSONObject purchase = new JSONObject();
                purchase.put("purchaseData", item.getPurchaseDataEncoded());
                purchase.put("dataSignature", item.getDataSignature());
                arr.put(purchase);
            }
        } catch (Throwable th){}

        //no valid entries?
        if (arr.length()==0) return null;

        for (int attempt=0; attempt<UPDATE_RETRY_VALUE; attempt++){

            String data = null;
            try {

                //add auth headers if logged in
                HashMap<String, String> headers = new HashMap<String, String>();
                // The token is read again on every attempt, so a token refreshed by an earlier
                // attempt is used. Without a token the purchases are still posted, just without
                // the auth header.
                final String token = App.get().sso().getToken();
                if (token!=null && token.length()>0){
                    headers.put("token", token);

                    //RETRY IF TOKEN IS NO LONGER VALID
                    if (!App.get().sso().isTokenValid()){
                        retryAuthenticate(headers);
                    }
                }

                // The same array is sent on every attempt and on the re-authentication retry.
                obj.put("googlePurchases", arr);
                final String fullUrl = C.get.BASE_URL + "/google/registerPurchase";
                HttpHelper.Response<String> response = HttpHelper.RequestPost(fullUrl, headers, obj);
                if (response.httpOK()){
                    data = response.getContent();
                }
                else if (response.getHttpCode()==HttpURLConnection.HTTP_FORBIDDEN || response.getHttpCode()==HttpURLConnection.HTTP_UNAUTHORIZED){

                    try {
                        //we need to resend auth again
                        retryAuthenticate(headers);
                        // If re-authentication clears the token, the method returns at once
                        // without using the remaining attempts.
                        if (!headers.containsKey("token")) {
                            return null;
                        }
                        response = HttpHelper.RequestPost(fullUrl, headers, obj);
                        if (response.httpOK()) {
                            data = response.getContent();
                        }
                    } catch (Throwable th){
                        return null;
                    }

                }
            } catch (Exception e){
                //try again
            }

            if (data!=null){
                try {
                    //drop purchases the server reported as invalid
                    List<AboModel.GooglePlayItem> valid = new ArrayList<AboModel.GooglePlayItem>();
                    valid.addAll(items);
                    JSONArray invalid = new JSONObject(data).optJSONArray("invalidPurchases");
                    if (invalid!=null){
                        for (int j=0;j<invalid.length();j++){
                            String purchaseData = invalid.optString(j);
                            for (AboModel.GooglePlayItem item: valid){
                                if (item.getPurchaseData().equals(purchaseData)){
                                    // Removing from the list being iterated is only allowed
                                    // because of the break right after it; continuing the loop
                                    // would throw ConcurrentModificationException. Each invalid
                                    // entry removes at most one matching item, so duplicates need
                                    // one entry each.
                                    valid.remove(item);
                                    break;
                                }
                            }
                        }
                    }
                    // An answer that rejects every purchase leaves the list empty and counts as a
                    // failed attempt, so the request is sent again. Only a non-empty remainder
                    // ends the loop early.
                    if (valid.size()>0) return valid;
                } catch (Exception e){}
            }

            //wait longer before each next attempt
            if (attempt<UPDATE_RETRY_VALUE-1){
                try {
                    // Waits 5 s after the first attempt and 15 s after the second
                    // ((attempt*2+1)*5000 ms); there is no wait after the last. Together with
                    // network time this blocks the calling thread for over 20 s, so never call
                    // savePayments on the UI thread.
                    Thread.sleep((attempt*2+1)*5000L);
                } catch (InterruptedException e){}
            }
        }

        return null;
    }
}
