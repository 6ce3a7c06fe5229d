/*
 * Sets up the process when it starts, then acts as a process-wide registry. onCreate fills
 * preferences, crash reporting, dependency injection, broadcast receivers, a Play services client
 * for location and activity updates, the long-running services and a repeating wake-up alarm, and
 * may open the main screen after a boot. Most shared state is static, so services and receivers
 * can read it through getInstance() or the static getters without holding a Context. The event
 * bus, analyzer, BLE service and the three job queues are built lazily when first used. The queues
 * differ only in consumer count and keep-alive. Order matters: Preferences.init runs before any
 * preference read, and the instance is set before any service that calls getInstance() is started.
 */
package com.nortanix.nortanix;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.nortanix.nortanix.activities.MainActivity;
import com.nortanix.nortanix.activities.SettingsActivity;
import com.nortanix.nortanix.backend.BackendRestAdapter;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.analysis.AlertDispatcher;
import com.nortanix.nortanix.analysis.VitalsAnalyzer;
import com.nortanix.nortanix.eventbus.MainThreadEventBus;
import com.nortanix.nortanix.injection.AppComponent;
import com.nortanix.nortanix.injection.AppModule;
import com.nortanix.nortanix.injection.DaggerAppComponent;
import com.nortanix.nortanix.kioskMode.KioskService;
import com.nortanix.nortanix.kioskMode.ScreenOffReceiver;
import com.nortanix.nortanix.model.EmptyMarker;
import com.nortanix.nortanix.sensorcache.SensorBatcher;
import com.nortanix.nortanix.services.sensors.SensorPollService;
import com.nortanix.nortanix.services.sensors.ble.SensorBleService;
import com.nortanix.nortanix.util.Connectivity;
import com.nortanix.nortanix.util.Preferences;
import com.nortanix.nortanix.receivers.NortaNixBootReceiver;
import com.nortanix.nortanix.receivers.PowerConnectionReceiver;
import com.nortanix.nortanix.receivers.TimeZoneReceiver;
import com.nortanix.nortanix.receivers.WakeupReceiver;
import com.nortanix.nortanix.receivers.bluetooth.BLEPairingRequestReceiver;
import com.nortanix.nortanix.receivers.bluetooth.BleStateChangeReceiver;
import com.nortanix.nortanix.services.ActivityRecognitionService;
import com.nortanix.nortanix.services.AppLifeCycleService;
import com.nortanix.nortanix.services.LocationService;
import com.nortanix.nortanix.services.TickerService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.karumi.dexter.Dexter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Application class. Start-up initialization happens in onCreate(); some
 * components are created lazily when they are first needed.
 */

