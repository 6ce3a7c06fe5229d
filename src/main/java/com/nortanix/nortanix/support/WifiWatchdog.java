/*
 * Records when each device address last sent a reading, and recovers Wi-Fi after a disconnection.
 * The constructor registers the object on the app's Otto event bus, so Reading events refresh the
 * lastSeen map and Elapsed ticks prune stale entries. The static verifyWifiStatus keeps its timers
 * in Preferences rather than in the object, and it toggles Wi-Fi when a disconnection lasts a long
 * time.
 */
package com.nortanix.nortanix.support;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.model.Elapsed;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.util.Connectivity;
import com.nortanix.nortanix.util.Preferences;
import com.squareup.otto.Subscribe;

import java.util.Iterator;

public class WifiWatchdog {
    private ArrayMap<String, Long> lastSeen;

    public WifiWatchdog() {
        lastSeen = new ArrayMap<>();
        App.getInstance().getEventBus().register(this);
    }

    @Subscribe
    public void newDisplayData(Reading displayData) {
        // Readings with a null or empty device address are ignored; each address keeps only its
        // latest arrival time.
        if (displayData.getDeviceAddress() == null || displayData.getDeviceAddress().isEmpty())
            return;

        lastSeen.put(displayData.getDeviceAddress(), System.currentTimeMillis());
    }

    private static final Long ZERO_MILLIS = 0L;

    @Subscribe
    public void newTickerEvent(Elapsed body) {
        Log.d("TICKER", "ping #1");
        // Addresses not seen within the last 3 seconds are dropped on each tick; e.g. at 10000 ms,
        // an address last seen at 6999 is removed.
        Long checkTime = System.currentTimeMillis() - 3000L;
        // Removing through the key-set iterator avoids changing the map while it is being
        // iterated.
        Iterator<String> addresses = lastSeen.keySet().iterator();
        while (addresses.hasNext()) {
            String address = addresses.next();
            if (lastSeen.get(address) != null && lastSeen.get(address) < checkTime) {
                addresses.remove();
            }
        }
    }

    /**
     * Returns the live map, not a copy, so callers see later updates and pruning.
     */
    public ArrayMap<String, Long> getLastSeen() {
        return lastSeen;
    }

    public static void verifyWifiStatus() {
        Log.d("TICKER", "verifyWifiStatus");
        // While connected, both timers are zeroed so that the next disconnection starts them
        // afresh.
        if (Connectivity.isConnected()) {
            Preferences.lastWifiToggle.set(ZERO_MILLIS);
            Preferences.lastWifiReset.set(ZERO_MILLIS);

        } else {
            long now = System.currentTimeMillis();
            long lastToggle = Preferences.lastWifiToggle.get();
            long lastReset = Preferences.lastWifiReset.get();

            // Zero marks a timer as not started, and the first disconnected call starts it at the
            // current time.
            if (lastToggle == ZERO_MILLIS) {
                lastToggle = now;
                Preferences.lastWifiToggle.set(lastToggle);
            }
            if (lastReset == ZERO_MILLIS) {
                lastReset = now;
                Preferences.lastWifiReset.set(lastReset);
            }

            long timeSinceReset = now - lastReset;

            // Once both timers are more than ten seconds old, Wi-Fi is switched back on if it is
            // off and the stored flag says the app switched it off.
            if (now - lastToggle > 10000L && timeSinceReset > 10000L) {
                WifiManager w = (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                assert w != null;
                if (!w.isWifiEnabled() && Preferences.wifiDisabledByApp.get()) {
                    w.setWifiEnabled(true);
                }
            }

            // After more than 180 seconds of disconnection, Wi-Fi is flipped and lastWifiReset is
            // zeroed, so the next call restarts the 180-second count. For example, with a first
            // check at 0 s, a flip happens at the first call after 180 s.
            if (timeSinceReset > 180000L) {
                WifiManager w = (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                assert w != null;
                boolean currentWifiState = w.isWifiEnabled();

                if (currentWifiState) {
                    Preferences.wifiDisabledByApp.set(true);
                }
                w.setWifiEnabled(!currentWifiState);

                Toast.makeText(App.getInstance(), currentWifiState ? "disabling WIFI" : "Enabling WIFI #2", Toast.LENGTH_LONG).show();
                Preferences.lastWifiReset.set(ZERO_MILLIS);
            }
        }
    }
}
