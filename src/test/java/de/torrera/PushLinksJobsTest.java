package de.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pushlib.PushManager;
import com.obnomex.pushlib.PushService;

import de.torrera.abo.AboFragment;
import de.torrera.abo.LoginFragment;
import de.torrera.messages.issue.IssueMessagePopupFragment;
import de.torrera.messages.issue.SideIssueMessagePopupFragment;
import de.torrera.model.DeeplinkHelper;
import de.torrera.model.tracking.c1sdk.C1;
import de.torrera.settings.SettingsPushFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Push messages, deep links, tracking consent and the trackers. */
public class PushLinksJobsTest extends AppTest {
	/** A new process has no activities: forget the previous test's ones (GCMIntentService's static register). */
	@Before
	public void forgetActivities() {
		ReflectionHelpers.<Map<?, ?>>getStaticField(GCMIntentService.class, "activityStates").clear();
	}

	/** A push as Firebase hands it to the service: its data payload, key, value, ... */
	private static RemoteMessage push(String... kv) {
		RemoteMessage.Builder b = new RemoteMessage.Builder("stub@fcm.googleapis.com");
		for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
		return b.build();
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(PushService.NOTIFICATION_ID);
	}

	/** The notification's tap: the last intent of its task stack. */
	private static Intent tap(Notification n) {
		Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
		return stack[stack.length - 1];
	}

	private static boolean shows(FragmentManager fm, Class<?> type) {
		for (Fragment f : fm.getFragments()) if (f.isAdded() && (type.isInstance(f) || shows(f.getChildFragmentManager(), type))) return true;
		return false;
	}

