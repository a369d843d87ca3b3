// Part of the stand-in platform server (stubs/server): tests of the rules the jobs rest on (kiosk from the data, rights per user, archives, tokens, sign-in).
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * setUp starts a fresh server on a free port (start(0)) for each test, and tearDown stops it, so
 * settings such as setPublishedVersion or setTokenSeconds never carry over between tests.
 */
public class StubServerTest {
	private StubServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = StubServer.start(0);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void kioskIsBuiltFromTheIssueFolders() throws Exception {
		// The kiosk comes from the issue folders: two groups, the first with main issue 2026-12-16
		// at version 2 and two latest issues. Numbers come back from Json as Long, hence 2L.
		Map<String, Object> kiosk = Json.obj(text(call("GET", "/api/public/kiosk", null, null)));
		List<Object> groups = (List<Object>) kiosk.get("issues");
		assertEquals(2, groups.size());
		Map<String, Object> main = (Map<String, Object>) ((Map<String, Object>) groups.get(0)).get("mainIssue");
		assertEquals("2026-12-16", main.get("issueId"));
		assertEquals(2L, main.get("version"));
		assertEquals(2, ((List<Object>) ((Map<String, Object>) groups.get(0)).get("latestIssues")).size());
		assertEquals(2, ((List<Object>) kiosk.get("recommendations")).size());
		assertEquals("2", text(call("GET", "/api/public/issue/SZ/2026-12-16/latestVersion", null, null)));
		// setPublishedVersion changes what latestVersion reports, here from 2 to 1. With version 0
		// the kiosk's first main issue falls back to 2026-12-15.
		mServer.setPublishedVersion("SZ", "2026-12-16", 1);
		assertEquals("1", text(call("GET", "/api/public/issue/SZ/2026-12-16/latestVersion", null, null)));
		mServer.setPublishedVersion("SZ", "2026-12-16", 0);
		kiosk = Json.obj(text(call("GET", "/api/public/kiosk", null, null)));
		assertEquals("2026-12-15", ((Map<String, Object>) ((Map<String, Object>) ((List<Object>) kiosk.get("issues")).get(0)).get("mainIssue")).get("issueId"));
	}

