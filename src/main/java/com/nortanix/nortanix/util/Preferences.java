package com.nortanix.nortanix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Typed entries over the default shared preferences, the file the settings screen edits. Each key
 * is the entry's name; a second name for the same value is the same entry. Before init an entry
 * reads its default.
 */
public class Preferences {

    private static SharedPreferences prefs;

    public static String appName;
    /**
     * The gateway id as read by the last load().
     */
    public static String systemId;

    public abstract static class Entry<T> {
        final String key;
        final T def;

        Entry(String key, T def) {
            this.key = key;
            this.def = def;
        }

        public T get() {
            return prefs == null ? def : read();
        }

        public T getValue() {
            return get();
        }

        /**
         * Written with commit, so the value is stored when this returns (some callers kill the
         * process next). A null value removes the key.
         */
        public void set(T value) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null) {
                editor.remove(key);
            } else {
                write(editor, value);
            }
            editor.commit();
        }

        abstract T read();

        abstract void write(SharedPreferences.Editor editor, T value);
    }

    public static class BooleanPref extends Entry<Boolean> {
        BooleanPref(String key, Boolean def) { super(key, def); }
        Boolean read() { return prefs.getBoolean(key, def); }
        void write(SharedPreferences.Editor editor, Boolean value) { editor.putBoolean(key, value); }
        public boolean isEnabled() { return get(); }
    }

    public static class IntPref extends Entry<Integer> {
        IntPref(String key, Integer def) { super(key, def); }
        Integer read() { return prefs.getInt(key, def); }
        void write(SharedPreferences.Editor editor, Integer value) { editor.putInt(key, value); }
    }

    /**
     * An int that can also be set from the text of a number, as the backend's time_zone arrives.
     */
    public static class NumberTextPref extends IntPref {
        NumberTextPref(String key, Integer def) { super(key, def); }
        public void set(String text) { set((int) Double.parseDouble(text)); }
    }

    public static class LongPref extends Entry<Long> {
        LongPref(String key, Long def) { super(key, def); }
        Long read() { return prefs.getLong(key, def); }
        void write(SharedPreferences.Editor editor, Long value) { editor.putLong(key, value); }
    }

    public static class FloatPref extends Entry<Float> {
        FloatPref(String key, Float def) { super(key, def); }
        Float read() { return prefs.getFloat(key, def); }
        void write(SharedPreferences.Editor editor, Float value) { editor.putFloat(key, value); }
    }

    public static class StringPref extends Entry<String> {
        StringPref(String key, String def) { super(key, def); }
        String read() { return prefs.getString(key, def); }
        void write(SharedPreferences.Editor editor, String value) { editor.putString(key, value); }
    }

    /**
     * get() returns the stored set itself, so a caller that removes from it (the settings screen's
     * band list) changes the stored value; set() stores a copy.
     */
    public static class StringSetPref extends Entry<Set<String>> {
        StringSetPref(String key, Set<String> def) { super(key, def); }
        Set<String> read() { return prefs.getStringSet(key, def); }
        void write(SharedPreferences.Editor editor, Set<String> value) { editor.putStringSet(key, new HashSet<>(value)); }
    }

    // Settings the user edits (res/xml/settings.xml uses the same keys)
    public static final StringPref EMERGENCY_NUMBER = new StringPref("EMERGENCY_NUMBER", null);
    // On for a fresh install: the band sensors, the dashboard and SOS in the drawer follow it.
    public static final BooleanPref wifiEnabledPref = new BooleanPref("wifiEnabledPref", true);
    public static final BooleanPref wifiOnBootPref = new BooleanPref("wifiOnBootPref", false);
    public static final BooleanPref soundOnLowBattery = new BooleanPref("sound_on_low_battery", true);
    public static final BooleanPref BATTERY_ALERTS = soundOnLowBattery;
    public static final BooleanPref technicianMode = new BooleanPref("technicianMode", false);
    public static final BooleanPref demoMode = new BooleanPref("demoMode", false);
    public static final StringPref deviceMacAddress = new StringPref("deviceMacAddress", null);
    public static final StringPref demoDeviceAddress = deviceMacAddress;
    public static final BooleanPref useDeviceAsWatch = new BooleanPref("useDeviceAsWatch", false);
    public static final BooleanPref ignoreBluetoothEvents = new BooleanPref("ignoreBluetoothEvents", false);

    // Account and sign-in
    public static final StringPref backendUrlPref = new StringPref("backendUrlPref", null);
    public static final StringPref FIREBASE_TOKEN = new StringPref("FIREBASE_TOKEN", null);
    public static final StringPref userToken = FIREBASE_TOKEN;
    // AppLifeCycleService starts once a user has signed in.
    public static final StringPref lifeCycleTokenPref = FIREBASE_TOKEN;
    public static final StringPref CAREGIVER_ID = new StringPref("CAREGIVER_ID", null);
    public static final StringPref USER_ID = CAREGIVER_ID;
    public static final StringPref userId = CAREGIVER_ID;
    public static final StringPref PHONE_NUMBER = new StringPref("PHONE_NUMBER", null);
    public static final StringPref phoneNumber = PHONE_NUMBER;
    // Gateway (technician) mode, App.loggedIn's stored copy: eight taps on the sign-in screen.
    public static final BooleanPref loggedInPref = new BooleanPref("loggedInPref", false);
    // A backend sign-in of a phone user; that user is no gateway.
    public static final BooleanPref LOGGED_IN = new BooleanPref("LOGGED_IN", false);
    // Skip shows Login in the drawer until a real login; skip-all also skips the login at start.
    public static final BooleanPref LOGIN_SKIPPED = new BooleanPref("LOGIN_SKIPPED", false);
    public static final BooleanPref SHOW_LOGIN = LOGIN_SKIPPED;
    public static final BooleanPref SKIP_ALL = new BooleanPref("SKIP_ALL", false);
    public static final BooleanPref skipLogin = SKIP_ALL;
    public static final NumberTextPref TIME_ZONE = new NumberTextPref("TIME_ZONE", 0);
    public static final StringPref ACCESS_TOKEN = new StringPref("ACCESS_TOKEN", null);
    public static final StringPref REFRESH_TOKEN = new StringPref("REFRESH_TOKEN", null);
    public static final IntPref ACCESS_TOKEN_EXPIRES_AT = new IntPref("ACCESS_TOKEN_EXPIRES_AT", 0);
    public static final StringPref REGISTRATION_ID = new StringPref("REGISTRATION_ID", null);
    public static final StringPref pushyToken = REGISTRATION_ID;
    public static final StringPref SAMI_ID = new StringPref("SAMI_ID", null);
    public static final StringPref USER_NAME = new StringPref("USER_NAME", null);
    public static final BooleanPref launchAtBootPref = new BooleanPref("launchAtBootPref", false);

    // Gateway and bands
    // The wlan MAC without colons, stored by App.onCreate; "020000000000" means no MAC and is read
    // again on the next start.
    public static final StringPref gatewayIdPref = new StringPref("gatewayIdPref", null);
    public static final StringPref gatewayId = gatewayIdPref;
    public static final StringPref macAddress = gatewayIdPref;
    public static final StringPref deviceMac = gatewayIdPref;
    public static final StringSetPref watchAddresses = new StringSetPref("watchAddresses", null);
    public static final StringSetPref pairedDevices = watchAddresses;
    public static final BooleanPref wearableConnected = new BooleanPref("wearableConnected", false);
    public static final StringPref deviceType = new StringPref("deviceType", null);
    public static final StringPref lastConnectedDevice = new StringPref("lastConnectedDevice", null);
    // 0 means unset: App.onCreate stores the defaults.
    public static final IntPref rssiThresholdPref = new IntPref("rssiThresholdPref", 0);
    public static final IntPref rssiThreshold = rssiThresholdPref;
    public static final IntPref fallbackRssiPref = new IntPref("fallbackRssiPref", 0);
    public static final BooleanPref bleSupported = new BooleanPref("bleSupported", false);
    public static final BooleanPref bluetoothReset = new BooleanPref("bluetoothReset", false);
    public static final BooleanPref wifiReset = new BooleanPref("wifiReset", false);
    public static final BooleanPref settingsInitialized = new BooleanPref("settingsInitialized", false);
    public static final IntPref sensorIndex = new IntPref("sensorIndex", -1);
    public static final IntPref lastState = new IntPref("lastState", -1);
    public static final LongPref lastEmergencyTime = new LongPref("lastEmergencyTime", 0L);
    public static final LongPref WEARABLE_LAST_STEPS_MESSAGE_TIMESTAMP = new LongPref("WEARABLE_LAST_STEPS_MESSAGE_TIMESTAMP", 0L);
    public static final BooleanPref launchEmergency = new BooleanPref("launchEmergency", false);
    public static final BooleanPref permissionsGranted = new BooleanPref("permissionsGranted", false);
    public static final StringPref versionName = new StringPref("versionName", null);
    public static final IntPref lastActivityType = new IntPref("lastActivityType", -1);

    // Power, network and time
    public static final BooleanPref charging = new BooleanPref("charging", false);
    public static final BooleanPref powerConnected = new BooleanPref("powerConnected", false);
    public static final LongPref lastUnpluggedTime = new LongPref("lastUnpluggedTime", 0L);
    // Online until a connection check fails; OFFLINE_SINCE is 0 while online.
    public static final BooleanPref IS_ONLINE = new BooleanPref("IS_ONLINE", true);
    public static final BooleanPref internetConnected = IS_ONLINE;
    public static final LongPref OFFLINE_SINCE = new LongPref("OFFLINE_SINCE", 0L);
    public static final LongPref lastInternetTime = OFFLINE_SINCE;
    public static final LongPref WIFI_CHECK_SINCE = new LongPref("WIFI_CHECK_SINCE", 0L);
    public static final BooleanPref WIFI_WAS_ENABLED = new BooleanPref("WIFI_WAS_ENABLED", false);
    public static final BooleanPref wifiDisabledByApp = new BooleanPref("wifiDisabledByApp", false);
    public static final LongPref lastWifiToggle = new LongPref("lastWifiToggle", 0L);
    public static final LongPref lastWifiReset = new LongPref("lastWifiReset", 0L);
    public static final StringPref datePref = new StringPref("datePref", null);
    public static final StringPref lastConnectedDate = new StringPref("lastConnectedDate", null);
    public static final IntPref quotaCount = new IntPref("quotaCount", 0);
    public static final LongPref quotaTime = new LongPref("quotaTime", 0L);
    public static final IntPref timeZoneOffset = new IntPref("timeZoneOffset", 0);
    public static final StringPref timeZoneDisplayName = new StringPref("timeZoneDisplayName", null);
    public static final StringPref timeZoneId = new StringPref("timeZoneId", null);

    // VitalsAnalyzer thresholds: heart rate in bpm, magnitude in g, hours of day, windows in ms
    public static final LongPref HR_WINDOW_MS = new LongPref("HR_WINDOW_MS", 60000L);
    public static final LongPref JUMP_WINDOW_MS = new LongPref("JUMP_WINDOW_MS", 600000L);
    public static final LongPref FALL_SERIES_WINDOW_MS = new LongPref("FALL_SERIES_WINDOW_MS", 5000L);
    public static final LongPref COOLDOWN_MS = new LongPref("COOLDOWN_MS", 60000L);
    public static final LongPref AUX_WINDOW_MS = new LongPref("AUX_WINDOW_MS", 60000L);
    public static final IntPref HR_CHECK_START = new IntPref("HR_CHECK_START", 0);
    public static final IntPref HR_CHECK_END = new IntPref("HR_CHECK_END", 6);
    public static final IntPref HIGH_HR_THRESHOLD = new IntPref("HIGH_HR_THRESHOLD", 120);
    public static final IntPref LOW_HR_THRESHOLD = new IntPref("LOW_HR_THRESHOLD", 40);
    public static final FloatPref FALL_MAGNITUDE_UPPER_THRESHOLD = new FloatPref("FALL_MAGNITUDE_UPPER_THRESHOLD", 2.5F);
    public static final LongPref HR_ALERT_INTERVAL_MS = new LongPref("HR_ALERT_INTERVAL_MS", 300000L);
    public static final LongPref LONG_HR_ALERT_INTERVAL_MS = new LongPref("LONG_HR_ALERT_INTERVAL_MS", 1800000L);
    public static final LongPref STRESS_ALERT_INTERVAL_MS = new LongPref("STRESS_ALERT_INTERVAL_MS", 1800000L);
    public static final LongPref VERY_HIGH_HR_ALERT_INTERVAL_MS = new LongPref("VERY_HIGH_HR_ALERT_INTERVAL_MS", 1800000L);

    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        appName = context.getString(R.string.app_name);
        load();
    }

    /**
     * Binds again to the application's preferences and reloads.
     */
    public static void init() {
        init(App.getInstance());
    }

    /**
     * Entries read the stored values on every get; this refreshes the static copies.
     */
    public static void load() {
        systemId = gatewayIdPref.get();
    }

    /**
     * Removes every stored value, so each entry reads its default again.
     */
    public static void clear() {
        prefs.edit().clear().commit();
        load();
    }
}
