/*
 * Robolectric job tests for the archive of issues and for full-text search, built on AppTest's
 * startApp and signInAsSubscriber. Each test opens the archive signed in as the subscriber. It
 * gets issues through download(), which waits both for the stored package and for SearchManager's
 * index event for it. It then checks month tabs, keeping issues, deleting, auto-delete and how
 * search results are counted and ordered. Popups are all looked up under the fragment tag
 * "bigPopup". Event receivers are kept in locals that the waitFor lambdas refer to, so the weak
 * registration in EV lasts until the wait ends.
 */
package de.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.packages.DownloadPackage;

import de.torrera.abo.LoginFragment;
import de.torrera.messages.archive.ArchiveDeleteAllMessagePopupFragment;
import de.torrera.messages.archive.ArchiveDeleteConfirmationMessagePopupFragment;
import de.torrera.messages.archive.ArchiveDeleteFavoriteMessagePopupFragment;
import de.torrera.messages.archive.ArchiveFavoriteRemovedMessagePopupFragment;
import de.torrera.messages.archive.ArchiveFavoriteSetMessagePopupFragment;
import de.torrera.messages.regions.RegionsSelectionMessagePopupFragment;
import de.torrera.search.SearchHtmlArticle;
import de.torrera.search.SearchManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** My issues (archive) and full-text search. */
public class ArchiveJobsTest extends AppTest {

	/** Starts the app and signs in as the subscriber through the login page's form. */
	private MainActivity startSignedIn() throws Exception {
		return signInAsSubscriber(startApp());
	}

	/**
	 * Waiting for an issue row as well as for the fragment type means the issue list has been
	 * filled, not only the fragment made current.
	 */
	private MainActivity openArchive() throws Exception {
		MainActivity m = startSignedIn();
		m.findViewById(R.id.mainBottomBarArchiveBtn).performClick();
		waitFor(() -> m.getCurrentFragment() instanceof ArchiveFragment && findText(m.getWindow().getDecorView(), "Mi, 16. Dez 2026") != null);
		return m;
	}

	/** The archive row of the issue with this title. */
	private static View item(MainActivity m, String title) {
		// The title's TextView parent is taken as the row, so the id lookups that follow search
		// only that issue. Returns null when the title is not on screen, e.g. when it belongs to
		// another month tab.
		View t = findText(m.findViewById(R.id.archiveContentLayout), title);
		return t == null ? null : (View) t.getParent();
	}

	/** Taps the month or year tab with this text in the group. */
	private static void tab(MainActivity m, String group, String text) {
		// The group header's grandparent is taken as the whole group, so a tab text like "Nov 26"
		// is searched only within that group. The click goes to the label's parent.
		View g = (View) findText(m.findViewById(R.id.archiveContentLayout), group).getParent().getParent();
		((View) findText(g, text).getParent()).performClick();
	}

