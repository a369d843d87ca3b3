/*
 * Converts strings to and from Base64 AES ciphertext under a caller-supplied raw key.
 * encryptString encrypts the UTF-8 bytes and Base64-encodes the result; decryptString reverses
 * those steps. genPaddedPass shapes arbitrary bytes into a 16, 24 or 32 byte key.
 */
package com.obnomex.util;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	
	
	/**
	 * Both methods use the same transformation name, so text from encryptString decrypts with
	 * decryptString under the same key.
	 */
	public static final String UTF8 = new String(new char[]{'u', 't', 'f', '-', '8'});
	public static final String AES = new String(new char[]{'A', 'E', 'S'});
	
	/**
	 * Returns null on any failure, such as bad Base64, a key of the wrong length or the wrong key.
	 */
	public static String decryptString(String json, byte[] pass){
		String dec;
		try {
			byte[] decoded = Base64.decode(json, Base64.DEFAULT);
			SecretKeySpec key = new SecretKeySpec(pass, AES);
			Cipher cipher = Cipher.getInstance(AES);
		    cipher.init(Cipher.DECRYPT_MODE, key);        
		    byte [] res = cipher.doFinal(decoded);
		    dec = new String(res, UTF8);
	    	 
		} catch (Throwable e) {
			dec=null;
		}
		return dec;
	}
	
	public static String encryptString(String json, byte[] pass){
		String enc;
		try {
			 SecretKeySpec key = new SecretKeySpec(pass, AES);
		      Cipher cipher = Cipher.getInstance(AES);
		      cipher.init(Cipher.ENCRYPT_MODE, key);
		      byte [] res = cipher.doFinal(json.getBytes(UTF8));
		      enc = Base64.encodeToString(res, Base64.DEFAULT);
	    	 
		} catch (Throwable e) {
			enc=null;
		}
		return enc;
	}
	
	/**
	 * Truncates to the largest key size the input exceeds: 40 bytes give 32, exactly 32 give 24,
	 * 20 give 16, and 10 bytes are copied into 16 zeroed bytes.
	 */
	public static byte[] genPaddedPass(byte[] pass) {
		byte [] pd;
		if (pass.length > 32) {
			pd = new byte[32];
			System.arraycopy(pass, 0, pd, 0, 32);
		} else if (pass.length > 24) {
			pd = new byte[24];
			System.arraycopy(pass, 0, pd, 0, 24);
		} else if (pass.length > 16) {
			pd = new byte[16];
			System.arraycopy(pass, 0, pd, 0, 16);
		} else {
			pd = new byte[16];
			Arrays.fill(pd, (byte)0);
			System.arraycopy(pass, 0, pd, 0, pass.length);		
		}
		return pd;
	}
	
}
