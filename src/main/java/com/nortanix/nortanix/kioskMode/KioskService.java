/*
 * Runs a background thread that reopens the emergency screen every two seconds while the kiosk
 * flag in KioskPrefs is set. onStartCommand starts that thread once. onDestroy clears the volatile
 * running flag, and the loop ends after its current sleep and calls stopSelf.
 */
package com.nortanix.nortanix.kioskMode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.nortanix.nortanix.activities.basic.EmergencyActivity;

import java.util.concurrent.TimeUnit;

public class KioskService extends Service {
    private static final String TAG = KioskService.class.getSimpleName();
    private static final long SLEEP_INTERVAL_MS = TimeUnit.SECONDS.toMillis(2);

    private Thread worker = null;
    private Context context = null;
    private volatile boolean running = false;
    KioskPrefs kioskPrefs;

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping service 'KioskService'");
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting service 'KioskService'");
        kioskPrefs = KioskPrefs.getInstance(getApplicationContext());
        // A later start while the worker loops keeps that one worker.
        if (running) return START_NOT_STICKY;
        running = true;
        context = this;

        worker = new Thread(() -> {
            // A do-while checks once before it reads running, so a stop right after start still
            // allows one launch.
            do {
                monitorKiosk();

                try {
                    Thread.sleep(SLEEP_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Log.i(TAG, "Thread interrupted: 'KioskService'");
                }
            } while (running);

            stopSelf();
        });

        worker.start();
        return START_NOT_STICKY;
    }

    private void monitorKiosk() {
        if (kioskPrefs.isKioskMode()) {
            launchEmergencyActivity();
        }
    }

    private void launchEmergencyActivity() {
        Intent intent = new Intent(context, EmergencyActivity.class);
        // NEW_TASK is required to start an activity from a service context. SINGLE_TOP hands the
        // intent to an instance already on top instead of stacking a new one on each pass.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