public class App extends MultiDexApplication
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Simple name of the runtime class; logException puts it into each crash report as the job
     * label.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Static and executed from onCreate. An AsyncTask can be executed only once, so a second
     * execute() on it throws IllegalStateException. When offline it stores no date and posts no
     * marker.
     */
    private static AsyncTask<Void, Void, Void> startupTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... voids) {
            if (Connectivity.isConnected()) {
                Preferences.datePref.set(getCurrentDate());
                // An EmptyMarker on the bus tells subscribers that the stored date was refreshed
                // while connected.
                App.getInstance().getEventBus().post(new EmptyMarker());
            }
            return null;
        }
    };

    /**
     * These are static so the static getters return whatever was last set. isCharging() fills the
     * int pair. The Integer pair stays null until its setters are called: each
     * BLE ticker tick sets it to the Wi-Fi signal level (0-99, null with Wi-Fi off) and the number
     * of connected bands, which the health check sends as wifi level and connections.
     */
    private static int batteryLevel;
    private static int batteryTemperature;
    private static Integer wifiSignalLevel;
    private static Integer connectedBandCount;

    public static int getBatteryLevel() {
        return batteryLevel;
    }

    public static int getBatteryTemperature() {
        return batteryTemperature;
    }

    public static Integer getWifiSignalLevel() {
        return wifiSignalLevel;
    }

    public static Integer getConnectedBandCount() {
        return connectedBandCount;
    }

    /**
     * These instance setters write the shared static fields, so any App reference updates the same
     * values that the static getters return.
     */
    public void setBatteryLevel(int batteryLevel) {
        App.batteryLevel = batteryLevel;
    }

    public void setBatteryTemperature(int batteryTemperature) {
        App.batteryTemperature = batteryTemperature;
    }

    public void setWifiSignalLevel(Integer wifiSignalLevel) {
        App.wifiSignalLevel = wifiSignalLevel;
    }

    public void setConnectedBandCount(Integer connectedBandCount) {
        App.connectedBandCount = connectedBandCount;
    }

    /**
     * The host may create the manifest's receivers before onCreate (PushReceiver reads resources
     * through getInstance() when it is built), so the attached instance is set here already.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        // Preferences.init must come before every preference read below, including the login flag,
        // the thresholds and the gateway id.
        super.onCreate();
        Preferences.init(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Copies the persisted login flag into the static field, so PhoneCallStarter and the
        // boot-launch check can read it without a preference lookup; setLoggedIn keeps the two in
        // step.
        loggedIn=Preferences.loggedInPref.get();
        instance = this;
        Dexter.initialize(this);
        registerScreenOffReceiver(); // register receiver for screen-off events
        com.github.tamir7.contacts.Contacts.initialize(this);
        startKioskService();
        // Lets HttpURLConnection reuse open connections between requests.
        System.setProperty("http.keepAlive", "true");
        // FirebaseDatabase accepts setPersistenceEnabled only before any other use of the
        // instance, so this call has to stay ahead of every database access.
        com.google.firebase.database.FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        FirebaseApp.initializeApp(instance);
        // A stored 0 counts as unset, so the BLE service default is written. A value of exactly 0
        // is replaced on every start.
        if (Preferences.rssiThresholdPref.get() == 0) {
            Preferences.rssiThresholdPref.set(SensorBleService.rssiThreshold);
        }
        // Same rule for the fallback RSSI: a stored 0 becomes -75.
        if (Preferences.fallbackRssiPref.get() == 0) {
            Preferences.fallbackRssiPref.set(-75);
        }
        SettingsActivity.populateWatchAddresses(this, SettingsActivity.SyncMode.PopulateIfEmpty);
        // Crash reporting starts here; logException reports through Crashlytics.
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
        // onCreate runs on the main thread, so this Handler is bound to the main looper.
        // runOnMainThread and runTask post to it, and it stays null until this line.
        handler = new Handler();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Built before any injection. getStaticAppComponent() returns null until this runs.
        appComponent = DaggerAppComponent.builder()
                .contextModule(new AppModule.ContextModule(this))
                .build();

        // The two HTTP-side queues are built eagerly here. The alerts queue is built only on its
        // first enqueue, and the enqueue methods rebuild any queue that is null.
        initNetworkCallsManager();
        initHttpNetworkCallsManager();
        // Used by the gateway id block and by the Wi-Fi-on-boot option further down.
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        // Runs while no gateway id or only the fallback is stored, so the id is fixed after the
        // first start that reads wlan0. Wi-Fi comes up asynchronously, so a first start with it
        // off stores the fallback "020000000000" (no colons, stored as is) and a later start reads
        // again; only the first start turns Wi-Fi on. Colons are stripped: "a4:5e:0b" becomes
        // "a45e0b".
        String storedGatewayId = Preferences.gatewayIdPref.get();
        if (storedGatewayId == null || storedGatewayId.equals("020000000000")) {
            if (storedGatewayId == null) {
                wifiManager.setWifiEnabled(true);
            }
            String macaddr = getWlanMacAddress();
            Preferences.gatewayIdPref.set(macaddr.replace(":", ""));
        }
        // Public static, so other classes reach it directly; enqueueNetwork recreates it if it is
        // null.
        backendAdapter = new BackendRestAdapter();
        // Cached in a static field and returned by getSensorBatcher().
        sensorBatcher = SensorBatcher.getInstance();
        NortaNixBootReceiver.register(instance);
        TimeZoneReceiver.register();
        BLEPairingRequestReceiver.register();
        BleStateChangeReceiver.register();
        // The client is static, so it is built once per process. This object receives its
        // connection and location callbacks.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // connect() returns at once; onConnected later issues the location and activity requests.
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
        startLifeCycleService();
        startSensorsIfEnabled();
        LocationService.start(this);
        startTickerService();
        SensorPollService.start(getInstance()); // start sensor polling service
        // Runs after getEventBus() can be reached through the instance set above.
        startupTask.execute();
        // Periodic wake-up alarm
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 0 with no flags returns the same PendingIntent on every start. Setting an
        // alarm again with a matching PendingIntent replaces the earlier alarm, so process
        // restarts do not stack alarms.
        pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, WakeupReceiver.class), 0);
        // The first trigger time, 15000, is measured on the elapsed-since-boot clock. After 15 s
        // of uptime it has already passed, so the first alarm is due at once and then about every
        // 15 s. Being inexact, each alarm may be batched or delayed by the system.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 15000, 15000, pendingIntent);

        // The flag is cleared before it is acted on. A later restart of the process does not
        // launch again unless the flag is set once more.
        if (Preferences.launchAtBootPref.get()) {
            Preferences.launchAtBootPref.set(false);
            if (Preferences.wifiOnBootPref.get()) {
                wifiManager.setWifiEnabled(true);
            }
            Intent launchIntent = new Intent().setClass(this, MainActivity.class);
            // NEW_TASK is required to start an activity from the application context instead of
            // from an Activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            // Launches if either the local login flag or a signed-in Firebase user is present.
            // With neither, nothing opens even though the flag was already cleared.
            if (loggedIn){
                startActivity(launchIntent);
            }else if (currentUser!= null ){
                startActivity(launchIntent);
            }
        }
        // As a side effect, isCharging() also refreshes the static battery level and temperature.
        PowerConnectionReceiver.handlePowerState(isCharging());
    }

    public boolean isCharging() {
        // With a null receiver, registerReceiver registers nothing and only returns the sticky
        // ACTION_BATTERY_CHANGED intent, so this reads the last battery broadcast.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Are we charging / charged?
        assert batteryStatus != null;
        // A missing status extra gives -1, which counts as not charging. The level is stored raw,
        // on the battery's own scale and not as a percentage.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // The value is in tenths of a degree Celsius. Integer division drops the fraction: 287
        // becomes 28.
        setBatteryLevel(level);
        setBatteryTemperature(temperature / 10);
        // Only CHARGING and FULL return true. Discharging, not charging, unknown and a missing
        // status all return false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private void registerScreenOffReceiver() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver();
        this.registerReceiver(screenOffReceiver, filter);
    }

    /**
     * Returns the dependency injection component of the application instance.
     */
    public static AppComponent getStaticAppComponent() {
        return App.getInstance().appComponent;
    }
    private PowerManager.WakeLock wakeLock;

    @SuppressLint("InvalidWakeLockTag")
    public PowerManager.WakeLock getWakeLock() {
        // Created once and cached, so every caller shares the same lock and must pair its acquire
        // and release with the others. FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen
        // on when the lock is acquired.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
        }
        return wakeLock;
    }

    private void startKioskService() {
        startService(new Intent(this, KioskService.class));
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs after each successful connection, including reconnections started by
        // onConnectionSuspended, so both update requests are issued again each time.
        LocationRequest locationRequest = new LocationRequest();
        // Updates every 60 s, never more often than every 20 s.
        locationRequest.setInterval(60000);
        locationRequest.setFastestInterval(20000);
        // Low-power priority asks for coarse, roughly city-level fixes.
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        try{
            // A missing runtime location permission throws SecurityException here. Both requests
            // share one try block, so a failure on the first call also skips the activity updates.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            // Activity snapshots go to ActivityRecognitionService, at the same interval.
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, 60000,
                    PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }catch (SecurityException e){
            logException(e);
            Log.e("EXCEPTION","No location permissions");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects straight away; a successful reconnect runs onConnected again.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Builds the queue on demand and makes sure backendAdapter exists before the job is queued.
     * addJobInBackground returns at once, and the job runs later on a consumer thread.
     */
    public void enqueueNetwork(Job job) {
        if (networkCallsManager == null) {
            initNetworkCallsManager();
        }
        if (backendAdapter == null) {
            backendAdapter = new BackendRestAdapter();
        }
        // This queue has exactly one consumer, so its jobs run one at a time.
        networkCallsManager.addJobInBackground(job);
    }

    public void enqueueHttpNetwork(Job job) {
        if (httpNetworkCallsManager == null) {
            initHttpNetworkCallsManager();
        }
        httpNetworkCallsManager.addJobInBackground(job);
    }

    /**
     * The alerts queue can use up to 10 consumers, so alert jobs run in parallel and do not wait
     * behind the single-consumer queues.
     */
    public void enqueueHttpAlerts(Job job){
        if (httpAlertsCallsManager == null){
            initHttpAlertsCallsManager();
        }
        httpAlertsCallsManager.addJobInBackground(job);
    }

    /**
     * Every callback of this CustomLogger is empty, and isDebugEnabled() returns true.
     */
    private void initHttpNetworkCallsManager() {
        com.birbit.android.jobqueue.config.Configuration config = new com.birbit.android.jobqueue.config.Configuration.Builder(this)
                .customLogger(new com.birbit.android.jobqueue.log.CustomLogger() {

                    @Override
                    public void d(String text, Object... args) {
                    }

                    @Override
                    public void e(String text, Object... args) {
                    }

                    @Override
                    public void v(String text, Object... args) {
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                    }

                    @Override
                    public boolean isDebugEnabled() {
                        return true;
                    }
                })
                .minConsumerCount(1)
                .maxConsumerCount(1)
                .consumerKeepAlive(5 * 60)
                .id("httpNetworkCallsManager") // id
                .build();
        httpNetworkCallsManager = new JobManager(config);
    }
    private void initHttpAlertsCallsManager(){
        com.birbit.android.jobqueue.config.Configuration config = new com.birbit.android.jobqueue.config.Configuration.Builder(this)
                .customLogger(new com.birbit.android.jobqueue.log.CustomLogger() {
                    @Override
                    public void d(String text, Object... args) {

                    }

                    @Override
                    public void e(String text, Object... args) {

                    }

                    @Override
                    public void v(String text, Object... args) {

                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {

                    }

                    @Override
                    public boolean isDebugEnabled() {
                        return true;
                    }
                })
                .minConsumerCount(0)
                .maxConsumerCount(10)
                .consumerKeepAlive(60)
                .id("httpAlertsCallsManager")
                .build();
        httpAlertsCallsManager = new JobManager(config);
    }

    private void initNetworkCallsManager() {
        com.birbit.android.jobqueue.config.Configuration config = new com.birbit.android.jobqueue.config.Configuration.Builder(this)
                .customLogger(new com.birbit.android.jobqueue.log.CustomLogger() {
                    @Override
                    public void d(String text, Object... args) {

                    }

                    @Override
                    public void e(String text, Object... args) {

                    }

                    @Override
                    public void v(String text, Object... args) {

                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {

                    }

                    @Override
                    public boolean isDebugEnabled() {
                        return true;
                    }
                })
                .minConsumerCount(1)
                .maxConsumerCount(1)
                .loadFactor(1)
                .consumerKeepAlive(10)
                .id("networkCallsManager") // id
                .build();
        networkCallsManager = new JobManager(config);
    }

    public static App getInstance() {
        // Normally returns the object stored by attachBaseContext; this branch runs only if it is
        // called before that.
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public static synchronized GoogleApiClient getLocationClient() {
        // Logs the connection state on every call.
        Log.d("LOCATION","connected? = "+googleApiClient.isConnected());
        return googleApiClient;
    }

    public static synchronized SensorBatcher getSensorBatcher() {
        return sensorBatcher;
    }

    public static SensorBleService getSensorBleService() {
        if (sensorBleService == null) {
            // Cached from the SensorBleService singleton on first use.
            sensorBleService = SensorBleService.getInstance();
        }
        return sensorBleService;
    }

    public MainThreadEventBus getEventBus() {
        // Built on first use. startupTask reaches it from its background thread.
        if (eventBus == null) {
            eventBus = new MainThreadEventBus();
        }
        return eventBus;

    }

    public static VitalsAnalyzer getVitalsAnalyzer() {
        if (vitalsAnalyzer == null) {
            vitalsAnalyzer = new VitalsAnalyzer();
        }
        return vitalsAnalyzer;
    }

    public static String getStringRes(int id) {
        // Reads through the application context, so static code can look up strings without a
        // Context of its own.
        return App.getInstance().getApplicationContext().getResources().getString(id);
    }

    public static int getColorRes(int id) {
        return App.getInstance().getApplicationContext().getResources().getColor(id);
    }

    public static boolean isWifiEnabledSetting() {
        return Preferences.wifiEnabledPref.get();
    }

    /**
     * Gathers labelled fields (gateway id, the tag, a fixed reason and the stack trace text) into
     * one message and wraps it in a new Exception, so Crashlytics receives all of it as the
     * message. The wrapper's own stack points here, not at the original throw site. The trace is
     * also printed to logcat.
     */
    public void logException(Exception e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        String fullstackTrace = (App.getInstance().getResources().getString(R.string.gateway_id_crashlytics_tab) + Preferences.gatewayIdPref.get() + " " +
                App.getInstance().getResources().getString(R.string.job_crashlytics_tab) + tag + " " +
                App.getInstance().getResources().getString(R.string.reason_crashlytics_tab) + "Exception occurred " +
                App.getInstance().getResources().getString(R.string.e_stack_trace_crashlytics_tab) + writer.toString());
        Crashlytics.getInstance().core.logException(new Exception(fullstackTrace));
        e.printStackTrace();
    }

    public void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once and finishes before this method returns; on
        // any other thread it is posted to the main-looper handler and runs later.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Runs the runnable later on the main thread, off the calling thread (such as the BLE packet
     * thread): the battery check it runs shows a toast, which needs a looper thread.
     */
    public void runTask(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Gated by wifiEnabledPref. When it is false, neither the service nor connectService is
     * started.
     */
    public void startSensorsIfEnabled() {
        if (Preferences.wifiEnabledPref.get()) {
            startSensorService();
            getSensorBleService().connectService();
        }
    }

    public void stopSensorsIfEnabled() {
        if (Preferences.wifiEnabledPref.get()) {
            getSensorBleService().disconnectService();
        }
    }

    public void startLifeCycleService() {
        // TextUtils.isEmpty is true for both null and "", so the service starts only when a
        // non-empty token is stored.
        if (!TextUtils.isEmpty(Preferences.lifeCycleTokenPref.get())) {
            startService(new Intent(getBaseContext(), AppLifeCycleService.class));
        }
    }

    public Intent getSensorServiceIntent() {
        // Cached, so starting the service always uses the same Intent object.
        if (sensorServiceIntent == null)
            sensorServiceIntent = new Intent(getApplicationContext(), SensorBleService.class);
        return sensorServiceIntent;
    }

    public void startSensorService() {
        startService(getSensorServiceIntent());
    }

    public void startTickerService() {
        startService(new Intent(getApplicationContext(), TickerService.class));
    }

    public AppComponent getAppComponent() {
        return this.appComponent;
    }

    /**
     * Writes the persisted flag and the static copy together, so the next process start reads the
     * same value in onCreate.
     */
    public void setLoggedIn(boolean loggedIn){
        Preferences.loggedInPref.set(loggedIn);
        App.loggedIn=loggedIn;
    }

    /**
     * Day, month and year are joined with "/" and no zero padding. Calendar.MONTH counts from 0,
     * hence the +1.
     */
    public static String getCurrentDate() {
        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;//Since January index is 0, month increases by 1
        int day = c.get(Calendar.DAY_OF_MONTH);

        String today = day + "/" + month + "/" + year;
        Log.d("System Date show", today);
        return today;
    }
    public static String getWlanMacAddress() {
        try {
            // If getNetworkInterfaces() returns null, Collections.list throws. That exception,
            // like any other here, is swallowed and ends in the fallback value.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the interface named wlan0 is read; without one the method returns the
                // fallback.
                if (intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac==null){
                        return "020000000000";
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        // & 0xFF makes the byte unsigned, and toHexString drops leading zeros.
                        // Byte 0x0A gives "a", then "a:" with length 2, so a "0" is added first to
                        // give "0a:". Byte 0xA4 gives "a4:" unchanged.
                        String hex = Integer.toHexString(aMac & 0xFF);
                        hex+=":";
                        if (hex.length() == 2) {
                            buf.append("0");
                        }
                        buf.append(hex);
                    }
                    // Drops the trailing colon: "0a:a4:" becomes "0a:a4".
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }

                    return buf.toString();
                }
            }
        } catch (Exception ignored) { }
        return "020000000000";

    }

    /**
     * Built in onCreate; getAppComponent() and getStaticAppComponent() return null before that.
     */
    private AppComponent appComponent;

    protected static GoogleApiClient googleApiClient;
    private static App instance;

    Intent launchIntent = null;

    private static VitalsAnalyzer vitalsAnalyzer;

    private static SensorBatcher sensorBatcher;

    private static SensorBleService sensorBleService;
    Intent sensorServiceIntent = null;
    /**
     * Set in onCreate and recreated by enqueueNetwork when null.
     */
    public static BackendRestAdapter backendAdapter;
    private static MainThreadEventBus eventBus;
    private JobManager networkCallsManager;
    private JobManager httpNetworkCallsManager;
    private JobManager httpAlertsCallsManager;
    private ScreenOffReceiver screenOffReceiver;
    private static AlertDispatcher alertDispatcher;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private Vibrator vibrator;
    private Handler handler;
    /**
     * In-memory copy of loggedInPref. PhoneCallStarter returns at once while it is true.
     */
    public static boolean loggedIn=false;
}
