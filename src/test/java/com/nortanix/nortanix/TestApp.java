package com.nortanix.nortanix;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;

import java.lang.reflect.Field;

/**
 * The host's side of App: Robolectric creates this class in App's place (its rule for a class
 * named "Test" + the manifest's application class) and everything else runs in App itself.
 * It adds what a device has before any app starts: the sticky ACTION_BATTERY_CHANGED broadcast
 * that App.isCharging reads. Each test is a new process for the app, so the once-per-process
 * start-up task is a new one.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 287));
        try {
            Field startupTask = App.class.getDeclaredField("startupTask");
            startupTask.setAccessible(true);
            Class<?> taskClass = startupTask.get(null).getClass();
            java.lang.reflect.Constructor<?> constructor = taskClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            startupTask.set(null, (AsyncTask<?, ?, ?>) constructor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
