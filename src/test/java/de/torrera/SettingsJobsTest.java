/*
 * Tests for settings screens, start-up popups, push channels, storage moves and the import of old
 * data. Tests reach settings screens through openSettings, which opens the settings tab and then a
 * sub-screen, and waits until that screen is resumed. Issues are fetched through download, which
 * waits for access, clicks without opening and polls until the package is READY. requested answers
 * whether any recorded server request contains a text. The storage tests install the
 * WithMemoryCard shadow through @Config; downloadWithMemoryCard sets its static card before the
 * app starts, and chooseStorage then drives the storage dialog. Tests that change the server's
 * config or published versions restore them in finally blocks.
 */
package de.torrera;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppUpdateAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ForcedUpdateModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.RegionModel;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.UpdateableTextAssets;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.packages.DownloadPackage;

import de.torrera.messages.info.ForcedUpdateMessagePopupFragment;
import de.torrera.messages.info.InappMessagePopupFragment;
import de.torrera.messages.issue.SideIssueMessagePopupFragment;
import de.torrera.messages.regions.RegionsSelectionMessagePopupFragment;
import de.torrera.settings.SettingsContainerFragment;
import de.torrera.settings.SettingsFeedbackFragment;
import de.torrera.settings.SettingsPushFragment;
import de.torrera.settings.SettingsRegionsFragment;
import de.torrera.settings.SettingsStorageFragment;
import de.torrera.settings.SettingsWebViewFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, start-up popups and the import of old data, from the app's start against the stub server. */
public class SettingsJobsTest extends AppTest {

	/**
	 * Waits twice: first for the settings container and the wanted button to exist, then for the
	 * container's current screen to be of the asked class and resumed, so callers get a live
	 * fragment.
	 */
	static <T extends Fragment> T openSettings(MainActivity m, int button, Class<T> screen) {
		m.findViewById(R.id.mainBottomBarSettingsBtn).performClick();
		waitFor(() -> m.getCurrentFragment() instanceof SettingsContainerFragment && m.findViewById(button) != null);
		m.findViewById(button).performClick();
		SettingsContainerFragment c = (SettingsContainerFragment) m.getCurrentFragment();
		waitFor(() -> screen.isInstance(c.getCurrentFragment()) && c.getCurrentFragment().isResumed());
		return screen.cast(c.getCurrentFragment());
	}

	/** Downloads the issue without opening it (MainActivity's silent open). */
	static PdfDocument download(MainActivity m, String id) {
		PdfDocument doc = App.get().findDocument(id);
		// Access is awaited before clicking; without it the click opens the subscription offer
		// rather than downloading.
		waitFor(() -> App.get().abo().hasDocAccess(doc));
		m.onDocumentClicked(doc, true);
		waitFor(() -> App.get().getIssuePackage(doc).getStatus() == DownloadPackage.PackageStatus.READY);
		return doc;
	}

	static boolean requested(String part) {
		// Plain substring test against each recorded request, so a path piece or a query fragment
		// both work.
		for (String r : server.requests()) if (r.contains(part)) return true;
		return false;
	}

	@Test
	public void regionsJob() throws Exception {
		MainActivity m = startApp();
		login("abo@example.org", "abo123");
		PdfDocument sz = App.get().findLatestDocument("SZ");
		// With false the issue is opened; regions were never chosen, so the region popup comes
		// first.
		m.onDocumentClicked(sz, false);
		waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("bigPopup") instanceof RegionsSelectionMessagePopupFragment);
		assertTrue(screen().contains("Nordstadt"));
		// Only the regions the popup offers are listed; "Altkreis" must not be among them.
		assertFalse(screen().contains("Altkreis"));
		clickText("Südstadt");
		// performClick returns true only if the action button had a listener.
		assertTrue(m.getSupportFragmentManager().findFragmentByTag("bigPopup").getView().findViewById(R.id.popupIssueActionBtn).performClick());
		assertEquals(HtmlActivity.class.getName(), nextStarted(m).getComponent().getClassName());
		// A second click with true only downloads, and the archive request must then carry the
		// chosen region SUED.
		assertEquals(MainActivity.DOCUMENT_OPEN_RESULT.DOWNLOAD_STARTED, m.onDocumentClicked(sz, true));
		waitFor(() -> requested("/archives?regionId=SUED"));

