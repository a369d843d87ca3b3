// Stand-in for the CeleraOne connector SDK's ApiResponseStatus, because no registry serves that SDK.
package com.celeraone.connector.sdk.remoting;

public class ApiResponseStatus {
}
