/*
 * Holds a gateway status body that pairs a MAC address with an integer state code.
 */
package com.nortanix.nortanix.backend.structures;

public class GatewayStatusUpdate {
    public GatewayStatusUpdate(String macAddress, int newState) {
        this.macAddress = macAddress;
        this.newState = newState;
    }

    String macAddress;
    int newState;
}
