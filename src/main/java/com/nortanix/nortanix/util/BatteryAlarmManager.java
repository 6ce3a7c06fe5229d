/*
 * Decides when to sound a low-battery alert for each band address and keeps that schedule across
 * restarts. The constructor restores a JSON map of per-address alert states from private shared
 * preferences. Each alertIfLow call purges idle entries, updates the map and writes it back. An
 * alert posts a battery-alert reading on the app event bus, plays the low-battery sound and shows
 * a long toast.
 */
package com.nortanix.nortanix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.sound.SoundPlayer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;

public class BatteryAlarmManager {
    /**
     * Keyed by band address; load() replaces it when the stored JSON parses to a non-null map.
     */
    private HashMap<String, AlertState> states = new HashMap<>();
    private final String prefsName = "battery-state-machine";

    public BatteryAlarmManager() {
        load();
    }

    private void save() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String json = new Gson().toJson(states);
        Log.d("BATTERY", json);
        prefs.edit().putString("json", json).apply();
    }

    private void load() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String json = prefs.getString("json", "");
        if (json.isEmpty()) return;

        Type type = new TypeToken<HashMap<String, AlertState>>(){}.getType();
        final HashMap<String, AlertState> loadedStates = new Gson().fromJson(json, type);
        Log.d("BATTERY", loadedStates.toString());
        if (loadedStates != null) {
            states = loadedStates;
        }
    }

    /**
     * Purging runs first, so stale entries drop even when disabled alerts or a level above 20
     * percent end the call early without saving. Example: a first low reading at t=0 adds the
     * address silently, one at t=61 s beeps, and each later beep needs an hour since the previous
     * one.
     */
    public synchronized void alertIfLow(String bandAddress, long percentage) {
        boolean shouldAlert = false;
        long currentTime = System.currentTimeMillis();

        // Drop stale entries
        purgeExpired(currentTime);

        if (!Preferences.BATTERY_ALERTS.isEnabled()) return;
        if (percentage > 20) return;

        if (!states.containsKey(bandAddress)) {
            // Add Device
            states.put(bandAddress, new AlertState());
        } else {
            long timeSinceFirstSeen = currentTime - states.get(bandAddress).getFirstSeen();
            // Device exists, is it ready to beep yet?
            if (!states.get(bandAddress).firstBeepDone) {
                // Special case, first beep happens after 1 minute past firstSeen
                if (timeSinceFirstSeen > 60000) {
                    states.get(bandAddress).firstBeepDone = true;
                    shouldAlert = true;
                } else {
                    Log.d("SOUND", "time until first beep = " + ((60000 - timeSinceFirstSeen) / 1000));
                }
            } else {
                long timeSinceLastBeep = currentTime - states.get(bandAddress).getLastBeep();
                // Beep if it has been one hour
                if (timeSinceLastBeep >= 3600000) {
                    shouldAlert = true;
                } else {
                    Log.d("SOUND", "time until next beep = " + ((3600000 - timeSinceLastBeep) / 1000));
                }
            }
        }

        if (shouldAlert) {
            // Starts the next one-hour wait and restarts this entry's five-hour purge clock.
            states.get(bandAddress).setLastBeep(currentTime);

            App.getInstance().getEventBus().post(new Reading(Reading.ReadingType.BATTERY_ALERT, percentage));
            SoundPlayer.play(SoundPlayer.SoundType.LOW_BATTERY, percentage);
            Toast.makeText(App.getInstance(), R.string.low_battery_alert, Toast.LENGTH_LONG).show();
        }

        save();
    }

    /**
     * Removes an entry once 18,000,000 ms (five hours) pass since its last beep, or since its
     * creation if it never beeped. A device that recovers and drops low again within that span
     * keeps its entry, so it resumes the hourly schedule without a new one-minute delay. Null or
     * empty addresses are never removed.
     */
    private synchronized void purgeExpired(long currentTimestamp) {
        // 5 hours
        final long expireTime = 300L * 60L * 1000L;
        Iterator<String> iterator = states.keySet().iterator();
        while (iterator.hasNext()) {
            String address = iterator.next();
            if (!TextUtils.isEmpty(address)) {
                final long lastBeep = states.get(address).getLastBeep();
                if (currentTimestamp - lastBeep >= expireTime) {
                    iterator.remove();
                }
            }
        }
    }

    private class AlertState {
        long firstSeen = System.currentTimeMillis();
        long lastBeep = System.currentTimeMillis();
        boolean firstBeepDone = false;

        long getFirstSeen() { return firstSeen; }

        void setLastBeep(long time) { lastBeep = time; }

        long getLastBeep() { return lastBeep; }
    }
}
