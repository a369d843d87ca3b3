/*
 * Checked exception with only a message, thrown by Base64.decode on malformed input.
 */
package com.obnomex.paylib.googleplay.util;

public class Base64DecoderException extends Exception {
	public Base64DecoderException(String a_Message) {
		super(a_Message);
	}
}
