/*
 * Health-check report of the gateway phone. Setters fill it, and Gson serializes it under the
 * snake_case names given by each field's annotation.
 */
package com.nortanix.nortanix.backend.MessageDataStructure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the gateway health check.
 */
public class GatewayMessage {

    @SerializedName("gateway_id")
    @Expose
    private String gatewayId;

    @SerializedName("ts")
    @Expose
    private long ts;

    /**
     * The JSON name is given explicitly, so renaming the field or its setter setApp_version does
     * not change the body.
     */
    @SerializedName("app_version")
    @Expose
    private String app_version;

    /**
     * Both battery fields are primitives, so an unset value goes out as 0 and cannot be told apart
     * from a real zero.
     */
    @SerializedName("phone_battery_level")
    @Expose
    private int phoneBatteryLevel;

    @SerializedName("phone_battery_temperature")
    @Expose
    private int phoneBatteryTemperature;

    /**
     * wifiLevel and connections are boxed, so leaving them unset or null drops them from the JSON
     * under Gson's defaults, unlike the int battery fields.
     */
    @SerializedName("wifi_level")
    @Expose
    private Integer wifiLevel;

    @SerializedName("connections")
    @Expose
    private Integer connections;

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setPhoneBatteryLevel(int phoneBatteryLevel) {
        this.phoneBatteryLevel = phoneBatteryLevel;
    }

    public void setPhoneBatteryTemperature(int phoneBatteryTemperature) {
        this.phoneBatteryTemperature = phoneBatteryTemperature;
    }

    public void setWifiLevel(Integer wifiLevel) {
        this.wifiLevel = wifiLevel;
    }

    public void setConnections(Integer connections) {
        this.connections = connections;
    }
}
