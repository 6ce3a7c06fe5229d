package com.nortanix.nortanix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.util.Preferences;

/**
 * Boot launch. App.onCreate runs before any receiver of a new process, so the flag it reads must
 * be set before the boot: a shutdown or reboot seen while the app runs sets launchAtBootPref, and
 * the process start at boot (BOOT_COMPLETED, in the manifest) then opens MainActivity for a
 * signed-in user from App.onCreate.
 */
public class NortaNixBootReceiver extends BroadcastReceiver {

    private static NortaNixBootReceiver instance;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            Preferences.launchAtBootPref.set(true);
        }
    }

    public static void register(App app) {
        // Each call registers a new receiver and replaces the static reference.
        instance = new NortaNixBootReceiver();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        app.registerReceiver(instance, filter);
    }
}
