/*
 * Tests that drive the app through AppTest's startApp or launch against the test server in the
 * inherited server field, then check what the screen shows, which requests reached the server and
 * which fragments were added. Some tests change shared state first: they stop and restart server,
 * clear the active network, or swap App's static task executor by reflection. In
 * periodicRefreshShowsNewIssue the published version has to be set before startApp, so the first
 * kiosk load already sees it.
 */
package de.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;


public class StartJobsTest extends AppTest {
	@Test
	public void startLoadsContentFromTheServer() {
		MainActivity m = startApp();
		// The request log becomes one string, so each endpoint only has to appear somewhere in it;
		// neither order nor count is checked.
		String log = server.requests().toString();
		for (String call : new String[] {"/config", "/api/public/version", "/api/public/appcompatibility", "/api/public/kiosk", "/api/public/regions", "/api/public/support"})
			assertTrue(call + " in " + log, log.contains(call));
		assertTrue(screen(), findText(m.getWindow().getDecorView(), "Mi, 16. Dez 2026") != null);
	}

	@Test
	public void serverDownEndsInNoNetworkDialog() throws Exception {
		// The port is saved so that the finally block can start a new server on the same port and
		// store it in server, leaving a running server for whatever uses that field next.
		int port = server.getPort();
		server.stop();
		try {
			launch();
			waitFor(() -> screen().contains(App.get().getString(R.string.errorLoadingAppNoNetwork)));
			assertTrue(clickText("Ok"));
			idle();
			// After the no-network dialog is confirmed with Ok and the looper has run, the current
			// activity must be finishing, which means the app gives up rather than retrying.
			assertTrue(App.get().getCurrActivity().isFinishing());
		} finally {
			server = StubServer.start(port);
		}
	}

	@Test
	public void startWaitsForTheNetworkAndLoads() {
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Clearing the active network makes the start find no connection; the Timer thread
		// restores the saved NetworkInfo after 3000 ms, so the kiosk date can only show up if the
		// app waits for the network and then loads.
		shadowOf(cm).setActiveNetworkInfo(null);
		new Timer().schedule(new TimerTask() {
			public void run() {
				shadowOf(cm).setActiveNetworkInfo(network);
			}
		}, 3000);
		MainActivity m = startApp();
		assertTrue(screen(), findText(m.getWindow().getDecorView(), "Mi, 16. Dez 2026") != null);
	}

	@Test
	public void kioskShowsCurrentIssuesAndMore() {
		MainActivity m = startApp();
		String kiosk = screen();
		for (String seen : new String[] {"Mi, 16. Dez 2026", "Das Magazin: Winterlicht", "Empfehlungen", "Mo, 30. Nov 2026"})
			assertTrue(seen + " in " + kiosk, kiosk.contains(seen));
		assertTrue(clickText("Weitere Ausgaben"));
		idle();
		Fragment more = m.getSupportFragmentManager().findFragmentByTag("bigPopup");
		assertTrue(more instanceof KioskMoreFragment);
		assertTrue(screen(), screen().contains("Alle Ausgaben der Zeitung\nDi, 15. Dez 2026\n"));
		// A loaded cover makes its row tall, so the last issue is scrolled to.
		RecyclerView list = more.getView().findViewById(R.id.kioskMoreRecyclerView);
		// The more list holds three issues, so position 2 is the last one; findText is awaited
		// because the row only comes into view after the scroll.
		assertEquals(3, list.getAdapter().getItemCount());
		list.scrollToPosition(2);
		waitFor(() -> findText(list, "Mo, 30. Nov 2026") != null);
	}

	@Test
	public void periodicRefreshShowsNewIssue() {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
		// A one-thread executor put into App's static field lets the test reach the future the app
		// schedules and run it itself.
		ReflectionHelpers.setStaticField(App.class, "P4P_TASK_EXECUTOR", executor);
		// With published version 0 for 2026-12-16, the server's kiosk makes 2026-12-15 the main
		// issue, which is why the first check looks for 15 Dec.
		server.setPublishedVersion("SZ", "2026-12-16", 0);
		MainActivity m = startApp();
		assertTrue(screen(), findText(m.getWindow().getDecorView(), "Di, 15. Dez 2026") != null);
		server.setPublishedVersion("SZ", "2026-12-16", -1);
		ScheduledFuture<?> check = ReflectionHelpers.getField(App.get(), "mCyclicP4PUpdateCheckScheduledFuture");
		// A delay above 290 seconds shows that the check is queued for later and has not run yet.
		assertTrue(check.getDelay(TimeUnit.SECONDS) > 290);
		// The future is removed from the queue and run on the test thread, so the refresh happens
		// now and only once; the cast works because ScheduledThreadPoolExecutor's futures are also
		// Runnable.
		executor.remove((Runnable) check);
		((Runnable) check).run();
		waitFor(() -> findText(m.getWindow().getDecorView(), "Mi, 16. Dez 2026") != null);
	}

	@Test
	public void onboardingAndTutorialLinks() throws Exception {
		launch();
		SplashActivity s = splash.get();
		waitFor(() -> s.findViewById(R.id.splash_WelcomeLoginSkipBtn).isShown());
		s.findViewById(R.id.splash_WelcomeLoginSkipBtn).performClick();
		idle();
		WebViewDialogFragment onboarding = (WebViewDialogFragment) s.getSupportFragmentManager().findFragmentByTag("bigPopup");
		// The onboarding dialog is the fragment tagged bigPopup, and its web view must have loaded
		// the production onboarding URL.
		assertEquals(Consts.get.ONBOARDING_URL_PROD, onboarding.mWebView.getUrl());
		assertEquals(Consts.get.TUTORIAL_SZM_URL_PROD, follow(s, onboarding, "open://tutorial?issueStructure=SZM"));
		assertEquals(Consts.get.ONBOARDING_URL_PROD, follow(s, onboarding, "open://onboarding"));
		// Each of the three production URLs is also fetched directly and must answer 200.
		for (String url : new String[] {Consts.get.ONBOARDING_URL_PROD, Consts.get.TUTORIAL_SZ_URL_PROD, Consts.get.TUTORIAL_SZM_URL_PROD})
			assertEquals(url, 200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
	}

	/** The link tapped in the dialog's page: the URL of the web dialog it opens. */
	private static String follow(SplashActivity s, WebViewDialogFragment dialog, String link) {
		WebView web = dialog.mWebView;
		// The app's client must claim the link by returning true, so it is handled by the app
		// instead of being loaded in the page; after idle, the last fragment in the manager is
		// taken to be the dialog that this link opened.
		assertTrue(dialog.mWebViewClient.shouldOverrideUrlLoading(web, link));
		idle();
		List<androidx.fragment.app.Fragment> all = s.getSupportFragmentManager().getFragments();
		return ((WebViewDialogFragment) all.get(all.size() - 1)).mWebView.getUrl();
	}
}
