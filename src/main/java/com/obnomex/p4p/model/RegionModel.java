/*
 * Holds the regions parsed from JSON or the cache and the user's active subset, which is persisted
 * in Settings as region ids joined with "#". Active ids are resolved against the known regions by
 * loadActiveRegions, so the region list must be filled before it runs. When
 * REGIONS_ON_SERVER_ENABLED is on and the SSO user is logged in, login events and local changes
 * start background tasks that read or write the active ids on the server. Changes are announced
 * through an "evRegionsUpdated" event; with the server flag on, a local change posts it only from
 * the upload task after a successful upload.
 */
package com.obnomex.p4p.model;

import android.os.AsyncTask;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionModel implements P4PCache.P4PCacheable, EvReceiver {

	/**
	 * Written as the cache version, while each read check in this file compares with the literal
	 * 1, so the two must change together.
	 */
	private static final int MODEL_CACHE_VERSION = 1;

	public static final String REGIONS_SELECTED = "REGIONS_SELECTED";

	// ================================================================================================
	// STATIC
	// ================================================================================================
	public static class Region implements P4PCache.P4PCacheable {
		
		/**
		 * All four keys are required; a missing one or a null dict yields null, and fromJSON skips
		 * such entries.
		 */
		public static Region fromJSON(JSONObject dict) {
			try {
				Region region = new Region();
				region.regionId = dict.getString("id");
				region.name = dict.getString("name");
				region.path = dict.getString("path");
				region.description = dict.getString("description");
				
				return region;
			} catch (Throwable e) {
			}
			return null;
		}
		
		private String regionId;
		private String name;
		private String path;
		private String description;
		
		public String getDescription() {
			return description;
		}

		public String getName() {
			return name;
		}

		public String getPath() {
			return path;
		}

		public String getRegionId() {
			return regionId;
		}

		/**
		 * Reads the fields in the order p4pCacheSerialize writes them: id, name, path,
		 * description.
		 */
		@Override
		public void p4pCacheDeserialize(DataInput in)  throws Throwable {
			
			int version = in.readInt();
			if (version != 1) throw P4PCache.CACHED_OLD_STRUCTURE_EX;
			
			this.regionId = in.readUTF();
			this.name = in.readUTF();
			this.path = in.readUTF();
			this.description = in.readUTF();
		}
		
		@Override
		public void p4pCacheSerialize(DataOutput out)  throws Throwable {
			
			out.writeInt(1);
			out.writeUTF(regionId);
			out.writeUTF(name);
			out.writeUTF(path);
			out.writeUTF(description);
		}
	}

	// ================================================================================================
	// PUBLIC
	// ================================================================================================

	public static RegionModel fromJSON(String json) throws JSONException {
		
		// Regions are added before loadActiveRegions runs, because active ids only resolve against
		// regions already in the list.
		RegionModel dict = new RegionModel();
		JSONObject object = new JSONObject(json);
		JSONArray regions = object.optJSONArray("regions");
		if (regions != null) {
			for (int i = 0; i < regions.length(); i++) {
				Region region = Region.fromJSON(regions.optJSONObject(i));
				if (region != null) {
					dict.mRegions.add(region);
				}
			}
		}
		dict.loadActiveRegions();
		return dict;
	}

	// ================================================================================================
	// INSTANCE
	// ================================================================================================
	
	private List<Region> mRegions = new ArrayList<>();
	/**
	 * Subset of mRegions in stored id order, holding the same Region instances; Region does not
	 * override equals, so contains and remove here compare by identity.
	 */
	private List<Region> mActiveRegions = new ArrayList<>();

	// ================================================================================================
	// PUBLIC
	// ================================================================================================

	public void clearActiveRegions() {
		// Saves only when something was cleared, so an already empty set causes no settings write
		// or server upload.
		if (mActiveRegions.size() > 0) {
			mActiveRegions.clear();
			saveActiveRegions();
		}
	}
	
	public List<Region> getActiveRegions() {
		return mActiveRegions;
	}

	/**
	 * Returns a new list without hidden regions; the active regions are not filtered.
	 */
	public List<Region> getRegions() {
		return filterHiddenRegions();
	}

	public void loadActiveRegions() {
		mActiveRegions.clear();

		// A stored value "A#B" activates the regions with ids A and B, in that order; ids not
		// found among the known regions are dropped.
		String ats = Settings.get().getString(Settings.REGIONS, null);
		if (ats != null) {
			String[] arr = ats.split("#");
			for (String atr : arr) {
				for (Region rg : mRegions) {
					if (atr.equals(rg.getRegionId())) {
						mActiveRegions.add(rg);
					}
				}
			}
		}
		
		// Listeners first get the locally stored selection; a server fetch, when enabled and
		// logged in, may replace it later.
		EV.post("evRegionsUpdated", this);

		if (C.get.REGIONS_ON_SERVER_ENABLED) {
			if (App.get().sso() != null && App.get().sso().isLoggedIn()) {
				updateRegionsFromServer();
			}
		}
	}
	
	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable {
		
		// Only the regions are cached; the active set is not and comes from Settings through
		// loadActiveRegions.
		int version = in.readInt();
		if (version != 1) throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		
		mRegions.clear();
		int regionsCount = in.readInt();
		for (int i = 0; i < regionsCount; i++) {
			Region region = new Region();
			region.p4pCacheDeserialize(in);
			mRegions.add(region);
		}
	}
	
	@Override
	public void p4pCacheSerialize(DataOutput out) throws Throwable {
		
		out.writeInt(MODEL_CACHE_VERSION);
		
        out.writeInt(mRegions.size());
        for (Region r : mRegions) {
            r.p4pCacheSerialize(out);
        }
	}

	/**
	 * Acts only on a real change, so each call writes settings at most once.
	 */
	public void setRegionActive(Region r, boolean active) {
		if (mActiveRegions.contains(r) && !active) {
			mActiveRegions.remove(r);
			saveActiveRegions();
		}
		else if (!mActiveRegions.contains(r) && active) {
			mActiveRegions.add(r);
			saveActiveRegions();
		}
	}

	@Override
	public boolean uiEvent(String event, Object data) {
		// Any of the three SSO events triggers a server fetch when logged in; the method returns
		// true for these events and false for all others.
		if (event != null && (event.equals("evSSOLogin") || event.equals("evSSOLogout") || event.equals("evSSOStateChanged"))) {
			if (App.get().sso() != null && App.get().sso().isLoggedIn()) {
				updateRegionsFromServer();
			}

			return true;
		}
		else return false;
	}

	// ================================================================================================
	// PRIVATE
	// ================================================================================================

	RegionModel() {
		// register events
		if (C.get.REGIONS_ON_SERVER_ENABLED) {
			// The SSO events are registered only when server regions are enabled.
			EV.register("evSSOLogin", this);
			EV.register("evSSOLogout", this);
			EV.register("evSSOStateChanged", this);
		}
	}

	private List<Region> filterHiddenRegions() {
		List<Region> result = new ArrayList<>();
		List<String> hidden = getHiddenRegions();
		for (Region r : mRegions) {
			if (!hidden.contains(r.getRegionId())) {
				result.add(r);
			}
		}
		return result;
	}

	private List<String> getDefaultHiddenRegions() {
		List<String> result = new ArrayList<>();
		result.add("MUENCHEN_WEST");
		return result;
	}

	private List<String> getHiddenRegions() {
		List<String> result = new ArrayList<>();

		// The "hideRegion" parameter is read as a JSON array of ids, e.g. ["A","B"] hides A and B;
		// a missing or invalid value throws, is ignored and, like an empty array, falls back to
		// the default list.
		try {
			String hr = App.get().getState().getAppRepository().getCustomParameter("hideRegion");
			JSONArray ar = new JSONArray(hr);
			for (int i = 0; i < ar.length(); i++) {
				result.add(ar.optString(i));
			}
		} catch (Throwable th) {
		}

		if (result.isEmpty()) {
			result.addAll(getDefaultHiddenRegions());
		}

		return result;
	}

	private void saveActiveRegions() {
		// Active regions A and B give "A#B" once the trailing "#" is cut; an empty set stores "".
		String ats = "";
		for (Region r : mActiveRegions) {
			ats += r.getRegionId() + "#";
		}
		if (ats.length() > 0) ats = ats.substring(0, ats.length() - 1);
		Settings.get().setString(Settings.REGIONS, ats);
		Settings.get().save();

		// With the server flag on, the event is left to the upload task, which posts it only after
		// a successful upload; when logged out no upload runs.
		if (C.get.REGIONS_ON_SERVER_ENABLED) {
			if (App.get().sso() != null && App.get().sso().isLoggedIn()) {
				// The task gets a copy of the list, so later changes on the main thread do not
				// alter the set being uploaded.
				new SaveActiveRegionsTask().executeOnExecutor(App.getP4PTaskExecutor(), new ArrayList<>(mActiveRegions));
			}
		}
		else {
			EV.post("evRegionsUpdated", this);
		}
	}

	private void updateRegionsFromServer() {
		if (C.get.REGIONS_ON_SERVER_ENABLED) {
			new LoadServerRegionsTask().executeOnExecutor(App.getP4PTaskExecutor());
		}
	}

	/**
	 * Fetches the server's active ids off the main thread and applies them on the main thread in
	 * onPostExecute.
	 */
	private class LoadServerRegionsTask extends AsyncTask<Void, Void, List<Region>> {

		@Override
		protected List<Region> doInBackground(Void... voids) {
			if (!C.get.REGIONS_ON_SERVER_ENABLED) return null;

			try {
				List<String> regions = Platform.getRegions();
				List<Region> result = new ArrayList<>();
				// Every server id is written to Settings, even ones unknown locally, while only
				// ids matching a known region enter the result.
				String ats = "";
				for (String reg: regions) {
					ats += reg + "#";
					for (Region localReg : mRegions) {
						if (reg.equals(localReg.getRegionId())) {
							result.add(localReg);
						}
					}
				}

				if (ats.length() > 0) ats = ats.substring(0, ats.length() - 1);
				Settings.get().setString(Settings.REGIONS, ats);
				Settings.get().save();

				return result;
			} catch (Throwable th) {
			}

			// Null marks a failure; onPostExecute then keeps the current active set but still
			// posts the update event.
			return null;
		}

		@Override
		protected void onPostExecute(List<Region> regions) {
			super.onPostExecute(regions);

			if (C.get.REGIONS_ON_SERVER_ENABLED) {
				if (regions != null) {
					mActiveRegions.clear();
					mActiveRegions.addAll(regions);
				}

				EV.post("evRegionsUpdated", RegionModel.this);
			}

		}
	}

	private class SaveActiveRegionsTask extends AsyncTask<List<Region>, Void, Boolean> {

		@Override
		protected Boolean doInBackground(List<Region>... lists) {
			if (!C.get.REGIONS_ON_SERVER_ENABLED) return null;

			if (lists == null || lists.length == 0) return false;

			try {
				List<String> regions = new ArrayList<>();
				for (Region region : lists[0]) {
					regions.add(region.getRegionId());
				}

				// A true result from Platform.putRegions saves Settings again; false or an
				// exception leaves onPostExecute without posting an event.
				Boolean result = Platform.putRegions(regions);
				if (result) {
					Settings.get().save();
				}
				return result;
			} catch (Throwable e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);

			if (C.get.REGIONS_ON_SERVER_ENABLED) {
				if (aBoolean != null && aBoolean) {
					EV.post("evRegionsUpdated", RegionModel.this);
				}
			}
		}
	}
}
