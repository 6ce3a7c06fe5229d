package com.nortanix.nortanix.services.sensors;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.sensorcache.SensorBatcher;

import java.util.Timer;

public class SensorPollService extends Service  {

    static boolean running;
    static int pollId;

    static Timer timer;
    
    private static Context appContext;
    static SensorPollService instance;

    public static Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    /**
     * Synchronized with stop so that the running flag and the timer change together. A second
     * start while running only returns.
     */
    public static synchronized void start(Context context) {
        if (instance == null) {
            instance = new SensorPollService(App.getInstance());
        }
        if (running) {
            return;
        }
        context.startService(new Intent(context, SensorPollService.class));
        // The health check runs now and then every 3000 ms on the shared timer.
        getTimer().scheduleAtFixedRate(SensorBatcher.healthCheckTask, 0, 3000);
        running = true;
    }

    /**
     * A cancelled Timer accepts no new tasks, so it is nulled and the next start creates a new
     * one.
     */
    public static synchronized void stop() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        running = false;
    }

    static PendingIntent pendingIntent;
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the service stops the health check and lets start run again.
        stop();
    }

    public SensorPollService(Context appContext) {
        this.appContext = appContext;
        pollId = 13991005;
        pendingIntent = null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
