// Stand-in for the CeleraOne connector SDK's C1ConnectorTrackingIdResponse, because no registry serves that SDK.
package com.celeraone.connector.sdk.datamodel.responses;

public class C1ConnectorTrackingIdResponse {
}
