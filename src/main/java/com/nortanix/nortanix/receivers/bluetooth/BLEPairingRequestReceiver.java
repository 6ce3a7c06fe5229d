/*
 * Listens for Bluetooth pairing requests and bond-state changes. register() registers one instance
 * with the App context under two filters, so both actions reach the same onReceive. Unless
 * Preferences.ignoreBluetoothEvents is set, each intent carrying a BluetoothDevice is wrapped in a
 * BleDevice together with a state. That BleDevice is posted on the app event bus as a
 * BluetoothErrors event. Bond changes also log the new state's name.
 */
package com.nortanix.nortanix.receivers.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.pairing.BleDevice;
import com.nortanix.nortanix.model.BluetoothErrors;
import com.nortanix.nortanix.util.Preferences;

public class BLEPairingRequestReceiver extends BroadcastReceiver {

    private static BLEPairingRequestReceiver instance;

    public static void register() {
        instance = new BLEPairingRequestReceiver();

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        App.getInstance().registerReceiver(instance, filter);

        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        App.getInstance().registerReceiver(instance, filter2);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("pairDevice", " " + intent.getAction());

        // Checked after the action is logged, so while the flag is set nothing is posted for
        // either action.
        if (Preferences.ignoreBluetoothEvents.get()) return;

        if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            // -1 marks a missing extra; it matches no case, so the log shows "UNKNOWN" and -1 is
            // still passed to BleDevice.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            // Used only for logging; the raw int state is what goes into the BleDevice.
            String sState ="UNKNOWN";

            switch (state){
                case BluetoothDevice.BOND_NONE:
                    sState = "BOND_NONE";
                    break;
                case BluetoothDevice.BOND_BONDING:
                    sState = "BOND_BONDING";
                    break;
                case BluetoothDevice.BOND_BONDED:   // When the device is bonded
                    sState = "BOND_BONDED";
                    break;
            }

            Log.d("pairDevice","New state = " + sState);


            Log.d("pairDevice","post event");

            // instanceof is false for a missing extra, so intents without a device post nothing.
            if (intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)  instanceof BluetoothDevice) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BleDevice bleDevice = new BleDevice(device.getName(), device.getAddress(), device,state);
                App.getInstance().getEventBus().post(new BluetoothErrors(bleDevice));
            }
        }

        else {
            // Only the two registered actions can arrive, but this check still filters anything
            // else out.
            if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                // Any exception while building or posting the event is printed, and onReceive
                // returns normally.
                try {
                    if (intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) instanceof BluetoothDevice) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Pairing requests pass 0 as the state, which equals none of BOND_NONE,
                        // BOND_BONDING or BOND_BONDED.
                        BleDevice bleDevice = new BleDevice(device.getName(), device.getAddress(), device, 0);
                        App.getInstance().getEventBus().post(new BluetoothErrors(bleDevice));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
