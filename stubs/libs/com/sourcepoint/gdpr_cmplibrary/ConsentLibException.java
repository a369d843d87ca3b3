// Stand-in for Sourcepoint's GDPR consent library exception, because no registry serves that library.
package com.sourcepoint.gdpr_cmplibrary;

public class ConsentLibException extends Exception {
	public ConsentLibException(String message) {
		super(message);
	}
}
