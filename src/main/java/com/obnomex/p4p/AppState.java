/*
 * Holds the result of one app initialisation: a status code, its creation time, the valid and
 * restored flags, and the models that the init and update tasks fill in. The tasks in this package
 * write the package-private model fields directly and use the setters for config, repository and
 * status.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.model.AdsModel;
import com.obnomex.p4p.model.ForcedUpdateModel;
import com.obnomex.p4p.model.HelloMessageModel;
import com.obnomex.p4p.model.IssuesModel;
import com.obnomex.p4p.model.KioskModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.RegionModel;
import com.obnomex.p4p.model.SubscriptionModel;
import com.obnomex.p4pnext.model.AppRepository;
import com.obnomex.p4pnext.model.ConfigJSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppState {

	/**
	 * Positive codes mean success or a forced update, negative ones errors. INIT_ERROR (-1000)
	 * comes from wiped settings and INIT_ERROR_NO_NETWORK (-1) from failed cache fallbacks.
	 */
	public static final int INIT_OK = 1;
	public static final int INIT_OK_CACHED = 2;
	public static final int FORCED_UPDATE = 100;
	public static final int INIT_ERROR_NO_NETWORK = -1;
	public static final int INIT_ERROR = -1000;

	/**
	 * Cleared by invalidate on a user switch; the init task reuses only valid INIT_OK states.
	 */
	private boolean valid = true;
	/**
	 * Set through the two-argument constructor. States with this flag set skip the managed-item
	 * restore in applyState.
	 */
	private boolean restoredState = false;
	private int status = 0;
	/**
	 * Taken from App.get().getTimestampMillis() at construction and used by timeSinceInit.
	 */
	private long timestamp;

	ConfigJSON configJSON = null;
	AppRepository appRepository = null;
	IssuesModel issuesModel = null;
	KioskModel kioskModel = null;
	AdsModel adsModel = null;
	RegionModel regionModel = null;
	ForcedUpdateModel forcedUpdateModel = null;
	SubscriptionModel subscriptionModel = null;
    HelloMessageModel helloMessageModel = null;

	public AppState(int status) {
		this.status = status;
		this.timestamp = App.get().getTimestampMillis();
	}

	public AppState(int status, boolean restoredState) {
		this(status);
		this.restoredState = restoredState;
	}

	public AdsModel getAdsModel() {
		return adsModel;
	}

	/**
	 * Builds a new list on each call from the kiosk's main-issue groups, its recommended issues
	 * and every issue group, passing Integer.MAX_VALUE to the kiosk queries. Null models are
	 * skipped, and a document present in several sources appears once per source.
	 */
	public Collection<? extends PdfDocument> getAllDocs() {
		List<PdfDocument> docs = new ArrayList<PdfDocument>();
		if (kioskModel != null) {
			for (KioskModel.KioskPdfGroup grp : kioskModel
					.getMainIssues(Integer.MAX_VALUE)) {
				docs.addAll(grp.getAllDocuments());
			}
			docs.addAll(kioskModel.getRecommendedIssues(Integer.MAX_VALUE));
		}

		if (issuesModel != null) {
			for (PdfGroup grp : issuesModel.getGroups()) {
				docs.addAll(grp.getAllDocs());
			}
		}
		return docs;
	}

	public AppRepository getAppRepository() {
		// A null repository is only logged; the null is still returned to the caller.
		if (appRepository == null)
			Log.e("BUG", "getappRepository NULL!");
		return appRepository;
	}

	public ConfigJSON getConfigJSON() {
		return configJSON;
	}

	public ForcedUpdateModel getForcedUpdate() {
		return forcedUpdateModel;
	}

    public HelloMessageModel getHelloMessageModel(){ return helloMessageModel; }

	public IssuesModel getIssuesModel() {
		return issuesModel;
	}

	public KioskModel getKioskModel() {
		return kioskModel;
	}

	public RegionModel getRegionModel() {
		return regionModel;
	}

	public int getStatusCode() {
		return status;
	}

	public SubscriptionModel getSubscriptionModel() {
		return subscriptionModel;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void invalidate() {
		valid = false;
	}

	public boolean isRestoredState() {
		return restoredState;
	}

	public boolean isValid() {
		return valid;
	}

	public void setAppRepository(AppRepository appRepository) {
		this.appRepository = appRepository;
	}

	public void setConfigJSON(ConfigJSON configJSON) {
		this.configJSON = configJSON;
	}

	public void setStatusCode(int status) {
		this.status = status;
	}

	/**
	 * Current wall-clock time minus the stored timestamp; for example a state stamped at 1000 ms
	 * and checked at 6000 ms reports 5000. The init task compares this value with
	 * REINIT_INTERVAL_MS.
	 */
	public long timeSinceInit() {
		return System.currentTimeMillis() - timestamp;
	}
}
