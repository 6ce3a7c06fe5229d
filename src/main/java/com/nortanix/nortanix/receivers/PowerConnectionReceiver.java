/*
 * Reacts to power-connection broadcasts by reading the charging state from App. handlePowerState
 * is static and can also be called without a broadcast. It stores whether power is plugged,
 * records the unplug time when unplugged, and asks a running LocationService to refresh device
 * locations. Finally it posts a Flag carrying the state on the event bus.
 */
package com.nortanix.nortanix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.model.Flag;
import com.nortanix.nortanix.services.LocationService;
import com.nortanix.nortanix.util.Preferences;

public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        App.getStaticAppComponent().inject(this);
        boolean isPlugged = App.getInstance().isCharging();
        handlePowerState(isPlugged);
    }

    public static void handlePowerState(boolean isPlugged) {
        Preferences.powerConnected.set(isPlugged);
        if (!isPlugged) {
            // Written only on unplug, so it keeps the last unplug time while the device charges.
            Preferences.lastUnpluggedTime.set(System.currentTimeMillis());
        }

        Log.d("Location", "PowerConnectionReceiver onReceive");
        // The static instance is null whenever the location service is not running.
        if (LocationService.instance != null) {
            LocationService.instance.updateDevicesLocation();
        }
        App.getInstance().getEventBus().post(new Flag(isPlugged));
    }
}