	@Test
	public void signInNeedsTheRightPassword() throws Exception {
		// The wrong password gets 200 with a page containing id_error, so the form is shown again.
		// The right password gets a 302 to the redirect parameter with an st ticket, which is only
		// visible because call turns off following redirects.
		HttpURLConnection c = call("POST", "/sso/login", null, "login=abo%40example.org&password=wrong&redirect=http%3A%2F%2Fx%2Fsso%2Floggedin");
		assertEquals(200, c.getResponseCode());
		assertTrue(text(c).contains("id_error"));
		c = call("POST", "/sso/login", null, "login=abo%40example.org&password=abo123&redirect=http%3A%2F%2Fx%2Fsso%2Floggedin");
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").startsWith("http://x/sso/loggedin?st="));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void rightsFollowTheUser() throws Exception {
		// For the same two issues, abo is granted both and leser only the SZM one. Fetching a file
		// answers 200 with abo's token, 403 with leser's and 401 with none.
		String abo = token("abo@example.org", "abo123"), leser = token("leser@example.org", "leser123");
		String body = "[{\"productId\":\"SZ\",\"issueId\":\"2026-12-16\"},{\"productId\":\"SZM\",\"issueId\":\"2026-46\"}]";
		assertEquals(2, ((List<Object>) Json.parse(text(call("POST", "/api/authorization/issues", abo, body)))).size());
		List<Object> granted = (List<Object>) Json.parse(text(call("POST", "/api/authorization/issues", leser, body)));
		assertEquals(1, granted.size());
		assertEquals("2026-46", ((Map<String, Object>) granted.get(0)).get("issueId"));
		assertEquals(1, ((List<Object>) Json.parse(text(call("GET", "/api/issues", leser, null)))).size());
		assertEquals(200, call("GET", "/api/file/SZ/2026-12-16/2/manifest.xml", abo, null).getResponseCode());
		assertEquals(403, call("GET", "/api/file/SZ/2026-12-16/2/manifest.xml", leser, null).getResponseCode());
		assertEquals(401, call("GET", "/api/file/SZ/2026-12-16/2/manifest.xml", null, null).getResponseCode());
		assertEquals(401, call("GET", "/api/issues", null, null).getResponseCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void archivesHoldTheIssueAndDeltasOnlyTheChanges() throws Exception {
		String abo = token("abo@example.org", "abo123");
		// For region NORD there are two archives. The first one's listed size must match the bytes
		// served, and its tar holds page and article entries but not the region_NORD article.
		Map<String, Object> list = Json.obj(text(call("GET", "/api/issue/SZ/2026-12-16/2/archives?regionId=NORD", abo, null)));
		List<Object> archives = (List<Object>) list.get("archives");
		assertEquals(2, archives.size());
		byte[] main = bytes(call("GET", path((String) ((Map<String, Object>) archives.get(0)).get("url")), abo, null));
		assertEquals(((Number) ((Map<String, Object>) archives.get(0)).get("size")).intValue(), main.length);
		List<String> names = tarNames(main);
		assertTrue(names.contains("page_2.1/index.html"));
		assertTrue(names.contains("article_1.3/artikel.txt"));
		assertFalse(names.contains("region_NORD/article_1.9/index.html"));

		// Asking with originVersion=1 gives a zip delta that holds article_1.1, which changed, but
		// not article_1.2, which did not.
		list = Json.obj(text(call("GET", "/api/issue/SZ/2026-12-16/2/archives?originVersion=1", abo, null)));
		Map<String, Object> delta = (Map<String, Object>) ((List<Object>) list.get("archives")).get(0);
		List<String> changed = new ArrayList<>();
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(bytes(call("GET", path((String) delta.get("url")), abo, null))))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null; ) changed.add(e.getName());
		}
		assertTrue(changed.contains("article_1.1/index.html"));
		assertFalse(changed.contains("article_1.2/index.html"));
	}

	@Test
	public void expiredTokensAreRefused() throws Exception {
		// Zero seconds makes a new token expire at once; the 5 ms sleep makes sure the expiry has
		// passed before the request. A token made after going back to 3600 seconds is accepted
		// again.
		mServer.setTokenSeconds(0);
		String t = token("abo@example.org", "abo123");
		Thread.sleep(5);
		assertEquals(401, call("GET", "/api/myarticles", t, null).getResponseCode());
		mServer.setTokenSeconds(3600);
		assertEquals(200, call("GET", "/api/myarticles", token("abo@example.org", "abo123"), null).getResponseCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void savedArticlesAreKeptPerUser() throws Exception {
		String abo = token("abo@example.org", "abo123");
		// The server fills in articleId 1.3 and section Kultur from the path. The list growing to
		// 3 shows that abo already had two saved articles; deleting brings it back to 2, and
		// leser's list stays empty.
		Map<String, Object> item = Json.obj(text(call("POST", "/api/myarticles", abo,
				"{\"productId\":\"SZ\",\"issueId\":\"2026-12-16\",\"path\":\"article_1.3/index.html\",\"publicationDate\":\"2026-12-16\"}")));
		assertEquals("1.3", item.get("articleId"));
		assertEquals("Kultur", item.get("section"));
		List<Object> all = (List<Object>) Json.obj(text(call("GET", "/api/myarticles", abo, null))).get("myArticles");
		assertEquals(3, all.size());
		assertEquals(200, call("DELETE", "/api/myarticles/" + item.get("myArticleId"), abo, null).getResponseCode());
		assertEquals(2, ((List<Object>) Json.obj(text(call("GET", "/api/myarticles", abo, null))).get("myArticles")).size());
		assertEquals(0, ((List<Object>) Json.obj(text(call("GET", "/api/myarticles", token("leser@example.org", "leser123"), null))).get("myArticles")).size());
	}

	/**
	 * Sign-in runs in three steps: the login redirect carries the service ticket after st=,
	 * /api/session turns it into a sessionId, and /api/session/authenticate with a hardware id
	 * returns the token and its expiration. The greedy replaceAll keeps only what follows the last
	 * st=.
	 */
	private String token(String login, String password) throws Exception {
		HttpURLConnection c = call("POST", "/sso/login", null, "login=" + login.replace("@", "%40") + "&password=" + password + "&redirect=http%3A%2F%2Fx%2F");
		String ticket = c.getHeaderField("Location").replaceAll(".*st=", "");
		String session = (String) Json.obj(text(call("POST", "/api/session", null, "{\"serviceTicket\":\"" + ticket + "\"}"))).get("sessionId");
		Map<String, Object> user = Json.obj(text(call("POST", "/api/session/authenticate", null, "{\"sessionId\":\"" + session + "\",\"hwId\":\"test\"}")));
		assertNotNull(user.get("expiration"));
		return (String) user.get("token");
	}

	private String path(String url) {
		// Archive URLs are absolute, but call prepends the root, so the root is cut off. This
		// assumes the URL starts with getRoot().
		return url.substring(mServer.getRoot().length());
	}

	private HttpURLConnection call(String method, String path, String token, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(mServer.getRoot() + path).openConnection();
		// Redirects are off so that tests can read the 302 and its Location header themselves.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		// The token travels in a header named token; a null token sends none, which is how the 401
		// cases are made.
		if (token != null) c.setRequestProperty("token", token);
		if (body != null) {
			// setDoOutput with a written body makes the request carry that body. No Content-Type
			// is set.
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}

	private static byte[] bytes(HttpURLConnection c) throws Exception {
		// A status other than 200 fails here before anything is read, so text() fails in the same
		// way.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static String text(HttpURLConnection c) throws Exception {
		return new String(bytes(c), StandardCharsets.UTF_8);
	}

	private static List<String> tarNames(byte[] tgz) throws Exception {
		byte[] tar;
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(tgz))) {
			tar = in.readAllBytes();
		}
		List<String> names = new ArrayList<>();
		// The loop walks tar headers of 512 bytes each and stops at a block starting with 0 or at
		// the end of the data. The name is the first 100 bytes with NULs removed, and the size is
		// 11 octal digits at offset 124.
		for (int off = 0; off + 512 <= tar.length && tar[off] != 0; ) {
			names.add(new String(tar, off, 100, StandardCharsets.UTF_8).replace("\0", ""));
			long size = Long.parseLong(new String(tar, off + 124, 11, StandardCharsets.US_ASCII), 8);
			// The data is rounded up to whole blocks. Example: size 700 gives (700+511)/512*512 =
			// 1024, so the next header is 1536 bytes further on.
			off += 512 + (int) ((size + 511) / 512 * 512);
		}
		return names;
	}
}
