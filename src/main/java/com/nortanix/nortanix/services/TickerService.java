/*
 * A sticky service that posts timing events on the app's event bus. onCreate schedules two
 * fixed-rate tasks on a shared static Timer, both starting at once: an Elapsed(1000) every second
 * and a Timestamp(500) every half second. onDestroy unregisters from the bus, cancels the timer,
 * clears it, and broadcasts through ServiceStarter so the lifecycle service is started again.
 */
package com.nortanix.nortanix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.eventbus.MainThreadEventBus;
import com.nortanix.nortanix.model.Elapsed;
import com.nortanix.nortanix.model.Timestamp;

import java.util.Timer;
import java.util.TimerTask;

public class TickerService extends Service {

    static Timer timer;

    /**
     * Lazily creates the static timer. The timer is shared by every TickerService instance, and
     * its one background thread runs both tasks.
     */
    public static Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }
    private MainThreadEventBus eventBus;

    @Override
    public void onCreate() {
        super.onCreate();
        eventBus = App.getInstance().getEventBus();
        eventBus.register(this);

        // A TimerTask can be scheduled only once, so these per-instance task fields work because
        // each service instance schedules its own pair.
        getTimer().scheduleAtFixedRate(secondTickTask, 0, 1000);
        getTimer().scheduleAtFixedRate(halfSecondTickTask, 0, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
        getTimer().cancel();
        // A cancelled timer cannot be reused, so a restarted service needs a fresh one
        timer = null;
        // Sends the restart broadcast after cleanup, so the stopped service leads to the lifecycle
        // service being started again.
        ServiceStarter.broadcastStart(this);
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

    TimerTask secondTickTask = new TimerTask() {
        @Override
        public void run() {
            TickerService.this.eventBus.post(new Elapsed(1000L));
        }
    };

    TimerTask halfSecondTickTask = new TimerTask() {
        @Override
        public void run() {
            TickerService.this.eventBus.post(new Timestamp(500L));
        }
    };

}
