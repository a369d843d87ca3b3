/*
 * Keeps the list of ads parsed from a JSON array and lets it be cached and compared.
 * compareContent serializes both models with the cache format and compares the bytes, so equal
 * content means the same ads in the same order, field by field.
 */
package com.obnomex.p4p.model;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsModel implements P4PCache.P4PCacheable{
	private List<Ad> ads = new ArrayList<Ad>();
	
	/**
	 * Returns null when the text is not a JSON array or any object entry lacks a required key.
	 * Entries that are not objects are skipped.
	 */
	public static AdsModel fromJSON(String json){
		AdsModel model = null;
		
		try {
			JSONArray arr = new JSONArray(json);

			model = new AdsModel();
			
			for (int i = 0; i < arr.length(); i++){
				JSONObject o = arr.optJSONObject(i);

				if (o != null){
					Ad a = Ad.fromJSON(o);
					
					if (a != null){
						model.ads.add(a);
					}
				}
				
			}			
		} 
		catch (Throwable e) {
			model = null;
		}
		
		return model;
	}

	// compare if this model has equals ads as the param model
	public boolean compareContent(AdsModel model){
		if (model == null){
			return false;
		}
		else{
			boolean isSame = false;
			try{
				ByteArrayOutputStream bosE = new ByteArrayOutputStream();
				DataOutputStream dosE = new DataOutputStream(bosE);

				model.p4pCacheSerialize(dosE);

				ByteArrayOutputStream bosC = new ByteArrayOutputStream();
				DataOutputStream dosC = new DataOutputStream(bosC);

				p4pCacheSerialize(dosC);

				isSame = Arrays.equals(bosE.toByteArray(), bosC.toByteArray());
			}
			catch (Throwable ign){}

			return isSame;
		}
	}
	
	/**
	 * Returns the live list, so changes by the caller change this model.
	 */
	public List<Ad> getAds() {
		return ads;
	}
	
	
	//##################################################
	//  P4PCacheable implementation
	
	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable {
		int ver = in.readInt();
		if (ver == 1) {
			// Clears the list first so entries from an earlier state do not remain alongside the
			// cached ones.
			ads.clear();
			
			int c = in.readInt();
			for (int i = 0; i < c; i++){
				Ad a = new Ad();
				
				a.p4pCacheDeserialize(in);
				
				ads.add(a);
			}
			
		}
		else {
			throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		}
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) throws Throwable {
		int ver = 1;
		out.writeInt(ver);

		// The count goes before the entries so the reader knows how many ads follow.
		out.writeInt(ads.size());
		for (int i = 0; i < ads.size(); i++){
			ads.get(i).p4pCacheSerialize(out);
		}
	}
	//##################################################
}
