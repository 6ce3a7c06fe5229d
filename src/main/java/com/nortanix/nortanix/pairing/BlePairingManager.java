/*
 * Scans for named BLE devices for ten seconds, shows them in a picker dialog and, when one is
 * chosen, either reports it as already bonded on the event bus or starts bonding. startScanning
 * marks the scan as wanted and schedules stopScanTask. Each result is added to a DeviceListAdapter
 * on the main thread, and the first result opens the dialog. If the timer fires with no devices, a
 * BluetoothErrors event carrying an empty BleDevice is posted; dismissing the dialog stops a scan
 * still marked active and cancels the timer.
 */
package com.nortanix.nortanix.pairing;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.model.BluetoothErrors;

import java.io.UnsupportedEncodingException;
import java.util.Collections;

public class BlePairingManager {
    private Context context;
    private DeviceListAdapter deviceAdapter;
    private Handler handler;


    // Collect all BLE devices discovered during scans
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Advertisers without a name are skipped, so unnamed devices never reach the list.
            if (device.getName() == null || device.getName().isEmpty()) {
                return;
            }
            final BleDevice found = new BleDevice(device.getName(), device.getAddress(), device, -1);
            // The adapter and dialog are touched only on the main thread; the adapter drops repeat
            // addresses, since scans report the same device many times.
            App.getInstance().runOnMainThread(() -> {
                // The check runs before the add, so only the first result opens the picker; later
                // results just update its list.
                if (deviceAdapter.isEmpty()) {
                    showDevicePicker();
                }
                deviceAdapter.addDevice(found);
                deviceAdapter.notifyDataSetChanged();
            });
        }
    };
    // Stops the scan and reports an empty device when nothing was found
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            Log.d("pairDevice", "stop scan");
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            if (deviceAdapter.isEmpty()) {
                if (pickerDialog != null) {
                    pickerDialog.dismiss();
                }
                // A device with empty name and address and bond state -1 is the signal that the
                // scan found nothing.
                App.getInstance().
                        getEventBus().
                        post(new BluetoothErrors(new BleDevice("", "", null, -1)));
            }
        }
    };
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    // Scan status reflects your intention to scan, not the actual state
    private int scanState = 0;


    /**
     * Null until the first scan result opens the picker.
     */
    private Dialog pickerDialog;

    public BlePairingManager(Context context) {
        this.context = context;
        this.deviceAdapter = new DeviceListAdapter(context, R.layout.list_item_wearable_device);
        this.handler = new Handler();

        BluetoothManager bluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        assert bluetoothManager != null;
        bluetoothAdapter = bluetoothManager.getAdapter();
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    // Helper to stop scanning if a scan was requested.
    // Resets the scan state, and does nothing if not scanning
    private synchronized void stopScanIfActive() {
        // If we are not scanning, do nothing. Early exit
        if (this.scanState != 1) {
            return;
        }
        // setScanning(false) also removes the pending stopScanTask, so closing the picker before
        // the timeout does not later post the nothing-found event.
        this.setScanning(false);
        scanState = 0; // And reset the scan state
    }

    // Starts scanning for BLE devices
    public void startScanning() {
        // globally set the intent to scan
        scanState = 1;
        setScanning(true);
        // The scan ends after 10 s; an empty result is reported then.
        handler.postDelayed(stopScanTask, 10000);
    }

    // helper to scan Bluetooth devices
    private void setScanning(boolean scanEnable) {
        if (scanEnable) {
            Log.d("pairDevice", "start scan");
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();

            // From Marshmallow on, every advertisement is reported and matched aggressively; older
            // platforms use the default settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Platform is Marshmallow and up
                scanSettingsBuilder = scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
            ScanSettings scanSettings = scanSettingsBuilder.build();

            // An empty filter matches every advertiser, so results are narrowed only by the
            // unnamed-device check in the callback.
            ScanFilter scanFilter = new ScanFilter.Builder()
                            .build(); //No other restrictions

            leScanner.startScan(Collections.singletonList(scanFilter), scanSettings, scanCallback);

        } else {
            handler.removeCallbacks(stopScanTask);

            Log.d("pairDevice", "stop scan");

            final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            bluetoothLeScanner.stopScan(scanCallback);

        }
    }
    /**
     * Encodes the PIN as UTF-8 bytes, e.g. "1234" gives four bytes, sets it on the device and
     * confirms pairing; a null device leaves everything unchanged. The log prints a masked PIN
     * rather than the real one.
     */
    public static void setPairingPin(BluetoothDevice device, String pin){
        Log.d("pairDevice", "Called!");
        final byte [] passKey;
        if(device != null) {
            Log.d("pairDevice", "PIN = ****");
            Log.d("pairDevice", "Device name: " + device.getName());
            try{
                passKey  = pin.getBytes("UTF-8");
                device.setPin(passKey);
                device.setPairingConfirmation(true);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    private void showDevicePicker() {
        pickerDialog = new Dialog(context);
        pickerDialog.setContentView(R.layout.list_ble_device);
        pickerDialog.setTitle(App.getInstance().getResources().getString(R.string.dialog_title_device_pick));

        ListView lv = pickerDialog.findViewById(R.id.lv);
        lv.setAdapter(deviceAdapter);
        // Dismissing first also runs the dismiss listener, which stops the scan before bonding
        // starts.
        lv.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            Log.d("pairDevice", "Item Click");

                    pickerDialog.dismiss();
                    BleDevice item = (BleDevice) deviceAdapter.getItem(position);
                    assert (item != null);
                    BluetoothDevice device = (BluetoothDevice) item.getDevice();
                    Log.d("pairDevice", "create bond");

                    // Already bonded devices are reported directly, others start bonding
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Log.d("pairDevice", "post event already bonded");
                        App.getInstance().
                                getEventBus().
                                post(new BluetoothErrors(
                                        new BleDevice(device.getName(), device.getAddress(), device, BluetoothDevice.BOND_BONDED)));
                    } else {
                        device.createBond();
                    }
                }
        );

        pickerDialog.setOnDismissListener(dialog -> stopScanIfActive());
        pickerDialog.show();
    }
}
