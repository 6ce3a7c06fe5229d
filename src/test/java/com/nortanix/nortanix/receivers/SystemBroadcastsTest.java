/*
 * Sends system broadcasts to the application and checks what it stores in Preferences and posts on
 * its event bus: power connect and disconnect, time zone change, connectivity change, and bond and
 * pairing broadcasts. Posted records every bus event, and listen registers a fresh recorder for
 * each test. Each broadcast is followed by idling the main looper so that receivers run before the
 * assertions. Work done on other threads, such as the queued backend job and the start-up marker,
 * is polled for with real sleeps.
 */
package com.nortanix.nortanix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.jobs.BackendNetworkJob;
import com.nortanix.nortanix.model.BluetoothErrors;
import com.nortanix.nortanix.model.EmptyMarker;
import com.nortanix.nortanix.model.Flag;
import com.nortanix.nortanix.util.Preferences;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/** J20 power events, J21 time zone change, J24 pairing broadcasts, J26 connectivity change. */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastsTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    /** Records what the app posts on its bus. */
    public static class Posted {
        final List<Object> events = new ArrayList<>();

        /**
         * Subscribing to Object catches every posted type, because the bus matches handlers
         * against the event's class hierarchy.
         */
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }

        <T> List<T> of(Class<T> type) {
            // Keeps post order and also matches subclasses, so get(0) is the earliest matching
            // event.
            List<T> found = new ArrayList<>();
            for (Object e : events) {
                if (type.isInstance(e)) {
                    found.add(type.cast(e));
                }
            }
            return found;
        }
    }

    private Posted listen() {
        Posted posted = new Posted();
        app.getEventBus().register(posted);
        return posted;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the system does: the sticky battery state changes, then the power broadcast follows. */
    private void power(int status, String action) {
        // Sending the battery state sticky keeps it retrievable after delivery, so anything that
        // looks up the current battery state while handling the power broadcast finds this status.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80));
        app.sendBroadcast(new Intent(action));
        idle();
    }

    @Test
    public void powerEventsStoreThePlugStateAndPostAFlag() {
        // Drains pending start-up work before registering, so only Flags posted by this test's
        // broadcasts are recorded.
        idle();
        Posted posted = listen();
        long start = System.currentTimeMillis();

        power(BatteryManager.BATTERY_STATUS_CHARGING, Intent.ACTION_POWER_CONNECTED);
        assertTrue(Preferences.powerConnected.get());
        assertTrue(posted.of(Flag.class).get(0).enabled);

        power(BatteryManager.BATTERY_STATUS_DISCHARGING, Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(Preferences.powerConnected.get());
        // The unplug time is stored at or after the moment this test began.
        assertTrue(Preferences.lastUnpluggedTime.get() >= start);
        assertEquals(2, posted.of(Flag.class).size());
        assertFalse(posted.of(Flag.class).get(1).enabled);
    }

    @Test
    public void timeZoneChangeStoresTheZoneAndQueuesABackendJob() throws Exception {
        List<Job> added = new CopyOnWriteArrayList<>();
        // Reads App's private JobManager field so that a callback can observe jobs as they are
        // added.
        Field queue = App.class.getDeclaredField("networkCallsManager");
        queue.setAccessible(true);
        ((JobManager) queue.get(app)).addCallback(new JobManagerCallbackAdapter() {
            @Override
            public void onJobAdded(Job job) {
                // Compares exact classes, so subclasses of BackendNetworkJob are not counted.
                if (job.getClass() == BackendNetworkJob.class) {
                    added.add(job);
                }
            }
        });
        TimeZone before = TimeZone.getDefault();
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        try {
            // The broadcast alone does not change the JVM default zone, so it is set to match. The
            // finally block restores it so later tests keep the original zone.
            TimeZone.setDefault(tokyo);
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
            idle();
        } finally {
            TimeZone.setDefault(before);
        }

        // Tokyo is UTC+9 and has no daylight saving time: 9 × 3600 × 1000 = 32,400,000 ms.
        assertEquals(9 * 3600 * 1000, (int) Preferences.timeZoneOffset.get());
        assertEquals("Asia/Tokyo", Preferences.timeZoneId.get());
        // The expected name is computed from the same zone object, so the check does not depend on
        // the host locale.
        assertEquals(tokyo.getDisplayName(false, TimeZone.SHORT), Preferences.timeZoneDisplayName.get());
        // The job is added off this thread; the loop waits up to 100 × 50 ms = 5 s, then exactly
        // one must have been added.
        for (int i = 0; i < 100 && added.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, added.size());
    }

    @Test
    public void connectivityChangeStoresTheDateAndPostsAMarkerOnlyWhenConnected() throws Exception {
        Posted posted = listen();
        // The start-up task (a background thread) posts its own marker first.
        for (int i = 0; i < 100 && posted.of(EmptyMarker.class).isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Clearing the recorder leaves only markers caused by the broadcasts below.
        posted.events.clear();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The host's default active network counts as connected, so the date is stored and one
        // marker is posted.
        assertEquals(App.getCurrentDate(), Preferences.lastConnectedDate.get());
        assertEquals(1, posted.of(EmptyMarker.class).size());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means disconnected. Resetting the date to null first makes an
        // unchanged null prove that nothing was stored, and the marker count stays at one.
        shadowOf(cm).setActiveNetworkInfo(null);
        Preferences.lastConnectedDate.set(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNull(Preferences.lastConnectedDate.get());
        assertEquals(1, posted.of(EmptyMarker.class).size());
    }

    @Test
    public void bondAndPairingBroadcastsBecomeBluetoothErrorsEvents() {
        idle();
        Posted posted = listen();
        BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:5E:0B:00:00:01");

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, band)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, band)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
        // Without a device nothing is posted.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        // One idle delivers all three queued broadcasts in send order, which is why the bonded
        // event comes before the pairing event.
        idle();

        List<BluetoothErrors> events = posted.of(BluetoothErrors.class);
        assertEquals(2, events.size());
        // The event carries the very BluetoothDevice instance from the broadcast, not a copy.
        assertSame(band, events.get(0).getDevice().getDevice());
        assertEquals("A4:5E:0B:00:00:01", events.get(0).getDevice().getAddress());
        assertEquals(BluetoothDevice.BOND_BONDED, events.get(0).getDevice().getBondState());
        // A pairing request is status 0: Settings asks for the passkey.
        assertEquals(0, events.get(1).getDevice().getBondState());

        // With the ignore preference set, a further pairing request adds no event, so the count
        // stays at two.
        Preferences.ignoreBluetoothEvents.set(true);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, band));
        idle();
        assertEquals(2, posted.of(BluetoothErrors.class).size());
    }
}
