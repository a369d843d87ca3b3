// Stand-in for the CeleraOne connector SDK's WebServiceCallback, because no registry serves that SDK.
package com.celeraone.connector.sdk.remoting;

public interface WebServiceCallback<T> {
	void onSuccess(ApiResponseStatus status, T response);

	void onFailure(Exception e);

	void onCancel();
}
