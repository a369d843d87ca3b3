/*
 * Keeps the user's reading entitlements in encrypted storage: subscriptions, single-issue
 * purchases, raw store purchase records and issue ids granted locally. save writes each list as a
 * counted binary blob into its own slot through setBin and then persists through the parent, and
 * load reads the slots back in the same layouts. loadData must run first, because the single-issue
 * list stays null until then. hasDocAccess merges purchased issues, temporary in-memory filters,
 * local grants and demo documents. SSO state events rebuild the subscriptions, and a background
 * task asks the platform for issue access updates and reports each document to a listener.
 */
package com.obnomex.p4p.model;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Pair;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AboModel extends CryptedStorage implements DocAccessFilter, EvReceiver {
	/**
	 * Slot ids for getBin and setBin; each list lives in its own slot, so changing a value leaves
	 * data saved under the old id unread.
	 */
	private final static int SINGLE_PURCHASE_SET_ID = 1;
	private final static int ABO_SET_ID = 2;
	private final static int GOOGLE_PLAY_SET_ID = 3;
	private final static int LOCAL_DOC_ACCESS_SET_ID = 4;
    public static final String DBG_TAG = "AboModel";
	
	
	/**
	 * A subscription entitlement; both validity and document access depend only on state being
	 * ACTIVE, not on the dates.
	 */
	public static class AboItem extends Item
	{
		private String state;
		private Date start;
		private Date end;
		private String subscriptionLabel;
		private String subscriptionName;
		private String reference;
		private int flags = 0;
		
		public AboItem(String subscriptionName, String state, Date start, Date end) {
			this.subscriptionName = subscriptionName;
			this.state = state;
			this.start = start;
			this.end = end;
		}
		/**
		 * Matches on state, start and end (end may be null on both sides) but not on
		 * subscriptionName, so addSubscription treats subscriptions with equal state and dates as
		 * one; otherwise it falls back to Object identity.
		 */
		public boolean equals(Object obj) {
			if(obj instanceof AboItem) {
				AboItem other = (AboItem)obj;
				if(state != null && state.equals(other.state) && start != null && start.equals(other.start) &&
						(end == null && other.end == null || end != null && end.equals(other.end))) return true;
			}
			
			return super.equals(obj);
		}

		@Override
		public String getDescription() {
			// Dates print as yyyy.MM.dd, and the end date is appended after " - " only when a
			// start date exists; trim drops the trailing space left when only a label is appended.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			StringBuilder sb = new StringBuilder();
			if(subscriptionName != null) sb.append("16842784 ");
			if(subscriptionLabel != null) sb.append(subscriptionLabel + " ");
			if(start != null) {
				sb.append(sdf.format(start));
				if(end != null) sb.append(" - " + sdf.format(end));
			}
			
			return sb.toString().trim();
		}
		@Override
		public boolean hasDocAccess(PdfDocument doc) {
			return state != null && state.equals("ACTIVE") ;
					
		}
		protected boolean isValid() {
			return state != null && state.equals("ACTIVE");
		}
		/**
		 * Field order must match the DataInput constructor exactly; null dates are written as -1
		 * and null strings as the nUlL marker, while state has no marker and must be non-null
		 * here.
		 */
		public void serialize(DataOutput out) throws IOException
		{
			out.writeUTF(state);
			if(start != null) out.writeLong(start.getTime());
			else out.writeLong(-1);
			if(end != null) out.writeLong(end.getTime());
			else out.writeLong(-1);
			if(this.subscriptionName != null) out.writeUTF(this.subscriptionName); else out.writeUTF("nUlL");
			if(this.subscriptionLabel != null) out.writeUTF(this.subscriptionLabel); else out.writeUTF("nUlL");
			out.writeInt(this.flags);
			if(this.reference != null) out.writeUTF(this.reference); else out.writeUTF("nUlL");
		}
		/**
		 * Reads fields in the same order serialize writes them, turning -1 back into a null date
		 * and the nUlL marker back into null.
		 */
		public AboItem(DataInput in) throws IOException
		{
			state = in.readUTF();
			long s = in.readLong();
			if(s != -1) start = new Date(s);
			else start = null;
			
			s = in.readLong();
			if(s != -1) end = new Date(s);
			else end = null;
			
			subscriptionName = in.readUTF();
			if(subscriptionName.equals("nUlL")) subscriptionName = null;
			subscriptionLabel = in.readUTF();
			if(subscriptionLabel.equals("nUlL")) subscriptionLabel = null;
			flags = in.readInt();
			reference = in.readUTF();
			if(reference.equals("nUlL")) reference = null;
		}
	}
	
	/**
	 * A store purchase record: the purchase JSON and its signature, fields parsed from that JSON,
	 * and a synced flag that getUnsyncedItems and getRegisteredPurchase filter on and confirmSync
	 * sets.
	 */
	public static class GooglePlayItem
	{
		private String purchaseData;
		private String dataSignature;
		private String transactionId;
		private String originalStoreProduct;
		private String googlePlayToken;
		private String priceAmount;
		private String priceCurrency;
		
		private boolean synced = false;
		
		GooglePlayItem(String purchaseData, String dataSignature) {
			this.purchaseData = purchaseData;
			this.dataSignature = dataSignature;
			synced = false;
			parsePurchaseData();
		}
		/**
		 * A missing transactionId becomes an empty string and the other missing keys become null;
		 * malformed JSON is swallowed, leaving every parsed field unset.
		 */
		private void parsePurchaseData()
		{
			try {
				JSONObject jPurchaseData = new JSONObject(purchaseData);
				transactionId = jPurchaseData.optString("transactionId", "");
				googlePlayToken = jPurchaseData.optString("gpToken", null);
				originalStoreProduct = jPurchaseData.optString("originalStoreProductId", null);
				priceAmount = jPurchaseData.optString("priceAmount", null);
				priceCurrency = jPurchaseData.optString("priceCurrency", null);
			}catch(Exception e) { }
		}
		
		public String getDescription() {
			StringBuilder sb = new StringBuilder();
			if(originalStoreProduct != null) sb.append(originalStoreProduct + " ");
			if(transactionId != null) sb.append(transactionId);
			
			return sb.toString().trim();
		}
		public boolean equals(Object obj) {
			if(obj instanceof GooglePlayItem) {
				GooglePlayItem other = (GooglePlayItem)obj;
				if(purchaseData != null && purchaseData.equals(other.purchaseData) && dataSignature != null && dataSignature.equals(other.dataSignature)) return true;
			}
			
			return super.equals(obj);
		}
		
		/**
		 * Encodes the UTF-8 bytes of the purchase JSON with Base64.DEFAULT, which wraps lines; if
		 * encoding throws, the raw string is returned, and a null stays null.
		 */
		public String getPurchaseDataEncoded() {
			if(purchaseData != null) {
				try {
					return Base64.encodeToString(purchaseData.getBytes("UTF-8"), Base64.DEFAULT);
				}catch(Throwable t) {}
			}
			
			return purchaseData;
		}
		public String getPurchaseData() {
			return purchaseData;
		}
		
		public String getDataSignature() {
			return dataSignature;
		}
		
		protected String getGooglePlayToken() {
			return googlePlayToken;
		}
		protected String getPriceAmount() {
			return priceAmount;
		}
		protected String getPriceCurrency() {
			return priceCurrency;
		}
		protected String getOriginalStoreProduct() {
			return originalStoreProduct;
		}
		
		protected String getTransactionId() {
			return transactionId;
		}
		public void resetSync() {
			synced = false;
		}
		public void confirmSync() {
			synced = true;
		}
		/**
		 * The Ver2 marker lets the reader tell this layout from older records that began directly
		 * with the purchase data.
		 */
		protected void serialize(DataOutput out) throws IOException
		{
			out.writeUTF("Ver2");
			out.writeUTF(purchaseData);
			out.writeUTF(dataSignature);
			out.writeBoolean(synced);
		}
		/**
		 * A first string other than Ver2 is taken as the purchase data of the older layout; its
		 * stored synced flag is read to advance the stream and then overwritten, so such items
		 * show up in getUnsyncedItems again.
		 */
		GooglePlayItem(DataInput in) throws IOException
		{
			String tmp = in.readUTF();
			
			if(tmp.equals("Ver2")) {
				purchaseData = in.readUTF();
				dataSignature = in.readUTF();
				synced = in.readBoolean();
			}
			else {
				purchaseData = tmp;
				dataSignature = in.readUTF();
				synced = in.readBoolean();
				synced = false; // force resync
			}
				
			parsePurchaseData();
		}
	}
	
	/**
	 * A single-issue purchase identified by product and issue id.
	 */
	public static class DocItem extends Item
	{
		private String issueId;
		private String product;
		
		DocItem(String product, String issueId) {
			this.issueId = issueId;
			this.product = product;
		}
		
		public boolean equals(Object obj) {
			if(obj instanceof DocItem) {
				DocItem other = (DocItem)obj;
				if(product != null && product.equals(other.product) && issueId != null && issueId.equals(other.issueId)) return true;
			}
			
			return super.equals(obj);
		}
		
		public String getDescription() {
			StringBuilder sb = new StringBuilder();
			if(product != null) sb.append(product + " ");
			if(issueId != null) sb.append(issueId);
			
			return sb.toString().trim();
			
		}
		/**
		 * Both product and issue id must equal the document's, and both must be non-null here
		 * because equals is called on them.
		 */
		@Override
		public boolean hasDocAccess(PdfDocument doc) {
			return doc != null && product.equals(doc.getProduct()) && issueId.equals(doc.getIssueId());
		}
		protected boolean isValid() {
			return true;
		}
		/**
		 * Writes product then issueId, the order the DataInput constructor reads them.
		 */
		protected void serialize(DataOutput out) throws IOException
		{
			out.writeUTF(product);
			out.writeUTF(issueId);
		}
		DocItem(DataInput in) throws IOException
		{
			product = in.readUTF();
			issueId = in.readUTF();
		}
	}
	/**
	 * Common base for the entitlements returned by getAllAbos and getAllValidAbos; GooglePlayItem
	 * does not extend it.
	 */
	public static abstract class Item implements DocAccessFilter
	{
		public abstract String getDescription();
		protected abstract boolean isValid();
		protected abstract void serialize(DataOutput out) throws IOException;
	}

	
	
	private List<AboItem> mAbos = new ArrayList<>();
	/**
	 * Stays null until loadData creates it, so load, save, clear and the single-issue lookups
	 * depend on loadData having run first.
	 */
	private List<DocItem> mSingleDocs = null;
	private List<GooglePlayItem> mGooglePlayItems = new ArrayList<>();
	/**
	 * Matched by issue id alone with no product; addLocalDocAccess does not check for duplicates,
	 * and List.remove drops a single occurrence, so an id added twice needs two revokes.
	 */
	private List<String> mLocalSingleDocs = new ArrayList<>(); // issue ids accessible locally
	
	
	// tmp access
	private ArrayList<DocAccessFilter> mTmpAccessFilters = new ArrayList<>();
	
	/**
	 * Registers for SSO state events, which uiEvent handles.
	 */
	public AboModel(String prefSetId, byte[] userKey) {
		super(prefSetId, userKey);
		setHardwareEnc(false);
		
		
		EV.register("evSSOStateChanged", this);
	}

	/**
	 * If an equal item (same data and signature) exists, it is returned without saving; otherwise
	 * the new item is added unsynced, and null is returned when save fails, though the item stays
	 * in the list.
	 */
	public synchronized GooglePlayItem addGooglePlayItem(String purchaseData, String dataSignature) {
		GooglePlayItem item = new GooglePlayItem(purchaseData, dataSignature);
		int idx = mGooglePlayItems.indexOf(item);
		if(idx != -1) return mGooglePlayItems.get(idx);
		
		mGooglePlayItems.add(item);
		item.resetSync();
		return save() ? item : null;
	}
    
    public synchronized boolean addLocalDocAccess(PdfDocument doc)
    {
    	if(doc != null) {
    		mLocalSingleDocs.add(doc.getIssueId());
    		
    		return save();
    	}
    	return false;
    }
	
	/**
	 * With saveNow false, a caller can add many issues and save once at the end.
	 */
	public synchronized DocItem addSingleIssue(String product, String issueId, boolean saveNow) {
		DocItem item = new DocItem(product, issueId);
		int idx = mSingleDocs.indexOf(item);
		if(idx != -1) return mSingleDocs.get(idx);
		
		mSingleDocs.add(item);
		if(saveNow)
			return save() ? item : null;
		else
			return item;
	}
	
	/**
	 * Returns an existing equal item without saving; a failed save returns null but leaves the new
	 * item in the list.
	 */
	public synchronized AboItem addSubscription(String subscriptionName, String state, Date start, Date end) {
		AboItem item = new AboItem(subscriptionName, state, start, end);
		int idx = mAbos.indexOf(item);
		if(idx != -1) return mAbos.get(idx);
		
		mAbos.add(item);
		return save() ? item : null;
	}
	
	public boolean addTmpDocAccess(DocAccessFilter filter) {
		if(mTmpAccessFilters.contains(filter)) return false;
		
		mTmpAccessFilters.add(filter);
		return true;
	}
	
	@Override
	public void clear() {
		clearAbos();
		clearSingleDocs();
	}
	
	public synchronized void clearAbos() {
		mAbos.clear();
	}
	
	public synchronized void clearGooglePlay() {
		mGooglePlayItems.clear();
	}
	
	public synchronized void clearSingleDocs() {
		mSingleDocs.clear();
	}



	public void clearTmpAccessFilters() {
		mTmpAccessFilters.clear();
	}
	
	/**
	 * Subscriptions come first, then single docs, in a fresh list the caller may change.
	 */
	public synchronized List<Item> getAllAbos() {
		List<Item> result = new ArrayList<>();
		result.addAll(mAbos);
		result.addAll(mSingleDocs);
		
		return result;
	}
	
	/**
	 * Subscriptions pass only when ACTIVE, while single-issue items always pass.
	 */
	public synchronized List<Item> getAllValidAbos() {
		List<Item> result = new ArrayList<>();
		for(AboItem ai : mAbos) {
			if(ai.isValid())
				result.add(ai);
		}
			
		for(DocItem di : mSingleDocs) {
			if(di.isValid())
				result.add(di);
		}
					
		return result;
	}
	/**
	 * Returns the first synced item as a pair of Base64 purchase data and signature, or null when
	 * none is synced.
	 */
	public synchronized Pair<String, String> getRegisteredPurchase() {
		for(GooglePlayItem gpi : mGooglePlayItems) {
			if(gpi.synced) return new Pair<>(gpi.getPurchaseDataEncoded(), gpi.getDataSignature());
		}
		return null;
	}




	public synchronized List<GooglePlayItem> getUnsyncedItems() {
		List<GooglePlayItem> list = new ArrayList<>();
		for(GooglePlayItem item : mGooglePlayItems)
		{
			if(!item.synced) list.add(item);
		}
		
		return list;
	}
	
	/**
	 * Checks run in the order purchased, temporary, local, demo, and stop at the first that grants
	 * access.
	 */
	@Override
	public boolean hasDocAccess(PdfDocument doc) {
		if(doc == null) return false;
		
		return hasPurchasedDoc(doc)	|| hasTmpDocAccess(doc)	|| hasLocalDocAccess(doc) || hasDemoAccess(doc);
	}
	
	private boolean hasDemoAccess(PdfDocument doc) {
		return (doc instanceof PdfDemoDocument);
	}
	/**
	 * Needs a non-null doc; hasDocAccess checks for null before calling this.
	 */
	public boolean hasLocalDocAccess(PdfDocument doc) {
		return mLocalSingleDocs.contains(doc.getIssueId());
	}
	
	public synchronized boolean hasPurchasedDoc(PdfDocument doc) {
		for(DocItem di : mSingleDocs) {
			if(di.hasDocAccess(doc)) return true;
		}
		
		return false;
	}
	
	public boolean hasTmpDocAccess(PdfDocument doc) {
		for(DocAccessFilter daf : mTmpAccessFilters) {
			if(daf.hasDocAccess(doc)) return true;
		}
		
		return false;
	}
	
	/**
	 * Each slot holds an int count followed by that many records. Local ids have their own try, so
	 * a bad local blob does not block entitlements; in the second block an exception skips the
	 * remaining slots and returns false, keeping the items read so far.
	 */
	@Override
	public synchronized boolean load() {
		clear();
		if(!super.load()) return false;
		
		// local doc 
		try {
			byte[] data = this.getBin(LOCAL_DOC_ACCESS_SET_ID);
			if(data != null)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int size = in.readInt();
				for(int a = 0; a < size; a++)
				{
					String id = in.readUTF();
                    mLocalSingleDocs.add(id);
				}
			}
		}
		catch(Throwable t) {}

		// existing entitlements
		try {
			byte[] data = this.getBin(SINGLE_PURCHASE_SET_ID);
			if(data != null)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int size = in.readInt();
				for(int a = 0; a < size; a++)
				{
					DocItem val = new DocItem(in);
					mSingleDocs.add(val);
				}
			}
			data = this.getBin(ABO_SET_ID);
			
			if(data != null)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int size = in.readInt();
				for(int a = 0; a < size; a++)
				{
					AboItem val = new AboItem(in);
					mAbos.add(val);
				}
			}
			data = this.getBin(GOOGLE_PLAY_SET_ID);
			if(data != null)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int size = in.readInt();
				for(int a = 0; a < size; a++)
				{
					GooglePlayItem val = new GooglePlayItem(in);
					mGooglePlayItems.add(val);
				}
			}
			
			return true;
		}catch(Throwable t) {}
		
		return false;
	}
	
	/**
	 * A null list means not yet loaded; later calls do nothing, so reloading needs load directly.
	 */
	public synchronized void loadData() {
		if(mSingleDocs == null) {
			mSingleDocs = new ArrayList<>();
			load();
		}
	}	
	
	/**
	 * Dates use yyyy-MM-dd. optString returns an empty string for a missing key, which fails to
	 * parse and leaves that date null, so a missing end gives an open-ended subscription.
	 */
	public void parseSubscriptions(JSONObject obj) {
		if(obj == null) return;

		String subscriptionName = null;
		String state = null;
		String start = null;
		String end = null;

		subscriptionName = obj.optString("subscriptionName");
		state = obj.optString("state");
		start = obj.optString("start");
		end = obj.optString("end");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date dStart = null;
		Date dEnd = null;

		try {
			dStart = sdf.parse(start);
		} catch (ParseException e) {
		}

		try {
			dEnd = sdf.parse(end);
		} catch (ParseException e) {
		}
		addSubscription(subscriptionName, state, dStart, dEnd);
	}
	
	public boolean removeTmpDocAccess(DocAccessFilter filter) {
		return mTmpAccessFilters.remove(filter);
	}


	/**
	 * Saves only if the issue id was actually present.
	 */
	public synchronized boolean revokeLocalDocAccess(PdfDocument doc) {
	
		if(doc != null) {
			if(mLocalSingleDocs.remove(doc.getIssueId()))
				return save();
			
		}
		return false; 
	}
	/**
	 * Removes every document's id and then saves once, and only if something changed.
	 */
	public synchronized boolean revokeLocalDocAccess(Collection<PdfDocument> docs) {

		if(docs != null) {
			boolean changed = false;
			for(PdfDocument doc : docs)
				if(mLocalSingleDocs.remove(doc.getIssueId())) changed = true;

			if(changed) return save();

		}
		return false;
	}
	
	/**
	 * The local ids are written in a separate try, so a failure there is ignored. Any failure
	 * while writing the three entitlement slots returns false before super.save runs, and slots
	 * already set stay set.
	 */
	@Override
	public synchronized boolean save() {
		try {
			// local doc
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			out.writeInt(mLocalSingleDocs.size());
			for(String pdf : mLocalSingleDocs) {
				out.writeUTF(pdf);
			}
			
			setBin(LOCAL_DOC_ACCESS_SET_ID, bout.toByteArray());
		}catch(Throwable t) {}

		try {
			// entitlements
			ByteArrayOutputStream bSingleout = new ByteArrayOutputStream();
			DataOutputStream singleout = new DataOutputStream(bSingleout);
			singleout.writeInt(mSingleDocs.size());
			for(DocItem i : mSingleDocs)
				i.serialize(singleout);
			setBin(SINGLE_PURCHASE_SET_ID, bSingleout.toByteArray());
			
			
			ByteArrayOutputStream bout3 = new ByteArrayOutputStream();
			DataOutputStream out3 = new DataOutputStream(bout3);
			out3.writeInt(mAbos.size());
			for(AboItem i : mAbos)
				i.serialize(out3);
			setBin(ABO_SET_ID, bout3.toByteArray());
			
			ByteArrayOutputStream bout4 = new ByteArrayOutputStream();
			DataOutputStream out4 = new DataOutputStream(bout4);
			out4.writeInt(mGooglePlayItems.size());
			for(GooglePlayItem item : mGooglePlayItems)
				item.serialize(out4);
			setBin(GOOGLE_PLAY_SET_ID, bout4.toByteArray());
			
			
			return super.save();
		}catch(Throwable t) {}
		
		
		return false;
	}
	
	@Override
	public boolean uiEvent(String id, Object data) {
		if(id != null && id.equals("evSSOStateChanged")) {
			if(App.get().sso() != null) {
				this.clearAbos();
				this.parseSubscriptions(App.get().sso().getAboObject());
				this.save();
				
				if(data != null && data instanceof Boolean && ((Boolean)data).booleanValue())
					App.get().syncPaymentsToSSO(true); // force a transfer
			}
			return true;
		}
		
		return false;
	}
	public static interface DocumentUpdateAccessRightListener {
		public void accessRightUpdated(PdfDocument doc);
	}

	/**
	 * For each list, asks the platform for issue access, applies any non-empty response through
	 * setupProductAccess, and reports whether every document with an issue id appeared in the
	 * response.
	 */
	private class UpdateAccessRightTask extends AsyncTask<List<PdfDocument>, Pair<List<PdfDocument>, Boolean>, Boolean>
	{
		private DocumentUpdateAccessRightListener listener;

		private UpdateAccessRightTask(DocumentUpdateAccessRightListener lst) {
			this.listener = lst;
		}

		@Override
		protected Boolean doInBackground(List<PdfDocument>... lists) {
			if(lists == null) {
				return false;
			}

			boolean updated = false;
			for(List<PdfDocument> docs : lists)
			{
				try {

					// Null or empty lists are skipped without a progress report.
					if(!(docs != null && docs.size() > 0)) continue;

					List<Pair<String, String>> resp = null;
					try {
						// A failing request leaves resp null, so every document with an issue id
						// counts as not updated.
						resp = Platform.performUpdateIssueAccess(docs);

					}catch(Throwable t) {}

					if(resp != null && resp.size() > 0) // received valid update => do apply
					{
						App.get().setupProductAccess(App.get().getState(), resp, false);
					}

					boolean allDocsUpdated = true;
					Iterator<PdfDocument> it = docs.iterator();
					while(it.hasNext()) {
						PdfDocument doc = it.next();
						if(doc.getIssueId() != null) {
							// look for the issue in the response
							boolean found = false;
							if(resp != null)
								for(Pair<String, String> nfo : resp) {
									// Response entries match a document when their first value
									// equals its issue id, ignoring case.
									if(nfo.first != null && nfo.first.equalsIgnoreCase(doc.getIssueId())) {
										found = true;
										break;
									}
								}

							if(!found) allDocsUpdated = false;
						}
					}

					// The listener is later called for every document of this list, whether or not
					// all were updated.
					publishProgress(new Pair<>(docs, allDocsUpdated));
					// The task result is true if at least one list was fully updated.
					updated |= allDocsUpdated;
				}catch(Throwable t) {}
			}


			return updated;
		}

		@SafeVarargs
        @Override
		protected final void onProgressUpdate(Pair<List<PdfDocument>, Boolean>... values) {
			super.onProgressUpdate(values);

			if(values != null && listener != null)
				for(Pair<List<PdfDocument>, Boolean> p : values)
				{
					if(p.first != null)
						for(PdfDocument d : p.first) {
							listener.accessRightUpdated(d);
						}
				}
		}
	}


	/**
	 * Returns false without starting a task for a null or empty list; the thread pool executor
	 * lets several updates run at once.
	 */
	public boolean updateAccessRight(List<PdfDocument> docs, DocumentUpdateAccessRightListener listener) {
        if (docs != null && docs.size() > 0) {
            new UpdateAccessRightTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, docs);
            return true;
        }

		return false;
    }
}
