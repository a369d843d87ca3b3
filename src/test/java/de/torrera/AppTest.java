package de.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.firebase.FirebaseApp;
import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.analytics.TrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvQueue;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.BookmarkModel;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.thumbs.ThumbsManager;

import de.torrera.abo.LoginFragment;
import de.torrera.model.tracking.ConsentManager;
import de.torrera.model.tracking.c1sdk.C1;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Base of the job tests: the stub server in-process, the app started from its launcher as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;

	protected ActivityController<MainActivity> main;
	protected ActivityController<SplashActivity> splash;
	protected ActivityController<HtmlActivity> reader;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty("platform.server", server.getRoot());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
	}

	/** Ends the "process": the singletons the app keeps in static fields go, as they would with it (Glide's tag id is set once per process). */
	@After
	public void endProcess() throws Exception {
		if (App.get() != null) App.get().stopCyclicP4PUpdateCheck();
		// a bookmark load still running ends in this test, not in the next one's start
		ReflectionHelpers.<ExecutorService>getStaticField(BookmarkModel.class, "BOOKMARK_TASK_EXECUTOR").submit(() -> null).get(30, TimeUnit.SECONDS);
		idle();
		if (DownloadManager.get() != null) {
			DownloadManager.get().stopAllTasks();
			waitFor(DownloadManager::isIdle);
		}
		FirebaseApp.clearInstancesForTest();
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(com.obnomex.p4p.model.PdfDocument.class, "issueVersions").clear();
		ReflectionHelpers.setStaticField(ViewTarget.class, "tagId", null);
		ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
		ReflectionHelpers.setStaticField(de.torrera.settings.SettingsContainerFragment.class, "currentTag", null);
		ReflectionHelpers.setStaticField(com.obnomex.uilib.RatePopup.class, "initialized", false);
		for (Class<?> c : new Class<?>[] {EvQueue.class, P4PStorageManager.class, ThumbsManager.class, DownloadManager.class, NetworkMonitor.class,
				Settings.class, P4PCache.class, GlobalAppMonitor.class, BasePayLib.class, PushManager.class, DirectPushManager.class, TrackingManager.class,
				P4PLifeTracker.class, PermissionHandler.class, C1.class, ConsentManager.class})
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) ReflectionHelpers.setStaticField(f, null);
	}

	/** Launcher → MainActivity, and the SplashActivity that MainActivity starts (fields main, splash). */
	protected MainActivity launch() {
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		shown("launcher");
		main = Robolectric.buildActivity(MainActivity.class, nextStarted(launcher.get())).setup();
		launcher.destroy();
		Intent intent = nextStarted(main.get());
		splash = null;
		if (intent != null) {
			main.pause().stop();
			splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
		}
		return main.get();
	}

	/** launch(), then through the splash (welcome: skip login, onboarding, consent) until MainActivity shows the kiosk. */
	protected MainActivity startApp() {
		launch();
		if (splash != null) {
			SplashActivity s = splash.get();
			waitFor(() -> s.findViewById(R.id.splash_WelcomeLayout).getVisibility() == View.VISIBLE || s.isFinishing());
			if (!s.isFinishing()) {
				shown("welcome");
				s.findViewById(R.id.splash_WelcomeLoginSkipBtn).performClick();
				idle();
			}
			Fragment onboarding = s.getSupportFragmentManager().findFragmentByTag("bigPopup");
			if (onboarding instanceof WebViewDialogFragment) {
				shown("onboarding");
				((WebViewDialogFragment) onboarding).dismiss();
			}
			waitFor(() -> s.isFinishing() || screen().contains("Zustimmen"));
			if (!s.isFinishing()) {
				shown("consent");
				clickText("Zustimmen");
			}
			waitFor(s::isFinishing);
			splash.pause().stop().destroy();
			main.restart().start().resume();
		}
		waitFor(() -> main.get().getCurrentFragment() instanceof KioskFragment);
		shown("kiosk");
		return main.get();
	}

	/** The process ends and the app starts again from its launcher: its files and preferences stay, its memory goes. */
	protected MainActivity restartApp() throws Exception {
		main.pause().stop().destroy();
		endProcess();
		for (String f : new String[] {"mState", "mInitTask", "loadedUserId"}) ReflectionHelpers.setField(App.get(), f, null);
		ReflectionHelpers.setField(App.get(), "mAppCoreInitialized", false);
		App.get().onCreate();
		return startApp();
	}

	/** Signs in as LoginFragment does, without its page: the sign-in form's redirect carries the ticket that starts the session. */
	protected static void login(String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getRoot() + "/sso/login").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(("login=" + URLEncoder.encode(user, "UTF-8") + "&password=" + password + "&redirect="
				+ URLEncoder.encode(Consts.get.LOGIN_REDIRECT_URL, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		String st = Uri.parse(c.getHeaderField("Location")).getQueryParameter("st");
		assertTrue(App.get().sso().createSession(st, C1.get().getTrackingId()));
		waitFor(() -> App.get().sso().isLoggedIn());
	}

	/** The sign-in page's part in the LoginFragment on screen, as a browser does it: fetch the page the web view loads, post the form,
	 *  hand the redirect to the web view's client. Returns the page shown instead when the sign-in fails, else null. */
	protected static String signIn(FragmentActivity a, String login, String password) throws Exception {
		LoginFragment f = (LoginFragment) a.getSupportFragmentManager().findFragmentByTag("bigPopup");
		WebView web = f.getView().findViewById(R.id.loginWebView);
		String html = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("action=\"([^\"]+)\"").matcher(html), r = Pattern.compile("name=\"redirect\" value=\"([^\"]+)\"").matcher(html);
		assertTrue(m.find() && r.find());
		HttpURLConnection c = (HttpURLConnection) new URL(m.group(1)).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(("redirect=" + URLEncoder.encode(r.group(1).replace("&amp;", "&"), "utf-8") + "&login=" + URLEncoder.encode(login, "utf-8")
					+ "&password=" + URLEncoder.encode(password, "utf-8")).getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() != 302) return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		CookieManager.getInstance().setCookie(server.getRoot(), c.getHeaderField("Set-Cookie"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
		waitFor(() -> App.get().sso().isLoggedIn() && !f.isAdded());
		return null;
	}

	/** Signs in as the subscriber from the kiosk. */
	protected MainActivity signInAsSubscriber(MainActivity m) throws Exception {
		m.findViewById(R.id.kioskLoginBtn).performClick();
		idle();
		assertNull(signIn(m, "abo@example.org", "abo123"));
		return m;
	}

	/** Taps the cover in the kiosk (choosing regions first for the first SZ issue) and starts the reader it opens (field reader). */
	protected HtmlActivity openFromKiosk(MainActivity m, PdfDocument doc) {
		((KioskFragment) m.getCurrentFragment()).onDocumentClicked(doc, false);
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted(m)) != null || m.getSupportFragmentManager().findFragmentByTag("bigPopup") != null);
		if (started[0] == null) {
			m.getSupportFragmentManager().findFragmentByTag("bigPopup").getView().findViewById(R.id.popupIssueActionBtn).performClick();
			waitFor(() -> (started[0] = nextStarted(m)) != null);
		}
		assertEquals(HtmlActivity.class.getName(), started[0].getComponent().getClassName());
		reader = Robolectric.buildActivity(HtmlActivity.class, started[0]).setup();
		return reader.get();
	}

	/** The events seen; the list itself is the receiver, as EV holds receivers only weakly. */
	protected static List<String> events(String... names) {
		Seen seen = new Seen();
		for (String n : names) EV.register(n, seen);
		return seen;
	}

	private static class Seen extends ArrayList<String> implements EvReceiver {
		@Override
		public boolean uiEvent(String event, Object data) {
			return add(event);
		}
	}

	/** Called on each screen that startApp passes (StartApp prints and draws it). */
	protected void shown(String name) {
	}

	protected static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Runs the main looper and its due delayed messages. */
	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper, advancing the clock 100 ms a step, until the condition holds or 60 s of real time pass (a bound for a loaded machine). */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen: " + screen());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/** The windows on screen, back to front: the front activity's and those above it (dialogs). */
	protected static List<View> windows() {
		List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
		int front = 0;
		for (int i = 0; i < views.size(); i++)
			if (((WindowManager.LayoutParams) views.get(i).getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) front = i;
		return views.subList(front, views.size());
	}

	/** What the user sees: each window's visible texts and controls, one a line. */
	protected static String screen() {
		StringBuilder sb = new StringBuilder();
		for (View w : windows()) if (w.isShown()) {
			sb.append("== window ").append(w.getContext().getClass().getSimpleName()).append('\n');
			describe(w, sb);
		}
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		String kind = v instanceof EditText ? "[field] " : v instanceof CompoundButton ? "[switch] " : v instanceof Button || v instanceof ImageButton ? "[button] "
				: v instanceof WebView ? "[web page] " + ((WebView) v).getUrl() : v.isClickable() && !(v instanceof ViewGroup) ? "[tap] " : null;
		CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
		if (text != null && text.toString().trim().length() > 0) sb.append(kind == null ? "" : kind).append(text.toString().trim().replace('\n', ' ')).append('\n');
		else if (kind != null && v instanceof WebView) sb.append(kind).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Clicks the view showing the text in the activity's window, else in the front-most window that has one. */
	protected static boolean clickText(Activity a, String text) {
		View v = findText(a.getWindow().getDecorView(), text);
		return v != null ? v.performClick() : clickText(text);
	}

	/** Clicks the view showing the text in the front-most window that has one. */
	protected static boolean clickText(String text) {
		List<View> w = windows();
		for (int i = w.size() - 1; i >= 0; i--) {
			View v = findText(w.get(i), text);
			if (v != null) return v.performClick();
		}
		return false;
	}

	protected static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = findText(g.getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}
}
