/*
 * Keeps three in-memory maps of strings, byte arrays and booleans keyed by int ids, and persists
 * them together as one encrypted JSON object with sections s, b and z. Setters change only memory;
 * nothing reaches disk until save(), and a successful load() replaces the maps with the file's
 * content. Every method touching the maps is synchronized on the instance, directly or through
 * clearSlots.
 */
package com.obnomex.util;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Key/value store of strings, binaries and booleans under int ids, kept in one file that is
 * encrypted with the given key (CryptoUtil). load() reads the file, save() writes every slot.
 */
public class CryptedStorage {

	private final File mFile;
	private final byte[] mKey;
	private final HashMap<Integer, String> mStrings = new HashMap<>();
	private final HashMap<Integer, byte[]> mBins = new HashMap<>();
	private final HashMap<Integer, Boolean> mBools = new HashMap<>();

	public CryptedStorage(Context a_Ctx, String a_FileName, byte[] a_Key) {
		this(new File(a_Ctx.getFilesDir(), a_FileName).getAbsolutePath(), a_Key);
	}

	public CryptedStorage(String a_Path, byte[] a_Key) {
		mFile = new File(a_Path);
		// The key goes through CryptoUtil.genPaddedPass once here, and that result is used for
		// both load and save.
		mKey = CryptoUtil.genPaddedPass(a_Key);
	}

	/**
	 * False when the file is missing or can't be decrypted with this key; the slots then stay as
	 * they were.
	 */
	public synchronized boolean load() {
		try {
			if (!mFile.exists()) return false;
			String json = CryptoUtil.decryptString(TextUtils.loadTextFile(mFile), mKey);
			if (json == null) return false;
			JSONObject o = new JSONObject(json);
			// All three sections are fetched before clearSlots, so a file lacking one returns
			// false and leaves the slots as they were.
			JSONObject s = o.getJSONObject("s"), b = o.getJSONObject("b"), z = o.getJSONObject("z");
			clearSlots();
			for (Iterator<String> it = s.keys(); it.hasNext(); ) {
				String k = it.next();
				// JSON keys are the decimal ids, e.g. "7" back to 7.
				mStrings.put(Integer.valueOf(k), s.getString(k));
			}
			for (Iterator<String> it = b.keys(); it.hasNext(); ) {
				String k = it.next();
				// NO_WRAP matches save, which stores each binary as one Base64 line.
				mBins.put(Integer.valueOf(k), Base64.decode(b.getString(k), Base64.NO_WRAP));
			}
			for (Iterator<String> it = z.keys(); it.hasNext(); ) {
				String k = it.next();
				mBools.put(Integer.valueOf(k), z.getBoolean(k));
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public synchronized boolean save() {
		try {
			JSONObject s = new JSONObject(), b = new JSONObject(), z = new JSONObject();
			for (Map.Entry<Integer, String> e : mStrings.entrySet())
				s.put(e.getKey().toString(), e.getValue());
			for (Map.Entry<Integer, byte[]> e : mBins.entrySet())
				b.put(e.getKey().toString(), Base64.encodeToString(e.getValue(), Base64.NO_WRAP));
			for (Map.Entry<Integer, Boolean> e : mBools.entrySet())
				z.put(e.getKey().toString(), e.getValue().booleanValue());
			// Layout: {"s":{"7":"text"},"b":{"3":"Base64 text"},"z":{"1":true}}, encrypted as a
			// whole; a null result from the encryption fails the save before any file is touched.
			String enc = CryptoUtil.encryptString(new JSONObject().put("s", s).put("b", b).put("z", z).toString(), mKey);
			if (enc == null) return false;
			File dir = mFile.getAbsoluteFile().getParentFile();
			dir.mkdirs();
			// Written to a .tmp sibling first and then renamed over the file, so the old file
			// stays until the new content is fully written; the result is whatever renameTo
			// reports.
			File tmp = new File(dir, mFile.getName() + ".tmp");
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(enc.getBytes(CryptoUtil.UTF8));
			} finally {
				out.close();
			}
			return tmp.renameTo(mFile);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Empties every slot in memory; save() then writes the empty store.
	 */
	public void clear() {
		clearSlots();
	}

	private synchronized void clearSlots() {
		mStrings.clear();
		mBins.clear();
		mBools.clear();
	}

	public synchronized boolean isEmpty() {
		// Also true after loading a file whose sections are all empty.
		return mStrings.isEmpty() && mBins.isEmpty() && mBools.isEmpty();
	}

	public void setHardwareEnc(boolean a_HardwareEnc) {
		// the store always encrypts with the key it is given
	}

	public synchronized String getString(int a_Id) {
		return mStrings.get(a_Id);
	}

	public synchronized String getString(int a_Id, String a_Default) {
		String s = mStrings.get(a_Id);
		return s != null ? s : a_Default;
	}

	public synchronized void setString(int a_Id, String a_Value) {
		// A null value removes the slot, so getString then returns null or the default.
		if (a_Value == null) mStrings.remove(a_Id);
		else mStrings.put(a_Id, a_Value);
	}

	public synchronized void unsetString(int a_Id) {
		mStrings.remove(a_Id);
	}

	public synchronized boolean isSetString(int a_Id) {
		return mStrings.containsKey(a_Id);
	}

	public synchronized byte[] getBin(int a_Id) {
		return mBins.get(a_Id);
	}

	public synchronized DataInputStream getBinAsStream(int a_Id) {
		byte[] b = mBins.get(a_Id);
		// A new stream over the stored bytes; null when the slot is empty.
		return b != null ? new DataInputStream(new ByteArrayInputStream(b)) : null;
	}

	public synchronized void setBin(int a_Id, byte[] a_Value) {
		// As with strings, null removes the binary.
		if (a_Value == null) mBins.remove(a_Id);
		else mBins.put(a_Id, a_Value);
	}

	public synchronized void unsetBin(int a_Id) {
		mBins.remove(a_Id);
	}

	public synchronized boolean getBool(int a_Id, boolean a_Default) {
		Boolean b = mBools.get(a_Id);
		return b != null ? b : a_Default;
	}

	public synchronized void setBool(int a_Id, boolean a_Value) {
		mBools.put(a_Id, a_Value);
	}
}
