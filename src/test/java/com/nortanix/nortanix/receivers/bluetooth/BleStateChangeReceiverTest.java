/*
 * Checks the Bluetooth state receiver. STATE_ON leads to SensorBleService starting and a BLE scan
 * beginning between 3.9 s and 4 s after the broadcast. STATE_OFF stops scanning at once, and the
 * adapter is turned back on about 3 s later. The main looper clock is advanced with idleFor to
 * place each assertion on either side of these delays.
 */
package com.nortanix.nortanix.receivers.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.services.sensors.ble.SensorBleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J25 Bluetooth on/off (its own class: SensorBleService and the adapter it holds are static). */
@RunWith(RobolectricTestRunner.class)
public class BleStateChangeReceiverTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void bluetoothOffStopsTheSensorsAndTurnsTheAdapterBackOnWhichStartsThem() {
        // Runs pending start-up tasks, then drains the services App.onCreate started, so the next
        // started service is the one the receiver caused.
        idleFor(0);
        while (shadowOf(app).getNextStartedService() != null) {
            // services App.onCreate started
        }

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // At 3.9 s there is still no scan; 100 ms later the service has started and one scan is
        // active.
        idleFor(3900);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        idleFor(100);
        assertEquals(SensorBleService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Turning Bluetooth off stops the scan without any delay.
        idleFor(0);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // The radio finishes going off; the receiver turns it back on 3 s after the broadcast.
        adapter.disable();
        // Still off at 2.9 s after the broadcast and on again by 3.0 s.
        idleFor(2900);
        assertFalse(adapter.isEnabled());
        idleFor(100);
        assertTrue(adapter.isEnabled());
    }
}
