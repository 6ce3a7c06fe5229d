package com.nortanix.nortanix.backend.structures;

public class GatewayStatusUpdate {
    public GatewayStatusUpdate(String macAddress, int sensorBleService) {
        this.macAddress = macAddress;
        this.newState = sensorBleService;
    }

    String macAddress;
    int newState;
}
