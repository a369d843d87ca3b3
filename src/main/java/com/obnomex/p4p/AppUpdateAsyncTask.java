/*
 * Refreshes an existing AppState in the background and does nothing without a prior state or
 * network. It fetches issues, kiosk and ads and merges them into the live state object in place.
 * Only when something changed does it reprocess issues and products, reinstall the state, recheck
 * document access and save the cache; otherwise doInBackground returns null. onPostExecute
 * installs a non-null result and, unless cancelled, posts evAppInitDone with the result even when
 * it is null.
 */
package com.obnomex.p4p;

import android.util.Pair;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.AdsModel;
import com.obnomex.p4p.model.KioskModel;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.FLog;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateAsyncTask extends P4PAsyncTask<Void, Void, AppState> {

	public static final boolean DBG = !App.appIsReleaseBuild();
	public static final String DBG_TAG = "AppUpdateAsyncTask";

	private boolean waitForNetwork;

	public AppUpdateAsyncTask(boolean waitForNetwork) {
		this.waitForNetwork = waitForNetwork;
	}

	/**
	 * Like the init task's version but without loading SS, since the user is unchanged.
	 */
	private void applyState(AppState state) {
		App.get().setState(state);
		if (!state.isRestoredState()) {
			if (Settings.hasNetwork()) {
				App.get().restoreManagedItemsFromStore();
			}
		}
	}

	@Override
	protected AppState doInBackground(Void... args) {
		if (DBG)
			FLog.log(DBG_TAG, "AppUpdateAsyncTask.doInBackGround");

		AppState state = App.get().getState();
		if (state == null) {
			if (DBG)
				FLog.log(DBG_TAG, "AppUpdateAsyncTask no previous init");
			return null;
		}

		// Waits up to WAIT_FOR_CONNECTION_SECONDS, polling once a second, only when asked to.
		if (waitForNetwork) {
			int secs = C.WAIT_FOR_CONNECTION_SECONDS;
			while (secs > 0 && !Settings.hasNetwork()) {
				try {
					Thread.sleep(1000);
				} catch (Throwable t) {
				}
				secs--;
			}
		}

		if (!Settings.hasNetwork()) {
			if (DBG)
				FLog.log(DBG_TAG, "AppUpdateAsyncTask no network");
			return null;
		}

		if (!P4PCache.get().isLoaded())
			P4PCache.get().load();

		boolean changed = false;

		// issue model
		List<PdfGroup> issues = null;
		try {
			issues = Platform.performUpdateIssues();
			if (issues != null) {
				// setGroups reports whether the groups changed. Because the state is the live one,
				// groups set here stay set even if a later step returns null.
				changed = state.getIssuesModel().setGroups(issues);
			}
		} catch (Exception ex) {
			if (DBG)
				FLog.log(DBG_TAG, "updating /issues EX", ex);

			return null;
		}

		KioskModel kiosk = null;
		try {
			// A kiosk exception aborts the update with null. A null kiosk result just leaves the
			// current kiosk in place.
			kiosk = Platform.performUpdateKiosk();
		} catch (Exception ex) {
			if (DBG)
				FLog.log(DBG_TAG, "updating /public/kiosk EX", ex);
			return null;
		}
		if (kiosk != null) {
			// The kiosk is swapped only when compareContent reports different content.
			if (!state.kioskModel.compareContent(kiosk)) {
				state.kioskModel = kiosk;
				changed = true;
			}
		}

		AdsModel admodel = null;
		try {
			// Ads errors are only logged, leaving admodel null and the current ads unchanged.
			admodel = Platform.performUpdateAds(state.getAppRepository().getCustomParameter("adsUrl"));
		} catch (Exception ex) {
			if (DBG) {
				FLog.log(DBG_TAG, "updating ads EX", ex);
			}
		}
		if (admodel != null) {
			// New ads are adopted when there were none before or their content differs.
			if (state.adsModel == null || !state.adsModel.compareContent(admodel)) {
				state.adsModel = admodel;
				changed = true;
			}
		}
		if (changed) {
			App.get().processIssues(state);
			App.get().setupProducts(state);
			applyState(state);

			// Access refresh errors are logged in debug builds only, and the changed state is
			// still returned.
			try {
				List<PdfDocument> docsToCheck = new ArrayList<PdfDocument>();
				docsToCheck.addAll(state.getAllDocs());
				docsToCheck.addAll(App.get().archive().getStoredDocuments());
				docsToCheck.addAll(App.get().archive().getArchivedDocuments());
				List<Pair<String, String>> access = Platform.performUpdateIssueAccess(docsToCheck);
				App.get().setupProductAccess(state, access, true);
			} catch (Throwable ex) {
				if (DBG) {
					FLog.log(DBG_TAG, "error refreshing product abo", ex);
				}
			}
			synchronized (this) {
				P4PCache.get().save();
			}

			return state;
		} else {
			// Nothing changed, so onPostExecute leaves the current state in place.
			return null; // no update needed
		}

	}

	@Override
	protected void onPostExecute(AppState state) {
		super.onPostExecute(state);
		if (DBG) {
			FLog.log(DBG_TAG, "AppUpdateAsyncTask.onPostExecute()");
		}
		if (state != null)
			App.get().setState(state);
		if (!isCancelled())
			EV.post("evAppInitDone", state);
	}
}