	@Test
	public void pushRegistersAndOpensTheNewIssue() throws Exception {
		server.setPublishedVersion("SZ", "2026-12-16", 0);
		MainActivity m = signInAsSubscriber(startApp());
		// Firebase's part: the start's token request fails here (MISSING_INSTANCEID_SERVICE, no Play services), so the
		// token is handed to the service as Firebase Messaging does; the app registers it with the push server.
		GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
		service.onNewToken("fcm-token-1");
		waitFor(() -> PushManager.get().isActive());
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("/push/mobile?opcode=register&token=fcm-token-1")));

		// A push while the app is in front: the new-issue popup offers the pushed issue, no notification.
		service.onMessageReceived(push("message", "Die Ausgabe vom 30.11.", "acction", "{\"issueId\":\"2026-11-30\"}"));
		waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("sidePopup") != null);
		Fragment popup = m.getSupportFragmentManager().findFragmentByTag("sidePopup");
		assertTrue(popup instanceof SideIssueMessagePopupFragment);
		assertEquals("2026-11-30", ((PdfDocument) popup.getArguments().getParcelable("argIssue")).getIssueId());
		assertNull(notification());
		((SideIssueMessagePopupFragment) popup).dismiss();

		// A new issue is published and pushed while the app is in the background: a notification, whose tap loads
		// the issue the app did not know yet and opens it in the reader.
		main.pause().stop();
		server.setPublishedVersion("SZ", "2026-12-16", -1);
		service.onMessageReceived(push("message", "Die neue Ausgabe ist da", "acction", "{\"issueId\":\"2026-12-16\"}"));
		Notification n = notification();
		assertEquals("Die neue Ausgabe ist da", shadowOf(n).getContentText().toString());
		Intent tap = tap(n);
		assertEquals(PushLauncherActivity.class.getName(), tap.getComponent().getClassName());
		ActivityController<PushLauncherActivity> launcher = Robolectric.buildActivity(PushLauncherActivity.class, tap).setup();
		waitFor(launcher.get()::isFinishing);
		Intent reader = nextStarted(launcher.get());
		assertEquals(HtmlActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("2026-12-16", ((PdfDocument) reader.getParcelableExtra("HTML_ISSUE_ID")).getIssueId());
	}

	/** PushActionPolicy: a silent push shows nothing; a push without an issue and one for an unknown issue close the launcher; a product link means its latest issue. */
	@Test
	public void pushActionPolicyRules() {
		startApp();
		main.pause().stop();
		GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
		service.onMessageReceived(push("message", "still", "adjust_purpose", "uninstall"));
		assertNull(notification());

		service.onMessageReceived(push("message", "Nur ein Hinweis"));
		ActivityController<PushLauncherActivity> plain = Robolectric.buildActivity(PushLauncherActivity.class, tap(notification())).setup();
		assertTrue(plain.get().isFinishing());
		plain.pause().stop().destroy();

		service.onMessageReceived(push("message", "Gibt es nicht", "acction", "{\"issueId\":\"1999-01-01\"}"));
		ActivityController<PushLauncherActivity> unknown = Robolectric.buildActivity(PushLauncherActivity.class, tap(notification())).setup();
		waitFor(unknown.get()::isFinishing);
		assertNull(nextStarted(unknown.get()));

		// A link naming only the product stands for its latest issue.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/webapp/issue/SZ"));
		ActivityController<DeeplinkLauncherActivity> latest = Robolectric.buildActivity(DeeplinkLauncherActivity.class, link).setup();
		waitFor(latest.get()::isFinishing);
		assertEquals("2026-12-16", ((PdfDocument) nextStarted(latest.get()).getParcelableExtra("argIssue")).getIssueId());
	}

	@Test
	public void deepLinksOpenTheIssueAndTheSections() {
		MainActivity m = startApp();
		// An issue link: the launcher hands the issue to MainActivity, which offers it (no right: buy).
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/webapp/issue/SZ/2026-12-15"));
		ActivityController<DeeplinkLauncherActivity> launcher = Robolectric.buildActivity(DeeplinkLauncherActivity.class, link).setup();
		waitFor(launcher.get()::isFinishing);
		Intent up = nextStarted(launcher.get());
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		main.newIntent(up);
		idle();
		Fragment popup = m.getSupportFragmentManager().findFragmentByTag("bigPopup");
		assertTrue(String.valueOf(popup), popup instanceof IssueMessagePopupFragment);
		assertEquals("2026-12-15", ((PdfDocument) popup.getArguments().getParcelable("argIssue")).getIssueId());
		((IssueMessagePopupFragment) popup).dismiss();

		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zeitungsapp://meineausgaben")));
		waitFor(() -> m.getCurrentFragment() instanceof ArchiveFragment);
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("szdigital://einstellungen/push")));
		waitFor(() -> shows(m.getSupportFragmentManager(), SettingsPushFragment.class));
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zeitungsapp://kiosk/angebote")));
		waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("bigPopup") instanceof AboFragment);
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zeitungsapp://kiosk")));
		waitFor(() -> m.getCurrentFragment() instanceof KioskFragment && m.getSupportFragmentManager().findFragmentByTag("bigPopup") == null);
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zeitungsapp://kiosk"))); // on the kiosk: it stays
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zeitungsapp://gibtsnicht")));
		idle();
		assertTrue(m.getCurrentFragment() instanceof KioskFragment);
	}

	/** The link patterns: optional parts, placeholders, literal parts compared ignoring case. */
	@Test
	public void deeplinkPatterns() {
		String issue = "localhost/webapp/issue/:product(/:issueId)";
		assertEquals(Map.of("product", "SZ", "issueId", "2026-12-15"), DeeplinkHelper.parseDeeplink(Arrays.asList("localhost", "WebApp", "issue", "SZ", "2026-12-15"), issue));
		assertEquals(Map.of("product", "SZM"), DeeplinkHelper.parseDeeplink(Arrays.asList("localhost", "webapp", "issue", "SZM"), issue));
		assertNull(DeeplinkHelper.parseDeeplink(Arrays.asList("localhost", "webapp", "issue"), issue));
		assertNull(DeeplinkHelper.parseDeeplink(Arrays.asList("example.org", "webapp", "issue", "SZ"), issue));
		assertEquals(Map.of("section", "einstellungen", "subsection", "push"), DeeplinkHelper.parseDeeplink(Arrays.asList("einstellungen", "push"), ":section(/:subsection)"));
	}

	@Test
	public void consentSwitchesTheTrackers() {
		MainActivity m = startApp();
		SZApp app = SZApp.get();
		// Consent given at first start: every tracker is on, the kiosk's screen view reached GA.
		assertFalse(app.getGA().isTrackingDisabled() || app.getFirebase().isTrackingDisabled() || app.getFirebase().isCrashlyticsDisabled()
				|| app.getAdjust().isTrackingDisabled() || app.getAppCenter().isTrackingDisabled() || C1.get().isTrackingDisabled());
		assertTrue(Tracker.sSentHits.stream().anyMatch(h -> "kiosk".equals(h.get("&cd"))));

		// Settings → statistics: the user keeps only Firebase and Crashlytics.
		m.findViewById(R.id.mainBottomBarSettingsBtn).performClick();
		waitFor(() -> m.findViewById(R.id.settingsStatsButton) != null && m.findViewById(R.id.settingsStatsButton).isShown());
		m.findViewById(R.id.settingsStatsButton).performClick();
		waitFor(() -> findText(m.getWindow().getDecorView(), "Auswahl speichern") != null);
		for (String vendor : new String[] {"adjust", "ga", "p4panalytics", "c1", "appcenter"}) clickText(m, vendor);
		clickText(m, "Auswahl speichern");
		idle();
		assertTrue(app.getGA().isTrackingDisabled());
		assertTrue(app.getAdjust().isTrackingDisabled());
		assertTrue(app.getAppCenter().isTrackingDisabled());
		assertTrue(C1.get().isTrackingDisabled());
		assertFalse(app.getFirebase().isTrackingDisabled() || app.getFirebase().isCrashlyticsDisabled());

		// The next screen view does not reach GA; the choice is kept on the next start.
		Tracker.sSentHits.clear();
		m.findViewById(R.id.mainBottomBarKioskBtn).performClick();
		waitFor(() -> m.getCurrentFragment() instanceof KioskFragment && m.getCurrentFragment().isResumed());
		assertTrue(Tracker.sSentHits.isEmpty());
		main.pause().stop().destroy();
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> again.get().getCurrentFragment() instanceof KioskFragment);
		assertTrue(app.getGA().isTrackingDisabled());
		assertFalse(app.getFirebase().isTrackingDisabled());
	}

	/** Each vendor id switches its own tracker and no other. */
	@Test
	public void vendorToTrackerMapping() {
		MainActivity m = startApp();
		SZApp app = SZApp.get();
		String[] vendors = {"adjust", "ga", "firebase", "crashlytics", "appcenter"};
		for (String only : vendors) {
			main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zeitungsapp://datenschutz-einstellungen")));
			waitFor(() -> findText(m.getWindow().getDecorView(), "Auswahl speichern") != null);
			clickText(m, "Ablehnen");
			idle();
			main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zeitungsapp://datenschutz-einstellungen")));
			waitFor(() -> findText(m.getWindow().getDecorView(), "Auswahl speichern") != null);
			clickText(m, only);
			clickText(m, "Auswahl speichern");
			idle();
			boolean[] on = {!app.getAdjust().isTrackingDisabled(), !app.getGA().isTrackingDisabled(), !app.getFirebase().isTrackingDisabled(),
					!app.getFirebase().isCrashlyticsDisabled(), !app.getAppCenter().isTrackingDisabled()};
			for (int i = 0; i < vendors.length; i++) assertEquals(only + " → " + vendors[i], vendors[i].equals(only), on[i]);
		}
	}
}
