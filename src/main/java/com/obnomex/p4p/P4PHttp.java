/*
 * Declares request, builder and response types plus a completion callback for async requests;
 * execAsync has an empty body, so it never calls the listener.
 */
package com.obnomex.p4p;

import com.obnomex.util.NetworkMonitor;

public class P4PHttp {

	public static interface AsyncRequestListener {

		public boolean requestDone(NetworkMonitor.NETWORK network, boolean fatalError, Request request,
		                           Response response);
	}

	public static class Request {

		public void execAsync(final AsyncRequestListener listener) {
		}
	}

	public static class RequestBuilder {
	}

	public static class Response {
	}
}