		SettingsRegionsFragment f = openSettings(m, R.id.settingsRegionsButton, SettingsRegionsFragment.class);
		assertTrue(((CheckBox) findText(f.getView(), "Südstadt")).isChecked());
		findText(f.getView(), "Nordstadt").performClick();
		// Checking Nordstadt and then unchecking Südstadt leaves NORD as the only active region,
		// and the issue's archive URL follows it.
		findText(f.getView(), "Südstadt").performClick();
		assertEquals("NORD", App.get().getState().getRegionModel().getActiveRegions().get(0).getRegionId());
		assertTrue(sz.getArchivesUrl().endsWith("/archives?regionId=NORD"));
	}

	@Test
	public void feedbackPrivacyFaqImprintDebugJob() throws Exception {
		MainActivity m = startApp();
		openSettings(m, R.id.settingsFeedbackButton, SettingsFeedbackFragment.class);
		m.findViewById(R.id.settingsFeedbackSendBtn).performClick();
		// The feedback button starts a chooser; the mail intent is its EXTRA_INTENT, addressed to
		// the feedback address.
		Intent mail = nextStarted(m).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("feedback@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		m.findViewById(R.id.settingsDatenschutzButton).performClick();
		waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("modal") instanceof WebViewDialogFragment);
		// The privacy page opens as a modal web dialog whose URL is passed in the "argUrl"
		// argument.
		assertEquals(server.getRoot() + "/web/privacy", m.getSupportFragmentManager().findFragmentByTag("modal").getArguments().getString("argUrl"));
		((WebViewDialogFragment) m.getSupportFragmentManager().findFragmentByTag("modal")).dismiss();

		SettingsWebViewFragment faq = openSettings(m, R.id.settingshelpButton, SettingsWebViewFragment.class);
		assertTrue(faq.getArguments().getString(BaseWebViewFragment.ARG_CONTENT).contains("Häufige Fragen"));
		SettingsWebViewFragment imprint = openSettings(m, R.id.settingsImpressumButton, SettingsWebViewFragment.class);
		assertTrue(imprint.getArguments().getString(BaseWebViewFragment.ARG_CONTENT).contains("Impressum"));
		// The debug button is visible exactly when the build is not a release build.
		assertEquals(!App.appIsReleaseBuild(), m.findViewById(R.id.settingsDebugButton).getVisibility() == View.VISIBLE);
	}

	@Test
	public void pushChannelsJob() throws Exception {
		// Forgets known push devices so the app registers again at start, which sends
		// bulksubscribe.
		server.forgetPushDevices();
		MainActivity m = startApp();
		waitFor(() -> requested("opcode=bulksubscribe"));
		openSettings(m, R.id.settingsPushButton, SettingsPushFragment.class);
		CheckedTextView szm = m.findViewById(R.id.settingsPushBtn_SZM);
		// The SZM channel starts checked; unchecking it and leaving settings sends the remaining
		// channel list.
		assertTrue(szm.isChecked());
		szm.performClick();
		assertFalse(szm.isChecked());
		m.findViewById(R.id.mainBottomBarKioskBtn).performClick();
		waitFor(() -> requested("opcode=bulksubscribe&channel=3000,3001,3003,3004"));
		// After getpushstate the saved push state reads false until the restart below.
		waitFor(() -> requested("opcode=getpushstate") && !PushManager.get().getCurrentPushStateSaved());

		m = restartApp();
		waitFor(() -> PushManager.get().getCurrentPushStateSaved());
		// After restarting, the state is saved again and setpushstateon must have been sent, while
		// SZM stays off and SA stays on.
		assertTrue(requested("opcode=setpushstateon"));
		openSettings(m, R.id.settingsPushButton, SettingsPushFragment.class);
		assertFalse(((CheckedTextView) m.findViewById(R.id.settingsPushBtn_SZM)).isChecked());
		assertTrue(((CheckedTextView) m.findViewById(R.id.settingsPushBtn_SA)).isChecked());
	}

	@Test
	public void inappMessagePopupJob() throws Exception {
		launch();
		SplashActivity s = splash.get();
		waitFor(() -> s.getSupportFragmentManager().findFragmentByTag("inappPopup") instanceof InappMessagePopupFragment);
		assertTrue(screen().contains("Neu in dieser Version: Artikel merken"));
		InappMessagePopupFragment popup = (InappMessagePopupFragment) s.getSupportFragmentManager().findFragmentByTag("inappPopup");
		// The popup's window must be wider than half the activity's window.
		assertTrue(popup.getDialog().getWindow().getDecorView().getWidth() * 2 > s.getWindow().getDecorView().getWidth());
		popup.getView().findViewById(R.id.popupIssueActionBtn).performClick();
		assertEquals(server.getRoot() + "/web/news", String.valueOf(nextStarted(s).getData()));
		// Pressing the action opens the news page and marks the hello message as handled.
		assertFalse(App.get().getState().getHelloMessageModel().shouldPerformHelloMessageAction());
	}

	@Test
	public void forcedUpdatePopupJob() throws Exception {
		// A minimum version of 9.0 in the served config makes the splash show the forced-update
		// popup; the finally block puts back 4.0.
		server.overrideConfig("minVersion", "9.0");
		try {
			launch();
			SplashActivity s = splash.get();
			waitFor(() -> s.getSupportFragmentManager().findFragmentByTag("inappPopup") instanceof ForcedUpdateMessagePopupFragment);
			ForcedUpdateMessagePopupFragment f = (ForcedUpdateMessagePopupFragment) s.getSupportFragmentManager().findFragmentByTag("inappPopup");
			assertFalse(f.isCancelable());
			f.getView().findViewById(R.id.popupIssueActionBtn).performClick();
			idle();
			assertTrue(String.valueOf(nextStarted(s).getData()).endsWith("details?id=de.torrera"));
			// The store page opens, yet the forced popup stays added and cannot be cancelled.
			assertTrue(f.isAdded());
		} finally {
			server.overrideConfig("minVersion", "4.0");
		}
	}

	@Test
	public void newIssuePopupJob() throws Exception {
		// Version 0 is published first; moving to -1 lets the next update check see a newer
		// version and raise the side popup.
		server.setPublishedVersion("SZ", "2026-12-16", 0);
		try {
			MainActivity m = startApp();
			shadowOf(m.getMainLooper()).idleFor(Duration.ofSeconds(4));
			server.setPublishedVersion("SZ", "2026-12-16", -1);
			new AppUpdateAsyncTask(false).execute();
			waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("sidePopup") instanceof SideIssueMessagePopupFragment);
			assertEquals("2026-12-16", ((PdfDocument) m.getSupportFragmentManager().findFragmentByTag("sidePopup").getArguments().getParcelable("argIssue")).getIssueId());
			((SideIssueMessagePopupFragment) m.getSupportFragmentManager().findFragmentByTag("sidePopup")).dismiss();
			// A second check after dismissing must not show the popup for the same issue again.
			new AppUpdateAsyncTask(false).execute();
			shadowOf(m.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertNull(m.getSupportFragmentManager().findFragmentByTag("sidePopup"));
		} finally {
			server.setPublishedVersion("SZ", "2026-12-16", -1);
		}
	}

	/** RatePopup's clock is the device's (its package instrumented), so five minutes can pass. */
	@Test
	@Config(instrumentedPackages = "com.obnomex.uilib")
	public void ratePopupJob() throws Exception {
		MainActivity m = startApp();
		login("abo@example.org", "abo123");
		App.editPreferences().putBoolean("REGIONS_SELECTED", true).commit();
		// Collects evAppInitDone events, which the update check below raises.
		List<String> updated = events("evAppInitDone");
		new AppUpdateAsyncTask(false).execute(); // the app's update check, as its cycle runs it
		waitFor(() -> !updated.isEmpty()); // MainActivity starts the rate popup's count on it
		for (String id : new String[] {"2026-11-30", "2026-12-15", "2026-12-16", "2026-42", "2026-46"}) {
			// back from reading the one before: MainActivity registers for its events on resume (one it leaves, a preview's, drops it)
			main.pause().resume();
			download(m, id);
		}
		// Five downloads alone do not show the rate popup; it also needs the five minutes that
		// pass below.
		m.findViewById(R.id.mainBottomBarArchiveBtn).performClick();
		idle();
		assertNull(m.getSupportFragmentManager().findFragmentByTag("ratePopup"));
		shadowOf(m.getMainLooper()).idleFor(Duration.ofMinutes(5));
		m.findViewById(R.id.mainBottomBarKioskBtn).performClick();
		idle();
		assertTrue(screen().contains(m.getString(R.string.ratePopupMsg)));
		m.getSupportFragmentManager().findFragmentByTag("ratePopup").getView().findViewById(R.id.popupIssueActionBtn).performClick();
		// The action opens the store page; afterwards the archive tab shows no rate popup again.
		assertTrue(String.valueOf(nextStarted(m).getData()).endsWith("details?id=de.torrera"));
		idle();
		m.findViewById(R.id.mainBottomBarArchiveBtn).performClick();
		idle();
		assertNull(m.getSupportFragmentManager().findFragmentByTag("ratePopup"));
	}

	@Test
	public void oldDataImportJob() throws Exception {
		// Builds the old on-disk layout: an issue folder with its manifest, a bookmark folder and
		// a database with a regions table.
		File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "issue_2026-12-15_SZ");
		assertTrue(old.mkdirs());
		Files.write(new File(old, "manifest.xml").toPath(), "<issue version=\"1\" date=\"2026-12-15\"/>".getBytes(StandardCharsets.UTF_8));
		File bookmark = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Bookmarks/42");
		assertTrue(bookmark.mkdirs());
		File db = RuntimeEnvironment.getApplication().getDatabasePath("sz.db");
		db.getParentFile().mkdirs();
		try (SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null)) {
			d.execSQL("CREATE TABLE regions (id TEXT, selected INTEGER)");
			// NORD and NO_REGION are marked selected and SUED is not; after import only NORD is
			// stored as the region.
			d.execSQL("INSERT INTO regions VALUES ('NORD', 1), ('NO_REGION', 1), ('SUED', 0)");
		}
		launch();
		SplashActivity s = splash.get();
		waitFor(() -> s.findViewById(R.id.splash_WelcomeLayout).getVisibility() == View.VISIBLE);
		// Skipping the login on the welcome screen leads to the migration screen.
		s.findViewById(R.id.splash_WelcomeLoginSkipBtn).performClick();
		idle();
		assertEquals(View.VISIBLE, s.findViewById(R.id.splash_MigrationLayout).getVisibility());
		s.findViewById(R.id.splash_MigrationActionBtn).performClick();
		waitFor(() -> s.getSupportFragmentManager().findFragmentByTag("bigPopup") instanceof WebViewDialogFragment);
		assertTrue(screen().contains("100 %"));
		// The import moves the issue into the download manager's base directory with an _info_
		// file and records it in "migratedDocs".
		assertFalse(old.exists());
		assertTrue(new File(DownloadManager.get().getBaseDir(), "issue_2026-12-15_SZ/_info_").exists());
		assertTrue(App.getPreferences().getStringSet("migratedDocs", null).contains("2026-12-15"));
		// Bookmarks move from Bookmarks/42 to bookmark_42, and the old Bookmarks folder is
		// removed.
		assertFalse(bookmark.getParentFile().exists());
		assertTrue(new File(DownloadManager.get().getBaseDir(), "bookmark_42/_info_").exists());
		assertEquals("NORD", Settings.get().getString(Settings.REGIONS, null));
		assertTrue(App.getPreferences().getBoolean("REGIONS_SELECTED", false));
		// The imported issue also has to appear in the archive once that is loaded.
		waitFor(() -> App.get().archive() != null && App.get().archive().isDocumentArchived("2026-12-15"));
	}

	/** A device with a memory card beside its built-in storage (Robolectric's context reports one storage place). */
	@Implements(className = "android.app.ContextImpl")
	public static class WithMemoryCard extends ShadowContextImpl {
		/**
		 * Set by downloadWithMemoryCard before the app starts; the shadow returns it as the second
		 * storage place.
		 */
		static File card;

		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// The first entry is the built-in external files directory and the second is the card,
			// so the storage dialog offers two places.
			return new File[] {getExternalFilesDir(type), card};
		}
	}

	/** Starts with the memory card mounted and an issue downloaded to the built-in storage; the storage screen open. */
	PdfDocument downloadWithMemoryCard() throws Exception {
		// The card folder is added and mounted before the app starts, so the app already sees two
		// storage places.
		WithMemoryCard.card = ShadowEnvironment.addExternalDir("card");
		ShadowEnvironment.setExternalStorageState(WithMemoryCard.card, Environment.MEDIA_MOUNTED);
		MainActivity m = startApp();
		login("abo@example.org", "abo123");
		App.editPreferences().putBoolean("REGIONS_SELECTED", true).commit();
		// The issue is downloaded while the built-in storage is still the active place.
		PdfDocument doc = download(m, "2026-12-16");
		openSettings(m, R.id.settingsStorageButton, SettingsStorageFragment.class);
		return doc;
	}

	/** Chooses the storage place in the storage dialog, then what happens to the data of the old place. */
	void chooseStorage(int place, String option) {
		main.get().findViewById(R.id.settingsStorageBtn).performClick();
		idle();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioGroup) choice.findViewById(R.id.p4pstorageDialogRadioGroup)).getChildAt(place).performClick();
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// `option` is the text of the choice for the old place's data, such as Verschieben,
		// Belassen or Löschen.
		clickText(option);
	}

	@Test
	@Config(shadows = WithMemoryCard.class)
	public void storageJob() throws Exception {
		PdfDocument doc = downloadWithMemoryCard();
		File internal = App.get().getIssuePackage(doc).getDir();
		// The storage button is enabled only when more than one place exists.
		assertTrue(main.get().findViewById(R.id.settingsStorageBtn).isEnabled());
		chooseStorage(1, "Verschieben");
		waitFor(() -> screen().contains("Die Daten wurden nach SD-Karte 1 verschoben."));
		assertFalse(internal.exists());
		assertTrue(App.get().getIssuePackage(doc).getDir().getPath().startsWith(WithMemoryCard.card.getPath()));
		assertEquals(DownloadPackage.PackageStatus.READY, App.get().getIssuePackage(doc).getStatus());
		// After the move the issue opens from the card without another download.
		assertEquals(MainActivity.DOCUMENT_OPEN_RESULT.OPENED, main.get().onDocumentClicked(doc, false));
	}

	@Test
	@Config(shadows = WithMemoryCard.class)
	public void storageChangeLeavesOrDeletesTheOldPlacesData() throws Exception {
		PdfDocument doc = downloadWithMemoryCard();
		File internal = App.get().getIssuePackage(doc).getDir();
		chooseStorage(1, "Belassen");
		waitFor(() -> screen().contains("Die Daten auf Interner Speicher wurden belassen."));
		assertTrue(internal.exists());
		// With the data left behind, the package counts as not present at the new place.
		assertEquals(DownloadPackage.PackageStatus.NOT_PRESENT, App.get().getIssuePackage(doc).getStatus());
		clickText("Ok");
		// Switching back to the built-in storage with Löschen makes the left-behind package READY
		// again and removes the card's .zips folder.
		chooseStorage(0, "Löschen");
		waitFor(() -> screen().contains("Die Daten auf SD-Karte 1 wurden gelöscht."));
		assertEquals(DownloadPackage.PackageStatus.READY, App.get().getIssuePackage(doc).getStatus());
		assertFalse(new File(WithMemoryCard.card, ".zips").exists());
	}

	@Test
	public void supportTextIsFetchedOnlyWhenTheServersIsNewer() throws Exception {
		startApp();
		UpdateableTextAssets texts = App.get().getTextAssetManager();
		// Returns null while the stored text is not older than the server's.
		assertNull(Platform.performUpdateHtml("faq", false));
		// Dating the stored text at the epoch makes the server's copy newer, so it is fetched and
		// stored.
		texts.update("faq", "alt", new Date(0));
		assertTrue(Platform.performUpdateHtml("faq", false).contains("Häufige Fragen"));
		assertTrue(texts.getText("faq").contains("Häufige Fragen"));
	}

	@Test
	public void regionChoiceIsKeptByIdAndHiddenOrIncompleteRegionsAreLeftOut() throws Exception {
		startApp();
		// Four regions: ALT is left out and C, which lacks path and description, is left out, so
		// two remain.
		String json = "{\"regions\":[{\"id\":\"A\",\"name\":\"a\",\"path\":\"a\",\"description\":\"\"},{\"id\":\"B\",\"name\":\"b\",\"path\":\"b\",\"description\":\"\"},"
				+ "{\"id\":\"ALT\",\"name\":\"x\",\"path\":\"x\",\"description\":\"\"},{\"id\":\"C\",\"name\":\"c\"}]}";
		RegionModel r = RegionModel.fromJSON(json);
		assertEquals(2, r.getRegions().size());
		r.setRegionActive(r.getRegions().get(1), true);
		r.setRegionActive(r.getRegions().get(0), true);
		// Active ids are stored in activation order joined by '#': activating B, then A, gives
		// "B#A".
		assertEquals("B#A", Settings.get().getString(Settings.REGIONS, null));
		// A fresh parse reads the stored ids back, so the choice survives by id rather than by
		// object.
		assertEquals(2, RegionModel.fromJSON(json).getActiveRegions().size());
		r.clearActiveRegions();
		assertTrue(RegionModel.fromJSON(json).getActiveRegions().isEmpty());
	}

	@Test
	public void updatePromptRules() throws Exception {
		MainActivity m = startApp();
		// Only "forced" frequency requires an update; weekly ones only prompt.
		assertTrue(ForcedUpdateModel.fromJSON("{\"action\":\"update-app\",\"frequency\":\"forced\"}").forcedUpdateRequired());
		assertFalse(ForcedUpdateModel.fromJSON("{\"action\":\"update-app\",\"frequency\":\"weekly\"}").forcedUpdateRequired());
		ForcedUpdateModel ok = ForcedUpdateModel.fromJSON("{\"action\":\"ok\"}");
		assertFalse(ok.forcedUpdateRequired());
		// An "ok" action shows nothing and reports false.
		assertFalse(ok.performUpdateAction(m));
		ForcedUpdateModel weekly = ForcedUpdateModel.fromJSON("{\"action\":\"update-app\",\"frequency\":\"weekly\",\"maxShown\":1,\"description\":\"neu\"}");
		assertTrue(weekly.performUpdateAction(m));
		idle();
		m.getSupportFragmentManager().findFragmentByTag("inappPopup").getView().findViewById(R.id.popupIssueCancelBtn).performClick();
		idle();
		// With maxShown 1 a second call shows nothing.
		assertFalse(weekly.performUpdateAction(m));
		// a new message counts its own showings: maxShown 2 shows it twice, a week apart
		ForcedUpdateModel next = ForcedUpdateModel.fromJSON("{\"action\":\"update-app\",\"frequency\":\"weekly\",\"maxShown\":2,\"description\":\"neuer\"}");
		for (int i = 0; i < 2; i++) {
			// Removing the last check time allows the next showing without waiting a week.
			App.getPreferences().edit().remove("prefLastUpdateCheckTime").apply();
			assertTrue(next.performUpdateAction(m));
			idle();
			m.getSupportFragmentManager().findFragmentByTag("inappPopup").getView().findViewById(R.id.popupIssueCancelBtn).performClick();
			idle();
		}
	}
}
