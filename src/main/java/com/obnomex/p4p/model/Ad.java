/*
 * Holds one advertisement entry with a title, an image URL and a content URL. Entries are built
 * from a JSON object, compared by their content URL alone, and written to or read from the cache
 * with a version header.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.C;

import java.io.DataInput;
import java.io.DataOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad implements P4PCache.P4PCacheable{

	protected String mTitle;
	protected String mImageUrl;
	protected String mContentUrl;

	/**
	 * All three keys are required. A missing key makes getString throw JSONException, so no Ad is
	 * returned.
	 */
	public static Ad fromJSON(JSONObject o) throws JSONException{
		Ad a = new Ad();
		
		a.mTitle = o.getString("title");
		a.mContentUrl = o.getString("contentUrl");
		a.mImageUrl = o.getString("imageUrl");
		
		return a;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two ads are equal when their content URLs match, whatever their titles and images.
		if (o instanceof Ad){
			Ad a = (Ad) o;
			
			return mContentUrl.equals(a.mContentUrl);
		}
		else{
			return super.equals(o);
		}
	}
	
	public String getContentUrl() {
		return mContentUrl;
	}
	
	public String getCoverUrl() {
		return mImageUrl;
	}
	
	public String getName() {
		return mTitle;
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the content URL on top of a fixed base. A null URL leaves
		// the base value.
		int hash = 38000;
		
		if (mContentUrl != null){
			hash += mContentUrl.hashCode();
		}
		
		return hash;
	}
	
	//##################################################
	//  P4PCacheable implementation
	
	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable {
		int ver = in.readInt();
		if (ver == 1) {
			mTitle = in.readUTF();
			mImageUrl = in.readUTF();
			mContentUrl = in.readUTF();
		}
		else {
			throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		}
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) throws Throwable {
		int ver = 1;
		out.writeInt(ver);

        // Null fields are written as empty strings, so after a cache round trip they come back as
        // "" instead of null.
        out.writeUTF(mTitle != null ? mTitle : "");
		out.writeUTF(mImageUrl != null ? mImageUrl : "");
		out.writeUTF(mContentUrl != null ? mContentUrl : "");
		
	}

	@Override
	public String toString() {
		// Live builds fall back to Object's form so field values are not printed.
		if (C.IS_LIVE_BUILD){
			return super.toString();
		}
		else{
			return "Ad [mTitle=" + mTitle + ", mImageUrl=" + mImageUrl + ", mContentUrl="
				+ mContentUrl + "]";
		}
	}
	//##################################################
	
}
