/*
 * Models one issue that can be built from a database cursor, a JSON object, a binary cache stream
 * or an Android Parcel. It turns the issue's id, product and version into server URLs for
 * archives, manifest, preview, cover images and latest-version lookup. Versions live in a static
 * map shared by all instances and keyed by issue id; every construction path feeds it through
 * updateVersion, and every URL reads it back through getVersion. Publication dates are parsed from
 * the issue id on first use and cached, and COMPARATOR uses them to sort newest first.
 * performUpdateVersion queries the server and clears the flag set by setNeedsUpdate, while
 * isUpdated compares the known version with the downloaded package.
 */
package com.obnomex.p4p.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.packages.IssuePackage;

import java.io.DataInput;
import java.io.DataOutput;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfDocument implements P4PCache.P4PCacheable, Parcelable {
	public static final String TYPE_PDF = "pdf";
	public static final String TYPE_HTML = "html";

	public static final String SZM_TITLE = "SZ-Magazin";
	public static final String SZM_RELEASE_DATE_PATTERN = "Nr. %s/%s";

	/**
	 * Pattern.matches needs a full match, so "2015-07" matches this but "2015-03-02" does not.
	 */
	public static final String SZM_ID_PATTERN = "\\d\\d\\d\\d-\\d\\d"; // yyyy-ww
	public static final String SZ_ID_PATTERN = "\\d\\d\\d\\d-\\d\\d-\\d\\d"; // yyyy-mm-dd

	public enum CoverType{
		LARGE, MEDIUM, SMALL;
	}

	/**
	 * Sorts newest first by comparing b to a. A missing date counts as the epoch, so undated
	 * issues sort after all dated ones.
	 */
	public static Comparator<? super PdfDocument> COMPARATOR = new Comparator<PdfDocument>() {
		@Override
		public int compare(PdfDocument lhs, PdfDocument rhs) {
			Date a = lhs.getPublicationDate();
			Date b = rhs.getPublicationDate();

			if ( a == null ) {
				a = new Date(0);
			}

			if ( b == null ) {
				b = new Date(0);
			}

			return b.compareTo(a);
		}
	};

	protected  String mIssueId;
	protected String mStructure;
	protected String mProduct;
	protected String mTitle;
	protected String mFiletype;
	protected AboProduct mSingleProduct;
	protected Map<String, String> mCovers = new HashMap<String, String>();

	/**
	 * Shared by every instance and keyed only by issue id, so two objects for the same issue
	 * always report the same version. updateVersion only lets an entry grow.
	 */
	private static HashMap<String, Integer> issueVersions = new HashMap<String, Integer>();
	private Date cachedPublicationDate;

	/**
	 * These formatters are static and shared by all instances.
	 */
	private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
	private static SimpleDateFormat weekFormat = new SimpleDateFormat("yyyy-ww", Locale.GERMAN);
	private static SimpleDateFormat titleDateFormat = new SimpleDateFormat("E, dd; MMM yyyy", Locale.GERMAN);

	/**
	 * Set by setNeedsUpdate and cleared by performUpdateVersion, whether or not the lookup
	 * succeeds.
	 */
	private boolean needsUpdateFlag;

	public PdfDocument() {
		this.needsUpdateFlag = false;
	}

	/**
	 * Matching ignores case, so "HTML" and "html" both pass.
	 */
	public static List<PdfDocument> filterByFileType(String type, List<PdfDocument> unfiltered) {
		ArrayList<PdfDocument> result = new ArrayList<>();

		for ( int i = 0; i < unfiltered.size( ); i++ ) {
			PdfDocument doc = unfiltered.get( i );
			if ( doc.getFiletype( ).equalsIgnoreCase( type ) ) {
				result.add( doc );
			}
		}

		return result;
	}

	/**
	 * Swaps the two parts of a year-week id, so "2015-07" becomes "Nr. 07/2015". Any id that
	 * doesn't match, including null, yields null.
	 */
	public static String formatSZMDateString(String issueId) {
		try {
			if ( Pattern.matches( SZM_ID_PATTERN, issueId ) ) {
				String[] split = issueId.split( "-" );
				return String.format( Locale.GERMAN, SZM_RELEASE_DATE_PATTERN, split[1], split[0] );
			}
			return null;
		}
		catch ( Throwable e ) {
			return null;
		}
	}

	public static String formatSZTitleString(String issueId) {
		try {
			if ( Pattern.matches( SZ_ID_PATTERN, issueId ) ) {
				Date date = isoDateFormat.parse( issueId );
				// Every dot that the German locale puts into abbreviated names is dropped first,
				// and only then does the semicolon after the day become a period. Swapping the two
				// replacements would erase that period again.
				return titleDateFormat.format( date ).replace( ".", "" ).replace( ";", "." );
			}
			return null;
		}
		catch ( Throwable e ) {
			return null;
		}
	}

	/**
	 * Columns are read by position in a fixed order: issue id, product, version, structure, title,
	 * date. The product and issue-id columns must be non-null, because replace and startsWith are
	 * called on them.
	 */
	public static PdfDocument fromCursor(Cursor c) throws Exception {
		PdfDocument doc = new PdfDocument();

		int ci = 0;
		doc.mIssueId = c.getString(ci++);

		String newProduct = c.getString(ci++);
		// Normalizes the product name. For example, "SZ_MAGAZIN_ISSUE" loses "_ISSUE" and becomes
		// "SZM", and "SPECIAL" becomes "SPO" when the issue id starts with "spo", otherwise "SA".
		newProduct = newProduct.replace("_ISSUE", "");
		newProduct = newProduct.replace("SPECIAL", doc.mIssueId.startsWith("spo") ? "SPO" : "SA");
		newProduct = newProduct.replace("SZ_MAGAZIN", "SZM");
		doc.mProduct = newProduct;

		int version = c.getInt(ci++);
		// Must run before the cover URLs are built, because they embed getVersion(). If a higher
		// version is already known for this id, that higher one is used.
		updateVersion(doc.mIssueId, version);
		doc.mStructure = c.getString(ci++);
		doc.mTitle = c.getString(ci++);

		String date = c.getString(ci++);
		// The date column is used only when it has the full yyyy-mm-dd form; otherwise
		// getPublicationDate later derives the date from the issue id.
		if (Pattern.matches(SZ_ID_PATTERN, date)) {
			doc.cachedPublicationDate = isoDateFormat.parse(date);
		}

		doc.mSingleProduct = null;

		doc.mFiletype = TYPE_HTML;

		doc.mCovers.clear();

		final String sizes[] = new String[]{"small", "small_highres",
				"medium", "medium_highres",
				"large", "large_highres"};

		// No image list comes from the database, so all six size keys that getCoverUrl can ask for
		// are built from the preview-image endpoint.
		for (String size : sizes) {
			String href = C.get.BASE_URL + "/public/issue/" + doc.mProduct +
					"/" + doc.mIssueId + "/" + doc.getVersion() + "/previewimage?size=" + size;


			doc.mCovers.put(size, href);
		}

		return doc;
	}

	public static PdfDocument fromJSON(JSONObject json) throws JSONException {
		PdfDocument doc = new PdfDocument();
		doc.mIssueId = json.getString("issueId");
		doc.mProduct = json.getString("product");
		doc.mStructure = json.getString("structure");
		doc.mTitle = json.getString("title");
		int version = json.getInt("version");
		updateVersion(doc.mIssueId, version);

		doc.mSingleProduct = AboProduct.fromJSON(json, doc);
		doc.mFiletype = TYPE_HTML;


		doc.mCovers.clear();
		// previewImages is optional; when it is absent, no covers are stored and getCoverUrl
		// returns null.
		JSONArray arr = json.optJSONArray("previewImages");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);

				String size = o.getString("size");
				String href = o.getString("href");

				doc.mCovers.put(size, href);
			}
		}

		return doc;
	}

	public static List<PdfDocument> htmlDocsOnly(List<PdfDocument> unfiltered) {
		return filterByFileType(TYPE_HTML, unfiltered);
	}

	public static List<PdfDocument> pdfDocsOnly(List<PdfDocument> unfiltered) {
		return filterByFileType(TYPE_PDF, unfiltered);
	}

	/**
	 * Returns true only when the id is new or the version is higher. For example, with 3 stored,
	 * offering 2 leaves 3 and returns false, while offering 4 stores 4 and returns true.
	 */
	public static boolean updateVersion(String issueId, int version) {
		if (issueId == null) return false;

		Integer val = issueVersions.get(issueId);
		if (val == null || version > val) {
			issueVersions.put(issueId, version);
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the issue id alone, matching hashCode, so objects for the same issue with
		// different titles or covers count as equal.
		if (o instanceof PdfDocument) {
			return mIssueId.equals(((PdfDocument)o).mIssueId);
		}

		return super.equals(o);
	}

	public PdfGroup findGroup() {
		if (App.get().getState() == null || App.get().getState().getIssuesModel() == null) {
			return null;
		}

		for (PdfGroup group : App.get().getState().getIssuesModel().getGroups()) {
			if (group.containsDocument(this)) return group;
		}

		return null;
	}

	public String getArchivesUrl() {
		String url = C.get.BASE_URL + "/issue/" + mProduct + "/" + mIssueId + "/" + getVersion() + "/archives";
		// Region parameters are added only for "SZ" structure. For example, two active regions a
		// and b append "?regionId=a&regionId=b".
		if (mStructure.equals("SZ")) {
			List<RegionModel.Region> regions = App.get().getState().getRegionModel().getActiveRegions();
			if (regions.size() > 0) {
				List<String> regionIds = new ArrayList<String>();
				for (RegionModel.Region region : regions) {
					String regionId = "regionId=" + region.getRegionId();
					regionIds.add(regionId);
				}
				url += "?" + TextUtils.join("&", regionIds);
			}
		}
		return url;
	}

	public String getCoverUrl(CoverType type) {
		String sizeKey = null;

		switch (type) {
			case MEDIUM:
				sizeKey = "medium";
				break;
			case SMALL:
				sizeKey = "small";
				break;
			case LARGE:
				sizeKey = "large";
				break;
		}

		String key = sizeKey;
		float density = App.get().getResources().getDisplayMetrics().density;
		String value = null;

		// On screens with density 2 or more, the "_highres" variant is tried first. If it is
		// missing or empty, the plain key is used.
		if (density >= 2) {
			key += "_highres";
			value = mCovers.get(key);
			if (value != null && value.length() > 0) return value;
		}

		value = mCovers.get(sizeKey);

		if (value != null && value.length() > 0) {
			return value;
		}

		return null;
	}

	public String getCoverVersion(CoverType type) {
		// Concatenates without separators, for example "2015-07" + 3 + "LARGE" gives
		// "2015-073LARGE", so the value changes whenever the issue's version rises.
		return mIssueId + getVersion() + type.toString();
	}

	public String getFiletype() {
		return mFiletype;
	}

	public String getIssueId() {
		return mIssueId;
	}


	public String getManifestUrl() {
		String url = C.get.BASE_URL + "/file/" + mProduct + "/" + mIssueId + "/" + getVersion() + "/manifest.xml";
		if (mStructure.equals("SZ")) {
			List<RegionModel.Region> regions = App.get().getState().getRegionModel().getActiveRegions();
			if (regions.size() > 0) {
				List<String> regionIds = new ArrayList<String>();
				for (RegionModel.Region region : regions) {
					String regionId = "regionId=" + region.getRegionId();
					regionIds.add(regionId);
				}
				url += "?" + TextUtils.join("&", regionIds);
			}
		}
		return url;
	}

	public String getName() {
		// Only the "SZ" product gets a title built from its date-shaped id; if the id doesn't
		// parse, the stored title is used.
		if (mProduct != null && mProduct.equals("SZ")) {
			String szTitle = formatSZTitleString(mIssueId);
			if (szTitle != null) {
				return szTitle;
			}
		}

		return mTitle;
	}

	public String getPreviewUrl() {
		return C.get.BASE_URL + "/public/issue/" + mProduct +
				"/" + mIssueId + "/" + getVersion() + "/preview";
	}

	public String getProduct() {
		return mProduct;
	}

	/**
	 * Tries, in order, a whole year-week id, a whole yyyy-mm-dd id, and then the text after the
	 * first dash, for example "x-2015-03-02" giving 2015-03-02. Only a success is cached, so an
	 * unparseable id is retried on every call. A null id throws inside the try blocks and ends in
	 * null.
	 */
	public Date getPublicationDate() {
		if (cachedPublicationDate != null) {
			return cachedPublicationDate;
		}

		try {
			if (Pattern.matches(SZM_ID_PATTERN, mIssueId)) {
				return cachedPublicationDate = weekFormat.parse(mIssueId);
			}
		}
		catch (Throwable e) {
			// ignore
		}

		try {
			if (Pattern.matches(SZ_ID_PATTERN, mIssueId)) {
				return cachedPublicationDate = isoDateFormat.parse(mIssueId);
			}
		}
		catch (Throwable e) {
			// ignore
		}

		try {
			int dash = mIssueId.indexOf("-");
			// A dash at index 0 is skipped, so the prefix must be at least one character.
			if (dash > 0) {
				String datePart = mIssueId.substring(dash + 1);
				if (Pattern.matches(SZ_ID_PATTERN, datePart)) {
					return cachedPublicationDate = isoDateFormat.parse(datePart);
				}
			}
		}
		catch (Throwable e) {
			// ignore
		}

		return null;
	}

	public AboProduct getSinglePurchaseProduct() {
		return mSingleProduct;
	}

	public String getStructure() {
		return mStructure;
	}

	public int getVersion() {
		Integer val = issueVersions.get(getIssueId());
		if (val != null) {
			return val;
		}
		else {
			// Issues never seen by updateVersion default to version 1.
			return 1;
		}
	}

	public String getVersionsUrl() {
		String url = C.get.BASE_URL + "/public/issue/" + mProduct + "/" + mIssueId + "/latestVersion";
		// Unlike the archives and manifest URLs, region parameters are added here for every
		// structure.
		List<RegionModel.Region> regions = App.get().getState().getRegionModel().getActiveRegions();
		if (regions.size() > 0) {
			List<String> regionIds = new ArrayList<String>();
			for (RegionModel.Region region : regions) {
				String regionId = "regionId=" + region.getRegionId();
				regionIds.add(regionId);
			}
			url += "?" + TextUtils.join("&", regionIds);
		}
		return url;
	}

	@Override
	public int hashCode() {
		// Uses the same issue id as equals, so equal objects hash alike; a null id gives the
		// constant 37000.
		int result = 37000;

		if (mIssueId != null) {
			result += mIssueId.hashCode();
		}


		return result;
	}

	public boolean isTypeHtml() {
		return mFiletype.equals(TYPE_HTML);
	}

	public boolean isTypePdf() {
		return mFiletype.equals(TYPE_PDF);
	}

	/**
	 * True only when an issue package exists, is ready, queued or downloading, has a known
	 * downloaded version (not -1), and that version differs from the version currently known for
	 * the issue.
	 */
	public boolean isUpdated() {
		DownloadPackage pkg = App.get().getIssuePackage(this);

		if (pkg != null && pkg instanceof IssuePackage) {
			int downloadedVersion = ((IssuePackage) pkg).getDownloadedVersion();
			if ((pkg.getStatus() == DownloadPackage.PackageStatus.READY || pkg.getStatus() == DownloadPackage.PackageStatus.DOWNLOAD_QUEUED
					|| pkg.getStatus() == DownloadPackage.PackageStatus.DOWNLOADING) && downloadedVersion != -1) {
				if (getVersion() != downloadedVersion) {
					return true;
				}
			}

		}
		return false;
	}

	public boolean needsUpdate() {
		return this.needsUpdateFlag;
	}

	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable {
		int version = in.readInt();
		// Only cache format 1 is read; older data raises the shared exception so the caller can
		// discard it.
		if (version != 1) {
			throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		}

		mIssueId = in.readUTF();
		mProduct = in.readUTF();
		mStructure = in.readUTF();
		mTitle = in.readUTF();
		mFiletype = in.readUTF();

		int issueVersion = in.readInt();
		updateVersion(mIssueId, issueVersion);

		// An int flag tells whether a single-purchase product follows, mirroring the 1/0 written
		// by p4pCacheSerialize.
		if (in.readInt() > 0) {
			mSingleProduct = new AboProduct(this);
			mSingleProduct.p4pCacheDeserialize(in);
		}
		else {
			mSingleProduct = null;
		}

		int coversCount =  in.readInt();
		String key;
		String value;
		mCovers.clear();
		for (int i = 0; i < coversCount; i++) {
			key = in.readUTF();
			value = in.readUTF();
			mCovers.put(key, value);
		}
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) throws Throwable {
		// The write order must stay identical to p4pCacheDeserialize. Changing the layout also
		// needs this number and the check there to change together.
		out.writeInt(1); // version

		out.writeUTF(mIssueId);
		out.writeUTF(mProduct);
		out.writeUTF(mStructure);
		out.writeUTF(mTitle);
		out.writeUTF(mFiletype);
		out.writeInt(getVersion());

		if (mSingleProduct != null) {
			out.writeInt(1);
			mSingleProduct.p4pCacheSerialize(out);
		}
		else {
			out.writeInt(0);
		}

		out.writeInt(mCovers.size());
		Map.Entry<String, String> entry;
		for (Map.Entry<String, String> string : mCovers.entrySet()) {
			entry = string;
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue());
		}
	}

	/**
	 * Asks the platform for the latest version at getVersionsUrl. A result of -1 or any exception
	 * leaves the stored version unchanged, and the return value is true only when a higher version
	 * was stored.
	 */
	public boolean performUpdateVersion() {
		boolean wasUpdated = false;
		try {
			String url = getVersionsUrl();
			int version = Platform.getVersionForDocument(url);

			if (version != -1) {
				wasUpdated = updateVersion(mIssueId, version);

			}
		}
		catch (Throwable e) {
			wasUpdated = false;
		}
		this.needsUpdateFlag = false;
		return wasUpdated;
	}

	public void setNeedsUpdate() {
		this.needsUpdateFlag = true;
	}

	public void setPublicationDate(Date date) {
		cachedPublicationDate = date;
	}

	@Override
	public String toString() {
		// Live builds fall back to the default Object text, so issue fields stay out of logs.
		if (C.IS_LIVE_BUILD) {
			return super.toString();
		}
		else {
			return "PdfDocument " +
					"[mIssueId=" + mIssueId +
					", mStructure=" + mStructure +
					", mProduct=" + mProduct +
					", mTitle=" + mTitle +
					", mVersion=" + getVersion() +
					", mFiletype=" + mFiletype +
					", mSingleProduct=" + mSingleProduct +
					", mCovers=" + mCovers.values() + "]";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The first int is a marker that CREATOR reads to pick the class. This class writes 0, and
		// CREATOR builds a PdfDemoDocument only when it reads 1.
		dest.writeInt(describeContents());

		dest.writeString(mIssueId);
		dest.writeString(mProduct);
		dest.writeString(mStructure);
		dest.writeString(mTitle);
		dest.writeString(mFiletype);
		dest.writeInt(getVersion());
		dest.writeParcelable(mSingleProduct, flags);
		dest.writeInt(mCovers.size());

		Map.Entry<String, String> entry;
		for(Map.Entry<String, String> entry2 : mCovers.entrySet()) {
			entry = entry2;
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
	}

	public static final Parcelable.Creator<PdfDocument> CREATOR = new Parcelable.Creator<PdfDocument>() {

		@Override
		public PdfDocument createFromParcel(Parcel parcel) {
			if(parcel.readInt() == 1)
				return new PdfDemoDocument(parcel);
			else
				return new PdfDocument(parcel);
		}

		@Override
		public PdfDocument[] newArray(int size) {
			return new PdfDocument[size];
		}

	};

	/**
	 * Expects the marker int to be consumed already by CREATOR, and reads the fields in the same
	 * order writeToParcel wrote them.
	 */
	PdfDocument(Parcel parcel) {
		needsUpdateFlag = false;

		mIssueId = parcel.readString();
		mProduct = parcel.readString();
		mStructure = parcel.readString();
		mTitle = parcel.readString();
		mFiletype = parcel.readString();

		int issueVersion = parcel.readInt();
		updateVersion(mIssueId, issueVersion);
		mSingleProduct = (AboProduct) parcel.readParcelable(AboProduct.class.getClassLoader());
		if (mSingleProduct != null) {
			// The product's back-reference to its owning document is not part of the parcel, so it
			// is restored here.
			mSingleProduct.mOwnerDocument = this;
		}

		int count = parcel.readInt();
		for(int i = 0; i < count; i++) {
			String size = parcel.readString();
			String href = parcel.readString();
			mCovers.put(size, href);
		}

	}

	/**
	 * This class always reports that content can be streamed.
	 */
	public boolean canStreamContent(){
		return true;
	}
}
