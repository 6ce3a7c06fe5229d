/*
 * Handles connectivity broadcasts. On each one it injects dependencies through the app component
 * and logs the type names of the active and mobile networks when the ConnectivityManager reports
 * them. When Connectivity.isConnected() holds, it also records the current date in Preferences and
 * posts an EmptyMarker on the app event bus.
 */
package com.nortanix.nortanix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.model.EmptyMarker;
import com.nortanix.nortanix.fb_db.FbCarereceiver.FbCareReceiver;
import com.nortanix.nortanix.util.Connectivity;
import com.nortanix.nortanix.util.Preferences;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    FbCareReceiver careReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Injection runs first on every broadcast, before any network state is read.
        App.getStaticAppComponent().inject(this);

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns null when no network is active, which is why the log below is guarded.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns null on devices without a mobile network type, hence the separate check.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (activeNetwork != null) {
            Log.d("Network", "Active Network Type : " +
                    activeNetwork.getTypeName());
        }
        if (mobile != null) {
            Log.d("Network", "Mobile Network Type : " +
                    mobile.getTypeName());
        }

        // Only when connected is the last connected date stored and an EmptyMarker posted to the
        // event bus.
        if (Connectivity.isConnected()) {
            Preferences.lastConnectedDate.set(App.getCurrentDate());
            App.getInstance().getEventBus().post(new EmptyMarker());
        }

    }


}
