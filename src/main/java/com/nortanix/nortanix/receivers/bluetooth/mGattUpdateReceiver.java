/*
 * A broadcast receiver whose onReceive only reads Preferences.ignoreBluetoothEvents and returns.
 */
package com.nortanix.nortanix.receivers.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortanix.nortanix.util.Preferences;

public class mGattUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Preferences.ignoreBluetoothEvents.get()) return;
    }
}
