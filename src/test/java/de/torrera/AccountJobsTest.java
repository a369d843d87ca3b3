/*
 * Drives the app UI under Robolectric against the test server from AppTest. The tests cover login
 * and logout, the saved-articles pinboard (listing, refresh, opening and deleting entries),
 * bookmarking while reading, the online archive, token renewal and month filtering. Server state
 * is shared between tests, so tests that change it put it back in finally blocks or at their end,
 * and an After hook waits for downloads to settle. Several tests read private framework fields by
 * reflection to reach listeners and callbacks that have no public accessor.
 */
package de.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.BookmarkableItem;

import de.torrera.abo.LoginFragment;
import de.torrera.messages.info.SZArchiveMessagePopupFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Log in and out, saved articles (pinboard), bookmarks while reading, online archive. */
public class AccountJobsTest extends AppTest {
	/**
	 * Subscriber login used by the tests that sign in.
	 */
	private static final String ABO = "abo@example.org", ABO_PW = "abo123";

	/** Lets the saved articles' package downloads end before the "process" does (they would finish into the next test). */
	@org.junit.After
	public void letDownloadsEnd() {
		// No manager means nothing was downloaded, so there is nothing to wait for.
		com.obnomex.util.download.zip.DownloadManager d = com.obnomex.util.download.zip.DownloadManager.get();
		if (d == null) return;
		waitFor(() -> {
			// The private fields are read while holding the manager's own monitor. Waiting ends
			// only when the queue is empty and neither package slot is still DOWNLOADING.
			synchronized (d) {
				if (!((java.util.Collection<?>) org.robolectric.util.ReflectionHelpers.getField(d, "queue")).isEmpty()) return false;
				for (String slot : new String[] {"foregroundPackage", "backgroundPackage"}) {
					com.obnomex.util.download.zip.packages.DownloadPackage p = org.robolectric.util.ReflectionHelpers.getField(d, slot);
					if (p != null && p.getStatus() == com.obnomex.util.download.zip.packages.DownloadPackage.PackageStatus.DOWNLOADING) return false;
				}
				return true;
			}
		});
		try {
			// A short pause after the downloads end, followed by idle(), lets their final
			// callbacks run before the next test starts.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/**
	 * Sends a raw request straight to the test server, with the SSO token in a "token" header when
	 * one is given.
	 */
	private static String http(String method, String url, String token, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (token != null) c.setRequestProperty("token", token);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream o = c.getOutputStream()) {
				o.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The result is the status code followed by the body, and the body only below 400. A
		// success reads as "200" plus JSON, while a 401 reads as just "401".
		return c.getResponseCode() + (c.getResponseCode() < 400 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "");
	}

	private static JSONArray serverArticles(String token) throws Exception {
		String r = http("GET", server.getRoot() + "/api/myarticles", token, null);
		assertTrue(r, r.startsWith("200"));
		// The status code is always three digits, so substring(3) leaves exactly the JSON body.
		return new JSONObject(r.substring(3)).getJSONArray("myArticles");
	}

	private PinboardFragment openPinboard(MainActivity m) {
		m.findViewById(R.id.mainBottomBarPinnwandBtn).performClick();
		// Waiting for isResumed as well makes sure the fragment's views and adapters exist before
		// the test touches them.
		waitFor(() -> m.getCurrentFragment() instanceof PinboardFragment && m.getCurrentFragment().isResumed());
		return (PinboardFragment) m.getCurrentFragment();
	}

	private void openSettings(MainActivity m, int button) {
		m.findViewById(R.id.mainBottomBarSettingsBtn).performClick();
		waitFor(() -> m.findViewById(button) != null && m.findViewById(button).isShown());
		m.findViewById(button).performClick();
		idle();
	}

	private static String text(MainActivity m, int id) {
		return String.valueOf(((TextView) m.findViewById(id)).getText());
	}

	@Test
	public void logInAndOut() throws Exception {
		MainActivity m = startApp();
		m.findViewById(R.id.kioskLoginBtn).performClick();
		idle();
		// The test expects signIn to return the page text when a login is refused and null when it
		// succeeds; the page must carry the wrong-password message.
		String page = signIn(m, ABO, "falsch");
		assertTrue(page, page.contains("Benutzername oder Passwort ist falsch."));
		assertFalse(App.get().sso().isLoggedIn());
		assertNull(signIn(m, ABO, ABO_PW));
		waitFor(() -> "Anna Beispiel".equals(text(m, R.id.kioskLoggedInNameTxt)));

		// The token is saved before logout so the test can then show that the server no longer
		// accepts it.
		String token = App.get().sso().getToken();
		openSettings(m, R.id.settingsAboButton);
		waitFor(() -> m.findViewById(R.id.settingsAboLoggedInTxt) != null && m.findViewById(R.id.settingsAboLoggedInTxt).isShown());
		assertEquals("Angemeldet als Anna Beispiel", text(m, R.id.settingsAboLoggedInTxt));
		assertEquals("Abo aktiv", text(m, R.id.settingsAboLoggedInAboDurationTxt));

		m.findViewById(R.id.settingsAboLogoutBtn).performClick();
		waitFor(() -> !App.get().sso().isLoggedIn());
		assertTrue(server.requests().contains("GET /sso/logout"));
		// After logout the old token must get 401 from the API, so the logout is checked on the
		// server as well as in the app.
		assertTrue(http("GET", server.getRoot() + "/api/myarticles", token, null).startsWith("401"));
		waitFor(() -> m.findViewById(R.id.settingsAboLoginBtn).isShown());
	}

	@Test
	public void savedArticlesAndRefresh() throws Exception {
		MainActivity m = startApp();
		PinboardFragment p = openPinboard(m);
		// Before login the pinboard shows the not-logged-in empty title.
		assertEquals(m.getString(R.string.pinnwandEmptyTitleNotLoggedIn), p.mEmptyTitleView.getText().toString());

		m.findViewById(R.id.mainBottomBarKioskBtn).performClick();
		waitFor(() -> m.getCurrentFragment() instanceof KioskFragment);
		m.findViewById(R.id.kioskLoginBtn).performClick();
		idle();
		assertNull(signIn(m, ABO, ABO_PW));
		// The expected list size comes from the server so the check does not depend on fixture
		// contents.
		int n = serverArticles(App.get().sso().getToken()).length();
		PinboardFragment q = openPinboard(m);
		waitFor(() -> q.mContentAdapter.getItemCount() == n);
		assertEquals(View.GONE, q.mEmptyView.getVisibility());

		int before = count("GET /api/myarticles");
		// The refresh listener is called directly instead of simulating a swipe. Setting
		// refreshing first means that waiting for it to turn off shows the refresh really
		// finished.
		q.mSwipeRefresh.setRefreshing(true);
		refreshListener(q.mSwipeRefresh).onRefresh();
		waitFor(() -> count("GET /api/myarticles") > before && !q.mSwipeRefresh.isRefreshing());
	}

	private static androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener refreshListener(androidx.swiperefreshlayout.widget.SwipeRefreshLayout s) throws Exception {
		// SwipeRefreshLayout offers no getter for its listener, so the private field is read.
		java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		return (androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(s);
	}

	/**
	 * Counts recorded requests whose line starts with the given method and path, so a prefix such
	 * as "DELETE /api/myarticles/" matches every id.
	 */
	private static int count(String request) {
		int n = 0;
		for (String r : server.requests()) if (r.startsWith(request)) n++;
		return n;
	}

	@Test
	public void openSavedArticle() throws Exception {
		MainActivity m = signInAsSubscriber(startApp());
		PinboardFragment p = openPinboard(m);
		RecyclerView rv = p.mArticlesRecyclerView;
		waitFor(() -> rv.getChildCount() > 0);
		de.torrera.model.bookmarks.SZBookmarkItem item = (de.torrera.model.bookmarks.SZBookmarkItem) p.mContentAdapter.getItems().get(0);
		// Waits until the first item's HTML file exists locally, since opening it before the
		// download finishes would load nothing.
		waitFor(() -> item.getHtmlFile() != null);
		rv.getChildAt(0).performClick();
		idle();
		Intent i = nextStarted(m);
		assertEquals(HtmlPinboardActivity.class.getName(), i.getComponent().getClassName());
		// Robolectric only records started activities, so the reader is built by hand from the
		// recorded intent.
		HtmlPinboardActivity h = org.robolectric.Robolectric.buildActivity(HtmlPinboardActivity.class, i).setup().get();
		waitFor(() -> h.getCurrentItem() != null);
		assertEquals(item.getId(), ((de.torrera.model.bookmarks.SZBookmarkItem) h.getCurrentItem()).getId());
		androidx.viewpager.widget.ViewPager pager = h.findViewById(R.id.htmlViewPager);
		String url = "file://" + item.getHtmlFile().getAbsolutePath();
		// The pager keeps neighbouring pages as children too, so every child's web view is checked
		// for the item's file URL.
		waitFor(() -> {
			for (int k = 0; k < pager.getChildCount(); k++) {
				WebView wv = pager.getChildAt(k).findViewById(R.id.htmlPageWebView);
				if (wv != null && url.equals(shadowOf(wv).getLastLoadedUrl())) return true;
			}
			return false;
		});
	}

	@Test
	public void deleteSavedArticles() throws Exception {
		MainActivity m = signInAsSubscriber(startApp());
		String token = App.get().sso().getToken();
		JSONArray saved = serverArticles(token);
		PinboardFragment p = openPinboard(m);
		RecyclerView rv = p.mArticlesRecyclerView;
		waitFor(() -> rv.getChildCount() == saved.length());
		// The DELETE count taken before the test lets the undo step prove that no request was sent
		// for the undone swipe.
		int n = saved.length(), deletes = count("DELETE /api/myarticles/");
		try {
			m.findViewById(R.id.pinboardEditBtn).performClick();
			rv.getChildAt(0).performClick();
			assertTrue(m.findViewById(R.id.pinboardEditDoneBtn).isShown());
			m.findViewById(R.id.pinboardEditDoneBtn).performClick();
			// Selecting one item in edit mode and confirming must remove it on the server and in
			// the list: n items become n - 1.
			waitFor(() -> serverCount(token) == n - 1 && p.mContentAdapter.getItemCount() == n - 1);

			ItemTouchHelper.Callback swipe = swipeCallback(rv);
			// A left swipe removes the row at once (n - 2) and shows a snackbar with an undo
			// action.
			swipe.onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
			waitFor(() -> m.findViewById(R.id.snackbar_action) != null && m.findViewById(R.id.snackbar_action).isShown());
			assertEquals(n - 2, p.mContentAdapter.getItemCount());
			m.findViewById(R.id.snackbar_action).performClick();
			waitFor(() -> p.mContentAdapter.getItemCount() == n - 1);
			// After undo the list is back to n - 1, and only the one DELETE from edit mode was
			// sent, so the swipe deletes on the server only once the snackbar goes away without
			// undo.
			assertEquals(deletes + 1, count("DELETE /api/myarticles/"));

			swipe.onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
			waitFor(() -> serverCount(token) == n - 2);
		} finally {
			// Posts each originally saved article back to the server so later tests find their
			// articles again.
			for (int k = 0; k < saved.length(); k++) http("POST", server.getRoot() + "/api/myarticles", token, saved.getJSONObject(k).toString());
		}
	}

	/**
	 * ItemTouchHelper attaches itself as an item decoration. Its private callback is fetched so
	 * swipes can be triggered without touch events.
	 */
	private static ItemTouchHelper.Callback swipeCallback(RecyclerView rv) throws Exception {
		for (int k = 0; k < rv.getItemDecorationCount(); k++) {
			if (rv.getItemDecorationAt(k) instanceof ItemTouchHelper) {
				java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
				f.setAccessible(true);
				return (ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(k));
			}
		}
		throw new AssertionError("no swipe helper");
	}

	@Test
	public void bookmarkWhileReading() throws Exception {
		MainActivity m = signInAsSubscriber(startApp());
		com.obnomex.p4p.model.PdfDocument doc = App.get().findDocument("2026-12-16");
		HtmlActivity r = openFromKiosk(m, doc);
		// The package must reach READY before the test builds file URLs from its directory.
		waitFor(() -> r.getCurrentHtmlPagerAdapter() != null && r.getCurrentItem() != null
				&& App.get().getIssuePackage(doc).getStatus() == com.obnomex.util.download.zip.packages.DownloadPackage.PackageStatus.READY);
		String pkg = "file://" + App.get().getIssuePackage(doc).getDir();
		// Logging out while the reader stays open sets up the not-logged-in bookmark path.
		App.get().sso().logout();
		waitFor(() -> !App.get().sso().isLoggedIn());

		r.gotoItem(r.getHtmlInterface().findItemWithUrl(pkg + "/article_1.3/index.html"));
		idle();
		r.findViewById(R.id.readerBookmarkBtn).performClick();
		idle();
		Fragment popup = r.getSupportFragmentManager().findFragmentByTag("inappPopup");
		// A bookmark tap while logged out must show the login-required popup under the
		// "inappPopup" tag.
		assertTrue(screen(), popup instanceof de.torrera.messages.reader.BookmarkNotLoggedInMessagePopupFragment);
		popup.getView().findViewById(R.id.popupIssueActionBtn).performClick();
		waitFor(() -> r.getSupportFragmentManager().findFragmentByTag("bigPopup") instanceof LoginFragment);
		assertNull(signIn(r, ABO, ABO_PW));

		r.findViewById(R.id.readerBookmarkBtn).performClick();
		String token = App.get().sso().getToken();
		// A one-element array lets the waitFor lambda hand back the found id, since a lambda
		// cannot assign a local variable.
		String[] id = new String[1];
		// The bookmark is confirmed on the server by its content path before the UI state is
		// checked.
		waitFor(() -> (id[0] = savedId(token, "article_1.3/index.html")) != null);
		assertTrue(r.findViewById(R.id.readerBookmarkBtn).isSelected());
		PinboardFragment p = openPinboard(m);
		waitFor(() -> {
			for (BookmarkableItem b : p.mContentAdapter.getItems()) if (((de.torrera.model.bookmarks.SZBookmarkItem) b).getContentPath().equals("article_1.3/index.html")) return true;
			return false;
		});
		// The bookmark is deleted at the end so the server's saved list is as it was before the
		// test.
		http("DELETE", server.getRoot() + "/api/myarticles/" + id[0], token, null);
	}

	/**
	 * serverCount and savedId turn checked exceptions into AssertionError so they can be called
	 * inside waitFor conditions.
	 */
	private static int serverCount(String token) {
		try {
			return serverArticles(token).length();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String savedId(String token, String path) {
		try {
			JSONArray saved = serverArticles(token);
			for (int k = 0; k < saved.length(); k++) if (saved.getJSONObject(k).optString("path").equals(path)) return saved.getJSONObject(k).getString("myArticleId");
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void onlineArchive() throws Exception {
		MainActivity m = startApp();
		openSettings(m, R.id.settingsArchiveButton);
		waitFor(() -> m.findViewById(R.id.settingsArchiveOpenBtn) != null && m.findViewById(R.id.settingsArchiveOpenBtn).isShown());
		m.findViewById(R.id.settingsArchiveOpenBtn).performClick();
		idle();
		// When logged out, the archive button must show the archive login popup rather than
		// opening the archive.
		Fragment popup = m.getSupportFragmentManager().findFragmentByTag("bigPopup");
		assertTrue(popup instanceof SZArchiveMessagePopupFragment);
		popup.getView().findViewById(R.id.popupIssueActionBtn).performClick();
		waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("bigPopup") instanceof LoginFragment);
		assertNull(signIn(m, ABO, ABO_PW));
		m.findViewById(R.id.settingsArchiveOpenBtn).performClick();
		idle();
		Intent i = nextStarted(m);
		// After login, the same button starts an intent whose data is the server's archive URL.
		assertEquals(server.getRoot() + "/web/archive", String.valueOf(i.getData()));
	}

	@Test
	public void expiredTokenIsRenewedBeforeTheNextCall() throws Exception {
		// The server issues 30-second tokens here, and the test expects the app to report such a
		// token as not valid right after login.
		server.setTokenSeconds(30);
		try {
			signInAsSubscriber(startApp());
			String old = App.get().sso().getToken();
			assertFalse(App.get().sso().isTokenValid());
			server.setTokenSeconds(3600);
			int auth = count("POST /api/session/authenticate");
			// Any authenticated platform call must first renew the token: a new authenticate
			// request appears, and the new token is valid and differs from the old one.
			assertNotNull(com.obnomex.p4p.Platform.getBookmarks(null, null, null));
			assertTrue(count("POST /api/session/authenticate") > auth);
			assertTrue(App.get().sso().isTokenValid());
			assertFalse(old.equals(App.get().sso().getToken()));
		} finally {
			// The server is shared, so the normal token lifetime is restored even when an
			// assertion fails.
			server.setTokenSeconds(3600);
		}
	}

	@Test
	public void monthFilterBucketsByCalendarMonth() throws Exception {
		MainActivity m = startApp();
		PinboardFragment p = openPinboard(m);
		List<de.torrera.model.bookmarks.SZBookmarkItem> items = new java.util.ArrayList<>();
		// Five items: four dated ones spread over three calendar months, and one with an empty
		// date.
		for (String d : new String[] {"2027-01-01", "2026-12-31", "2026-12-01", "2026-11-30", ""}) {
			items.add(new de.torrera.model.bookmarks.SZBookmarkItem(new JSONObject().put("myArticleId", "m" + d).put("issueId", d).put("productId", "SZ").put("path", "a/index.html").put("publicationDate", d)));
		}
		p.mDateAdapter.setItems(items);
		idle();
		RecyclerView dates = p.mDateRecyclerView;
		// Four date entries: a leading "all" entry and one per month, newest first. The empty date
		// adds no month, but its item still counts among the five contents.
		assertEquals(4, p.mDateAdapter.getItemCount());
		assertEquals(5, p.mContentAdapter.getItemCount());
		List<String> labels = new java.util.ArrayList<>();
		for (int k = 0; k < dates.getChildCount(); k++) labels.add(((TextView) dates.getChildAt(k).findViewById(R.id.pinboardDateItemTextView)).getText().toString());
		assertEquals(java.util.Arrays.asList("Alle", "Jan 27", "Dez 26", "Nov 26"), labels);
		// The third entry is the middle month, which holds two of the dated items.
		dates.getChildAt(2).performClick();
		assertEquals(2, p.mContentAdapter.getItemCount());
		dates.getChildAt(1).performClick();
		assertEquals(1, p.mContentAdapter.getItemCount());
		// The first entry shows everything again, including the item with no date.
		dates.getChildAt(0).performClick();
		assertEquals(5, p.mContentAdapter.getItemCount());
	}
}
