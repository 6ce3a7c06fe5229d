/*
 * Text view that shows how long the device has been offline and toggles Wi-Fi while the device
 * stays offline. Each refresh runs a reachability check in an AsyncTask, seeded with whether a
 * network is connected, and handles the result in onPostExecute. Preferences carry the state
 * between refreshes. OFFLINE_SINCE and WIFI_CHECK_SINCE hold start times, where 0 means unset.
 * IS_ONLINE records the last outcome, and WIFI_WAS_ENABLED records whether Wi-Fi was on at the
 * last three-minute check. The shown duration only changes when refresh runs again.
 */
package com.nortanix.nortanix.costumViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.util.Connectivity;
import com.nortanix.nortanix.util.TimeFormatter;
import com.nortanix.nortanix.util.Preferences;
import com.ctrlplusz.anytextview.AnyTextView;

public class OfflineIndicatorView extends AnyTextView {
    public OfflineIndicatorView(final Context context) {
        super(context);
    }

    public OfflineIndicatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OfflineIndicatorView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sentinel for an unset timestamp. The comparisons below unbox it to a long, so they compare
     * values, not references.
     */
    private static final Long ZERO = 0L;

    @SuppressLint("StaticFieldLeak")
    public void refresh() {
        setAllCaps(true);

        new AsyncTask<Boolean, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Boolean... params) {
                return checkConnection(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                handleResult(result);
            }

            protected Boolean checkConnection(Boolean... params) {
                // When no network is connected, the && skips the reachability probe. When the
                // probe does run, it runs in doInBackground, off the main thread.
                return params[0] && Connectivity.isInternetReachable();
            }

            protected void handleResult(Boolean connected) {
                super.onPostExecute(connected);
                // When online, both clocks are cleared so that the next offline spell starts from
                // zero, and the indicator is hidden.
                if (connected) {
                    Preferences.OFFLINE_SINCE.set(ZERO);
                    Preferences.WIFI_CHECK_SINCE.set(ZERO);
                    setVisibility(GONE);
                    Preferences.IS_ONLINE.set(true);
                } else {
                    long now = System.currentTimeMillis();
                    long offlineSince = Preferences.OFFLINE_SINCE.get();
                    long wifiSince = Preferences.WIFI_CHECK_SINCE.get();

                    // The first offline result starts each clock at now, so both durations start
                    // at 0 ms.
                    if (offlineSince == ZERO) {
                        Preferences.OFFLINE_SINCE.set(now);
                        offlineSince = now;
                    }

                    if (wifiSince == ZERO) {
                        Preferences.WIFI_CHECK_SINCE.set(now);
                        wifiSince = now;
                    }

                    long offlineDuration = now - offlineSince;
                    long wifiDuration = now - wifiSince;

                    // The counter appears only after more than 10 seconds offline. For example,
                    // offlineSince 5000 ms ago stays hidden, while 15000 ms ago shows the text and
                    // sets IS_ONLINE to false.
                    if (offlineDuration > 10_000) {
                        setText(getContext().getString(R.string.offline_counter) + "\n" + TimeFormatter.formatDuration(offlineDuration));
                        setVisibility(VISIBLE);
                        Preferences.IS_ONLINE.set(false);
                        // Once the Wi-Fi clock also passes 10 seconds, Wi-Fi is switched back on
                        // if it is off and WIFI_WAS_ENABLED is true.
                        if (wifiDuration > 10_000) {
                            WifiManager wifiManager = (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (!wifiManager.isWifiEnabled() && Preferences.WIFI_WAS_ENABLED.get()) {
                                wifiManager.setWifiEnabled(true);
                            }
                        }
                    }
                    // After three minutes, switch Wi-Fi off and remember whether it had been on
                    if (wifiDuration > 180_000) {
                        WifiManager wifiManager = (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager.isWifiEnabled()) {
                            Preferences.WIFI_WAS_ENABLED.set(true);
                            wifiManager.setWifiEnabled(false);
                        } else {
                            Preferences.WIFI_WAS_ENABLED.set(false);
                        }
                        // Resetting the clock starts a new cycle. The next offline result restarts
                        // it at now, Wi-Fi can be re-enabled after 10 more seconds, and the
                        // three-minute switch-off repeats.
                        Preferences.WIFI_CHECK_SINCE.set(ZERO);
                    }
                }
            }
        }.execute(Connectivity.isNetworkConnected());
    }
}
