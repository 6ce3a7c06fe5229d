/*
 * Turns a numeric Bluetooth error code into a localized message read from App's resources.
 * Separately, each instance wraps one BleDevice so it can be passed around as a value.
 */
package com.nortanix.nortanix.model;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.pairing.BleDevice;

public class BluetoothErrors {
    // Maps the app's negative Bluetooth error codes to user-facing messages
    public static String getErrorMessage(int errorCode) {
        // Codes -10, -20, -30 and -40 each map to their own string. Any other code, including zero
        // or a positive value, falls through to the unknown-error string.
        switch (errorCode) {
            case -20:
                return App.getInstance().getResources().getString(R.string.bt_location_not_available);
            case -40:
                return App.getInstance().getResources().getString(R.string.bt_scanner_timeout);
            case -30:
                return App.getInstance().getResources().getString(R.string.bt_scanner_not_available);
            case -10:
                return App.getInstance().getResources().getString(R.string.bt_not_available);
        }
        return App.getInstance().getResources().getString(R.string.bt_unknown_error);
    }

    /**
     * Package-visible and set only by the constructor. Readers outside the package use getDevice.
     */
    BleDevice device;
    public BluetoothErrors(BleDevice device) {
        this.device = device;
    }

    public BleDevice getDevice() {
        return device;
    }
}
