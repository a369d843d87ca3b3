// Stand-in for Sourcepoint's GDPR user consent, because no registry serves that library.
package com.sourcepoint.gdpr_cmplibrary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class GDPRUserConsent {
	public ArrayList<String> acceptedVendors = new ArrayList<>();
	public ArrayList<String> acceptedCategories = new ArrayList<>();
	public VendorGrants vendorGrants = new VendorGrants();

	/**
	 * Only these three keys are written, unlike the library, whose consent also holds the consent
	 * string and further fields.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject grants = new JSONObject();
		for (String vendorId : vendorGrants.keySet()) {
			grants.put(vendorId, vendorGrants.get(vendorId).vendorGrant);
		}
		return new JSONObject().put("acceptedVendors", new JSONArray(acceptedVendors))
				.put("acceptedCategories", new JSONArray(acceptedCategories)).put("vendorGrants", grants);
	}

	public static class VendorGrants extends HashMap<String, VendorGrants.VendorGrant> {
		public static class VendorGrant {
			public boolean vendorGrant;
		}
	}
}