	/** Taps the issue's download symbol (choosing a region the first time) until its package is ready and its articles are indexed. */
	private static PdfDocument download(MainActivity m, String title) {
		List<PdfDocument> indexed = new ArrayList<>();
		EvReceiver r = (n, d) -> indexed.add((PdfDocument) d); // EV holds its receivers weakly: r is kept to the end
		EV.register(SearchManager.EV_SEARCH_INDEX_CHANGED, r);
		item(m, title).findViewById(R.id.issueItemDownload).performClick();
		// Either the regions popup comes up (first download) or the row's lock symbol appears,
		// which is taken as the package being stored.
		waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("bigPopup") != null || item(m, title).findViewById(R.id.issueItemLock).isShown());
		Fragment f = m.getSupportFragmentManager().findFragmentByTag("bigPopup");
		// After "Nordstadt" is chosen and confirmed, the download symbol is tapped again and the
		// wait for the lock repeats.
		if (f instanceof RegionsSelectionMessagePopupFragment) {
			findText(f.getView(), "Nordstadt").performClick();
			f.getView().findViewById(R.id.popupIssueActionBtn).performClick();
			idle();
			item(m, title).findViewById(R.id.issueItemDownload).performClick();
		}
		waitFor(() -> item(m, title).findViewById(R.id.issueItemLock).isShown());
		// The last stored document is taken as the one just downloaded. The test then also waits
		// until that document has been indexed, so a search straight after download() sees it.
		List<PdfDocument> docs = App.get().archive().getStoredDocuments();
		// Referring to r keeps the receiver reachable until the index event for this document has
		// been seen.
		waitFor(() -> r != null && indexed.contains(docs.get(docs.size() - 1)));
		return docs.get(docs.size() - 1);
	}

	@Test
	public void browse() throws Exception {
		MainActivity m = openArchive();
		assertNotNull(findText(m.findViewById(R.id.archiveContentLayout), "Tageszeitung"));
		assertNotNull(findText(m.findViewById(R.id.archiveContentLayout), "Magazin"));
		assertNotNull(item(m, "Di, 15. Dez 2026"));
		assertNull(item(m, "Mo, 30. Nov 2026"));
		// December shows first. The November tab triggers a request for that month, checked below
		// through the stub server's request log.
		tab(m, "Tageszeitung", "Nov 26");
		waitFor(() -> item(m, "Mo, 30. Nov 2026") != null);
		assertNull(item(m, "Mi, 16. Dez 2026"));
		assertTrue(server.requests().contains("GET /api/issues/SZ/2026-11"));
		download(m, "Mo, 30. Nov 2026");
		// Once downloaded, a row no longer shows its download symbol.
		assertFalse(item(m, "Mo, 30. Nov 2026").findViewById(R.id.issueItemDownload).isShown());
		tab(m, "Tageszeitung", "Dez 26");
		waitFor(() -> item(m, "Mi, 16. Dez 2026") != null);
		assertTrue(item(m, "Mi, 16. Dez 2026").findViewById(R.id.issueItemDownload).isShown());
		// With "downloaded only", only the 30 Nov issue stays; the undownloaded 16 Dez issue and
		// the magazine drop out.
		m.findViewById(R.id.archiveDownloadedOnlyCheckBox).performClick();
		waitFor(() -> item(m, "Mo, 30. Nov 2026") != null);
		assertNull(item(m, "Mi, 16. Dez 2026"));
		assertNull(item(m, "Das Magazin: Winterlicht"));
	}

	@Test
	public void keepIssue() throws Exception {
		MainActivity m = openArchive();
		PdfDocument doc = download(m, "Di, 15. Dez 2026");
		item(m, "Di, 15. Dez 2026").findViewById(R.id.issueItemLock).performClick();
		waitFor(() -> popup(m) instanceof ArchiveFavoriteSetMessagePopupFragment);
		assertTrue(App.get().archive().isDocumentArchived(doc));
		((DialogFragment) popup(m)).dismiss();
		idle();
		// The kept issue also appears under the "Behaltene Ausgaben" group.
		assertNotNull(findText((View) findText(m.findViewById(R.id.archiveContentLayout), "Behaltene Ausgaben").getParent(), "Di, 15. Dez 2026"));
		// With loadedUserId cleared, loadSS loads again for the same user; the kept mark must
		// still hold after that reload.
		String user = ReflectionHelpers.getField(App.get(), "loadedUserId");
		ReflectionHelpers.setField(App.get(), "loadedUserId", null);
		App.get().loadSS(user);
		assertTrue(App.get().archive().isDocumentArchived(doc));
		// A second tap on the lock undoes keeping and shows the "removed" popup.
		item(m, "Di, 15. Dez 2026").findViewById(R.id.issueItemLock).performClick();
		waitFor(() -> popup(m) instanceof ArchiveFavoriteRemovedMessagePopupFragment);
		assertFalse(App.get().archive().isDocumentArchived(doc));
	}

	@Test
	public void search() throws Exception {
		MainActivity m = openArchive();
		download(m, "Mi, 16. Dez 2026");
		tab(m, "Tageszeitung", "Nov 26");
		waitFor(() -> item(m, "Mo, 30. Nov 2026") != null);
		download(m, "Mo, 30. Nov 2026");
		View input = m.findViewById(R.id.search_input);
		// A touch on the bar field opens the search screen, whose own input (searchInput) appears
		// only after the main looper has run.
		input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> m.findViewById(R.id.searchInput) != null && m.findViewById(R.id.searchInput).isShown());
		EditText field = m.findViewById(R.id.searchInput);
		RecyclerView list = m.findViewById(R.id.searchResultsList);
		field.setText("Fluss");
		// The count text is the sign that the search finished: "Fluss" occurs in one article of
		// each downloaded issue.
		waitFor(() -> text(m, R.id.resultsCount).equals("2 Treffer für „Fluss“"));
		// Without measure and layout the RecyclerView has created no child rows, and getChildCount
		// would be 0.
		layout(list);
		assertEquals(2, list.getChildCount());
		assertEquals("Neue Brücke über den Fluss eröffnet: Ansturm am ersten Tag", text(list.getChildAt(0), R.id.articleTitle));
		assertTrue(text(list.getChildAt(0), R.id.articleContent).contains("Fluss"));
		// The default order puts the bridge article first. After switching to relevance, "Fluss
		// führt Hochwasser" is expected first.
		m.findViewById(R.id.orderByRelevanceBtn).performClick();
		waitFor(() -> m.findViewById(R.id.orderByRelevanceBtn).isActivated());
		// Searching "Zebra" and then "Fluss" again makes the result list be rebuilt under the new
		// order.
		field.setText("Zebra");
		waitFor(() -> text(m, R.id.resultsCount).equals("0 Treffer für „Zebra“"));
		field.setText("Fluss");
		waitFor(() -> text(m, R.id.resultsCount).equals("2 Treffer für „Fluss“"));
		layout(list);
		assertEquals("Fluss führt Hochwasser", text(list.getChildAt(0), R.id.articleTitle));
		// Tapping a result opens HtmlArticlesActivity over the last search results. Page 0 is
		// result 0, and paging to 1 shows result 1.
		list.getChildAt(0).performClick();
		Intent open = nextStarted(m);
		assertEquals(HtmlArticlesActivity.class.getName(), open.getComponent().getClassName());
		HtmlArticlesActivity reader = Robolectric.buildActivity(HtmlArticlesActivity.class, open).setup().get();
		waitFor(() -> reader.getCurrentItem() != null);
		List<SearchHtmlArticle> results = SZApp.get().getSearchManager().getLastSearchResults();
		assertEquals(results.get(0), reader.getCurrentItem());
		((ViewPager) reader.findViewById(R.id.htmlViewPager)).setCurrentItem(1);
		waitFor(() -> results.get(1).equals(reader.getCurrentItem()));
		assertEquals("Neue Brücke über den Fluss eröffnet: Ansturm am ersten Tag", ((SearchHtmlArticle) reader.getCurrentItem()).getTitle());
	}

	@Test
	public void delete() throws Exception {
		MainActivity m = openArchive();
		PdfDocument a = download(m, "Mi, 16. Dez 2026"), b = download(m, "Di, 15. Dez 2026");
		// Indexed before deleting, so the empty search afterwards shows that deleting also takes
		// the issues out of the index.
		SZApp.get().getSearchManager().search("Winterdienst");
		waitFor(() -> SZApp.get().getSearchManager().getLastSearchResults().size() == 1);
		m.findViewById(R.id.archiveEditBtn).performClick();
		idle();
		item(m, "Mi, 16. Dez 2026").findViewById(R.id.issueItemContainer).performClick();
		item(m, "Di, 15. Dez 2026").findViewById(R.id.issueItemContainer).performClick();
		// The done button's text counts the selected rows: two taps give "2 Ausgaben löschen".
		assertTrue(text(m, R.id.archiveEditDoneTxt).startsWith("2 Ausgaben löschen"));
		m.findViewById(R.id.archiveEditDoneBtn).performClick();
		waitFor(() -> popup(m) instanceof ArchiveDeleteConfirmationMessagePopupFragment);
		assertTrue(screen().contains("2 Ausgaben gelöscht."));
		assertEquals(DownloadPackage.PackageStatus.NOT_PRESENT, App.get().getIssuePackage(a).getStatus());
		assertEquals(DownloadPackage.PackageStatus.NOT_PRESENT, App.get().getIssuePackage(b).getStatus());
		((DialogFragment) popup(m)).dismiss();
		waitFor(() -> item(m, "Di, 15. Dez 2026").findViewById(R.id.issueItemDownload).isShown());
		SZApp.get().getSearchManager().search("Winterdienst");
		waitFor(() -> SZApp.get().getSearchManager().getLastSearchResults().isEmpty());

		a = download(m, "Mi, 16. Dez 2026");
		m.findViewById(R.id.archiveEditBtn).performClick();
		idle();
		((View) findText(m.findViewById(R.id.archiveContentLayout), "Tageszeitung").getParent().getParent()).findViewById(R.id.archiveGroupEditSelectAllBtn).performClick();
		waitFor(() -> popup(m) instanceof ArchiveDeleteAllMessagePopupFragment);
		popup(m).getView().findViewById(R.id.popupIssueActionBtn).performClick();
		waitFor(() -> popup(m) instanceof ArchiveDeleteConfirmationMessagePopupFragment);
		assertEquals(DownloadPackage.PackageStatus.NOT_PRESENT, App.get().getIssuePackage(a).getStatus());
		((DialogFragment) popup(m)).dismiss();

		// a kept issue among the selected ones: the popup asks whether kept ones go too
		PdfDocument kept = download(m, "Mi, 16. Dez 2026");
		// Marked as kept directly, so the edit-mode delete shows
		// ArchiveDeleteFavoriteMessagePopupFragment instead of deleting at once.
		App.get().archive().markDocumentAsArchived(kept);
		m.findViewById(R.id.archiveEditBtn).performClick();
		idle();
		item(m, "Mi, 16. Dez 2026").findViewById(R.id.issueItemContainer).performClick();
		m.findViewById(R.id.archiveEditDoneBtn).performClick();
		waitFor(() -> popup(m) instanceof ArchiveDeleteFavoriteMessagePopupFragment);
		assertFalse(screen(), screen().contains("[icon]"));
		clickText("Auch dauerhaft behaltene löschen");
		// the screen goes off and on again before the tap: the popup still reports to the archive
		main.pause().stop().saveInstanceState(new Bundle()).restart().resume();
		idle();
		popup(m).getView().findViewById(R.id.popupIssueActionBtn).performClick();
		// With the option "Auch dauerhaft behaltene löschen" chosen, the kept issue's package goes
		// as well.
		waitFor(() -> App.get().getIssuePackage(kept).getStatus() == DownloadPackage.PackageStatus.NOT_PRESENT);
	}

	@Test
	public void autoDelete() throws Exception {
		MainActivity m = openArchive();
		// A limit of one day, with three issues stored: 15 Dez (kept), 16 Dez, and 30 Nov
		// (downloaded last).
		App.get().setOldIssuesAutoDeleteDays(1);
		PdfDocument kept = download(m, "Di, 15. Dez 2026");
		item(m, "Di, 15. Dez 2026").findViewById(R.id.issueItemLock).performClick();
		waitFor(() -> popup(m) instanceof ArchiveFavoriteSetMessagePopupFragment);
		((DialogFragment) popup(m)).dismiss();
		PdfDocument old = download(m, "Mi, 16. Dez 2026");
		tab(m, "Tageszeitung", "Nov 26");
		waitFor(() -> item(m, "Mo, 30. Nov 2026") != null);
		PdfDocument last = download(m, "Mo, 30. Nov 2026");
		// processIssues applies the limit. Expected: 16 Dez goes, while the kept issue and the one
		// downloaded last stay, though the latter has the oldest date.
		App.get().processIssues(App.get().getState());
		waitFor(() -> App.get().getIssuePackage(old).getStatus() == DownloadPackage.PackageStatus.NOT_PRESENT);
		assertEquals(DownloadPackage.PackageStatus.READY, App.get().getIssuePackage(kept).getStatus());
		assertEquals(DownloadPackage.PackageStatus.READY, App.get().getIssuePackage(last).getStatus());
	}

	/** The search index: an issue indexed again keeps one row per article; typographic quotes search the phrase. */
	@Test
	public void searchIndexRules() throws Exception {
		MainActivity m = openArchive();
		PdfDocument doc = download(m, "Mi, 16. Dez 2026");
		// One hit for "Brücke" before the issue is indexed a second time.
		assertEquals(1, search("Brücke").size());
		List<Object> indexed = new ArrayList<>();
		EvReceiver r = (n, d) -> indexed.add(d);
		EV.register(SearchManager.EV_SEARCH_INDEX_CHANGED, r);
		// Posting evZipDirReady with the same package makes SearchManager index the issue again.
		EV.post("evZipDirReady", App.get().getIssuePackage(doc));
		waitFor(() -> r != null && !indexed.isEmpty());
		// Still one hit after the second indexing, since each article keeps a single row.
		assertEquals(1, search("Brücke").size());
		// In typographic quotes the words must appear together and in this order: "Fluss eröffnet"
		// matches, "eröffnet Fluss" does not.
		assertEquals(1, search("„Fluss eröffnet“").size());
		assertEquals(0, search("„eröffnet Fluss“").size());
	}

	/** Searches as the search field does and returns the results of that phrase. */
	private static List<?> search(String phrase) {
		List<List<?>> found = new ArrayList<>();
		// Only the finish event whose phrase equals this search is collected; events for other
		// phrases are left out.
		EvReceiver r = (n, d) -> !(((Pair<?, ?>) d).getFirst().equals(phrase) && found.add((List<?>) ((Pair<?, ?>) d).getSecond()));
		EV.register(SearchManager.EV_SEARCH_FINISHED, r);
		SZApp.get().getSearchManager().search(phrase);
		// Referring to r keeps the weakly held receiver alive until the results for this phrase
		// arrive.
		waitFor(() -> r != null && !found.isEmpty());
		return found.get(0);
	}

	private static Fragment popup(MainActivity m) {
		return m.getSupportFragmentManager().findFragmentByTag("bigPopup");
	}

	private static void layout(View v) {
		// Fixed 480×800 exact specs, so the list lays out its rows the same way on any run.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	private static String text(Object in, int id) {
		// Accepts an Activity or a View as the place to look. String.valueOf turns a null text
		// into "null" rather than throwing.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return String.valueOf(((TextView) v).getText());
	}
}
