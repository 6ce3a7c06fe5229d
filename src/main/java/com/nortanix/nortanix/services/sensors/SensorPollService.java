package com.nortanix.nortanix.services.sensors;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.sensorcache.SensorBatcher;
import com.nortanix.nortanix.sensors.SensorDispatcher;

import java.util.Timer;
import java.util.TimerTask;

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
        // The health check runs now and then every 3000 ms on the shared timer. A TimerTask can
        // be scheduled only once, so each start after a stop schedules a new one that runs it.
        getTimer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SensorBatcher.healthCheckTask.run();
            }
        }, 0, 3000);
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

    /**
     * Registers the dispatcher for the sensor types it handles and for every location fix the
     * phone gets (passive provider). Without location permission only the sensors are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION,
                Sensor.TYPE_PRESSURE, Sensor.TYPE_PROXIMITY, Sensor.TYPE_RELATIVE_HUMIDITY,
                Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_TEMPERATURE}) {
            // A type the phone lacks gives a null sensor, which registerListener refuses.
            sensorManager.registerListener(SensorDispatcher.getInstance(), sensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_NORMAL);
        }
        try {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, 0, 0, SensorDispatcher.locationListener);
        } catch (SecurityException e) {
            App.getInstance().logException(e);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(SensorDispatcher.getInstance());
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(SensorDispatcher.locationListener);
        // Destroying the service stops the health check and lets start run again.
        stop();
    }

    /**
     * Android creates the service through this constructor.
     */
    public SensorPollService() {
        this(App.getInstance());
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
