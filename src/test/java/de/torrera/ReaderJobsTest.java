/*
 * Drives the reader activity end to end under Robolectric. Most tests call openIssue, which starts
 * the app, signs in the subscriber, opens the issue from the kiosk and polls until its package is
 * READY and the pager shows an item. They then act on the WebView the pager currently shows,
 * through `displayed`. User actions are simulated by calling the view's WebViewClient,
 * WebChromeClient or JavaScript interface directly through Robolectric shadows. Results are
 * checked through started intents, fragment tags, package status and the server's recorded request
 * list. Tests that change the server's state or a static field reset it in a finally block.
 */
package de.torrera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.DownloadNotificationCancelService;
import com.obnomex.util.download.zip.packages.DownloadPackage;

import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlPage;
import de.torrera.reader.SZHtmlPagerAdapter;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public class ReaderJobsTest extends AppTest {
	/**
	 * Issue id opened by most tests here; the page and article titles asserted below are those of
	 * the content served for it.
	 */
	private static final String ISSUE = "2026-12-16";

	@Test
	public void openReadIssue() throws Exception {
		HtmlActivity r = openIssue(ISSUE);
		SZHtmlPagerAdapter a = r.getCurrentHtmlPagerAdapter();
		SZHtmlPage page = (SZHtmlPage) a.getItem(0);
		assertEquals("Titelseite", page.getTitle());
		File pkg = App.get().getIssuePackage(page.getDocument()).getDir();
		assertTrue(new File(pkg, "page_2.1/index.html").isFile());
		// The first page is loaded straight from the unpacked package as a file URL, so the
		// expected URL is built from the package directory.
		assertEquals("file://" + pkg + "/page_2.1/index.html", shadowOf(displayed(r)).getLastLoadedUrl());
		pager(r).setCurrentItem(1);
		idle();
		assertEquals("Kultur", ((SZHtmlPage) r.getCurrentItem()).getTitle());
		WebView wv = displayed(r);
		// A true result means the client handled the article link itself rather than letting the
		// WebView navigate; after idling, the reader's current item is that article.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file://" + pkg + "/article_1.3/index.html"));
		idle();
		assertEquals("Premiere im Stadttheater", ((SZHtmlArticle) r.getCurrentItem()).getTitle());
		// Back leaves the article and returns to the page it was opened from, not to the first
		// page.
		r.onBackPressed();
		idle();
		assertEquals("Kultur", ((SZHtmlPage) r.getCurrentItem()).getTitle());
	}

	@Test
	public void backgroundDownloadAndCancel() throws Exception {
		MainActivity m = startApp();
		PdfDocument doc = signInWithRegionsChosen();
		int seen = server.requests().size();
		// The task blocks on this latch and holds the queued-download executor while the
		// notification's cancel is sent; it ends at busy.countDown() below or after 20 seconds at
		// most.
		CountDownLatch busy = new CountDownLatch(1);
		DownloadManager.QUEUED_DOWNLOAD_EXECUTOR.submit(() -> busy.await(20, TimeUnit.SECONDS));
		// With true the click only downloads, so no activity may be started, which nextStarted
		// returning null confirms.
		m.onDocumentClicked(doc, true);
		idle();
		assertNull(nextStarted(m));
		DownloadPackage pkg = App.get().getIssuePackage(doc);
		assertEquals(DownloadPackage.PackageStatus.DOWNLOADING, pkg.getStatus());
		assertTrue(m.findViewById(R.id.issueItemDownloadProgressBar).isShown());
		NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download's notification is picked as the one carrying a deleteIntent, the intent
		// sent when the user dismisses it.
		Notification n = shadowOf(nm).getAllNotifications().stream().filter(x -> x.deleteIntent != null).findFirst().get();
		assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// The intent saved in that PendingIntent is fed to the cancel service by hand, as
		// dismissing the notification would deliver it.
		Intent cancel = shadowOf(n.deleteIntent).getSavedIntent();
		Robolectric.buildIntentService(DownloadNotificationCancelService.class, cancel).create().startCommand(0, 1);
		busy.countDown();
		// Cancelling returns the package to NOT_PRESENT; the sleep leaves time for its directory
		// to be removed before that is checked.
		waitFor(() -> pkg.getStatus() == DownloadPackage.PackageStatus.NOT_PRESENT);
		Thread.sleep(500);
		assertFalse(pkg.getDir().exists());
		// Only requests made after `seen` are checked, so the cancelled download must not have
		// fetched the archive.
		assertFalse(server.requests().subList(seen, server.requests().size()).stream().anyMatch(q -> q.contains("archives")));
		// Registers 1<<20 = 1048576 total blocks with 0 free and 0 available for "/", so the next
		// download click finds no space and the insufficient-storage popup appears.
		ShadowStatFs.registerStats("/", 1 << 20, 0, 0);
		m.onDocumentClicked(doc, true);
		waitFor(() -> m.getSupportFragmentManager().findFragmentByTag(MainActivity.INSUFFICIENT_STORAGE_POPUP_FRAGMENT_TAG) != null);
	}

	@Test
	public void aFailedIssueManifestEndsTheDownloadWithoutReady() throws Exception {
		MainActivity m = startApp();
		PdfDocument doc = signInWithRegionsChosen();
		// Every request whose path ends in /manifest.xml fails from here; passing null in the
		// finally block restores normal answers for later tests.
		server.failPathsEndingWith("/manifest.xml");
		try {
			m.onDocumentClicked(doc, true);
			DownloadPackage pkg = App.get().getIssuePackage(doc);
			// Waits only until the status leaves DOWNLOADING, whatever status follows.
			waitFor(() -> pkg.getStatus() != DownloadPackage.PackageStatus.DOWNLOADING);
			// the download ends as an error: no "ready" notification
			NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
			// The count covers all notifications, so a progress notification left behind would
			// fail it too.
			assertEquals(0, shadowOf(nm).getAllNotifications().size());
		} finally {
			server.failPathsEndingWith(null);
		}
	}

	@Test
	public void updateToNewerVersion() throws Exception {
		// The test's one-thread executor replaces App's static task executor, so the cyclic update
		// check scheduled on it can be taken out and run on demand.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
		ReflectionHelpers.setStaticField(App.class, "P4P_TASK_EXECUTOR", executor);
		// The first open downloads version 1 of the issue; the later reset to -1 is what lets the
		// update check see a newer version.
		server.setPublishedVersion("SZ", ISSUE, 1);
		try {
			openIssue(ISSUE);
			reader.pause().stop().destroy();
			server.setPublishedVersion("SZ", ISSUE, -1);
			ScheduledFuture<?> check = ReflectionHelpers.getField(App.get(), "mCyclicP4PUpdateCheckScheduledFuture");
			// Removed from the executor first so the scheduled run cannot overlap the direct run()
			// on the test thread.
			executor.remove((Runnable) check);
			((Runnable) check).run();
			waitFor(() -> App.get().findDocument(ISSUE).isUpdated());
			HtmlActivity r = openFromKiosk(main.get(), App.get().findDocument(ISSUE));
			// Waits until the reopened reader's first page shows the updated first article title.
			waitFor(() -> r.getCurrentHtmlPagerAdapter() != null && ((SZHtmlArticle) ((SZHtmlPage) r.getCurrentHtmlPagerAdapter().getItem(0))
					.getArticles().get(0)).getTitle().endsWith("Ansturm am ersten Tag"));
			// An update from version 1 must have been fetched as a delta; the full request list is
			// the failure message.
			assertTrue(server.requests().toString(), server.requests().stream().anyMatch(q -> q.contains("delta.zip") && q.contains("originVersion=1")));
		} finally {
			server.setPublishedVersion("SZ", ISSUE, -1);
		}
	}

	@Test
	public void tableOfContents() throws Exception {
		HtmlActivity r = openIssue(ISSUE);
		r.findViewById(R.id.readerIndexBtn).performClick();
		idle();
		Fragment index = r.getSupportFragmentManager().findFragmentByTag("htmlIndex");
		// The fragment itself is the message, so a failure shows what was found under the tag.
		assertTrue(String.valueOf(index), index instanceof HtmlIndexFragment && index.isVisible());
		clickRow(findText(index.getView(), "Stadtrat beschließt Haushalt"));
		idle();
		assertEquals("Stadtrat beschließt Haushalt", ((SZHtmlArticle) r.getCurrentItem()).getTitle());
		// On a normal screen the index hides once an article is chosen.
		assertTrue(index.isHidden());
	}

	@Test
	public void anArticleMissingFromThePackageComesFromTheServer() throws Exception {
		HtmlActivity r = openIssue(ISSUE);
		PdfDocument doc = ((SZHtmlPage) r.getCurrentItem()).getDocument();
		File pkg = App.get().getIssuePackage(doc).getDir();
		// With the article file gone, the link must be resolved from the server rather than from
		// the package.
		assertTrue(new File(pkg, "article_1.3/index.html").delete());
		WebView wv = displayed(r);
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file://" + pkg + "/article_1.3/index.html"));
		idle();
		String url = shadowOf(displayed(r)).getLastLoadedUrl();
		// The fallback URL is built as root + /api/file/SZ/ + issue id + / + document version +
		// the article's path within the package.
		assertEquals(server.getRoot() + "/api/file/SZ/" + ISSUE + "/" + doc.getVersion() + "/article_1.3/index.html", url);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("token", App.get().sso().getToken()); // as the page's WebViewClient fetches it
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Premiere im Stadttheater"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tableOfContentsStaysOpenOnAWideScreen() throws Exception {
		HtmlActivity r = openIssue(ISSUE);
		Fragment index = r.getSupportFragmentManager().findFragmentByTag("htmlIndex");
		assertTrue(index.isVisible());
		// On the xlarge-land configuration the index is visible without pressing the index button.
		clickRow(findText(index.getView(), "Stadtrat beschließt Haushalt"));
		idle();
		assertEquals("Stadtrat beschließt Haushalt", ((SZHtmlArticle) r.getCurrentItem()).getTitle());
		// Unlike tableOfContents, choosing an article leaves the index shown.
		assertTrue(index.isVisible());
	}

	@Test
	public void textSize() throws Exception {
		HtmlActivity r = openIssue(ISSUE);
		r.findViewById(R.id.readerTextSizeBtn).performClick();
		r.findViewById(R.id.readerTextSizeLargeBtn).performClick();
		idle();
		// The large button stores text size 3 for the "SZ" setting.
		assertEquals(3, SZApp.get().getSettingTextSize("SZ"));
		assertTrue(r.findViewById(R.id.readerTextSizeLargeBtn).isSelected());
		// The size reaches the page as a javascript: URL loaded into the displayed WebView.
		assertEquals("javascript:setFontSize(3);\n", shadowOf(displayed(r)).getLastLoadedUrl());
	}

	@Test
	public void share() throws Exception {
		HtmlActivity r = openIssue(ISSUE);
		r.findViewById(R.id.readerShareBtn).performClick();
		// The share button starts a chooser; the ACTION_SEND intent is its EXTRA_INTENT.
		Intent send = nextStarted(r).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Consts.get.SHARE_ISSUE_URL_PROD + "/SZ/" + ISSUE + "/page_2.1/index.html", send.getStringExtra(Intent.EXTRA_TEXT));
		// Sharing the document gives the issue URL without the page path.
		r.shareDocument();
		send = nextStarted(r).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Consts.get.SHARE_ISSUE_URL_PROD + "/SZ/" + ISSUE, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void imagesFullScreen() throws Exception {
		HtmlActivity r = openIssue(ISSUE);
		// The object the reader registered as the page's "_SZNativeInterface" JavaScript
		// interface; its method is called by reflection as page script would call it.
		Object zoom = shadowOf(displayed(r)).getJavascriptInterface("_SZNativeInterface");
		Method m = zoom.getClass().getMethod("openGalleryImageZoom", String.class, int.class);
		m.setAccessible(true);
		// Two images as a JSON array, opened at index 1, so the gallery must start on the second
		// image.
		m.invoke(zoom, "[{\"path\":\"../img/a.png\",\"caption\":\"Bild 1\"},{\"path\":\"../img/b.png\",\"caption\":\"Bild 2\"}]", 1);
		Intent intent = nextStarted(r);
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<ImageActivity> c = Robolectric.buildActivity(ImageActivity.class, intent).create();
		// Robolectric's activity context has no display (a device's has); gesture-views asks it for the screen size.
		ReflectionHelpers.setField(((android.content.ContextWrapper) c.get().getBaseContext()).getBaseContext(), "mContextType", 2);
		// Lifecycle steps run only after the context change above, because the gallery reads the
		// screen size while being laid out.
		ImageActivity images = c.start().postCreate(null).resume().visible().get();
		ViewPager p = images.findViewById(R.id.image_ViewPager);
		assertEquals(2, p.getAdapter().getCount());
		assertEquals(1, p.getCurrentItem());
		// Switching to index 0 must show the first image's caption.
		p.setCurrentItem(0);
		idle();
		assertNotNull(findText(images.getWindow().getDecorView(), "Bild 1"));
	}

	@Test
	public void links() throws Exception {
		HtmlActivity r = openIssue(ISSUE);
		WebView wv = displayed(r);
		WebViewClient c = shadowOf(wv).getWebViewClient();
		// The page is first reported as finished so the client handles later link taps as it would
		// after a real load.
		c.onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		// A mailto link is handled as an ACTION_SENDTO intent.
		assertTrue(c.shouldOverrideUrlLoading(wv, "mailto:leserbriefe@example.org"));
		assertEquals(Intent.ACTION_SENDTO, nextStarted(r).getAction());
		assertTrue(c.shouldOverrideUrlLoading(wv, server.getRoot() + "/web/docs/beilage.pdf"));
		// One-element array so the polling lambda can keep the intent it found.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted(r)) != null);
		assertEquals(PdfActivity.class.getName(), started[0].getComponent().getClassName());
		// A plain web link is handed on as an intent whose data is the same URL.
		assertTrue(c.shouldOverrideUrlLoading(wv, server.getRoot() + "/web/news"));
		waitFor(() -> (started[0] = nextStarted(r)) != null);
		assertEquals(server.getRoot() + "/web/news", started[0].getDataString());
		// A share link to another issue opens a popup; its action finishes the reader and hands an
		// intent back to the main activity.
		assertTrue(c.shouldOverrideUrlLoading(wv, server.getRoot() + "/web/share/SZM/2026-50"));
		idle();
		r.getSupportFragmentManager().findFragmentByTag("bigPopup").getView().findViewById(R.id.popupIssueActionBtn).performClick();
		idle();
		assertTrue(r.isFinishing());
		Intent back = nextStarted(r);
		// The returned intent carries resultCode 100; passed to MainActivity as a new intent, it
		// opens the linked issue.
		assertEquals(100, back.getIntExtra("resultCode", 0));
		main.newIntent(back);
		assertEquals("2026-50", ((PdfDocument) nextStarted(main.get()).getParcelableExtra("HTML_ISSUE_ID")).getIssueId());
	}

	@Test
	public void resumeReadingPosition() throws Exception {
		HtmlActivity r = openIssue(ISSUE);
		pager(r).setCurrentItem(1);
		idle();
		// Scrolls the second page to y = 240; after destroy and reopen the reader must restore
		// both the page and that offset.
		displayed(r).scrollTo(0, 240);
		reader.pause().stop().destroy();
		PdfDocument doc = App.get().findDocument(ISSUE);
		HtmlActivity again = openFromKiosk(main.get(), doc);
		waitFor(() -> again.getCurrentItem() != null && "Kultur".equals(((SZHtmlPage) again.getCurrentItem()).getTitle()));
		assertEquals(240, again.offsetForPage(again.getCurrentItem()));
	}

	@Test
	public void videoFullScreen() throws Exception {
		HtmlActivity r = openIssue(ISSUE);
		WebChromeClient chrome = shadowOf(displayed(r)).getWebChromeClient();
		FrameLayout video = new FrameLayout(r);
		boolean[] hidden = new boolean[1];
		// The callback records that the reader asked the web content to leave full screen.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		View layer = r.findViewById(R.id.fullScreenLayer);
		assertEquals(View.VISIBLE, layer.getVisibility());
		assertSame(layer, video.getParent());
		// Back must first close the full-screen video and call the callback, without finishing the
		// reader.
		r.onBackPressed();
		assertEquals(View.GONE, layer.getVisibility());
		assertTrue(hidden[0]);
		assertFalse(r.isFinishing());
	}

	@Test
	public void accessCheckOpensOfferWithoutRight() throws Exception {
		MainActivity m = startApp();
		// This account has no right to the issue, so the open click shows the subscription offer
		// instead of starting the reader.
		login("leser@example.org", "leser123");
		((KioskFragment) m.getCurrentFragment()).onDocumentClicked(App.get().findDocument(ISSUE), false);
		waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("bigPopup") instanceof de.torrera.abo.AboFragment);
		assertNull(nextStarted(m));
	}

	/** Clicks the list row that holds the view. */
	private static void clickRow(View v) {
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	/** Starts the app, signs in the subscriber, taps the issue's cover in the kiosk and waits for the reader and the download. */
	private HtmlActivity openIssue(String issueId) throws Exception {
		MainActivity m = startApp();
		login("abo@example.org", "abo123");
		PdfDocument doc = App.get().findDocument(issueId);
		HtmlActivity r = openFromKiosk(m, doc);
		// Ready means three things at once: an adapter exists, the package is READY and the pager
		// has a current item.
		waitFor(() -> r.getCurrentHtmlPagerAdapter() != null && App.get().getIssuePackage(doc).getStatus() == DownloadPackage.PackageStatus.READY
				&& r.getCurrentItem() != null);
		return r;
	}

	/** Signs in the subscriber with the regions chosen before (the first open of an issue); returns the issue once the rights that came with the sign-in are there. */
	private static PdfDocument signInWithRegionsChosen() throws Exception {
		login("abo@example.org", "abo123");
		PdfDocument doc = App.get().findDocument(ISSUE);
		// Marks regions as already chosen, so opening skips the region choice that regionsJob goes
		// through.
		App.editPreferences().putBoolean("REGIONS_SELECTED", true).commit();
		waitFor(() -> App.get().abo().hasDocAccess(doc));
		return doc;
	}

	private static ViewPager pager(HtmlActivity r) {
		return (ViewPager) r.findViewById(R.id.htmlViewPager);
	}

	/** The WebView the pager shows now. */
	private static WebView displayed(HtmlActivity r) {
		// Looks up the WebView inside the adapter's current page view.
		return WebViewBasePagerAdapter.findWebView(r.getCurrentHtmlPagerAdapter().getCurrentView());
	}
}
