package com.obnomex.paylib.googleplay.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 decoding (RFC 4648, standard alphabet) of purchase data and signatures. Whitespace is
 * skipped; any other character outside the alphabet, or a bad length or padding, fails.
 */
public class Base64 {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static byte[] decode(String a_Text) throws Base64DecoderException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(a_Text.length() * 3 / 4);
		int bits = 0, count = 0, pad = 0;
		for (int i = 0; i < a_Text.length(); i++) {
			char c = a_Text.charAt(i);
			if (Character.isWhitespace(c))
				continue;
			if (c == '=') {
				pad++;
				count++;
				continue;
			}
			int v = ALPHABET.indexOf(c);
			if (v < 0 || pad > 0)
				throw new Base64DecoderException("Bad Base64 input character at " + i);
			bits = (bits << 6) | v;
			if (++count % 4 == 0) {
				out.write(bits >> 16);
				out.write(bits >> 8);
				out.write(bits);
				bits = 0;
			}
		}
		if (count % 4 != 0 || pad > 2)
			throw new Base64DecoderException("Bad Base64 input length or padding");
		if (pad == 2)
			out.write(bits >> 4);
		else if (pad == 1) {
			out.write(bits >> 10);
			out.write(bits >> 2);
		}
		return out.toByteArray();
	}
}
