package com.nortanix.nortanix.backend.interfaces;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.Call;

import com.nortanix.nortanix.backend.structures.GatewayStatusUpdate;
import com.nortanix.nortanix.backend.structures.StatusReport;
import com.google.gson.JsonElement;

public interface ConnectionStatus {
    @POST("gw_status")
    Call<Void> updateGatewayStatus(@Body GatewayStatusUpdate update);

    /**
     * Both report methods post to the same path. updateRSSIJson sends an already-built JsonElement instead
     * of a StatusReport.
     */
    @POST("report")
    Call<JsonElement> updateRSSI(@Body StatusReport update);

    @POST("report")
    Call<JsonElement> updateRSSIJson(@Body JsonElement report);


}
