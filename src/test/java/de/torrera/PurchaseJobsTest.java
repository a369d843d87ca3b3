/*
 * Tests buying and access against the test server: kiosk offers and the trial open configured URLs
 * in a modal web view, and a single-issue purchase runs through the pay library with the store's
 * listener replaced. Restore, the preview, demo issues, access after login and the server's
 * disableAbo parameter are covered too. Popups are found by the fragment tag "bigPopup" and web
 * pages by "modal". Deep links go to the main activity's controller as new intents.
 */
package de.torrera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDemoDocument;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.paylib.BasePayLib;

import de.torrera.abo.AboFragment;
import de.torrera.abo.AboSingleIssueFragment;
import de.torrera.abo.AboTestFragment;
import de.torrera.abo.BuySingleIssueFragment;
import de.torrera.abo.DemoFragment;
import de.torrera.abo.PreviewFragment;
import de.torrera.settings.SettingsRestoreFragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Offers and trial, buying a single issue, restore, preview and demo issues. */
public class PurchaseJobsTest extends AppTest {

	@Test
	public void offersAndTrialOpenTheirWebPages() throws Exception {
		MainActivity a = startApp();
		a.findViewById(R.id.kioskAbosBtn).performClick();
		idle();
		assertTrue(popup(a) instanceof AboFragment);
		ViewGroup offers = popup(a).getView().findViewById(R.id.aboOfferContainer);
		// The offers container must hold 4 children. The second opens the monthly URL, and that
		// URL is also fetched directly to check the server answers 200.
		assertEquals(4, offers.getChildCount());
		offers.getChildAt(1).performClick();
		idle();
		assertEquals(Consts.get.ABO_MONATS_URL, loadedUrl(a));
		assertEquals(200, status(Consts.get.ABO_MONATS_URL));
		a.findViewById(R.id.kioskTestBtn).performClick();
		idle();
		Fragment test = popup(a);
		assertTrue(test instanceof AboTestFragment);
		test.getView().findViewById(R.id.aboTestButton).performClick();
		idle();
		assertEquals(Consts.get.ABO_TEST_URL, loadedUrl(a));
		assertEquals(200, status(Consts.get.ABO_TEST_URL));
		// Open popups are dismissed first, so the deep link's popup is the only one found by tag.
		dismissPopups(a);
		deepLink("zeitungsapp://kiosk/testen");
		assertTrue(popup(a) instanceof AboTestFragment);
		dismissPopups(a);
		deepLink("szdigital://angebote");
		assertTrue(popup(a) instanceof AboFragment);
	}

	@Test
	public void buyingASingleIssueEndsUnpaidAndTheIssueStaysLocked() throws Exception {
		MainActivity a = startApp();
		PdfDocument doc = openFirstCover(a);
		waitFor(() -> popup(a) instanceof AboSingleIssueFragment);
		BuySingleIssueFragment buy = (BuySingleIssueFragment) popup(a).getChildFragmentManager().getFragments().get(0);
		TextView btn = buy.getView().findViewById(R.id.buySingleBtn);
		waitFor(btn::isEnabled);
		assertEquals(a.getString(R.string.singleOfferBuyBtn, "0,00 €"), btn.getText().toString());
		assertEquals(View.VISIBLE, buy.getView().findViewById(R.id.singleIssueNotLoggedIn).getVisibility());
		// Collects the two purchase outcome events in order. The first click already yields one
		// event before the store is touched.
		List<String> events = events("evPayLibPurchaseFailed", "evPayLibPurchaseSuccess");
		btn.performClick();
		waitFor(() -> events.size() == 1);
		// the store answers the next purchase flow with a paid purchase that carries no valid signature
		BillingClient store = ReflectionHelpers.getField(BasePayLib.get(), "billingClient");
		Purchase paid = new Purchase(new JSONObject().put("productId", doc.getSinglePurchaseProduct().getProductId()).put("purchaseToken", "t1")
				.put("purchaseState", Purchase.PurchaseState.PURCHASED).toString(), "unsigned");
		BillingResult ok = ReflectionHelpers.callConstructor(BillingResult.class, ClassParameter.from(int.class, BillingClient.BillingResponseCode.OK));
		ReflectionHelpers.setField(store, "mListener", (PurchasesUpdatedListener) (cancelled, none) -> ((PurchasesUpdatedListener) BasePayLib.get()).onPurchasesUpdated(ok, List.of(paid)));
		btn.performClick();
		waitFor(() -> events.size() == 2);
		// Both attempts fail. The payload was requested but no purchase was registered, and even a
		// restore leaves the issue locked.
		assertEquals("[evPayLibPurchaseFailed, evPayLibPurchaseFailed]", events.toString());
		assertFalse(App.get().abo().hasDocAccess(doc));
		assertTrue(popup(a) instanceof AboSingleIssueFragment);
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/google/developerPayload")));
		assertTrue(server.requests().stream().noneMatch(r -> r.contains("registerPurchase")));
		List<String> restore = events("evPayLibRestoreSuccessNoPayments", "evPayLibRestoreSuccess");
		App.get().restoreManagedItemsFromStore();
		waitFor(() -> restore.size() == 1);
		assertEquals("[evPayLibRestoreSuccessNoPayments]", restore.toString());
		assertFalse(App.get().abo().hasDocAccess(doc));
	}

