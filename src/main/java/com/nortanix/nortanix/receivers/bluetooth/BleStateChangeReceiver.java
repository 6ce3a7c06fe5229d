/*
 * Watches Bluetooth adapter state. Each broadcast posts the new state as a Code event before
 * acting on it. STATE_OFF stops sensors and schedules the adapter to be re-enabled 3000 ms later
 * on the main looper. STATE_ON schedules a sensor start 4000 ms later. The transitional states are
 * only logged.
 */
package com.nortanix.nortanix.receivers.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.model.Code;

public class BleStateChangeReceiver extends BroadcastReceiver {

    private static BleStateChangeReceiver instance;

    public static void register() {
        instance = new BleStateChangeReceiver();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        App.getInstance().registerReceiver(instance, filter);
    }

    /**
     * Replaced on every broadcast; the delayed re-enable reads this field when it fires, so it
     * uses whichever manager the latest broadcast stored.
     */
    private BluetoothManager bluetoothManager;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        this.context = context;

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra yields BluetoothAdapter.ERROR, which is still posted as a Code but
            // matches no case below.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);

            App.getInstance().getEventBus().post(new Code(state));

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.d("bledebug","BLEStateChangeReceiver STATE = STATE_OFF");

                    App.getInstance().stopSensorsIfEnabled();

                        // turn the adapter back on after a delay
                        handler.postDelayed(()->{
                            Log.d("bledebug","device adapter reconnect!");
                            // Enabling produces STATE_TURNING_ON and then STATE_ON; for example,
                            // an adapter that turns off at 0 ms is re-enabled at about 3000 ms and
                            // sensors restart roughly 4000 ms after STATE_ON arrives.
                            bluetoothManager.getAdapter().enable();
                        },3000);


                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d("bledebug","BLEStateChangeReceiver STATE = STATE_ON");

                    // Delayed so the adapter has time to settle after STATE_ON before sensors
                    // start.
                    handler.postDelayed(
                            ()->App.getInstance().startSensorsIfEnabled(),
                            4000
                    );
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d("bledebug","BLEStateChangeReceiver STATE = STATE_TURNING_OFF");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d("bledebug","BLEStateChangeReceiver STATE = STATE_TURNING_ON");

                    break;
            }
        }
    }


}
