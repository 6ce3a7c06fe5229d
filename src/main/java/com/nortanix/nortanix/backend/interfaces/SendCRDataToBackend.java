/*
 * Declares Retrofit endpoints that push care-receiver data: detected and emergency events, raw
 * message batches, daily message counts, fall triggers and gateway health messages.
 */
package com.nortanix.nortanix.backend.interfaces;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.Call;

import com.nortanix.nortanix.backend.MessageDataStructure.EventDetectedMessage;
import com.nortanix.nortanix.backend.MessageDataStructure.EventEmergencyMessage;
import com.nortanix.nortanix.backend.MessageDataStructure.FallTriggerMessage;
import com.nortanix.nortanix.backend.MessageDataStructure.GatewayMessage;
import com.nortanix.nortanix.backend.MessageDataStructure.Message;

import java.util.List;
import java.util.Map;

public interface SendCRDataToBackend {

    /**
     * Because of the leading slash, Retrofit resolves these paths from the host root and drops any
     * path part of the base URL, while raw_messages stays relative to it.
     */
    String API_V1 =  "/api/v1/";

    @POST(API_V1+"events")
    Call<EventDetectedMessage> sendEvent(@Body() EventDetectedMessage messageBundle);

    @POST("raw_messages")

    Call<Message> sendRawMessages(@Body List<Message> msg_data);

    /**
     * This overload of sendEvent posts to the same path, and the argument's static type picks the
     * body class sent.
     */
    @POST(API_V1+"events")
    Call<EventEmergencyMessage> sendEvent(@Body() EventEmergencyMessage emergencyMessageBundle);

    @GET(API_V1+"message_count/{id}")
    Call<Void> sendDailyMessageCount(@Path("id") String userid, @QueryMap Map<String, String> params);

    @POST(API_V1+"fall_detection")
    Call<FallTriggerMessage> sendFallMessage(@Body() FallTriggerMessage fallmessagebundle);

    @POST(API_V1+"gateway_hc")
    Call<GatewayMessage> sendGatewayMessage(@Body() GatewayMessage gatewayMessage);

}
