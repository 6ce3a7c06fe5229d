package com.nortanix.nortanix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.services.sensors.SensorPollService;

/**
 * Sticky service started after sign-in, by WakeupReceiver and by ServiceStarter. Each start brings
 * back the app's long-running services; the ones still running ignore the start.
 */
public class AppLifeCycleService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        App app = App.getInstance();
        app.startTickerService();
        LocationService.start(app);
        SensorPollService.start(app);
        // BLE sensors only with the wifi setting on.
        app.startSensorsIfEnabled();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks ServiceStarter to start this service again once it is gone.
        ServiceStarter.broadcastStart(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
