/*
 * A broadcast receiver used to bring services back. broadcastStart sends an intent carrying only
 * this action string, and onReceive responds by calling App.startLifeCycleService.
 */
package com.nortanix.nortanix.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortanix.nortanix.App;

public class ServiceStarter extends BroadcastReceiver {

    public static void broadcastStart(Service service) {
        service.sendBroadcast(new Intent("com.nortanix.nortanix.services.ServiceStarter"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        App.getInstance().startLifeCycleService();
    }
}
