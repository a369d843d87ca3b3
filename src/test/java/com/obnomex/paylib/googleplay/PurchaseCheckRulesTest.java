/*
 * Tests the library's Base64 decoder and the purchase check. The first test decodes standard
 * vectors and rejects malformed input. The second signs purchase data with a fresh RSA key pair
 * and expects verifyPurchase to return false in each case tried.
 */
package com.obnomex.paylib.googleplay;

import android.app.Application;

import com.obnomex.paylib.PayLibConsts;
import com.obnomex.paylib.googleplay.util.Base64;
import com.obnomex.paylib.googleplay.util.Base64DecoderException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.Assert.*;

/**
 * Base64 as purchase data needs it, and the purchase check: a signature that can't be verified
 * is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseCheckRulesTest {

	@Test
	public void base64KnownVectors() throws Exception {
		// Pairs of plain text and its encoding, covering input lengths from zero to six, so every
		// padding case appears.
		String[][] v = {{"", ""}, {"f", "Zg=="}, {"fo", "Zm8="}, {"foo", "Zm9v"}, {"foob", "Zm9vYg=="},
				{"fooba", "Zm9vYmE="}, {"foobar", "Zm9vYmFy"}};
		for (String[] p : v)
			assertEquals(p[0], new String(Base64.decode(p[1]), StandardCharsets.US_ASCII));
		// The decoder must accept the characters + and / and ignore a trailing newline.
		assertArrayEquals(new byte[]{(byte) 0xfb, (byte) 0xff}, Base64.decode("+/8=\n"));
		// Each input is malformed in one way: a wrong length, a character outside the alphabet,
		// data after padding, or too much padding. Each must throw Base64DecoderException.
		for (String bad : new String[]{"Zm9", "Zm9v!", "Zg=a", "Z==="}) {
			try {
				Base64.decode(bad);
				fail(bad);
			} catch (Base64DecoderException expected) {
			}
		}
	}

	@Test
	public void purchaseSignatureIsRefused() throws Exception {
		// PayLibConsts.create() runs before the API object is built.
		PayLibConsts.create();
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String data = "{\"orderId\":\"GPA.1\",\"productId\":\"issue_1\",\"purchaseState\":0}";
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(data.getBytes());
		String sig = java.util.Base64.getEncoder().encodeToString(s.sign());
		String key = java.util.Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

		PayLibGooglePlayApi api = new PayLibGooglePlayApi(RuntimeEnvironment.getApplication(), key);
		// The assertions cover the generated key with its own signature, a null key and an empty
		// signature; all three must give false.
		assertFalse(api.verifyPurchase(key, data, sig));
		assertFalse(api.verifyPurchase(null, data, sig));
		assertFalse(api.verifyPurchase(key, data, ""));
	}
}
