/*
 * Builds the backend's retrofit services once and hands them out through getters. The constructor
 * sets up Gson with the StatusReport adapter and picks the base URL. It wraps an OkHttp client
 * whose interceptor stamps headers on each request, then creates every service interface from one
 * Retrofit instance, so all services share that client, converter and callback executor. Because
 * the URL is fixed at construction, a later change to backendUrlPref reaches only a newly built
 * adapter. The returned Calls have not run yet; callers enqueue or execute them.
 */
package com.nortanix.nortanix.backend;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.backend.interfaces.AuthenticationOperations;
import com.nortanix.nortanix.backend.interfaces.CGOperations;
import com.nortanix.nortanix.backend.interfaces.ConnectionStatus;
import com.nortanix.nortanix.backend.interfaces.GetWeeklySummary;
import com.nortanix.nortanix.backend.interfaces.SendCRDataToBackend;
import com.nortanix.nortanix.backend.interfaces.SendTriggerToBackend;
import com.nortanix.nortanix.backend.structures.FirebaseTokenModel;
import com.nortanix.nortanix.backend.structures.StatusReport;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.util.Preferences;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The retrofit services of the backend. The base URL is read once, at construction: the
 * backendUrlPref setting when set, else R.string.backend_base_url. Every call carries the stored
 * Firebase token (Authorization: Bearer) so the backend knows the user, and the gateway id
 * (X-Gateway-Id) so it knows the gateway.
 */
public class BackendRestAdapter {

    /**
     * The same instance the converter uses, exposed by getGson so callers read or build bodies
     * with the StatusReport adapter in place.
     */
    private final Gson gson;
    private final AuthenticationOperations authenticationOperations;
    private final CGOperations cgOperations;
    private final GetWeeklySummary weeklySummary;
    private final SendCRDataToBackend crDataService;
    private final SendTriggerToBackend triggerService;
    private final ConnectionStatus connectionStatus;

    public BackendRestAdapter() {
        gson = new GsonBuilder()
                .registerTypeAdapter(StatusReport.class, new StatusReport.StatusReportAdapter())
                .create();

        String baseUrl = Preferences.backendUrlPref.get();
        // isEmpty is true for both null and "", so an unset or cleared setting falls back to the
        // resource string.
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = App.getInstance().getString(R.string.backend_base_url);
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // Read on each call, so a token or gateway id stored later is sent too.
                    Request.Builder request = chain.request().newBuilder();
                    String token = Preferences.FIREBASE_TOKEN.get();
                    String gatewayId = Preferences.gatewayIdPref.get();
                    // A null value leaves the header out rather than sending the text "null";
                    // header() replaces any same-named header the service method set.
                    if (token != null) request.header("Authorization", "Bearer " + token);
                    if (gatewayId != null) request.header("X-Gateway-Id", gatewayId);
                    return chain.proceed(request.build());
                })
                .build();

        // Retrofit's baseUrl throws IllegalArgumentException for a URL it cannot parse, so a
        // malformed backendUrlPref makes this constructor throw.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                // Callbacks run on the main thread, as retrofit runs them on Android.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        authenticationOperations = retrofit.create(AuthenticationOperations.class);
        cgOperations = retrofit.create(CGOperations.class);
        weeklySummary = retrofit.create(GetWeeklySummary.class);
        crDataService = retrofit.create(SendCRDataToBackend.class);
        triggerService = retrofit.create(SendTriggerToBackend.class);
        connectionStatus = retrofit.create(ConnectionStatus.class);
    }

    /**
     * The token travels in the body, while the Authorization header still carries whatever
     * FIREBASE_TOKEN holds when the call is sent.
     */
    public Call<Void> login(String token) {
        return authenticationOperations.login(new FirebaseTokenModel(token));
    }

    public CGOperations cgOperations() {
        return cgOperations;
    }

    public GetWeeklySummary getWeeklySummary() {
        return weeklySummary;
    }

    /**
     * sendFallMessageToBackend, getEventService, getRawMessageService and
     * sendMessageHealthCheckToBackend all return the one crDataService; the names only reflect the
     * caller's use.
     */
    public SendCRDataToBackend sendFallMessageToBackend() {
        return crDataService;
    }

    public SendCRDataToBackend getEventService() {
        return crDataService;
    }

    public SendTriggerToBackend sendTriggerToBackend() {
        return triggerService;
    }

    public SendCRDataToBackend getRawMessageService() {
        return crDataService;
    }

    public SendCRDataToBackend sendMessageHealthCheckToBackend() {
        return crDataService;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public Gson getGson() {
        return gson;
    }
}