	@Test
	public void restoreFindsNoPurchases() {
		MainActivity a = startApp();
		a.findViewById(R.id.mainBottomBarSettingsBtn).performClick();
		idle();
		a.findViewById(R.id.settingsRestoreButton).performClick();
		idle();
		a.findViewById(R.id.settingsRestoreStartBtn).performClick();
		String none = a.getString(R.string.abo_restore_comlpeted_no_payments);
		// The restore result appears as an alert dialog. Its message must equal the no-payments
		// string.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& none.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		a.findViewById(R.id.mainBottomBarKioskBtn).performClick();
		idle();
		// After switching to the kiosk the restore screen is no longer resumed; the deep link
		// brings it back.
		assertFalse(shown(a, SettingsRestoreFragment.class));
		deepLink("zeitungsapp://wiederherstellen");
		assertTrue(shown(a, SettingsRestoreFragment.class));
	}

	@Test
	public void previewShowsTheIssuesPreviewPackage() {
		MainActivity a = startApp();
		openFirstCover(a);
		waitFor(() -> popup(a) instanceof AboSingleIssueFragment);
		popup(a).getView().findViewById(R.id.buyPreviewBtn).performClick();
		idle();
		waitFor(() -> popup(a) instanceof PreviewFragment);
		WebView web = popup(a).getView().findViewById(R.id.previewWebView);
		// The preview package is considered shown once the web view's last URL ends in index.html.
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().endsWith("index.html"));
		assertTrue(server.requests().stream().anyMatch(r -> r.matches("GET /api/public/issue/.*/preview.*")));
		assertEquals(View.VISIBLE, popup(a).getView().findViewById(R.id.previewBuyButton).getVisibility());
	}

	@Test
	public void demoIssueDownloadsAndOpensWithoutRights() {
		MainActivity a = startApp();
		a.findViewById(R.id.kioskDemoBtn).performClick();
		idle();
		Fragment demo = popup(a);
		assertTrue(demo instanceof DemoFragment);
		demo.getView().findViewById(R.id.demoIssuesMainItem).findViewById(R.id.demoIssueBtn).performClick();
		Intent[] reader = new Intent[1];
		// A lambda cannot assign a local variable, so the started intent is kept in a one-element
		// array.
		waitFor(() -> (reader[0] = nextStarted(a)) != null);
		assertEquals(HtmlActivity.class.getName(), reader[0].getComponent().getClassName());
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/public/demo/SZ/archive")));
		assertTrue(App.get().abo().hasDocAccess(new PdfDemoDocument("SZ")));
	}

	/** Access: a demo always, an issue only with the signed-in user's rights from the server (a single issue, or all with a subscription). */
	@Test
	public void accessFollowsTheServersRights() throws Exception {
		startApp();
		PdfDocument single = App.get().findDocument("2026-46"), other = App.get().findDocument("2026-50");
		assertTrue(App.get().abo().hasDocAccess(new PdfDemoDocument("SZM")));
		assertFalse(App.get().abo().hasDocAccess(single));
		login("leser@example.org", "leser123");
		// Rights arrive from the server after login, so each check waits. The single-issue reader
		// gets "2026-46" but not "2026-50"; the subscriber gets both.
		waitFor(() -> App.get().abo().hasDocAccess(single));
		assertFalse(App.get().abo().hasDocAccess(other));
		login("abo@example.org", "abo123");
		waitFor(() -> App.get().abo().hasDocAccess(other));
	}

	/** Offers hidden by the server's disableAbo parameter: kiosk entries and the offers part of the paywall. */
	@Test
	public void disableAboHidesTheOffers() {
		server.overrideConfig("parameters", java.util.Map.of("disableAbo", "1"));
		try {
			MainActivity a = startApp();
			assertEquals(View.GONE, a.findViewById(R.id.kioskAbosBtn).getVisibility());
			assertEquals(View.GONE, a.findViewById(R.id.kioskTestBtn).getVisibility());
			deepLink("zeitungsapp://angebote");
			assertEquals(View.GONE, popup(a).getView().findViewById(R.id.aboAbosContainer).getVisibility());
		} finally {
			// Resets the parameters to this fixed set even when an assertion fails, so the
			// override does not reach later tests.
			server.overrideConfig("parameters", java.util.Map.of("datenschutzUrl", server.getRoot() + "/web/privacy", "hideRegion", "[\"ALT\"]"));
		}
	}

	private PdfDocument openFirstCover(MainActivity a) {
		View cover = a.findViewById(R.id.kioskMainCoverLayout).findViewById(R.id.issueItemContainer);
		// The kiosk model is filled asynchronously. The first main issue is read before the click
		// so its document can be returned.
		waitFor(() -> App.get().getState().getKioskModel().getMainIssues(1).size() > 0);
		PdfDocument doc = App.get().getState().getKioskModel().getMainIssues(1).get(0).getDocument();
		cover.performClick();
		idle();
		return doc;
	}

	/**
	 * Breadth-first over fragments and their children. The copied list grows while it is walked by
	 * index. Only resumed fragments count.
	 */
	private static boolean shown(MainActivity a, Class<?> type) {
		List<Fragment> all = new ArrayList<>(a.getSupportFragmentManager().getFragments());
		for (int i = 0; i < all.size(); i++) {
			if (type.isInstance(all.get(i)) && all.get(i).isResumed()) return true;
			all.addAll(all.get(i).getChildFragmentManager().getFragments());
		}
		return false;
	}

	/**
	 * Dismisses every dialog fragment, idles so the transactions run, then requires that no popup
	 * is left.
	 */
	private void dismissPopups(MainActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof DialogFragment) ((DialogFragment) f).dismiss();
		idle();
		assertNull(popup(a));
	}

	private Fragment popup(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentByTag("bigPopup");
	}

	private String loadedUrl(MainActivity a) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("modal");
		// Returns the last URL loaded by the modal's web view. It throws if no modal fragment is
		// present.
		return shadowOf((WebView) f.getView().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private void deepLink(String uri) {
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		idle();
	}

	/**
	 * A plain GET that returns the HTTP status code. The connection is released even when reading
	 * the status throws.
	 */
	private static int status(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}
}
