/*
 * Holds the connector settings that C1.init builds and C1.c1ConnectorInit reads back;
 * isNetworkSecurityEnabled reads the header flag from them, so setPreconditionModel must run
 * first.
 */
package de.torrera.model.tracking.c1sdk;

import com.celeraone.connector.sdk.model.C1ConnectorSettings;

public class AppEntity {

    private C1ConnectorSettings connectorSettings;

    public C1ConnectorSettings getC1ConnectorSettings() {
        return connectorSettings;
    }

    public boolean isNetworkSecurityEnabled() {
        return connectorSettings.isNetworkSecurityHeaderEnabled();
    }

    /**
     * Set the Precondition Model
     *
     * @param connectorSettings Precondition Model
     */
    public void setPreconditionModel(C1ConnectorSettings connectorSettings) {
        this.connectorSettings = connectorSettings;
    }
}
