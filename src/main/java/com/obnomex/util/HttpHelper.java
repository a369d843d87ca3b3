/*
 * Wraps OkHttp for the app's GET, POST, PUT, DELETE, file download and zipped-JSON calls, and
 * returns most results in a Response holder with the status code, the Last-Modified date, the body
 * and a communication flag. Static getters build each client once and then reuse it: a plain
 * client, a client with a disk cache, and one client per credential key that adds digest or basic
 * authentication and certificate pins. Most request methods have two forms: one that picks the
 * plain client and one that takes a client and does the work. Most of them catch IOException,
 * store it in the holder and clear the communication flag instead of throwing, so callers check
 * commStatusOk() or httpOK(). Two thread types run in the background: one sends best-effort hits
 * with retries, and the other repeats HEAD probes, registered in a shared map keyed by URL.
 */
package com.obnomex.util;

import android.util.Log;
import android.webkit.CookieManager;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PConsts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.CertificatePinner;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * Header name set on every request that gets a User-Agent; the header-map methods also check
     * for it as a key in the caller's map before adding the default value.
     */
    public static final String HTTP_UA_HEADER = "User-Agent";
    /**
     * Read with headers().getDate, which yields null when the header is absent or cannot be parsed
     * as an HTTP date, so holders can carry a null date.
     */
    public static final String HTTP_LAST_MODIFIED = "Last-Modified";
    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";

    /**
     * Media type for every JSON body, both serialized JSONObject/JSONArray bodies and raw strings
     * passed to the header-map POST.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Media type given to the file part of the multipart upload, whatever the file's real content.
     */
    private static final MediaType octetStreamType = MediaType.parse("application/octet-stream");

    /**
     * Built on the first getHttpClient call and then shared by every convenience overload, by the
     * connection-test threads and by nothing else that adds auth or pins.
     */
    private static OkHttpClient defaultHttpClient;
    /**
     * Built on the first getCachedHttpClient call; it is the only client here with an on-disk
     * response cache.
     */
    private static OkHttpClient cachedHttpClient;

    /**
     * Authenticated clients keyed by credential string. Digest keys are username+password, while
     * basic keys carry a "BasicHttpAuth-" prefix, so the same credentials give two separate
     * clients, one per scheme.
     */
    private static HashMap<String, OkHttpClient> authorizedHttpClients = new HashMap<>();

    /**
     * These timeouts are read only when a client is built; changing them later affects clients
     * built afterwards, while clients already stored keep the old values.
     */
    public static int HTTP_CONNECTION_TIMEOUT_MILLIS = 30000;
    public static int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS = 60000;
    public static int HTTP_READ_CONNECTION_TIMEOUT_MILLIS = 60000;

    public static final String DBG_TAG = "HttpHelper";

    private static final CertificatePinner certPinner = new CertificatePinner.Builder().build();

    /**
     * Holds cookies in memory only, per host name, for as long as the jar lives; each
     * addBasicCookieJarToHttpClient call makes a new jar, so two clients never share cookies
     * through it.
     */
    static class MemoryCookieJar implements CookieJar {
        final HashMap<String, List<Cookie>> cookieStore = new HashMap<String, List<Cookie>>();

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // The lookup uses the host alone, so every stored cookie for the host is sent
            // regardless of path or port; when none are stored, a new empty list is returned.
            List<Cookie> cookies = cookieStore.get(url.host());
            return cookies != null ? cookies : new ArrayList<Cookie>();
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // put replaces the stored list, so a response that sets only cookie "b" drops a cookie
            // "a" stored earlier for the same host.
            cookieStore.put(url.host(), cookies);
        }
    }

    /**
     * Stores cookies in Android's process-wide CookieManager, so cookies are shared with WebViews
     * and with any other client that uses this jar type.
     */
    static class WebViewCookieJar implements CookieJar {

        private CookieManager cookieManager = CookieManager.getInstance();

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            String urlString = url.toString();

            // CookieManager returns all cookies for the URL as one "name=value; name2=value2"
            // string, or null when there are none.
            String cookiesString = cookieManager.getCookie(urlString);

            if (cookiesString != null && !cookiesString.isEmpty()) {
                // the cookie string holds cookies separated by ';'
                String[] cookieHeaders = cookiesString.split(";");
                List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

                for (String header : cookieHeaders) {
                    // Each fragment is parsed against the request URL, so its domain and path
                    // default to that URL's values.
                    cookies.add(Cookie.parse(url, header));
                }

                return cookies;
            }

            return Collections.emptyList();
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            String urlString = url.toString();

            for (Cookie cookie : cookies) {
                // Cookie.toString() produces a Set-Cookie style line with its attributes, which is
                // the form CookieManager.setCookie accepts; each cookie is stored separately.
                cookieManager.setCookie(urlString, cookie.toString());
            }
        }
    }

    /**
     * Holder for one request's outcome. A fresh holder has null content, code 0 and the
     * communication flag true; the catch blocks clear the flag and store the exception, leaving
     * code 0 and content null.
     */
    public static class Response<T> {

        protected T mContent = null;
        protected int mHttpCode = 0;
        protected Date mLastModified = null;
        /**
         * Set only together with mCommStatus=false by the IOException handlers; it stays null
         * after a completed exchange, even one with an error status.
         */
        protected Throwable mThrownError = null;
        protected boolean mCommStatus = true;

        public boolean commStatusOk() {
            return mCommStatus;
        }

        public T getContent() {
            return mContent;
        }

        public int getHttpCode() {
            return mHttpCode;
        }

        public Date getLastModified() {
            return mLastModified;
        }

        public Throwable getThrownError() {
            return mThrownError;
        }

        /**
         * True only for exactly 200 on a completed exchange; a 204 or 201 gives false, and so does
         * a failed connection, because its code stays 0.
         */
        public boolean httpOK() {
            return ((mHttpCode == 200) && mCommStatus);
        }

        public void setCommStatus(boolean commStatus) {
            this.mCommStatus = commStatus;
        }

        public void setContent(T content) {
            this.mContent = content;
        }

        public void setHttpCode(int httpCode) {
            this.mHttpCode = httpCode;
        }
    }

    public static class NotModifiedException extends Exception {

        public NotModifiedException(String message, String url) {
            super(message);
        }
    }

    /**
     * The value returned drives the probe loop in ConnectionTestThread: a negative value ends it,
     * zero probes again without waiting, and a positive value is the pause in milliseconds before
     * the next probe.
     */
    public interface HttpConnectionTestCallback {

        int onHttpConnectionTestResult(boolean commstatus, int httpResponseCode);
    }

    /**
     * Uses the disk-cached client, so a response with cacheable headers may be answered from the
     * cache; the client-taking overload reports the network code when the server was contacted.
     */
    public static Response<String> RequestCachableGetWithHeaders(String url, HashMap<String, String> headers) throws Exception {
        OkHttpClient client = getCachedHttpClient();
        return RequestGetWithHeaders(client, url, headers);
    }

    /**
     * Picks the plain client. The caller's header map gets a User-Agent entry added when it has
     * none, and that entry stays in the map after the call.
     */
    public static Response<String> RequestDelete(String url, HashMap<String, String> headers) {
        OkHttpClient client = getHttpClient();
        return RequestDelete(client, url, headers);
    }

    public static Response<String> RequestGet(String url) throws Exception {
        OkHttpClient client = getHttpClient();
        return RequestGet(client, url);
    }

    public static Response<byte[]> RequestGetBin(String url) throws Exception {
        OkHttpClient client = getHttpClient();
        return RequestGetBin(client, url);
    }

    /**
     * Body text has already been decoded by OkHttp; only the literal text "charset=macintosh"
     * inside it, such as in a meta tag, is rewritten to "charset=utf-8".
     */
    public static Response<String> RequestGetHtml(String url) throws Exception {
        OkHttpClient client = getHttpClient();
        Response<String> resp = RequestGet(client, url);
        if (resp.mContent != null) {
            resp.mContent = resp.mContent.replaceAll("charset=macintosh", "charset=utf-8");
        }
        return resp;
    }

    public static Response<String> RequestGetWithHeaders(String url, HashMap<String, String> headers) throws Exception {
        OkHttpClient client = getHttpClient();
        return RequestGetWithHeaders(client, url, headers);
    }

    /**
     * GET request with specified user agent
     */
    public static Response<String> RequestGetWithUserAgent(String url, String userAgent) throws Exception {
        // Same flow as RequestGet, but the User-Agent is the caller's string rather than the
        // default; only IOException is turned into a failed holder.
        Response<String> resp = new Response<String>();

        try {
            OkHttpClient client = getHttpClient();
            okhttp3.Response response = null;

            Request.Builder requestBuilder = new Request.Builder().url(url).header(HTTP_UA_HEADER, userAgent);
            Request request = requestBuilder.build();

            response = client.newCall(request).execute();
            resp.mHttpCode = response.code();
            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            // string() reads the whole body into memory and closes it, which frees the connection
            // for reuse.
            resp.setContent(response.body().string());

        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }

        return resp;
    }

    public static Response<String> RequestPost(String url) throws Exception {
        OkHttpClient client = getHttpClient();
        return RequestPost(client, url);
    }

    public static Response<String> RequestPostWithFile(OkHttpClient client, String url, HashMap<String, String> params, String fileKey, File file) throws Exception {
        Response<String> resp = new Response<String>();
        try {
            MultipartBody.Builder multiPartbuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            int idx = url.indexOf('?');
            // A '?' at index 0 is not treated as a query start, and the URL is left as it is; -1
            // (no '?') also skips this block.
            if (idx > 0) {

                String queryString = url.substring(idx + 1);
                url = url.substring(0, idx);

                // split drops trailing empty strings, so a query such as "a=1&" yields only the
                // pair "a=1".
                String pairs[] = queryString.split("&");
                if (pairs.length > 0) {
                    for (int i = 0; i < pairs.length; i++) {
                        // A limit of 2 keeps any later '=' inside the value: "k=a=b" gives the
                        // name "k" and the value "a=b". A pair with no '=' gets an empty value.
                        // Values go in as written, so percent-escapes stay undecoded.
                        String pair[] = pairs[i].split("=", 2);
                        multiPartbuilder.addFormDataPart(pair[0], pair.length > 1 ? pair[1] : "");
                    }
                }
            }

            for (Map.Entry<String, String> entry : params.entrySet()) {
                multiPartbuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }

            // The file body is read from disk when the request is written, not here; a missing
            // file shows up as an IOException during execute.
            RequestBody fileBody = RequestBody.create(octetStreamType, file);
            // The file part uses fileKey as its field name and the file's own name as its
            // filename.
            RequestBody requestBody = multiPartbuilder.addFormDataPart(fileKey, file.getName(), fileBody).build();

            Request.Builder requestBuilder = new Request.Builder().url(url).header(HTTP_UA_HEADER, C.get.getHttpUserAgent()).post(requestBody);
            Request request = requestBuilder.build();

            okhttp3.Response response = client.newCall(request).execute();
            resp.mHttpCode = response.code();
            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            resp.setContent(response.body().string());
        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }
        return resp;
    }

    public static Response<String> RequestPutWithHeaders(String url, HashMap<String, String> headers, JSONObject jsonObject) throws Exception {
        OkHttpClient client = getHttpClient();
        return RequestPutWithHeaders(client, url, headers, jsonObject);
    }

    /**
     * Fetches a zip archive into memory and returns the first entry's bytes decoded as UTF-8. This
     * method does not catch anything, so network, zip and decoding errors reach the caller; an
     * archive with no entries returns the holder with its code and date but null content.
     */
    public static Response<String> UnzipJSONFile(String url) throws Exception {
        OkHttpClient client = getHttpClient();
        Request.Builder requestBuilder = new Request.Builder().url(url).header(HTTP_UA_HEADER, C.get.getHttpUserAgent());

        Response<String> resp = new Response<String>();

        Request request = requestBuilder.build();

        okhttp3.Response response = client.newCall(request).execute();
        resp.mHttpCode = response.code();
        resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
        String content = "";

        byte[] chunk = new byte[1024 * 100];
        int read;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // bytes() reads the whole archive into memory before unzipping starts.
        ByteArrayInputStream in = new ByteArrayInputStream(response.body().bytes());
        ZipInputStream zip = new ZipInputStream(in);

        ZipEntry ze = zip.getNextEntry();
        if (ze == null)
            return resp;

        // only the first entry of the archive is read
        while ((read = zip.read(chunk, 0, 1024 * 100)) >= 0) {
            out.write(chunk, 0, read);
        }
        zip.closeEntry();
        zip.close();
        out.close();
        // The entry bytes are decoded as UTF-8, whatever the entry's actual encoding.
        content = new String(out.toByteArray(), "utf-8");
        resp.mContent = content;

        return resp;

    }

    /**
     * newBuilder copies the settings and shares the connection pool; the client passed in is left
     * unchanged and keeps its own cookie jar.
     */
    public static OkHttpClient addBasicCookieJarToHttpClient(OkHttpClient httpClient) {
        return httpClient.newBuilder()
                .cookieJar(
                        new MemoryCookieJar())
                .build();
    }

    /**
     * Each call makes a new jar object, but all of them write to the same CookieManager singleton,
     * so their cookies are shared.
     */
    public static OkHttpClient addWebViewCookieJarToHttpClient(OkHttpClient httpClient) {
        return httpClient.newBuilder()
                .cookieJar(
                        new WebViewCookieJar())
                .build();
    }

    public static Response<Void> downloadFile(String url, File outfile) throws Exception {
        OkHttpClient client = getHttpClient();
        return downloadFile(client, url, outfile);
    }

    /**
     * Returns the cached client for this credential key, or builds a digest-auth client with
     * pinned certificates and stores it. Timeouts and custom pins are read only on that first
     * build.
     */
    public static OkHttpClient getAuthorizedHttpClient(String username, String password) {

        String key = username + password;
        OkHttpClient client = authorizedHttpClients.get(key);
        if (client != null) {
            return client;
        }

        client = new OkHttpClient();

        // DigestAuthenticator answers the server's 401 challenges by computing a digest response
        // from these credentials.
        okhttp3.Authenticator assessTokenAuthenticator = new DigestAuthenticator(new Credentials(username, password));
        OkHttpClient.Builder builder = client.newBuilder();

        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        // Pin certificate
        String certPinHost = P4PConsts.get.PROD_CERT1_HOST;
        CertificatePinner.Builder certPinnerBuilder = new CertificatePinner.Builder();
        certPinnerBuilder.add(certPinHost, P4PConsts.get.PROD_CERT1_PIN1);
        certPinnerBuilder.add(certPinHost, P4PConsts.get.PROD_CERT1_PIN2);
        certPinnerBuilder.add(certPinHost, P4PConsts.get.PROD_CERT1_PIN3);

        // Custom certificate pins
        List<String> customPins = C.getCustomCertPins();
        // Null or empty custom pins leave only the three built-in pins; any extra pins widen the
        // set of certificates that are accepted.
        if (customPins != null && customPins.size() > 0) {
            for (String pin : customPins) {
                certPinnerBuilder.add(certPinHost, pin);
            }
        }

        // A TLS connection to the pinned host succeeds when any certificate in its chain matches
        // any one of the pins.
        builder.certificatePinner(certPinnerBuilder.build());

        builder.authenticator(assessTokenAuthenticator);

        OkHttpClient authorizedClient = builder.build();

        authorizedHttpClients.put(key, authorizedClient);

        return authorizedClient;
    }

    /**
     * Same structure as the digest variant, but it answers challenges with a basic Authorization
     * header; the key prefix keeps it apart from the digest client built for the same credentials.
     */
    public static OkHttpClient getAuthorizedHttpClientBasicAuth(final String username, final String password) {

        final String key = "BasicHttpAuth-" + username + password;
        OkHttpClient client = authorizedHttpClients.get(key);
        if (client != null) {
            return client;
        }

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);


        // Pin certificate
        String certPinHost = P4PConsts.get.PROD_CERT1_HOST;
        CertificatePinner.Builder certPinnerBuilder = new CertificatePinner.Builder();
        certPinnerBuilder.add(certPinHost, P4PConsts.get.PROD_CERT1_PIN1);
        certPinnerBuilder.add(certPinHost, P4PConsts.get.PROD_CERT1_PIN2);
        certPinnerBuilder.add(certPinHost, P4PConsts.get.PROD_CERT1_PIN3);

        // Custom certificate pins
        List<String> customPins = C.getCustomCertPins();
        if (customPins != null && customPins.size() > 0) {
            for (String pin : customPins) {
                certPinnerBuilder.add(certPinHost, pin);
            }
        }

        builder.certificatePinner(certPinnerBuilder.build());

        // OkHttp calls this on a 401; returning a request retries with credentials, and returning
        // null hands the 401 response back to the caller.
        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, okhttp3.Response response) throws IOException {
                // Trace: first 401, count 1, so retry; second 401, count 2, so retry; third 401,
                // count 3, so give up. At most two authenticated retries follow the first request.
                if (responseCount(response) >= 3) {
                    return null; // If we've failed 3 times, give up.
                }
                // okhttp3.Credentials.basic builds "Basic " followed by the base64 of
                // "username:password".
                String credential = okhttp3.Credentials.basic(username, password);
                return response.request().newBuilder()
                        .header("Authorization", credential)
                        .build();
            }
        });

        OkHttpClient authorizedClient = builder.build();

        authorizedHttpClients.put(key, authorizedClient);

        return authorizedClient;
    }

    /**
     * Unlike the authorized clients, this one has no pins and no authenticator; it adds only the
     * cache and the timeouts.
     */
    public static OkHttpClient getCachedHttpClient() {

        if (cachedHttpClient != null) {
            return cachedHttpClient;
        }

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        // Setup cache
        File httpCacheDirectory = new File(App.get().getCacheDir(), "httpCache");
        int cacheSize = 2 * 1024 * 1024; // 2 MiB
        Cache cache = new Cache(httpCacheDirectory, cacheSize);
        builder.cache(cache);

        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        cachedHttpClient = builder.build();

        return cachedHttpClient;
    }

    /**
     * Built on the first call with only the three timeouts; later calls return the same instance.
     */
    public static OkHttpClient getHttpClient() {
        if (defaultHttpClient != null) {
            return defaultHttpClient;
        }

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        defaultHttpClient = builder.build();

        return defaultHttpClient;
    }

    public static void makeHit(String url) {
        // Fire-and-forget: three attempts, and any status from 200 to 204 counts as success; the
        // caller gets no result.
        new HitRequestThread(url, 3, new int[]{200, 201, 202, 203, 204}).start();
    }

    public static void makeHit(String url, int attempts, int[] expectedResponseCodes) {
        new HitRequestThread(url, attempts, expectedResponseCodes).start();
    }

    /**
     * Uses HttpURLConnection rather than OkHttp, so none of the client timeouts, the User-Agent
     * header or the pins here apply to these hits.
     */
    private static class HitRequestThread extends Thread {
        int remainingAttempts;
        String url;
        int[] expectedRespCodes;

        public HitRequestThread(String url, int attempts, int[] expectedResponseCodes) {
            this.url = url;
            this.remainingAttempts = attempts;
            this.expectedRespCodes = expectedResponseCodes;
        }

        @Override
        public void run() {

            boolean ok = false;

            // The post-decrement checks the old count, so 3 attempts give tries at 3, 2 and 1, and
            // 0 attempts give none. The loop also stops as soon as a try matches an expected code.
            while (!ok && (remainingAttempts-- > 0)) {
                try {

                    URL obj = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                    con.connect();

                    int rc = con.getResponseCode();
                    // ok is set before the body is read, so a matching code counts as success even
                    // if draining the body later throws.
                    for (int i = 0; i < expectedRespCodes.length; i++) {
                        if (rc == expectedRespCodes[i]) {
                            ok = true;
                            break;
                        }
                    }

                    // Drains the body so the exchange completes. For an error status,
                    // getInputStream throws; for example, a 404 not in the list is logged and the
                    // next attempt follows.
                    byte buf[] = new byte[1024];
                    InputStream is = con.getInputStream();
                    while (is.read(buf) > 0)
                        ;
                    is.close();

                    con.disconnect();
                } catch (Throwable e) {
                    Log.e(DBG_TAG, "HitRequest", e);
                }
            }
        }
    }

    /**
     * PUTs the object serialized as JSON. A User-Agent is added to the caller's map when missing,
     * and Headers.of copies the map. Only IOException becomes a failed holder; other exceptions
     * reach the caller.
     */
    public static Response<String> RequestPutWithHeaders(OkHttpClient client, String url, HashMap<String, String> headers, JSONObject jsonObject) {

        Response<String> resp = new Response<String>();
        try {
            if (!headers.containsKey(HTTP_UA_HEADER)) {
                headers.put(HTTP_UA_HEADER, C.get.getHttpUserAgent());
            }
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            okhttp3.Response response = null;
            Request request = new okhttp3.Request.Builder().url(url).headers(Headers.of(headers)).put(body).build();
            response = client.newCall(request).execute();
            resp.mHttpCode = response.code();
            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            resp.setContent(response.body().string());

        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }

        return resp;
    }

    /**
     * Counts this response plus every earlier one reached through priorResponse, which includes
     * redirects and authentication retries. For example, a response with two prior responses gives
     * 3.
     */
    public static int responseCount(okhttp3.Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    public static Response<String> RequestPutWithHeaders(String url, HashMap<String, String> headers, String jsonObject, String contentType) throws Exception {
        OkHttpClient ok = getHttpClient();
        return RequestPutWithHeaders(ok, url, headers, jsonObject, contentType);
    }

    /**
     * contentType is used both as the body's media type and as an explicit Content-Type header; if
     * MediaType.parse cannot read it, the body has no type but the header is still sent as given.
     */
    public static Response<String> RequestPutWithHeaders(OkHttpClient client, String url, HashMap<String, String> headers, String jsonObject, String contentType) {

        Response<String> resp = new Response<String>();
        try {
            if (!headers.containsKey(HTTP_UA_HEADER)) {
                headers.put(HTTP_UA_HEADER, C.get.getHttpUserAgent());
            }

            RequestBody body = RequestBody.create(MediaType.parse(contentType), jsonObject);
            okhttp3.Response response = null;
            Request.Builder requestBuilder = new Request.Builder().url(url).headers(Headers.of(headers)).put(body);
            requestBuilder.header(HTTP_CONTENT_TYPE_HEADER, contentType);
            Request request = requestBuilder.build();
            response = client.newCall(request).execute();
            resp.mHttpCode = response.code();
            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            resp.setContent(response.body().string());

        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }

        return resp;
    }

    public static Response<String> RequestPost(String url, JSONObject jsonObject) throws Exception {
        OkHttpClient client = getHttpClient();
        return RequestPost(client, url, jsonObject);
    }

    /**
     * Sends the object as a JSON body with only the default User-Agent; no caller headers take
     * part.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url, JSONObject jsonObject) throws Exception {
        Response<String> resp = new Response<String>();
        try {
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            okhttp3.Response response = null;

            Request.Builder requestBuilder = new Request.Builder().url(url).header(HTTP_UA_HEADER, C.get.getHttpUserAgent()).post(body);
            Request request = requestBuilder.build();

            response = client.newCall(request).execute();
            resp.mHttpCode = response.code();

            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);

            resp.setContent(response.body().string());
        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }
        return resp;
    }

    public static Response<String> RequestPostWithFile(String url, HashMap<String, String> params, String fileKey, File file) throws Exception {
        OkHttpClient client = getHttpClient();
        return RequestPostWithFile(client, url, params, fileKey, file);
    }

    public static Response<String> RequestPost(String url, HashMap<String, String> headers, String body) throws Exception {
        OkHttpClient ok = getHttpClient();
        return RequestPost(ok, url, headers, body);
    }

    /**
     * Every header-map POST overload ends here. The body string is always typed as JSON, and the
     * caller's map, with a User-Agent added when missing, becomes the request headers.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url, HashMap<String, String> headers, String body) throws Exception {
        Response<String> resp = new Response<String>();
        try {
            if (!headers.containsKey(HTTP_UA_HEADER)) {
                headers.put(HTTP_UA_HEADER, C.get.getHttpUserAgent());
            }

            RequestBody rqbody = RequestBody.create(JSON, body);
            okhttp3.Response response = null;
            Request request = new okhttp3.Request.Builder().url(url).headers(Headers.of(headers)).post(rqbody).build();
            response = client.newCall(request).execute();
            resp.mHttpCode = response.code();
            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            resp.setContent(response.body().string());

        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }

        return resp;
    }

    public static Response<String> RequestPost(String url, HashMap<String, String> headers, JSONArray jsonArray) throws Exception {
        OkHttpClient ok = getHttpClient();
        return RequestPost(ok, url, headers, jsonArray);
    }

    public static Response<String> RequestPost(OkHttpClient ok, String url, HashMap<String, String> headers, JSONArray jsonArray) throws Exception {
        // Serializes the array with toString() and reuses the string overload, so headers and
        // failure handling are the same.
        return RequestPost(ok, url, headers, jsonArray.toString());
    }

    public static Response<String> RequestPost(String url, HashMap<String, String> headers, JSONObject jsonObject) throws Exception {
        OkHttpClient ok = getHttpClient();

        return RequestPost(ok, url, headers, jsonObject);
    }

    public static Response<String> RequestPost(OkHttpClient ok, String url, HashMap<String, String> headers, JSONObject jsonObject) throws Exception {
        // Serializes the object with toString() and reuses the string overload.
        return RequestPost(ok, url, headers, jsonObject.toString());
    }

    /**
     * Form POST. Query pairs go in with addEncoded, which keeps them as already percent-encoded,
     * so "q=a%20b" stays as written; params go in with add, which encodes them. Query pairs come
     * first in the body.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url, HashMap<String, String> params) throws Exception {
        Response<String> resp = new Response<String>();
        try {
            FormBody.Builder formbuilder = new FormBody.Builder();

            int idx = url.indexOf('?');
            if (idx > 0) {

                String queryString = url.substring(idx + 1);
                url = url.substring(0, idx);

                String pairs[] = queryString.split("&");
                if (pairs.length > 0) {
                    for (int i = 0; i < pairs.length; i++) {
                        String pair[] = pairs[i].split("=", 2);
                        formbuilder.addEncoded(pair[0], pair.length > 1 ? pair[1] : "");
                    }
                }
            }

            for (Map.Entry<String, String> entry : params.entrySet()) {
                formbuilder.add(entry.getKey(), entry.getValue());
            }

            RequestBody formBody = formbuilder.build();

            Request.Builder requestBuilder = new Request.Builder().url(url).header(HTTP_UA_HEADER, C.get.getHttpUserAgent()).post(formBody);
            Request request = requestBuilder.build();

            okhttp3.Response response = client.newCall(request).execute();
            resp.mHttpCode = response.code();
            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            resp.setContent(response.body().string());
        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }
        return resp;
    }

    /**
     * Picks the plain client and sends params as a form body.
     */
    public static Response<String> RequestPost(String url, HashMap<String, String> params) throws Exception {
        OkHttpClient client = getHttpClient();

        return RequestPost(client, url, params);
    }

    /**
     * Authenticates with the digest client from getAuthorizedHttpClient, not the basic one, so the
     * body is sent over the pinned connection with digest challenges answered.
     */
    public static Response<String> RequestPost(String url, String username, String password, String body, String contentType) throws Exception {
        Response<String> resp = new Response<String>();
        try {

            OkHttpClient client = getAuthorizedHttpClient(username, password);
            RequestBody rqbody = RequestBody.create(MediaType.parse(contentType), body);
            okhttp3.Response response = null;

            Request.Builder requestBuilder = new Request.Builder().url(url).header(HTTP_UA_HEADER, C.get.getHttpUserAgent()).post(rqbody);
            requestBuilder.header(HTTP_CONTENT_TYPE_HEADER, contentType);
            Request request = requestBuilder.build();
            response = client.newCall(request).execute();

            resp.mHttpCode = response.code();
            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            resp.setContent(response.body().string());

        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }

        return resp;
    }

    /**
     * Sends a body with a caller-chosen content type through any client, with no credentials of
     * its own.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url, String body, String contentType) throws Exception {
        Response<String> resp = new Response<String>();
        try {

            RequestBody rqbody = RequestBody.create(MediaType.parse(contentType), body);
            okhttp3.Response response = null;

            Request.Builder requestBuilder = new Request.Builder().url(url).header(HTTP_UA_HEADER,
                    C.get.getHttpUserAgent()).post(rqbody);
            requestBuilder.header(HTTP_CONTENT_TYPE_HEADER, contentType);
            Request request = requestBuilder.build();
            response = client.newCall(request).execute();

            resp.mHttpCode = response.code();
            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            resp.setContent(response.body().string());

        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }

        return resp;
    }

    /**
     * Start a connection test prob.
     *
     * @return true if new connection test job was started, false otherwise
     */
    public static boolean runConnectionTest(String probURL, HttpConnectionTestCallback callback) {
        synchronized (connectionTests) {
            ConnectionTestThread ctt = connectionTests.get(probURL);
            if (ctt != null) {
                ctt.setCallback(callback);
                return false;
            } else {
                ctt = new ConnectionTestThread(probURL, callback);
                connectionTests.put(probURL, ctt);
                ctt.start();
                return true;
            }
        }
    }

    /**
     * Registry of running probes keyed by URL; every access locks on the map, and each thread
     * removes its own entry when it ends.
     */
    private static final HashMap<String, ConnectionTestThread> connectionTests = new HashMap<>();

    private static class ConnectionTestThread extends Thread {

        private String url;
        private HttpConnectionTestCallback callback;

        public ConnectionTestThread(String url, HttpConnectionTestCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        /**
         * Shares the thread's lock with setCallback, so a callback swap never happens during a
         * report; with no callback the result is -1, which stops the probe.
         */
        private synchronized int reportResult(boolean commstatus, int statusCode) {
            return (callback != null) ? callback.onHttpConnectionTestResult(commstatus, statusCode) : -1;
        }

        synchronized void setCallback(HttpConnectionTestCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            boolean run = true;

            while (run) {
                int delay;
                try {

                    okhttp3.Response response = null;
                    boolean commStatus = false;
                    int statusCode;

                    try {

                        // HEAD request through the plain client; any response that completes
                        // counts as communication success, so a 503 reports true and 503.
                        Request request = new Request.Builder().url(url).head().build();

                        response = HttpHelper.getHttpClient().newCall(request).execute();
                        statusCode = response.code();
                        // Closes the empty body so the connection goes back to the pool before the
                        // callback runs.
                        response.body().close();
                        commStatus = true;

                    } catch (IOException e) {
                        // A connection failure reports commstatus false with the code -1.
                        statusCode = -1;
                    }

                    // negative delay stops the test, zero repeats it at once
                    delay = reportResult(commStatus, statusCode);
                    if (delay < 0) {
                        run = false;
                        continue;
                    }
                    // Negative values have already left the loop above, so only zero reaches this
                    // point and skips the sleep.
                    if (delay <= 0) {
                        continue;
                    }

                } catch (Throwable t) {
                    synchronized (connectionTests) {
                        connectionTests.remove(url);
                        return;
                    }
                }

                try {
                    // sleep takes milliseconds, so a callback return of 5000 waits about five
                    // seconds; an interrupt is swallowed and the loop probes again.
                    sleep(delay);
                } catch (Throwable t) {
                }
            }

            // Removing the entry lets the next runConnectionTest for this URL start a new thread
            // instead of only swapping the callback.
            synchronized (connectionTests) {
                connectionTests.remove(url);
            }
        }
    }

    /**
     * DELETE without a body; the caller's map gets a User-Agent when missing and becomes the
     * request headers.
     */
    public static Response<String> RequestDelete(OkHttpClient client, String url, HashMap<String, String> headers) {
        Response<String> resp = new Response<String>();
        try {
            if (!headers.containsKey(HTTP_UA_HEADER)) {
                headers.put(HTTP_UA_HEADER, C.get.getHttpUserAgent());
            }

            okhttp3.Response response;
            Request request = new Request.Builder()
                    .url(url)
                    .headers(Headers.of(headers))
                    .delete()
                    .build();

            response = client.newCall(request).execute();
            resp.mHttpCode = response.code();
            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);
            resp.setContent(response.body().string());

        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }

        return resp;
    }

    /**
     * Plain GET with the default User-Agent; the body is read fully as a string.
     */
    public static Response<String> RequestGet(OkHttpClient client, String url) throws Exception {
        Response<String> resp = new Response<String>();
        try {

            okhttp3.Response response = null;

            Request.Builder requestBuilder = new Request.Builder().url(url).header(HTTP_UA_HEADER, C.get.getHttpUserAgent());
            Request request = requestBuilder.build();

            response = client.newCall(request).execute();
            resp.mHttpCode = response.code();

            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);

            resp.setContent(response.body().string());
        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }
        return resp;
    }

    /**
     * Same as RequestGet, but the body is kept as raw bytes, read fully into memory.
     */
    public static Response<byte[]> RequestGetBin(OkHttpClient client, String url) throws Exception {
        Response<byte[]> resp = new Response<byte[]>();
        try {

            okhttp3.Response response = null;

            Request.Builder requestBuilder = new Request.Builder().url(url).header(HTTP_UA_HEADER, C.get.getHttpUserAgent());
            Request request = requestBuilder.build();

            response = client.newCall(request).execute();
            resp.mHttpCode = response.code();

            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);

            resp.setContent(response.body().bytes());
        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }
        return resp;
    }

    /**
     * Used for both cached and uncached GETs; the code is replaced by the network code whenever
     * the server was contacted.
     */
    public static Response<String> RequestGetWithHeaders(OkHttpClient client, String url, HashMap<String, String> headers) throws Exception {
        Response<String> resp = new Response<String>();
        try {


            if (!headers.containsKey(HTTP_UA_HEADER)) {
                headers.put(HTTP_UA_HEADER, C.get.getHttpUserAgent());
            }

            okhttp3.Response response = null;

            Request request = new Request.Builder().url(url).headers(Headers.of(headers)).build();
            response = client.newCall(request).execute();

            resp.mHttpCode = response.code();

            // On a cache hit the network response is null and the cached code stays. On a
            // revalidated hit the final response shows the cached 200, while networkResponse shows
            // the server's 304, so the caller sees 304.
            if (response.networkResponse() != null) {
                resp.mHttpCode = response.networkResponse().code();
            }


            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);

            resp.setContent(response.body().string());
        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }
        return resp;
    }

    /**
     * Form POST built only from the URL's query string; a URL without a query sends an empty form
     * to the same URL.
     */
    public static Response<String> RequestPost(OkHttpClient client, String url) throws Exception {
        Response<String> resp = new Response<String>();
        try {
            FormBody.Builder formbuilder = new FormBody.Builder();

            int idx = url.indexOf('?');
            if (idx > 0) {

                String queryString = url.substring(idx + 1);
                url = url.substring(0, idx);

                String pairs[] = queryString.split("&");
                if (pairs.length > 0) {
                    for (int i = 0; i < pairs.length; i++) {
                        String pair[] = pairs[i].split("=", 2);
                        formbuilder.addEncoded(pair[0], pair.length > 1 ? pair[1] : "");
                    }
                }
            }

            RequestBody formBody = formbuilder.build();

            okhttp3.Response response = null;

            Request.Builder requestBuilder = new Request.Builder().url(url).header(HTTP_UA_HEADER, C.get.getHttpUserAgent()).post(formBody);
            Request request = requestBuilder.build();

            response = client.newCall(request).execute();

            resp.mHttpCode = response.code();

            resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);

            resp.setContent(response.body().string());
        } catch (IOException e) {
            resp.mThrownError = e;
            resp.setCommStatus(false); // ** signal connection problem **
        }
        return resp;
    }

    /**
     * Download the content of the given url to the passed file
     */
    public static Response<Void> downloadFile(OkHttpClient client, String url, File outfile) throws Exception {
        Response<Void> resp = new Response<Void>();

        okhttp3.Response response = null;

        Request.Builder requestBuilder = new Request.Builder().url(url).header(HTTP_UA_HEADER, C.get.getHttpUserAgent());
        Request request = requestBuilder.build();

        response = client.newCall(request).execute();
        resp.mHttpCode = response.code();

        resp.mLastModified = response.headers().getDate(HTTP_LAST_MODIFIED);

        InputStream fin = response.body().byteStream();
        byte[] chunk = new byte[1024 * 100];
        int read;

        // An existing file is removed before writing; FileOutputStream would truncate it anyway,
        // so the result is a file holding only this download.
        if (outfile.exists())
            outfile.delete();

        FileOutputStream fos = new FileOutputStream(outfile);
        // The chunk size is 102,400 bytes; read returns -1 at the end of the stream, and the loop
        // stops there.
        while ((read = fin.read(chunk, 0, 1024 * 100)) >= 0) {

            fos.write(chunk, 0, read);

            // Any read shorter than a full chunk is followed by a 10 ms pause, while a full
            // 102,400-byte read continues at once; an interrupt during the pause is ignored.
            if (read < (1024 * 100)) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
        }

        fin.close();
        // Flushing and closing only after the loop means the file is complete only when this
        // method returns normally.
        fos.flush();
        fos.close();

        return resp;
    }
}
