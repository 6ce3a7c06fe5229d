/*
 * Handles time-zone changes, registered at runtime by register() with the receiver kept in a
 * static field. On each change it stores the new default zone's raw offset and enqueues a
 * BackendNetworkJob. It then stores the zone's short display name and its ID in Preferences.
 */
package com.nortanix.nortanix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.jobs.BackendNetworkJob;
import com.nortanix.nortanix.util.Preferences;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TimeZoneReceiver extends BroadcastReceiver {

    private static TimeZoneReceiver instance;

    @Override
    public void onReceive(Context context, Intent intent) {

        TimeZone tz = TimeZone.getDefault();
        // Milliseconds from UTC without daylight saving; for example, a zone five hours behind UTC
        // gives -18000000 in both summer and winter.
        Preferences.timeZoneOffset.set(tz.getRawOffset());
        BackendNetworkJob job = new BackendNetworkJob();
        App.getInstance().enqueueNetwork(job);

        // With daylight set to false, the short standard-time name is stored even during summer
        // time.
        Preferences.timeZoneDisplayName.set(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        Preferences.timeZoneId.set(TimeZone.getDefault().getID());

        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("deviceTimeZone", Preferences.timeZoneDisplayName.get());
        eventParams.put("deviceTimeZoneId", Preferences.timeZoneId.get());
    }

    public static void register() {
        instance = new TimeZoneReceiver();

        IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        App.getInstance().registerReceiver(instance, filter);
    }
}
