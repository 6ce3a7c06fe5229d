/*
 * A sticky service that records the phone's location once for each device in WifiWatchdog's
 * last-seen map. onCreate injects dependencies, registers on the event bus, publishes itself as
 * the static instance and calls refreshLocation. refreshLocation requests updates into
 * locationListener and copies the last fix into static coordinate fields. Each location fix, and
 * each Measurement event with value 2 and a label, adds a reading to the app's sensor batcher with
 * the device id stripped of colons and the charging flag as 1 or 0. Readings use the static
 * coordinates, so refreshLocation runs before each one.
 */
package com.nortanix.nortanix.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.model.Measurement;
import com.nortanix.nortanix.fb_db.FbCarereceiver.FbCareReceiver;
import com.nortanix.nortanix.support.WifiWatchdog;
import com.nortanix.nortanix.timing.ElapsedTimer;
import com.nortanix.nortanix.util.LocaleHelper;
import com.nortanix.nortanix.util.Preferences;
import com.squareup.otto.Subscribe;

public class LocationService extends Service {

    /**
     * Set in onCreate; the listener writes lastLocation through it.
     */
    public static LocationService instance;

    protected static LocationManager locationManager;
    private static boolean gpsEnabled;
    private static boolean networkEnabled;
    private static Location lastLocation;
    private static double latitude;
    private static double longitude;
    private static double altitude;

    /**
     * Filled by LocationService_MembersInjector during the inject call in onCreate.
     */
    WifiWatchdog deviceRepository;
    FbCareReceiver fbCareReceiver;
    ElapsedTimer locationHistory;

    public static void start(Context context) {
        context.startService(new Intent(context, LocationService.class));
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection comes before refreshLocation because locationListener reads deviceRepository
        // as soon as fixes arrive.
        App.getInstance().getAppComponent().inject(this);
        App.getInstance().getEventBus().register(this);
        instance = this;
        locationHistory = new ElapsedTimer();
        refreshLocation();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getInstance().getEventBus().unregister(this);
        // Uses the static locationManager assigned in refreshLocation and the same listener object
        // that was registered there.
        locationManager.removeUpdates(locationListener);

    }


    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.d("Location", "LocationService onLocationChanged");

            ArrayMap<String, Long> lastSeen = deviceRepository.getLastSeen();
            // When no device has been seen, the fix is discarded without updating lastLocation.
            if ((lastSeen == null) || lastSeen.isEmpty()) {
                return;
            }
            instance.lastLocation = location;
            // refreshLocation copies the new fix into latitude, longitude and altitude, and
            // re-requests updates with the same listener.
            refreshLocation();
            for (String deviceId : lastSeen.keySet()) {
                // Colons are removed from the id, so "AA:BB:CC" is stored as "AABBCC".
                App.getSensorBatcher().addLocationReading(altitude, latitude, longitude, System.currentTimeMillis(), (int) location.getAccuracy(), deviceId.replace(":", ""), (Preferences.charging.get() ? 1 : 0));
            }
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        public void onProviderEnabled(String s) {

        }

        public void onProviderDisabled(String s) {

        }
    };

    @SuppressLint("MissingPermission")
    public Location refreshLocation() {
        Log.d("Location", "LocationService refresh");

        try {
            locationManager = (LocationManager) App.getInstance().getApplicationContext().getSystemService(LOCATION_SERVICE);
            networkEnabled = LocaleHelper.isNetworkEnabled(App.getInstance().getApplicationContext());
            gpsEnabled = LocaleHelper.isGpsEnabled(App.getInstance().getApplicationContext());

            // Network is used unless it is disabled and GPS is enabled; with both disabled, the
            // network provider is still requested.
            String locationProvider =  LocationManager.NETWORK_PROVIDER;
            if (!networkEnabled && gpsEnabled) {
                locationProvider = LocationManager.GPS_PROVIDER;
            }
            // Asks for updates at least 1000 ms and 1 metre apart; the same listener object is
            // passed on every call.
            locationManager.requestLocationUpdates(locationProvider, 1000, 1, locationListener);

            // Before the first fix, lastLocation is null and the coordinate fields keep their
            // previous values, initially 0.0.
            if (locationManager != null && lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                altitude = lastLocation.getAltitude();
            }

        } catch (Exception ex) {
            // Any failure, such as a missing location permission, is only printed, and the last
            // known location is still returned.
            ex.printStackTrace();
        }

        return lastLocation;
    }



    private void updateDeviceLocation(String deviceId) {
        refreshLocation();
        Log.d("Location", "LocationService updateDeviceLocation");
        // Nothing is recorded until a fix has arrived; the accuracy check on the next line
        // therefore always finds a location.
        if (lastLocation == null) {
            return;
        }
        App.getSensorBatcher().addLocationReading(altitude, latitude, longitude, System.currentTimeMillis(), (lastLocation != null ? (int) lastLocation.getAccuracy() : 0), deviceId.replace(":", ""), (Preferences.charging.get() ? 1 : 0));
    }

    /**
     * Calls refreshLocation once per device in the last-seen map.
     */
    public void updateDevicesLocation() {
        Log.d("Location", "updateDevicesLocation start");
        ArrayMap<String, Long> lastSeen = deviceRepository.getLastSeen();
        if ((lastSeen != null) && !lastSeen.isEmpty()) {
            for (String deviceId : lastSeen.keySet()) {
                Log.d("Location", "updateDevicesLocation device = " + deviceId);
                updateDeviceLocation(deviceId);
            }
        }
    }

    @Subscribe
    public void onMeasurement(Measurement value) {
        Log.d("pairDevice", "getMessage BtDeviceConnectionState");
        // Only a value of 2 with a non-null label triggers a reading, and the label is used as the
        // device id.
        if (value.getValue() == 2) {
            if (value.getLabel() != null) {
                updateDeviceLocation(value.getLabel());
            }
        }
    }
}
