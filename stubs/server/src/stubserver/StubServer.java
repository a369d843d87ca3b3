// Part of the stand-in platform server (stubs/server): HTTP server on 127.0.0.1 answering the app's platform, sign-in, push and web calls from data/.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Start: {@code java -cp <classes> stubserver.StubServer [port] [dataDir]} (port 8780, data stubs/server/data by default).
 * Tests: {@code StubServer s = StubServer.start(0); ... s.stop();} and point the app at {@link #getRoot()}.
 */
public final class StubServer {
	private static final String JSON = "application/json; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8";

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Catalog mCatalog;
	private final String mRoot;
	private final AtomicInteger mCounter = new AtomicInteger(1);
	private final AtomicInteger mArticleCounter = new AtomicInteger(1);
	private volatile long mTokenSeconds = Long.getLong("stubserver.tokenSeconds", 3600);
	private volatile String mFailingPaths;
	private final Map<String, Object> mConfigOverrides = new ConcurrentHashMap<>();
	private final List<String> mLog = Collections.synchronizedList(new ArrayList<>());

	private final Map<String, String> mTickets = new ConcurrentHashMap<>();
	private final Map<String, String> mSsoLogins = new ConcurrentHashMap<>();
	private final Map<String, String[]> mSessions = new ConcurrentHashMap<>();
	private final Map<String, Object[]> mTokens = new ConcurrentHashMap<>();
	private final Map<String, List<Map<String, Object>>> mMyArticles = new ConcurrentHashMap<>();
	private final Map<String, List<Object>> mRegionSettings = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> mPushDevices = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> mChannelSubs = new ConcurrentHashMap<>();

	private StubServer(int port, Path data) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mRoot = "http://localhost:" + mServer.getAddress().getPort();
		mCatalog = new Catalog(data, mRoot);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
	}

	public static StubServer start(int port) throws IOException {
		return start(port, defaultData());
	}

	public static StubServer start(int port, Path data) throws IOException {
		StubServer s = new StubServer(port, data);
		s.mServer.start();
		return s;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The server root the app's one setting (platform.server) must name, e.g. http://localhost:8780. */
	public String getRoot() {
		return mRoot;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Lifetime of tokens handed out from now on (the app renews a token that ends within 60 s). */
	public void setTokenSeconds(long seconds) {
		mTokenSeconds = seconds;
	}

	/** Replaces a top-level key of the appconfig answer (e.g. "minVersion", "latestVersion", "parameters"). */
	public void overrideConfig(String key, Object value) {
		mConfigOverrides.put(key, value);
	}

	/** Answers 503 to every path that ends so, from now on; null answers all again. */
	public void failPathsEndingWith(String suffix) {
		mFailingPaths = suffix;
	}

	/** Publishes an issue only up to version max (to announce a newer version later); 0 hides the issue (it appears later); -1 publishes all. */
	public void setPublishedVersion(String product, String issueId, int max) {
		if (max < 0) mCatalog.published.remove(product + "/" + issueId);
		else mCatalog.published.put(product + "/" + issueId, max);
	}

	/** The push service forgets its devices (their push state is off until they switch it on). */
	public void forgetPushDevices() {
		mPushDevices.clear();
	}

	/** Requests seen so far, each "METHOD /path?query". */
	public List<String> requests() {
		synchronized (mLog) {
			return new ArrayList<>(mLog);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
		StubServer s = start(port, args.length > 1 ? Paths.get(args[1]) : defaultData());
		System.out.println("Stand-in platform server at " + s.getRoot() + " (data " + s.mCatalog.data.toAbsolutePath() + "); start the app with -Dplatform.server=" + s.getRoot());
	}

	private static Path defaultData() {
		return Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
	}

	// ---------------------------------------------------------------------------------------------
	// dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			// The path is normalized before routing, so /api/../web/x is handled as /web/x. A raw
			// path that URI.create rejects throws, and the catch below answers 500.
			String path = URI.create(ex.getRequestURI().getRawPath()).normalize().getPath();
			String query = ex.getRequestURI().getRawQuery();
			synchronized (mLog) {
				mLog.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
				if (mLog.size() > 2000) mLog.remove(0);
			}
			// Every HEAD request gets 200 with no body and no Content-Type, whatever the path.
			// Under HTTP, a HEAD request gets the status and headers that a GET of the same path
			// would get, such as 404 for an unknown path.
			if (ex.getRequestMethod().equals("HEAD")) {
				ex.sendResponseHeaders(200, -1);
				return;
			}
			Map<String, String> q = params(query);
			String failing = mFailingPaths;
			if (failing != null && path.endsWith(failing)) send(ex, 503, TEXT, "unavailable");
			else if (path.equals("/config/appconfig")) appConfig(ex, q);
			else if (path.startsWith("/api/")) api(ex, path.substring(4), q);
			else if (path.startsWith("/sso/")) sso(ex, path.substring(4), q);
			else if (path.startsWith("/push/")) push(ex, path.substring(5), q);
			else if (path.startsWith("/web/")) web(ex, path.substring(4));
			else if (path.equals("/c1") || path.startsWith("/c1/")) send(ex, 200, JSON, "{}");
			else notFound(ex);
		} catch (Exception e) {
			send(ex, 500, TEXT, "server error: " + e);
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String p, Map<String, String> q) throws Exception {
		String m = ex.getRequestMethod();
		String[] s = p.substring(1).split("/");
		switch (p) {
			case "/public/version": send(ex, 200, TEXT, String.valueOf(config().get("serverVersion"))); return;
			case "/public/appcompatibility": sendJson(ex, 200, compatibility(q.get("appversion"))); return;
			case "/public/kiosk": sendJson(ex, 200, kiosk()); return;
			case "/public/regions": send(ex, 200, JSON, mCatalog.text("regions.json")); return;
			case "/public/info": send(ex, 200, JSON, mCatalog.text("info.json")); return;
			case "/public/support/timestamp": supportText(ex, q.get("type"), true); return;
			case "/public/support": supportText(ex, q.get("type"), false); return;
			case "/session": session(ex); return;
			case "/session/authenticate": authenticate(ex); return;
			case "/google/session/authenticate": sendJson(ex, 400, Json.map("error", "purchase could not be verified")); return;
			case "/google/developerPayload": sendJson(ex, 200, Json.map("developerPayload", UUID.randomUUID().toString())); return;
			case "/google/registerPurchase": registerPurchase(ex); return;
			default:
		}
		String user = user(ex);
		if (p.equals("/issues") || (s[0].equals("issues") && s.length == 3)) {
			if (user == null) unauthorized(ex);
			else if (s.length == 3) sendJson(ex, 200, monthDocs(user, s[1], s[2]));
			else sendJson(ex, 200, issueGroups(user));
		} else if (p.equals("/authorization/issues") && m.equals("POST")) {
			if (user == null) unauthorized(ex);
			else authorization(ex, user);
		} else if (p.equals("/myarticles") || s[0].equals("myarticles") && s.length == 2) {
			if (user == null) unauthorized(ex);
			else myArticles(ex, user, s.length == 2 ? URLDecoder.decode(s[1], StandardCharsets.UTF_8) : null);
		} else if (p.equals("/settings/region")) {
			if (user == null) unauthorized(ex);
			else regionSettings(ex, user);
		} else if (s[0].equals("file") && s.length >= 5) {
			if (allowed(ex, s[1], s[2])) file(ex, s[1], s[2], Integer.parseInt(s[3]), String.join("/", java.util.Arrays.copyOfRange(s, 4, s.length)));
		} else if (s[0].equals("issue") && s.length == 5 && s[4].equals("archives")) {
			if (allowed(ex, s[1], s[2])) archives(ex, s[1], s[2], Integer.parseInt(s[3]), q);
		} else if (s[0].equals("issue") && s.length == 6 && s[4].equals("archive")) {
			if (allowed(ex, s[1], s[2])) archive(ex, s[1], s[2], Integer.parseInt(s[3]), s[5], q);
		} else if (s[0].equals("public") && s[1].equals("issue") && s.length >= 5 && mCatalog.exists(s[2], s[3])) {
			publicIssue(ex, s, q);
		} else if (s[0].equals("public") && s[1].equals("demo") && s.length == 4 && mCatalog.exists(s[2], "demo_" + s[2])) {
			if (s[3].equals("archive")) {
				Map<String, byte[]> t = mCatalog.tree(s[2], "demo_" + s[2], mCatalog.latestVersion(s[2], "demo_" + s[2]));
				sendArchive(ex, t, "ZIP".equalsIgnoreCase(q.get("archiveFormat")));
			} else if (s[3].equals("previewimage")) {
				send(ex, 200, "image/png", cover(s[2], "demo", q.get("size")));
			} else notFound(ex);
		} else if (p.equals("/article/archive")) {
			articleArchive(ex, user, q);
		} else notFound(ex);
	}

	// ---------------------------------------------------------------------------------------------
	// configuration, kiosk, support texts

	private Map<String, Object> config() throws IOException {
		Map<String, Object> c = mCatalog.json("config.json");
		c.putAll(mConfigOverrides);
		return c;
	}

	private void appConfig(HttpExchange ex, Map<String, String> q) throws IOException {
		Map<String, Object> c = config();
		if (q.get("applicationId") != null && !mConfigOverrides.containsKey("applicationId")) c.put("applicationId", q.get("applicationId"));
		sendJson(ex, 200, c);
	}

	/** Forced update below minVersion, a weekly suggestion below latestVersion, else ok. */
	private Map<String, Object> compatibility(String appVersion) throws IOException {
		Map<String, Object> c = config();
		if (appVersion != null && compareVersions(appVersion, String.valueOf(c.get("minVersion"))) < 0) {
			return Json.map("action", "update-app", "frequency", "forced", "description", c.get("updateText"));
		}
		if (appVersion != null && c.get("latestVersion") != null && compareVersions(appVersion, String.valueOf(c.get("latestVersion"))) < 0) {
			return Json.map("action", "update-app", "frequency", "weekly", "maxShown", 3, "description", c.get("updateText"));
		}
		return Json.map("action", "ok");
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("[.-]"), y = b.split("[.-]");
		for (int k = 0; k < Math.max(x.length, y.length); k++) {
			int u = k < x.length && x[k].matches("\\d+") ? Integer.parseInt(x[k]) : 0;
			int v = k < y.length && y[k].matches("\\d+") ? Integer.parseInt(y[k]) : 0;
			if (u != v) return Integer.compare(u, v);
		}
		return 0;
	}

	/** One group per product (its newest issue as main issue, the older ones as latest issues), recommendations from the issues marked recommended. */
	private Map<String, Object> kiosk() throws Exception {
		List<Object> groups = new ArrayList<>();
		List<Object> recommended = new ArrayList<>();
		for (String p : mCatalog.products()) {
			List<String> ids = mCatalog.issues(p);
			if (ids.isEmpty()) continue;
			List<Object> latest = new ArrayList<>();
			for (String id : ids.subList(1, ids.size())) latest.add(mCatalog.doc(p, id));
			groups.add(Json.map("mainIssue", mCatalog.doc(p, ids.get(0)), "latestIssues", latest));
			for (String id : ids) if (mCatalog.info(p, id).getAttribute("recommended").equals("true")) recommended.add(mCatalog.doc(p, id));
		}
		return Json.map("issues", groups, "recommendations", recommended);
	}

	private void supportText(HttpExchange ex, String type, boolean timestamp) throws IOException {
		Path f = type != null && type.matches("[a-z]+") ? mCatalog.data.resolve("support/" + type + ".html") : null;
		if (f == null || !Files.exists(f)) {
			notFound(ex);
		} else if (timestamp) {
			send(ex, 200, TEXT, new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault()).format(new Date(Files.getLastModifiedTime(f).toMillis())));
		} else {
			send(ex, 200, HTML, mCatalog.text("support/" + type + ".html"));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// users, sessions, tokens

	@SuppressWarnings("unchecked")
	private Map<String, Object> account(String login) throws IOException {
		for (Object o : (List<Object>) mCatalog.json("users.json").get("users")) {
			Map<String, Object> u = (Map<String, Object>) o;
			if (u.get("login").equals(login)) return u;
		}
		return null;
	}

	/** The signed-in user of a valid token (header "token" or the reader's szdigitalToken cookie), else null. */
	private String user(HttpExchange ex) {
		Object[] t = token(ex) != null ? mTokens.get(token(ex)) : null;
		return t != null && (Long) t[2] > System.currentTimeMillis() ? (String) t[0] : null;
	}

	private static String token(HttpExchange ex) {
		String t = ex.getRequestHeaders().getFirst("token");
		if (t != null && !t.isEmpty()) return t;
		return cookie(ex, "szdigitalToken");
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : h.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) return kv[1];
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private boolean hasRight(String login, String product, String issueId) throws IOException {
		Map<String, Object> u = account(login);
		if (u == null) return false;
		for (Object r : (List<Object>) u.get("rights")) {
			if (r.equals(product + "/*") || r.equals(product + "/" + issueId)) return true;
		}
		return false;
	}

	/** Issue content: 401 without a token, 403 with an unknown or expired token or without the right (the app renews and retries on 403), 404 for an unknown issue. */
	private boolean allowed(HttpExchange ex, String product, String issueId) throws IOException {
		if (!mCatalog.exists(product, issueId)) {
			notFound(ex);
			return false;
		}
		if (issueId.equals("demo_" + product)) return true;
		if (token(ex) == null) {
			unauthorized(ex);
			return false;
		}
		String user = user(ex);
		if (user == null || !hasRight(user, product, issueId)) {
			sendJson(ex, 403, Json.map("error", user == null ? "token invalid or expired" : "no access to " + product + "/" + issueId));
			return false;
		}
		return true;
	}

	private void session(HttpExchange ex) throws IOException {
		Map<String, Object> body = Json.obj(body(ex));
		String login = mTickets.remove(String.valueOf(body.get("serviceTicket")));
		if (login == null) {
			sendJson(ex, 401, Json.map("error", "unknown service ticket"));
			return;
		}
		String[] parts = login.split("\n", 2);
		String sessionId = "S" + UUID.randomUUID().toString().replace("-", "");
		mSessions.put(sessionId, parts);
		sendJson(ex, 200, Json.map("sessionId", sessionId));
	}

	@SuppressWarnings("unchecked")
	private void authenticate(HttpExchange ex) throws IOException {
		Map<String, Object> body = Json.obj(body(ex));
		String[] session = body.get("sessionId") != null ? mSessions.get(String.valueOf(body.get("sessionId"))) : null;
		Map<String, Object> u = session != null ? account(session[0]) : null;
		if (u == null) {
			sendJson(ex, 401, Json.map("error", "no valid session"));
			return;
		}
		String token = "T" + UUID.randomUUID().toString().replace("-", "");
		long expires = System.currentTimeMillis() + mTokenSeconds * 1000;
		mTokens.put(token, new Object[] {session[0], body.get("sessionId"), expires});
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Map<String, Object> res = Json.map("token", token, "expiration", f.format(new Date(expires)),
				"firstName", u.get("firstName"), "lastName", u.get("lastName"),
				"subscriptionInformation", u.get("subscriptionInformation"),
				"accountSettings", Json.map("eReaderMail", u.get("eReaderMail")), "googlePurchases", new ArrayList<>());
		sendJson(ex, 200, res);
	}

	@SuppressWarnings("unchecked")
	private void registerPurchase(HttpExchange ex) throws IOException {
		List<Object> invalid = new ArrayList<>();
		Object purchases = Json.obj(body(ex)).get("googlePurchases");
		if (purchases instanceof List) {
			for (Object o : (List<Object>) purchases) {
				Object data = ((Map<String, Object>) o).get("purchaseData");
				invalid.add(new String(Base64.getMimeDecoder().decode(String.valueOf(data)), StandardCharsets.UTF_8));
			}
		}
		sendJson(ex, 200, Json.map("invalidPurchases", invalid));
	}

	// ---------------------------------------------------------------------------------------------
	// the user's issues and rights

	/** Groups per product with the user's issues by month: the newest month inline, older months by href. */
	private List<Object> issueGroups(String user) throws Exception {
		List<Object> groups = new ArrayList<>();
		for (String p : mCatalog.products()) {
			Map<String, List<String>> months = new LinkedHashMap<>();
			for (String id : mCatalog.issues(p)) {
				Date d = Catalog.date(id);
				if (d != null && hasRight(user, p, id)) months.computeIfAbsent(new SimpleDateFormat("yyyy-MM").format(d), k -> new ArrayList<>()).add(id);
			}
			if (months.isEmpty()) continue;
			List<Object> pages = new ArrayList<>();
			for (Map.Entry<String, List<String>> e : months.entrySet()) {
				Map<String, Object> page = Json.map("title", monthTitle(e.getKey()), "id", p + "-" + e.getKey(), "href", mRoot + "/api/issues/" + p + "/" + e.getKey());
				if (pages.isEmpty()) page.put("issues", docs(p, e.getValue()));
				pages.add(page);
			}
			groups.add(Json.map("title", mCatalog.product(p).get("group"), "currentPage", pages.get(0), "previousPages", pages.subList(1, pages.size())));
		}
		return groups;
	}

	private List<Object> monthDocs(String user, String p, String month) throws Exception {
		List<String> ids = new ArrayList<>();
		if (mCatalog.products().contains(p)) {
			for (String id : mCatalog.issues(p)) {
				Date d = Catalog.date(id);
				if (d != null && new SimpleDateFormat("yyyy-MM").format(d).equals(month) && hasRight(user, p, id)) ids.add(id);
			}
		}
		return docs(p, ids);
	}

	private static String monthTitle(String yyyyMM) throws Exception {
		return new SimpleDateFormat("MMMM yyyy", Locale.GERMAN).format(new SimpleDateFormat("yyyy-MM").parse(yyyyMM));
	}

	private List<Object> docs(String p, List<String> ids) throws Exception {
		List<Object> l = new ArrayList<>();
		for (String id : ids) l.add(mCatalog.doc(p, id));
		return l;
	}

	@SuppressWarnings("unchecked")
	private void authorization(HttpExchange ex, String user) throws IOException {
		List<Object> res = new ArrayList<>();
		for (Object o : (List<Object>) Json.parse(body(ex))) {
			Map<String, Object> item = (Map<String, Object>) o;
			String p = String.valueOf(item.get("productId")), id = String.valueOf(item.get("issueId"));
			if (mCatalog.exists(p, id) && hasRight(user, p, id)) res.add(Json.map("productId", p, "issueId", id));
		}
		sendJson(ex, 200, res);
	}

	// ---------------------------------------------------------------------------------------------
	// issue content

	private void file(HttpExchange ex, String p, String id, int v, String rel) throws Exception {
		Map<String, byte[]> t = mCatalog.tree(p, id, Math.min(v, mCatalog.latestVersion(p, id)));
		if (rel.equals("manifest.xml")) {
			send(ex, 200, "application/xml; charset=utf-8", mCatalog.manifest(t, regions(ex)));
		} else if (t.containsKey(rel)) {
			send(ex, 200, mime(rel), t.get(rel));
		} else notFound(ex);
	}

	/** The archive list: one full archive (tar.gz) and one per chosen region with files, or a delta (zip) when originVersion is older. */
	private void archives(HttpExchange ex, String p, String id, int v, Map<String, String> q) throws Exception {
		v = Math.min(v, mCatalog.latestVersion(p, id));
		List<String> regions = regions(ex);
		String base = mRoot + "/api/issue/" + p + "/" + id + "/" + v + "/archive/";
		String rq = regions.isEmpty() ? "" : "?regionId=" + String.join("&regionId=", regions);
		List<Object> list = new ArrayList<>();
		int origin = q.containsKey("originVersion") ? Integer.parseInt(q.get("originVersion")) : 0;
		if (origin > 0 && origin < v) {
			String url = base + "delta.zip" + (rq.isEmpty() ? "?" : rq + "&") + "originVersion=" + origin;
			list.add(Json.map("url", url, "name", "delta_" + origin + "_" + v, "size", archiveBytes(p, id, v, "delta.zip", regions, origin).length));
		} else {
			list.add(Json.map("url", base + "main.tgz" + rq, "name", "main", "size", archiveBytes(p, id, v, "main.tgz", regions, 0).length));
			for (String r : regions) {
				byte[] b = archiveBytes(p, id, v, "region_" + r + ".tgz", regions, 0);
				if (b != null) list.add(Json.map("url", base + "region_" + r + ".tgz" + rq, "name", "region_" + r, "size", b.length));
			}
		}
		sendJson(ex, 200, Json.map("archives", list));
	}

	private void archive(HttpExchange ex, String p, String id, int v, String name, Map<String, String> q) throws Exception {
		int origin = q.containsKey("originVersion") ? Integer.parseInt(q.get("originVersion")) : 0;
		byte[] b = archiveBytes(p, id, Math.min(v, mCatalog.latestVersion(p, id)), name, regions(ex), origin);
		if (b == null) notFound(ex);
		else sendRange(ex, b);
	}

	/** main.tgz: all files outside region_* folders; region_X.tgz: the folder region_X; delta.zip: files changed since originVersion. */
	private byte[] archiveBytes(String p, String id, int v, String name, List<String> regions, int origin) throws Exception {
		Map<String, byte[]> t = mCatalog.tree(p, id, v);
		t.put("manifest.xml", mCatalog.manifest(t, regions));
		Map<String, byte[]> out = new LinkedHashMap<>();
		if (name.equals("main.tgz")) {
			for (Map.Entry<String, byte[]> e : t.entrySet()) if (!e.getKey().startsWith("region_")) out.put(e.getKey(), e.getValue());
			return Media.tgz(out);
		}
		if (name.startsWith("region_") && name.endsWith(".tgz")) {
			String folder = name.substring(0, name.length() - 4) + "/";
			for (Map.Entry<String, byte[]> e : t.entrySet()) if (e.getKey().startsWith(folder)) out.put(e.getKey(), e.getValue());
			return out.isEmpty() ? null : Media.tgz(out);
		}
		if (name.equals("delta.zip") && origin > 0 && origin < v) {
			Map<String, byte[]> old = mCatalog.tree(p, id, origin);
			for (Map.Entry<String, byte[]> e : t.entrySet()) {
				boolean inRegion = !e.getKey().startsWith("region_") || regions.stream().anyMatch(r -> e.getKey().startsWith("region_" + r + "/"));
				if (inRegion && !java.util.Arrays.equals(e.getValue(), old.get(e.getKey()))) out.put(e.getKey(), e.getValue());
			}
			return Media.zip(out);
		}
		return null;
	}

	private void publicIssue(HttpExchange ex, String[] s, Map<String, String> q) throws Exception {
		String p = s[2], id = s[3];
		if (s.length == 5 && s[4].equals("latestVersion")) {
			send(ex, 200, TEXT, Integer.toString(mCatalog.latestVersion(p, id)));
		} else if (s.length == 6 && s[5].equals("previewimage")) {
			send(ex, 200, "image/png", cover(p, id, q.get("size")));
		} else if (s.length == 6 && s[5].equals("preview")) {
			sendArchive(ex, preview(p, id), false);
		} else notFound(ex);
	}

	/** The preview package: index.html with the issue's cover, sections and article teasers, read from its manifest. */
	private Map<String, byte[]> preview(String p, String id) throws Exception {
		Map<String, byte[]> t = mCatalog.tree(p, id, mCatalog.latestVersion(p, id));
		Document m = Catalog.parse(t.get("manifest.xml"));
		Map<String, Object> doc = mCatalog.doc(p, id);
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>Vorschau</title></head><body>\n<h1>")
				.append(Catalog.esc(String.valueOf(doc.get("title")))).append(" – ").append(Catalog.esc(m.getDocumentElement().getAttribute("dateText")))
				.append("</h1>\n<img src=\"cover.png\" alt=\"Titelseite\">\n<ul>\n");
		for (Element a : Catalog.elements(m, "article")) {
			if (a.getAttribute("path").isEmpty()) continue;
			Catalog.fillFromIndex(t, a);
			b.append("<li><b>").append(Catalog.esc(a.getAttribute("title"))).append("</b> ").append(Catalog.esc(a.getAttribute("teaser"))).append("</li>\n");
		}
		b.append("</ul>\n<p>Die ganze Ausgabe lesen Sie nach dem Kauf.</p></body></html>\n");
		Map<String, byte[]> out = new LinkedHashMap<>();
		out.put("index.html", b.toString().getBytes(StandardCharsets.UTF_8));
		out.put("cover.png", cover(p, id, "medium"));
		return out;
	}

	private byte[] cover(String p, String id, String size) throws IOException {
		int w = size != null && size.startsWith("small") ? 120 : size != null && size.startsWith("large") ? 360 : 240;
		if (size != null && size.endsWith("_highres")) w *= 2;
		int base = Integer.parseInt(String.valueOf(mCatalog.product(p).get("color")), 16);
		return Media.png(w, w * 4 / 3, base ^ (id.hashCode() & 0x1f1f1f));
	}

	/** A saved article's package: its folder and the issue's shared files (css, js, img, fonts). */
	@SuppressWarnings("unchecked")
	private void articleArchive(HttpExchange ex, String user, Map<String, String> q) throws Exception {
		String p = q.getOrDefault("productId", ""), id = q.getOrDefault("issueId", ""), articleId = q.getOrDefault("articleId", "");
		if (!mCatalog.exists(p, id)) {
			notFound(ex);
			return;
		}
		boolean saved = false;
		if (user != null) {
			for (Map<String, Object> a : articlesOf(user)) saved |= id.equals(a.get("issueId")) && articleId.equals(a.get("articleId"));
		}
		if (user == null || !(saved || hasRight(user, p, id))) {
			if (token(ex) == null) unauthorized(ex);
			else sendJson(ex, 403, Json.map("error", "no access"));
			return;
		}
		Map<String, byte[]> t = mCatalog.tree(p, id, mCatalog.latestVersion(p, id));
		Map<String, byte[]> out = new LinkedHashMap<>();
		for (Map.Entry<String, byte[]> e : t.entrySet()) {
			String k = e.getKey();
			if (k.startsWith("article_" + articleId + "/") || !(k.startsWith("article_") || k.startsWith("page_") || k.startsWith("region_") || k.equals("manifest.xml"))) out.put(k, e.getValue());
		}
		sendArchive(ex, out, "ZIP".equalsIgnoreCase(q.get("archiveFormat")));
	}

	private List<String> regions(HttpExchange ex) {
		List<String> l = new ArrayList<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				if (kv.startsWith("regionId=")) l.add(URLDecoder.decode(kv.substring(9), StandardCharsets.UTF_8));
			}
		}
		return l;
	}

	// ---------------------------------------------------------------------------------------------
	// saved articles, region settings

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> articlesOf(String user) throws Exception {
		List<Map<String, Object>> l = mMyArticles.get(user);
		if (l == null) {
			l = Collections.synchronizedList(new ArrayList<>());
			Object seed = mCatalog.json("myarticles.json").get(user);
			if (seed instanceof List) {
				for (Object o : (List<Object>) seed) {
					Map<String, Object> item = savedArticle((Map<String, Object>) o);
					if (item != null) l.add(item);
				}
			}
			mMyArticles.putIfAbsent(user, l);
			l = mMyArticles.get(user);
		}
		return l;
	}

	/** A saved-article item as the app reads it, its title, overline, section, ids and teaser taken from the issue's manifest. */
	private Map<String, Object> savedArticle(Map<String, Object> in) throws Exception {
		String p = String.valueOf(in.get("productId")), id = String.valueOf(in.get("issueId")), path = String.valueOf(in.get("path"));
		if (!mCatalog.exists(p, id)) return null;
		int v = mCatalog.latestVersion(p, id);
		Map<String, byte[]> t = mCatalog.tree(p, id, v);
		Document m = Catalog.parse(t.get("manifest.xml"));
		for (Element a : Catalog.elements(m, "article")) {
			String ap = a.getAttribute("path");
			if (ap.isEmpty() || !(path.endsWith(ap) || ap.endsWith(path))) continue;
			Catalog.fillFromIndex(t, a);
			Element page = a.getParentNode() != null && a.getParentNode().getParentNode() instanceof Element ? (Element) a.getParentNode().getParentNode() : null;
			boolean isPage = page != null && page.getNodeName().equals("page");
			String folder = ap.contains("/") ? ap.substring(0, ap.indexOf('/')) : ap;
			String date = in.get("publicationDate") != null && !"".equals(in.get("publicationDate")) ? String.valueOf(in.get("publicationDate")) : m.getDocumentElement().getAttribute("date");
			String teaser = a.getAttribute("image").isEmpty() ? a.getAttribute("previewImage") : a.getAttribute("image");
			Map<String, Object> item = Json.map("myArticleId", "ma" + mArticleCounter.getAndIncrement(), "issueId", id, "productId", p, "issueStructure", mCatalog.structure(p),
					"articleId", folder.startsWith("article_") ? folder.substring(8) : folder, "path", ap,
					"pageId", isPage && page.getAttribute("path").startsWith("page_") ? page.getAttribute("path").substring(5, page.getAttribute("path").indexOf('/')) : null,
					"title", a.getAttribute("title"), "overline", a.getAttribute("overline"), "section", isPage ? page.getAttribute("title") : "",
					"publicationDate", date, "teaserUrl", teaser);
			item.values().removeIf(java.util.Objects::isNull);
			return item;
		}
		return null;
	}

	private void myArticles(HttpExchange ex, String user, String deleteId) throws Exception {
		List<Map<String, Object>> l = articlesOf(user);
		String m = ex.getRequestMethod();
		if (m.equals("GET") && deleteId == null) {
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			Date from = q.containsKey("from") ? Catalog.date(q.get("from")) : null, to = q.containsKey("to") ? Catalog.date(q.get("to")) : null;
			String product = q.get("productId");
			List<Object> out = new ArrayList<>();
			synchronized (l) {
				for (Map<String, Object> a : l) {
					Date d = Catalog.date(String.valueOf(a.get("publicationDate")));
					if ((product == null || product.equals(a.get("productId"))) && (from == null || d == null || !d.before(from))
							&& (to == null || d == null || !d.after(to))) out.add(a);
				}
			}
			sendJson(ex, 200, Json.map("myArticles", out));
		} else if (m.equals("POST") && deleteId == null) {
			Map<String, Object> item = savedArticle(Json.obj(body(ex)));
			if (item == null) {
				sendJson(ex, 400, Json.map("error", "unknown issue or article"));
				return;
			}
			synchronized (l) {
				for (Map<String, Object> a : l) {
					if (a.get("issueId").equals(item.get("issueId")) && a.get("path").equals(item.get("path"))) {
						sendJson(ex, 200, a);
						return;
					}
				}
				l.add(0, item);
			}
			sendJson(ex, 200, item);
		} else if (m.equals("DELETE") && deleteId != null) {
			boolean removed = l.removeIf(a -> deleteId.equals(a.get("myArticleId")));
			if (removed) sendJson(ex, 200, Json.map("myArticleId", deleteId));
			else notFound(ex);
		} else send(ex, 405, TEXT, "method not allowed");
	}

	@SuppressWarnings("unchecked")
	private void regionSettings(HttpExchange ex, String user) throws IOException {
		if (ex.getRequestMethod().equals("PUT") || ex.getRequestMethod().equals("POST")) {
			Object sel = Json.obj(body(ex)).get("selectedRegions");
			mRegionSettings.put(user, sel instanceof List ? (List<Object>) sel : new ArrayList<>());
		}
		sendJson(ex, 200, Json.map("selectedRegions", mRegionSettings.getOrDefault(user, new ArrayList<>())));
	}

	// ---------------------------------------------------------------------------------------------
	// sign-in stand-in

	private void sso(HttpExchange ex, String p, Map<String, String> q) throws IOException {
		if (p.equals("/login")) {
			String redirect = null;
			Map<String, String> form = ex.getRequestMethod().equals("POST") ? params(body(ex)) : q;
			for (String v : form.values()) if (redirect == null && (v.startsWith("http://") || v.startsWith("https://"))) redirect = v;
			if (redirect == null) redirect = mRoot + "/sso/loggedin";
			if (ex.getRequestMethod().equals("POST")) {
				String login = form.getOrDefault("login", "");
				Map<String, Object> u = account(login);
				if (u != null && u.get("password").equals(form.get("password"))) {
					String ssoId = UUID.randomUUID().toString();
					mSsoLogins.put(ssoId, login);
					String ticket = "ST-" + mCounter.getAndIncrement() + "-" + UUID.randomUUID().toString().substring(0, 8);
					mTickets.put(ticket, login + "\n" + ssoId);
					ex.getResponseHeaders().add("Set-Cookie", "ssoid=" + ssoId + "; Path=/");
					ex.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?") + "st=" + ticket);
					send(ex, 302, TEXT, "");
					return;
				}
				send(ex, 200, HTML, loginForm(redirect, login, "Benutzername oder Passwort ist falsch."));
				return;
			}
			send(ex, 200, HTML, loginForm(redirect, "", null));
		} else if (p.equals("/logout")) {
			String ssoId = cookie(ex, "ssoid");
			if (ssoId != null && mSsoLogins.remove(ssoId) != null) {
				mSessions.entrySet().removeIf(e -> e.getValue().length > 1 && ssoId.equals(e.getValue()[1]));
				mTokens.values().removeIf(t -> !mSessions.containsKey(String.valueOf(t[1])));
			}
			ex.getResponseHeaders().add("Set-Cookie", "ssoid=; Path=/; Max-Age=0");
			send(ex, 200, HTML, page("Abgemeldet", "<p>Sie sind abgemeldet.</p>"));
		} else if (p.equals("/loggedin")) {
			send(ex, 200, HTML, page("Angemeldet", "<p>Sie sind angemeldet.</p>"));
		} else notFound(ex);
	}

	private String loginForm(String redirect, String login, String error) {
		return page("Anmelden", (error != null ? "<p class=\"error\" id=\"id_error\">" + Catalog.esc(error) + "</p>\n" : "")
				+ "<form method=\"post\" action=\"" + mRoot + "/sso/login\">\n<input type=\"hidden\" name=\"redirect\" value=\"" + Catalog.esc(redirect) + "\">\n"
				+ "<label>E-Mail <input type=\"text\" id=\"id_login\" name=\"login\" value=\"" + Catalog.esc(login) + "\"></label><br>\n"
				+ "<label>Passwort <input type=\"password\" id=\"id_password\" name=\"password\"></label>\n"
				+ "<input type=\"hidden\" id=\"id_password_login\" name=\"password_login\"><br>\n<button type=\"submit\">Anmelden</button>\n</form>\n"
				+ "<p><a href=\"close://\">Abbrechen</a></p>");
	}

	// ---------------------------------------------------------------------------------------------
	// push stand-in

	@SuppressWarnings("unchecked")
	private void push(HttpExchange ex, String p, Map<String, String> q) throws IOException {
		String udid = q.get("udid"), op = q.getOrDefault("opcode", "");
		if (p.equals("/mobile")) {
			if (udid == null || udid.isEmpty()) {
				sendJson(ex, 200, Json.map("errorCode", "MISSING_UDID"));
				return;
			}
			Map<String, String> dev = mPushDevices.computeIfAbsent(udid, k -> new ConcurrentHashMap<>());
			switch (op) {
				case "register":
					if (q.get("token") == null || q.get("token").isEmpty()) {
						sendJson(ex, 200, Json.map("errorCode", "MISSING_TOKEN"));
						return;
					}
					dev.put("token", q.get("token"));
					dev.putIfAbsent("state", "true");
					sendJson(ex, 200, Json.map("errorCode", "OK"));
					return;
				case "getpushstate":
					sendJson(ex, 200, Json.map("errorCode", "OK", "state", dev.getOrDefault("state", "false")));
					return;
				case "setpushstateon":
				case "setpushstateoff":
					dev.put("state", Boolean.toString(op.equals("setpushstateon")));
					sendJson(ex, 200, Json.map("errorCode", "OK"));
					return;
				default:
					sendJson(ex, 200, Json.map("errorCode", "UNKNOWN_OPCODE"));
					return;
			}
		}
		if (!p.equals("/directpush/puchannel") || udid == null || udid.isEmpty()) {
			notFound(ex);
			return;
		}
		Set<String> subs = mChannelSubs.computeIfAbsent(udid, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
		String channel = q.getOrDefault("channel", "");
		if (op.equals("bulksubscribe")) {
			subs.clear();
			for (String c : channel.split(",")) if (!c.isEmpty()) subs.add(c);
		} else if (op.equals("subscribe")) {
			subs.add(channel);
		} else if (op.equals("unsubscribe")) {
			subs.remove(channel);
		} else if (op.isEmpty()) {
			List<Object> list = new ArrayList<>();
			for (Object o : (List<Object>) mCatalog.json("push-channels.json").get("channels")) {
				Map<String, Object> c = (Map<String, Object>) o;
				list.add(Json.map("id", c.get("id"), "name", c.get("name"), "subscribed", subs.contains(String.valueOf(c.get("id")))));
			}
			sendJson(ex, 200, list);
			return;
		} else {
			sendJson(ex, 400, Json.map("errorCode", "UNKNOWN_OPCODE"));
			return;
		}
		sendJson(ex, 200, Json.map("errorCode", "OK"));
	}

	// ---------------------------------------------------------------------------------------------
	// web pages

	private void web(HttpExchange ex, String p) throws Exception {
		String[] s = p.substring(1).split("/");
		if (s[0].equals("docs") && s.length == 2 && s[1].matches("[a-z0-9_-]+\\.pdf") && Files.exists(mCatalog.data.resolve("docs/" + s[1].replace(".pdf", ".txt")))) {
			List<List<String>> pages = new ArrayList<>();
			for (String pg : mCatalog.text("docs/" + s[1].replace(".pdf", ".txt")).replaceAll("(?m)^#.*\n", "").split("(?m)^---\\s*$")) {
				pages.add(List.of(pg.trim().split("\n")));
			}
			sendRange(ex, Media.pdf(pages), "application/pdf");
		} else if (s[0].equals("media") && s.length == 2 && s[1].matches("[a-z0-9_-]+\\.wav")) {
			sendRange(ex, Media.wav(600, 440 + Math.abs(s[1].hashCode() % 400)), "audio/wav");
		} else if (s[0].equals("share") && s.length >= 3 && mCatalog.exists(s[1], s[2])) {
			Map<String, Object> doc = mCatalog.doc(s[1], s[2]);
			Map<String, byte[]> t = mCatalog.tree(s[1], s[2], (Integer) doc.get("version"));
			String rest = String.join("/", java.util.Arrays.copyOfRange(s, 3, s.length)), teaser = "";
			for (Element a : Catalog.elements(Catalog.parse(t.get("manifest.xml")), "article")) {
				Catalog.fillFromIndex(t, a);
				if (!rest.isEmpty() && a.getAttribute("path").equals(rest)) teaser = "<h2>" + Catalog.esc(a.getAttribute("title")) + "</h2><p>" + Catalog.esc(a.getAttribute("teaser")) + "</p>";
			}
			send(ex, 200, HTML, page(String.valueOf(doc.get("title")), "<p>Ausgabe " + Catalog.esc(mCatalog.info(s[1], s[2]).getAttribute("dateText"))
					+ "</p>" + teaser + "<img src=\"" + mRoot + "/api/public/issue/" + s[1] + "/" + s[2] + "/" + doc.get("version") + "/previewimage?size=medium\" alt=\"\">"));
		} else if (s[0].equals("archive") && s.length == 1) {
			StringBuilder b = new StringBuilder("<ul>\n");
			for (String prod : mCatalog.products()) {
				for (String id : mCatalog.issues(prod)) {
					b.append("<li><a href=\"").append(mRoot).append("/web/share/").append(prod).append('/').append(id).append("\">")
							.append(Catalog.esc(String.valueOf(mCatalog.doc(prod, id).get("title")))).append(" – ").append(Catalog.esc(mCatalog.info(prod, id).getAttribute("dateText"))).append("</a></li>\n");
				}
			}
			send(ex, 200, HTML, page("Online-Archiv", b.append("</ul>").toString()));
		} else {
			java.util.Properties props = new java.util.Properties();
			try (InputStream in = Files.newInputStream(mCatalog.data.resolve("web/pages.properties"))) {
				props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			}
			String entry = s.length == 1 ? props.getProperty(s[0]) : null;
			if (entry == null) {
				notFound(ex);
				return;
			}
			String[] tb = entry.replace("@SERVER@", mRoot).split("\\|", 2);
			send(ex, 200, HTML, page(tb[0], tb.length > 1 ? tb[1] : ""));
		}
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + Catalog.esc(title)
				+ "</title></head><body>\n<h1>" + Catalog.esc(title) + "</h1>\n" + body + "\n</body></html>\n";
	}

	// ---------------------------------------------------------------------------------------------
	// helpers

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null || raw.isEmpty()) return m;
		for (String kv : raw.split("&")) {
			String[] p = kv.split("=", 2);
			// A repeated key keeps only its first value, which is why regions() reads every
			// regionId from the raw query itself. URLDecoder turns '+' into a space, as HTML form
			// encoding does, so the same decoding serves both query strings and the POSTed login
			// form.
			m.putIfAbsent(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	private static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String mime(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
			case "html": case "htm": return HTML;
			case "css": return "text/css; charset=utf-8";
			case "js": return "application/javascript; charset=utf-8";
			case "json": return JSON;
			case "xml": return "application/xml; charset=utf-8";
			case "txt": return TEXT;
			case "png": return "image/png";
			case "jpg": case "jpeg": return "image/jpeg";
			default: return "application/octet-stream";
		}
	}

	private void sendArchive(HttpExchange ex, Map<String, byte[]> files, boolean zip) throws IOException {
		sendRange(ex, zip ? Media.zip(files) : Media.tgz(files), zip ? "application/zip" : "application/gzip");
	}

	private static void sendRange(HttpExchange ex, byte[] b) throws IOException {
		sendRange(ex, b, "application/octet-stream");
	}

	/** Answers "Range: bytes=n-" (the app's resume) with 206 and the rest. */
	private static void sendRange(HttpExchange ex, byte[] b, String type) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		// Only the open-ended form bytes=n- is honoured. HTTP also defines closed ranges such as
		// bytes=0-99, suffix ranges such as bytes=-500 and lists of ranges. All of these, and any
		// malformed Range, get the whole body with 200, which HTTP permits when a server ignores
		// Range.
		if (range != null && range.matches("bytes=\\d+-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from >= b.length) {
				ex.getResponseHeaders().add("Content-Range", "bytes */" + b.length);
				send(ex, 416, TEXT, "");
				return;
			}
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
			send(ex, 206, type, java.util.Arrays.copyOfRange(b, from, b.length));
			return;
		}
		send(ex, 200, type, b);
	}

	private static void unauthorized(HttpExchange ex) throws IOException {
		sendJson(ex, 401, Json.map("error", "token missing, unknown or expired"));
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, TEXT, "not found");
	}

	private static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
		send(ex, code, JSON, Json.write(body));
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		// HttpServer treats a length of -1 as no body and 0 as a chunked body of unknown length.
		// So every empty answer here, such as the 302 from the sign-in or the 416, goes out with
		// no body at all.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream o = ex.getResponseBody()) {
				o.write(body);
			}
		}
	}
}
