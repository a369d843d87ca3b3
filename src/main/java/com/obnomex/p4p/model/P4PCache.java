/*
 * Keeps the app's downloaded models and their last-update times in a cache backed by
 * CryptedStorage, with one process-wide instance created by init and fetched by get. Each model
 * type owns a pair of int keys: a DATA key whose binary slot holds the serialized model, and an
 * UPDATE key whose string slot holds its timestamp formatted by dateFormat. Getters first check
 * the in-memory maps and otherwise decode the stored bytes, while put only changes memory and the
 * date strings; models reach the binary slots only when save serializes them. load must run before
 * the date getters return anything but null.
 */
package com.obnomex.p4p.model;

import android.util.Log;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class P4PCache extends CryptedStorage
{
	public static final boolean DBG = false;
	
	/**
	 * Contract for anything put into the cache: p4pCacheDeserialize must read fields in exactly
	 * the order p4pCacheSerialize wrote them, since the stored bytes carry no field names.
	 */
	public interface P4PCacheable
	{
		public void p4pCacheSerialize(DataOutput out) throws Throwable;
		public void p4pCacheDeserialize(DataInput in) throws Throwable;
	}
	
	/**
	 * A single shared exception instance whose message marks cached data as having an older
	 * layout.
	 */
	public static final Throwable CACHED_OLD_STRUCTURE_EX=new IllegalArgumentException("cached data in older version");

	public static final String TAG=P4PCache.class.getSimpleName();
	
	/**
	 * Stays null until init runs, so get returns null before then; calling init again replaces the
	 * instance and drops anything held only in memory.
	 */
	private static P4PCache instance=null;
	
	public static P4PCache get()
	{
		return instance;
	}
	
	public static void init(String name, byte[] key)
	{
		instance = new P4PCache(name, key);
	}
	
	/**
	 * Marks {@link AdsModel} as data to store.
	 */
	public static final int		ADS_JSON_DATA			= 18;
	/**
	 * Marks {@link Date} as timestamp of {@link AdsModel}
	 */
	public static final int		ADS_JSON_UPDATE			= 19;
	/**
	 * Marks {@link ForcedUpdateModel} as an object to store
	 */
	public static final int		FORCED_UPDATE_JSON_DATA = 14;
	/**
	 * Marks {@link Date} as timestamp of {@link ForcedUpdateModel}
	 */
	public static final int		FORCED_UPDATE_JSON_UPDATE = 15;
	/**
	 * Marks {@link HelloMessageModel} as data to store
	 */
	public static final int		HELLO_MESSAGE_JSON_DATA = 16;
	/**
	 * Marks {@link Date} as timestamp of {@link HelloMessageModel}
	 */
	public static final int		HELLO_MESSAGE_JSON_UPDATE = 17;
	/**
	 * This marks {@link IssuesModel} as an object to store
	 */
	public static final int 	ISSUES_JSON_DATA		= 2;
	/**
	 * This marks {@link Date} as the last update of {@link IssuesModel}
	 */
	public static final int 	ISSUES_JSON_UPDATE		= 3;
	
	/**
	 * This marks {@link KioskModel} as an object to store
	 */
	public static final int 	KIOSK_JSON_DATA			= 4;
	/**
	 * This marks {@link Date} as the last update of {@link KioskModel}
	 */
	public static final int 	KIOSK_JSON_UPDATE		= 5;
	/**
	 * This marks {@link RegionModel} as an object to store
	 */
	public static final int 	REGIONS_JSON_DATA		= 6;
	/**
	 * This marks {@link Date} as the last update of {@link RegionModel}
	 */
	public static final int 	REGIONS_JSON_UPDATE		= 7;
	/**
	 * This marks {@link String} as the server version for which this is cached for
	 */
	public static final int		SERVER_VERSION_JSON_DATA= 8;
	/**
	 * This marks {@link Date} as the last update of {@link String} of server version
	 */
	public static final int 	SERVER_VERSION_JSON_UPDATE= 9;
	/**
	 * This marks {@link SubscriptionModel} as an object to store
	 */
	public static final int 	SUBSCRIPTIONS_JSON_DATA	= 12;
	/**
	 * This marks {@link Date} as the last update of {@link SubscriptionModel}
	 */
	public static final int 	SUBSCRIPTIONS_JSON_UPDATE= 13;
	
	/**
	 * Decoded or freshly put models keyed by their DATA constant; save writes every entry here
	 * back to storage, so this map is the source of truth for unsaved changes.
	 */
	private SparseArray<P4PCacheable> models=new SparseArray<P4PCacheable>();
	/**
	 * In-memory strings keyed by constant; only SERVER_VERSION_JSON_DATA is put here, and save
	 * copies every entry to the string slots.
	 */
	private SparseArray<String> strings=new SparseArray<String>();
	/**
	 * Second precision only, so a date written and read back loses its milliseconds, for example
	 * 12:00:00.750 returns as 12:00:00.000.
	 */
	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private Date issuesUpdate;
	private Date regionsUpdate;
	private Date kioskUpdate;
	private Date serverVersionUpdate;
	private Date subscriptionConfigurationUpdate;
	private Date forcedUpdate;
	private Date helloMessageUpdate;
	private Date adsUpdate;

	private boolean loaded = false;
	
	/**
	 * The storage name handed to the superclass is the MD5 of name, not name itself, so the same
	 * name always maps to the same store.
	 */
	protected P4PCache(String name, byte[] key)
	{
		super(App.get().getApplicationContext(), Settings.calculateMD5(name), key);
	}	
	
	@Override
	public void clear() {
		
		models.clear();
		strings.clear();
		
		putIssuesUpdate(null);
		setRegionsUpdate(null);
		setKioskUpdate(null);
		setServerVersionUpdate(null);
		setSubscriptionConfigurationUpdate(null);
		setForcedUpdate(null);
		setHelloMessageUpdate(null);
		setAdsUpdate(null);
		
		// superclass
		super.clear();
	}

	/**
	 * Passing null is the reset path: formatting null throws, the catch sets the field to epoch 0
	 * and unsets the stored string. The other private setters below follow the same pattern for
	 * their own keys.
	 */
	private void setAdsUpdate(Date newdate) {
		
		try
		{
			adsUpdate = newdate;
			setString(ADS_JSON_UPDATE, dateFormat.format(newdate));
		}
		catch (Exception x)
		{
			// Epoch 0 is the same value load uses for a missing or unreadable date, so a reset and
			// a never-written date look alike to callers.
			adsUpdate = new Date(0L);
			unsetString(ADS_JSON_UPDATE);
		}
	}
	
	private void setForcedUpdate(Date newdate) {
		
		try
		{
			forcedUpdate = newdate;
			setString(FORCED_UPDATE_JSON_UPDATE, dateFormat.format(newdate));
		}
		catch (Exception x)
		{
			forcedUpdate = new Date(0L);
			unsetString(FORCED_UPDATE_JSON_UPDATE);
		}
	}

	private void setHelloMessageUpdate(Date setdate) {

		try
		{
			helloMessageUpdate = setdate;
			setString(HELLO_MESSAGE_JSON_UPDATE, dateFormat.format(setdate));
		}
		catch (Exception x)
		{
			helloMessageUpdate = new Date(0L);
			unsetString(HELLO_MESSAGE_JSON_UPDATE);
		}
	}

	private void setKioskUpdate(Date newdate)
	{
		try
		{
			kioskUpdate = newdate;
			setString(KIOSK_JSON_UPDATE, dateFormat.format(newdate));
		}
		catch (Exception x)
		{
			kioskUpdate = new Date(0L);
			unsetString(KIOSK_JSON_UPDATE);
		}
	}

	private void setRegionsUpdate(Date newdate)
	{
		try
		{
			regionsUpdate = newdate;
			setString(REGIONS_JSON_UPDATE, dateFormat.format(newdate));
		}
		catch (Exception x)
		{
			regionsUpdate = new Date(0L);
			unsetString(REGIONS_JSON_UPDATE);
		}
	}

	private void setServerVersionUpdate(Date newdate)
	{
		try
		{
			serverVersionUpdate = newdate;
			setString(SERVER_VERSION_JSON_UPDATE, dateFormat.format(newdate));
		}
		catch (Exception x)
		{
			serverVersionUpdate = new Date(0L);
			unsetString(SERVER_VERSION_JSON_UPDATE);
		}
	}
	
	private void setSubscriptionConfigurationUpdate(Date newdate)
	{
		try
		{
			subscriptionConfigurationUpdate = newdate;
			setString(SUBSCRIPTIONS_JSON_UPDATE, dateFormat.format(newdate));
		}
		catch (Exception x)
		{
			subscriptionConfigurationUpdate = new Date(0L);
			unsetString(SUBSCRIPTIONS_JSON_UPDATE);
		}
	}

	
	/**
	 * Returns the in-memory model if present; otherwise decodes it from the ADS_JSON_DATA binary
	 * slot and caches it, or returns null when that slot yields no stream.
	 */
	public AdsModel getAdsModel()
	{
		AdsModel retval = (AdsModel) models.get(ADS_JSON_DATA);
		if (retval != null)
			return retval;

		try
		{
			DataInputStream dis = getBinAsStream(ADS_JSON_DATA);
			if (dis != null)
			{
				retval = new AdsModel();
				retval.p4pCacheDeserialize(dis);
				models.put(ADS_JSON_DATA, retval);
			}
		}
		catch (Throwable t) {
			
			if (DBG) {
				
				t.printStackTrace();
			}
			else {
				// if delivered cached data no longer decodable, just unset, then will be downloaded next time
				unsetBin(ADS_JSON_DATA);
				setAdsUpdate(null);
				retval = null;

			}
		}

		return retval;
	}

	public Date getAdsUpdate()
	{
		return adsUpdate;
	}
	
	public ForcedUpdateModel getForcedUpdate()
	{
		ForcedUpdateModel retval = (ForcedUpdateModel) models.get(FORCED_UPDATE_JSON_DATA);
		if (retval != null)
			return retval;

		try
		{
			DataInputStream dis = getBinAsStream(FORCED_UPDATE_JSON_DATA);
			if (dis != null)
			{
				retval = new ForcedUpdateModel();
				retval.p4pCacheDeserialize(dis);
				models.put(FORCED_UPDATE_JSON_DATA, retval);
			}
		}
		catch (Throwable t) {

			if (DBG) {

				t.printStackTrace();
			}
			else {
				// if delivered cached data no longer decodable, just unset, then will be downloaded next time
				unsetBin(FORCED_UPDATE_JSON_DATA);
				setForcedUpdate(null);
				retval = null;

			}
		}

		return retval;
	}

	public Date getForcedUpdateDate()
	{
		return forcedUpdate;
	}

	
	public HelloMessageModel getHelloMessageModel()
	{
		HelloMessageModel retval = (HelloMessageModel) models.get(HELLO_MESSAGE_JSON_DATA);
		if (retval != null)
			return retval;

		try
		{
			DataInputStream dis = getBinAsStream(HELLO_MESSAGE_JSON_DATA);
			if (dis != null)
			{
				retval = new HelloMessageModel();
				retval.p4pCacheDeserialize(dis);
				models.put(HELLO_MESSAGE_JSON_DATA, retval);
			}
		}
		catch (Throwable t) {

			if (DBG) {

				t.printStackTrace();
			}
			else {
				// if delivered cached data no longer decodable, just unset, then will be downloaded next time
				unsetBin(HELLO_MESSAGE_JSON_DATA);
				setHelloMessageUpdate(null);
				retval = null;

			}
		}

		return retval;
	}

	public Date getHelloMessageUpdate()
	{
		return helloMessageUpdate;
	}

	/**
	 * Same memory-then-storage lookup as getAdsModel, using putIssuesUpdate for the reset because
	 * issues have a public date setter.
	 */
	public IssuesModel getIssuesModel()
	{
		IssuesModel retval = (IssuesModel) models.get(ISSUES_JSON_DATA);
		if (retval != null)
			return retval;

		try
		{
			DataInputStream dis = getBinAsStream(ISSUES_JSON_DATA);
			if (dis != null)
			{
				retval = new IssuesModel();
				retval.p4pCacheDeserialize(dis);
				models.put(ISSUES_JSON_DATA, retval);
			}
		}
		catch (Throwable t) {
			
			if (DBG) {
				
				t.printStackTrace();
			}
			else {
				// if delivered cached data no longer decodable, just unset, then will be downloaded next time
				unsetBin(ISSUES_JSON_DATA);
				putIssuesUpdate(null);
				retval = null;
			}
		}

		return retval;
	}

	public Date getIssuesUpdateDate()
	{
		return issuesUpdate;
	}

	public KioskModel getKioskModel()
	{
		KioskModel retval = (KioskModel) models.get(KIOSK_JSON_DATA);
		if (retval != null)
			return retval;

		try
		{
			DataInputStream dis = getBinAsStream(KIOSK_JSON_DATA);
			if (dis != null)
			{
				retval = new KioskModel();
				retval.p4pCacheDeserialize(dis);
				models.put(KIOSK_JSON_DATA, retval);
			}
		}
		catch (Throwable t) {
			
			if (DBG) {
				
				t.printStackTrace();
			}
			else {
				// if delivered cached data no longer decodable, just unset, then will be downloaded next time
				unsetBin(KIOSK_JSON_DATA);
				setKioskUpdate(null);
				retval = null;

			}
		}

		return retval;
	}

	public Date getKioskUpdate()
	{
		return kioskUpdate;
	}


	/**
	 * Unlike the other model getters, runs loadActiveRegions after decoding and before caching, so
	 * an exception there takes the same reset path as a decode failure.
	 */
	public RegionModel getRegionModel()
	{
		RegionModel retval = (RegionModel) models.get(REGIONS_JSON_DATA);
		if (retval != null)
			return retval;

		try
		{
			DataInputStream dis = getBinAsStream(REGIONS_JSON_DATA);
			if (dis != null)
			{
				retval = new RegionModel();
				retval.p4pCacheDeserialize(dis);
				retval.loadActiveRegions();
				models.put(REGIONS_JSON_DATA, retval);
			}
		}
		catch (Throwable t) {
			
			if (DBG) {
				
				t.printStackTrace();
			}
			else {
				// if delivered cached data no longer decodable, just unset, then will be downloaded next time
				unsetBin(REGIONS_JSON_DATA);
				setRegionsUpdate(null);
				retval = null;

			}
		}
		
		return retval;
	}

	public Date getRegionsUpdateDate()
	{
		return regionsUpdate;
	}

	/**
	 * Reads from strings first, then from the stored string slot; only a non-null stored value is
	 * copied into memory, so a missing version is looked up again on every call.
	 */
	public String getServerVersion()
	{
		String retval = strings.get(SERVER_VERSION_JSON_DATA);
		if (retval != null)
			return retval;

		try
		{
			retval = getString(SERVER_VERSION_JSON_DATA);
			if (retval != null)
				strings.put(SERVER_VERSION_JSON_DATA, retval);
		}
		catch (Throwable t) {
			
			if (DBG) {
				
				t.printStackTrace();
			}
			else {
				// if delivered cached data no longer decodable, just unset, then will be downloaded next time
				putServerVersion(null, null);
				retval = null;

			}
		}

		return retval;
	}
	
	public Date getServerVersionUpdateDate() {
		return serverVersionUpdate;
	}

	public Date getSubscriptionConfigurationUpdate()
	{
		return subscriptionConfigurationUpdate;
	}

	public SubscriptionModel getSubscriptionModel()
	{
		SubscriptionModel retval = (SubscriptionModel) models.get(SUBSCRIPTIONS_JSON_DATA);
		if (retval != null)
			return retval;

		try
		{
			DataInputStream dis = getBinAsStream(SUBSCRIPTIONS_JSON_DATA);
			if (dis != null)
			{
				retval = new SubscriptionModel();
				retval.p4pCacheDeserialize(dis);
				models.put(SUBSCRIPTIONS_JSON_DATA, retval);
			}
		}
		catch (Throwable t) {
			
			if (DBG) {
				
				t.printStackTrace();
			}
			else {
				// if delivered cached data no longer decodable, just unset, then will be downloaded next time
				unsetBin(SUBSCRIPTIONS_JSON_DATA);
				setSubscriptionConfigurationUpdate(null);
				retval = null;

			}
		}

		return retval;
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	@Override
	public synchronized boolean load()
	{
		boolean retval;
		
		long ms = System.currentTimeMillis();
		
		retval = super.load();
		
		// load dates
		try
		{
			issuesUpdate = dateFormat.parse(getString(ISSUES_JSON_UPDATE));
		}
		catch (Throwable t)
		{
			issuesUpdate = new Date(0L);
		}

		try
		{
			regionsUpdate = dateFormat.parse(getString(REGIONS_JSON_UPDATE));
		}
		catch (Throwable t)
		{
			regionsUpdate = new Date(0L);
		}
		
		try
		{
			kioskUpdate = dateFormat.parse(getString(KIOSK_JSON_UPDATE));
		}
		catch (Throwable t)
		{
			kioskUpdate = new Date(0L);
		}
		
		try
		{
			serverVersionUpdate = dateFormat.parse(getString(SERVER_VERSION_JSON_UPDATE));
		}
		catch (Throwable t)
		{
			serverVersionUpdate = new Date(0L);
		}
		
		try
		{
			subscriptionConfigurationUpdate = dateFormat.parse(getString(SUBSCRIPTIONS_JSON_UPDATE));
		}
		catch (Throwable t)
		{
			subscriptionConfigurationUpdate = new Date(0L);
		}
		
		try
		{
			forcedUpdate = dateFormat.parse(getString(FORCED_UPDATE_JSON_UPDATE));
		}
		catch (Throwable t)
		{
			forcedUpdate = new Date(0L);
		}
		
		try
		{
			helloMessageUpdate = dateFormat.parse(getString(HELLO_MESSAGE_JSON_UPDATE));
		}
		catch (Throwable t)
		{
			helloMessageUpdate = new Date(0L);
		}
		
		try
		{
			adsUpdate = dateFormat.parse(getString(ADS_JSON_UPDATE));
		}
		catch (Throwable t)
		{
			adsUpdate = new Date(0L);
		}
		
		// Set even when super.load returned false, so isLoaded reports that this method ran, not
		// that stored data was found.
		loaded = true;
		
		if (DBG)
		{
			ms = System.currentTimeMillis() - ms;
			Log.e(TAG, "P4PCache random file access complete  " + ms + "ms");
		}
		return retval;
	}
	
	/**
	 * Dispatches on the runtime type to pick the DATA key and date setter; an object of any other
	 * type is ignored without error. Passing a null date stores the model but resets its timestamp
	 * to epoch 0.
	 */
	public void put(P4PCacheable cacheable,Date date) {
		
		if (cacheable instanceof IssuesModel) {
			
			models.put(ISSUES_JSON_DATA,cacheable);
			putIssuesUpdate(date);
		}
		else if (cacheable instanceof KioskModel) {

			models.put(KIOSK_JSON_DATA,cacheable);
			setKioskUpdate(date);
		}
		else if (cacheable instanceof RegionModel) {

			models.put(REGIONS_JSON_DATA,cacheable);
			setRegionsUpdate(date);
		}
		else if (cacheable instanceof ForcedUpdateModel) {

			models.put(FORCED_UPDATE_JSON_DATA,cacheable);
			setForcedUpdate(date);
		}
		else if (cacheable instanceof SubscriptionModel) {

			models.put(SUBSCRIPTIONS_JSON_DATA,cacheable);
			setSubscriptionConfigurationUpdate(date);
		}
		else if (cacheable instanceof HelloMessageModel) {

			models.put(HELLO_MESSAGE_JSON_DATA,cacheable);
			setHelloMessageUpdate(date);
		}
 		else if (cacheable instanceof AdsModel) {

			models.put(ADS_JSON_DATA,cacheable);
			setAdsUpdate(date);
		}
	}
	
	public void putIssuesUpdate(Date newdate)
	{
		try
		{
			issuesUpdate = newdate;
			setString(ISSUES_JSON_UPDATE, dateFormat.format(newdate));
		}
		catch (Exception x)
		{
			issuesUpdate = new Date(0L);
			unsetString(ISSUES_JSON_UPDATE);
		}
	}
	
	/**
	 * Only changes memory and the date string; the version string reaches storage when save copies
	 * strings.
	 */
	public void putServerVersion(String version, Date startupDate)
	{
		strings.put(SERVER_VERSION_JSON_DATA, version);
		setServerVersionUpdate(startupDate);
	}
	
	@Override
	public synchronized boolean save()
	{
		try
		{
			long ms = System.currentTimeMillis();

			for (int i = 0; i < models.size(); i++)
			{
				P4PCacheable cacheable=models.valueAt(i);
				int key = models.keyAt(i);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// Each model gets a fresh stream, so one slot's bytes never include another
				// model's data.
				cacheable.p4pCacheSerialize(dos);
				
				setBin(key, bos.toByteArray());
			}
			
			// store simple data
			for (int i = 0; i < strings.size(); i++)
			{
				String stringToStore = strings.valueAt(i);
				setString(strings.keyAt(i), stringToStore);
			}
			
			boolean retval = super.save();
			if (DBG)
			{
				ms = System.currentTimeMillis() - ms;
				Log.e(TAG, "P4PCache random file access complete " + ms + "ms");
			}
			return retval;
		}
		catch (Throwable t)
		{
			// Any Throwable returns false, but setBin and setString calls made before the failure
			// are not undone.
			if (DBG)
				t.printStackTrace();
		}
		return false;
	}

}
