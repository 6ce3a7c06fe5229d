/*
 * A wakeful broadcast receiver that asks the App instance to start its lifecycle service on every
 * broadcast delivered to it.
 */
package com.nortanix.nortanix.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.nortanix.nortanix.App;

public class WakeupReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        App.getInstance().startLifeCycleService();
    }
}
