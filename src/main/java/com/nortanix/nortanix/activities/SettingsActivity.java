/*
 * Settings screen for the Bluetooth wearables tracked in Preferences: it lists the stored watch
 * addresses, pairs new BLE devices, sets the RSSI threshold and plays a sound when the low-battery
 * option is switched on. onCreate fills the lookup tables, shows the stored addresses and installs
 * SettingsFragment. Pressing the pair button in the fragment starts a BlePairingManager scan.
 * Results come back as event-bus messages to onTaggedResult, onPairingEvent and onMeasurement,
 * which are registered only between onStart and onStop. Those handlers update the progress bar,
 * the fragment and Preferences. The activity and the static nested fragment share state through
 * the static fields pairButton, progressBar and settingsFragment.
 */
package com.nortanix.nortanix.activities;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.util.ArraySet;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.activities.basic.ToolbarActivity;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.fb_db.FbManager;
import com.nortanix.nortanix.model.BluetoothErrors;
import com.nortanix.nortanix.model.Measurement;
import com.nortanix.nortanix.pairing.BlePairingManager;
import com.nortanix.nortanix.services.sensors.ble.SensorBleService;
import com.nortanix.nortanix.util.MessageDialog;
import com.nortanix.nortanix.util.Preferences;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SettingsActivity extends ToolbarActivity {

    private final static String logTag = SettingsActivity.class.getSimpleName();

    private Dialog pairingDialog = null;
    /**
     * The passkey prompt currently on screen, or null. Holding it lets a repeated pairing event
     * skip opening a second prompt. It is cleared on OK or Cancel, and dismissed once the bond
     * completes.
     */
    AlertDialog passkeyDialog = null;
    Button logoutButton;

    FbManager fbManager;
    private NumberPicker rssiPicker;

    /**
     * These are static so that the static SettingsFragment and the bus handlers can reach views
     * and the fragment owned by the current activity instance.
     */
    static Button pairButton;
    public static CircleProgressBar progressBar;

    static SettingsFragment settingsFragment;

    /**
     * PopulateIfEmpty leaves a non-empty stored list untouched. AddMissing always merges the
     * currently bonded matching devices into the stored list.
     */
    public enum SyncMode {
        PopulateIfEmpty,
        AddMissing
    }

    /**
     * Builds the watch list from the stored set, the phone's own address (when useDeviceAsWatch is
     * on) and bonded devices whose name matches a fixed model name, ignoring case. It then
     * persists the list and sets wearableConnected to whether the list is non-empty. Example: with
     * an empty stored set and one matching bonded device B, in either mode the result is {B} and
     * wearableConnected becomes true. With a stored {A} and PopulateIfEmpty, the method returns
     * with nothing changed.
     */
    public static void populateWatchAddresses(Context context, SyncMode syncMode) {
        Set<String> watchAddresses = Preferences.watchAddresses.get();
        if(syncMode == SyncMode.PopulateIfEmpty && watchAddresses != null && !watchAddresses.isEmpty()) {
            return;
        }
        if (watchAddresses == null) {
            watchAddresses = new HashSet<>();
        }
        BluetoothManager bluetoothManager = ((BluetoothManager)context.getSystemService(BLUETOOTH_SERVICE));
        assert bluetoothManager != null;
        Set<BluetoothDevice> bondedDevices =  bluetoothManager.getAdapter().getBondedDevices();

        if(Preferences.useDeviceAsWatch.get()) {
            watchAddresses.add(Preferences.deviceMacAddress.get().toUpperCase());
        }

        for (BluetoothDevice device : bondedDevices) {
            if ("vívosmart HR".equalsIgnoreCase(device.getName())) {
                // A Set would ignore the duplicate anyway; the check only keeps the log line
                // limited to newly added addresses.
                if(!watchAddresses.contains(device.getAddress())){
                    watchAddresses.add(device.getAddress());
                    Log.d(logTag, String.format(Locale.ENGLISH, "Device %s is bonded, adding to our list", device.getAddress()));
                }
            }
        }
        Preferences.watchAddresses.set(watchAddresses);
        // Derived from the merged list, so adding the phone's own address alone is enough to mark
        // a wearable as connected.
        Preferences.wearableConnected.set(!watchAddresses.isEmpty());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills watchIds, which the long-press discrepancy report on the address text reads.
        initRoomTables();
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settingsActivityTitle);
        // Injection supplies fbManager, which the logout button below uses.
        App.getStaticAppComponent().inject(this);

        TextView textView = findViewById(R.id.device_mac_address);

        showMacAddresses(textView);

        TextView gcmText = findViewById(R.id.gcm_token_view);
        if (Preferences.pushyToken.get() != null) {
            // The token line is shown only once a token has been stored.
            gcmText.setText("PUSHY token: \n" + Preferences.pushyToken.get());
        }

        // The fragment is also kept in the static field, because the bus handlers call into it
        // directly.
        settingsFragment = new SettingsFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.preferenceFragment, settingsFragment);
        // commit() only schedules the transaction, so the fragment's onCreate (and its
        // setupListeners, which reads pairButton) runs after this method has assigned pairButton.
        fragmentTransaction.commit();

        findViewById(R.id.btn_pair_all).setOnClickListener(view -> pairAll(textView));

        findViewById(R.id.btn_unpair_all).setOnClickListener(view -> unpairAll(textView));

        pairButton = findViewById(R.id.btn_pair);
        logoutButton = findViewById(R.id.logout);
        // The logout handler is wired only when App.loggedIn is false; otherwise the button is
        // hidden.
        if(App.loggedIn){
            logoutButton.setVisibility(View.GONE);
        }else{
            logoutButton.setOnClickListener(view -> {
                fbManager.logout();
                finish();
            });
        }

        progressBar = findViewById(R.id.progressBar);
        progressBar.setColorSchemeResources(android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

        // The picker shows the RSSI threshold as a positive number
        rssiPicker = findViewById(R.id.rssi_value);
        // Picker values 0..100 stand for RSSI thresholds 0..-100. For example, a stored -70 is
        // displayed as 70.
        rssiPicker.setMinValue(0);
        rssiPicker.setMaxValue(100);
        rssiPicker.setValue(-Preferences.rssiThreshold.get());
        rssiPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                // The value is negated back before use: picking 85 stores -85 and pushes it
                // straight to the running SensorBleService, so the new threshold takes effect
                // without a restart.
                int rssi = -newValue;
                Preferences.rssiThreshold.set(rssi);
                SensorBleService.getInstance().setRssiThreshold(rssi);
            }
        });
    }

    /**
     * Rebuilds the address panel from Preferences. It writes the phone's address (if set), a count
     * line that reads 0 when no set is stored, and one line per watch.
     */
    private void showMacAddresses(TextView textView) {
        StringBuilder message = new StringBuilder();

        if (Preferences.deviceMacAddress.get() != null) {
            message.append("Device MAC Address: ").append(Preferences.deviceMacAddress.get()).append("\n");
        }

        Set<String> watchAddresses = Preferences.watchAddresses.get();
        message.append(String.format("Watches MAC Addresses (%d):\n", watchAddresses != null? watchAddresses.size() : 0));

        if (watchAddresses != null) {

            List<String> watches = new ArrayList<>(watchAddresses);
            // Sorts by the last five characters, which for an address like "AA:BB:CC:DD:EE:FF" are
            // the last two octets "EE:FF". For example, an address ending "2F:7F" is listed before
            // one ending "89:6E".
            Collections.sort(watches, (w1, w2) -> w1.substring(w1.length() - 5).compareTo(w2.substring(w2.length() - 5)));


            for(String watchAddress : watches) {
                message.append("BLE ").append(watchAddress).append("\n");
            }

            // The long-press handler is given this sorted copy, so the report reflects the list as
            // shown. The handler is installed only when a stored set exists.
            textView.setOnLongClickListener(v -> showWatchDiscrepancies(watches));
        }

        textView.setText(message.toString());
    }

    /**
     * Merges bonded devices into the stored list (AddMissing mode) and then redraws the panel.
     */
    private void pairAll(TextView textView) {
        populateWatchAddresses(SettingsActivity.this, SettingsActivity.SyncMode.AddMissing);
        showMacAddresses(textView);
    }

    /**
     * Only the stored list and the connected flag are cleared. System Bluetooth bonds are not
     * touched by this method.
     */
    private void unpairAll(TextView textView) {
        Preferences.watchAddresses.set(Collections.emptySet());
        Preferences.wearableConnected.set(false);
        showMacAddresses(textView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration with the event bus is paired with onStop, so the event handlers below are
        // not left registered after the activity stops.
        App.getInstance().getEventBus().register(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
        App.getInstance().getEventBus().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    /**
     * Preference screen that holds the connected-wearables multi-select, starts pairing from the
     * activity's pair button and reacts to changes in shared preferences.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        MultiSelectListPreference connectedWearables;
        PreferenceCategory loginCategory;
        PreferenceCategory sensorsCategory;


        public SettingsFragment() {
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // The order matters: initPreferences assigns connectedWearables, which setupListeners
            // and checkBluetoothState both use. checkBluetoothState runs last so that its
            // disabling of the list is not undone.
            initPreferences();
            setupListeners();
            checkBluetoothState();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered in onResume and removed in onPause, so the low-battery
            // sound plays only while the screen is in the foreground.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        void initPreferences() {
            connectedWearables = (MultiSelectListPreference) findPreference("connected_wearables");
            updateWatchList();
            loginCategory = (PreferenceCategory) findPreference(getString(R.string.loginSettingCategoryKey));
            sensorsCategory = (PreferenceCategory) findPreference(getString(R.string.sensorsSettingCategoryKey));
        }

        /**
         * Rebuilds the multi-select from the stored addresses, using each address as both its
         * label and its value. An empty selection is set, so no entry starts checked. With no
         * stored addresses, the preference is disabled instead.
         */
        void updateWatchList() {
            Set<String> watches = Preferences.watchAddresses.get();
            int size = watches == null? 0 : watches.size();

            if (size > 0) {
                CharSequence[] entries = new CharSequence[size];
                CharSequence[] entryValues = new CharSequence[size];
                int index = 0;
                if (watches != null) {
                    for (String watchMacAddress : watches) {
                        entries[index] = watchMacAddress;
                        entryValues[index] = watchMacAddress;
                        index++;
                    }
                }
                connectedWearables.setEntries(entries);
                connectedWearables.setEntryValues(entryValues);
                connectedWearables.setPositiveButtonText(R.string.disconnect_devices_button);
                connectedWearables.setValues(new ArraySet<>());
                connectedWearables.setEnabled(true);
            } else {
                connectedWearables.setEnabled(false);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        void setupListeners() {
            // The pairing checks run in a fixed order: adapter present, adapter enabled, then BLE
            // supported. Each failure shows a toast and calls finishConnecting with no second
            // toast, so the Bluetooth state is re-checked before returning.
            pairButton.setOnClickListener(view -> {
                BluetoothManager btManager = (BluetoothManager) getActivity().getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
                BluetoothAdapter btAdapter = btManager.getAdapter();
                if (btAdapter == null) {
                    Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                    finishConnecting(null, false);
                    return;
                }

                if (!btAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // startActivityForResult returns at once, without waiting for the user's
                    // answer. The re-check just below therefore still sees the adapter as it was,
                    // and the handler returns early after the toast.
                    startActivityForResult(enableIntent, 12342222);
                    if (!btAdapter.isEnabled()) {
                        Toast.makeText(getActivity(), getString(R.string.allow_bluetooth_toast), Toast.LENGTH_SHORT).show();
                        finishConnecting(null, false);
                        return;
                    }
                }

                if (!getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                    finishConnecting(null, false);
                    return;
                }
                Log.d("pairDevice", "Start Scanner");
                // The list is disabled while scanning. It is enabled again by the bus handlers
                // when a tagged result or a failed pairing event arrives.
                BlePairingManager scanner = new BlePairingManager(getActivity());
                scanner.startScanning();
                progressBar.setVisibility(View.VISIBLE);
                setWearablesEnabled(false);
            });

            // Both branches return false, so the preference handles the click itself and opens its
            // selection dialog.
            connectedWearables.setOnPreferenceClickListener(
                    preference -> {
                        if (connectedWearables.getEntries().length > 0) {
                            return false;
                        } else {
                            return false;
                        }
                    });

            // Only the checked addresses are kept. For example, with a stored {A,B,C} and a
            // checked {A}, B and C are removed, and then the sensor service is disconnected,
            // started and reconnected. An empty selection changes nothing.
            connectedWearables.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    Set<String> checkedNodes = (Set<String>) newValue;
                    if (checkedNodes != null && !checkedNodes.isEmpty()) {
                        Set<String> connectedDevices = Preferences.watchAddresses.get();
                        Set<String> toBeRemoved = new HashSet<>();
                        // Unchecked addresses are collected first and removed afterwards, so the
                        // set is not modified while it is being iterated.
                        for (String connectedDevice : connectedDevices) {
                            boolean found = false;
                            for (String checkedDevice : checkedNodes) {
                                if (connectedDevice.equals(checkedDevice)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                toBeRemoved.add(connectedDevice);
                            }
                        }
                        for (String removedDevice : toBeRemoved) {
                            connectedDevices.remove(removedDevice);
                        }
                        App.getSensorBleService().disconnectService();
                        App.getInstance().startSensorService();
                        App.getSensorBleService().connectService();
                    }
                } catch(ClassCastException ignored) {
                }

                // Runs even after a failed cast, so the list always ends up rebuilt from the
                // stored set with nothing checked.
                updateWatchList();
                return true;
            });
        }

        public void setWearablesEnabled(boolean enabled) {
            connectedWearables.setEnabled(enabled);
        }

        public boolean areWearablesEnabled() {
            return connectedWearables.isEnabled();
        }

        /**
         * On the first run (settingsInitialized false), it resets sensorIndex to -1 and records
         * whether the hardware supports BLE. On later runs, it disables the wearables list when
         * BLE was recorded as unsupported.
         */
        public void checkBluetoothState() {
            if (!Preferences.settingsInitialized.get()) {
                Preferences.sensorIndex.set(-1);
                if (App.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Preferences.bleSupported.set(true);
                } else {
                    Preferences.bleSupported.set(false);
                }
            } else {
                if (!Preferences.bleSupported.get()) {
                    connectedWearables.setEnabled(false);
                }
            }
        }

        public void onWearableConnected() {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.connected_wearable_toast), Toast.LENGTH_SHORT).show();
            checkBluetoothState();
        }

        /**
         * Common exit for a pairing attempt: an optional failure toast, dismissal of the given
         * dialog when non-null, then a re-check of the Bluetooth state.
         */
        public void finishConnecting(Dialog dialog, boolean showToast) {
            if (showToast) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.not_connected_wearable_toast), Toast.LENGTH_SHORT).show();
            }

            if (dialog != null) {
                dialog.dismiss();
            }

            checkBluetoothState();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Compares against the literal key and plays the low-battery sound once, only when the
            // option has just become true. The key is null when the preferences are cleared (logout).
            if ("sound_on_low_battery".equals(key) && Preferences.soundOnLowBattery.get()) {
                MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.low_battery);
                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(1.0f, 1.0f);
                // No reference to the player is kept, so it releases itself when playback ends.
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            }
        }
    }

    /**
     * Handles tagged boolean results from the bus. Only the wearable-connected tag is acted on, by
     * comparing against the string resource. Either outcome stops the progress bar and re-enables
     * the list. True shows the connected toast; false goes through finishConnecting with the
     * failure toast.
     */
    @com.squareup.otto.Subscribe
    public void onTaggedResult(Pair<String, Boolean> taggedResult){
        if(taggedResult.first.equals( getResources().getString(R.string.bus_tag_is_wearable_connected)))
        {
            Log.d("diagnoserAnalisis", "bus_tag_is_wearable_connected received");
            progressBar.setVisibility(View.GONE);
            settingsFragment.setWearablesEnabled(true);

            if(taggedResult.second){
                settingsFragment.onWearableConnected();
            }else{
                settingsFragment.finishConnecting(null, true);
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onPairingEvent(BluetoothErrors pairRequest){

        Log.d("pairDevice", "getMessage BtPairingRequest");
        // A wrapped device is required for a bond state; without one, status becomes -1 and takes
        // the error branch below.
        int status = pairRequest.getDevice() == null ? -1 : pairRequest.getDevice().getBondState();
        Log.d("pairDevice", "status = " + status);

        // Status 0: the device asks for a passkey
        if (status == 0) {
            progressBar.setVisibility(View.GONE);

            if(passkeyDialog == null || !passkeyDialog.isShowing()){
                // The dialog is built inside App.runOnMainThread, since Android views must be
                // created on the main thread.
                App.getInstance().runOnMainThread(() -> {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
                    alert.setTitle(R.string.enter_passkey);

                    final EditText input = new EditText(SettingsActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    alert.setView(input);

                    alert.setPositiveButton(R.string.button_ok, (dialog, whichButton) -> {
                        String passkeyValue = input.getText().toString();
                        int passkey = passkeyValue.isEmpty() ? 0 : Integer.parseInt(passkeyValue);
                        // The typed text is passed to setPairingPin as entered, for the wrapped
                        // device cast to an Android BluetoothDevice.
                        BlePairingManager.setPairingPin((BluetoothDevice)pairRequest.getDevice().getDevice(), passkeyValue);
                        passkeyDialog = null;
                    });

                    alert.setNegativeButton(R.string.button_cancel, (dialog, whichButton) -> {
                        dialog.cancel();
                        passkeyDialog = null;
                    });

                    alert.create();
                    // show() both builds and displays the dialog; the returned instance is stored
                    // so that the checks above and below can see it.
                    passkeyDialog = alert.show();
                });
            }

        } else if (status < 0 || status == BluetoothDevice.BOND_NONE) {
            progressBar.setVisibility(View.GONE);
            settingsFragment.setWearablesEnabled(true);
            settingsFragment.finishConnecting(null, true);
            showErrorDialog(BluetoothErrors.getErrorMessage(status));
        } else {
            if (pairingDialog != null) {
                pairingDialog.dismiss();
            }
            // BOND_BONDED adds the address to the stored set, creating an ArraySet when none is
            // stored, and records the device type. Any other status here, such as BOND_BONDING, is
            // reported through finishConnecting with the failure toast.
            if(status == BluetoothDevice.BOND_BONDED)
            {
                if(passkeyDialog != null && passkeyDialog.isShowing())
                {
                    passkeyDialog.dismiss();
                    passkeyDialog = null;
                }
                Set<String> connectedBTWearableAddresses = Preferences.watchAddresses.get();

                if(connectedBTWearableAddresses == null)
                {
                    connectedBTWearableAddresses = new ArraySet<>();
                }
                connectedBTWearableAddresses.add(pairRequest.getDevice().getAddress());
                Preferences.watchAddresses.set(connectedBTWearableAddresses);
                Preferences.deviceType.set(getString(R.string.primitive_ble_device_type));
                Log.d("pairDevice", "setting address = " + pairRequest.getDevice().getAddress());

                // The sensor service is started and connected only when the wrapped object is an
                // Android BluetoothDevice.
                if(pairRequest.getDevice().getDevice() instanceof BluetoothDevice)
                {
                    App.getInstance().startSensorService();
                    App.getSensorBleService().connectService();
                }

                // Refreshes the multi-select so that the new address appears at once.
                settingsFragment.updateWatchList();
            }
            else
            {
                progressBar.setVisibility(View.GONE);
                settingsFragment.finishConnecting(null, true);
            }
        }
    }

    /**
     * Only measurements whose value equals 2 are acted on. Only the PRIMITIVE type also sets the
     * wearableConnected flag. The success UI runs only while the list is enabled, so it does not
     * run during a scan, when setupListeners has disabled the list.
     */
    @com.squareup.otto.Subscribe
    public void onMeasurement(Measurement measurement){

        Log.d("pairDevice", "getMessage BtDeviceConnectionState");
        if (measurement.getValue() == 2) {
            switch (measurement.getType()) {
                case PRIMITIVE:
                    Preferences.wearableConnected.set(true);
                    break;
            }

            if (settingsFragment.areWearablesEnabled()) {
                showWatchAddresses();
            }
        }
    }

    /**
     * Ends the pairing UI: it hides the progress bar, re-enables the list and shows the connected
     * toast through the fragment.
     */
    private void showWatchAddresses() {
        progressBar.setVisibility(View.GONE);
        settingsFragment.setWearablesEnabled(true);
        settingsFragment.onWearableConnected();

        StringBuilder message = new StringBuilder();

        message.append("Watches MAC Addresses:\n");
        Set<String> watchAddresses = Preferences.watchAddresses.get();

        if (watchAddresses != null) {
            for(String watchAddress : watchAddresses) {
                message.append(getResources().getString(R.string.ble_band)).append(" ").append(watchAddress).append("\n");
            }
        }
    }

    /**
     * Logs the message, then shows it in a MessageDialog with the error title and an OK button.
     */
    protected void showErrorDialog(String message) {
        Log.d(logTag, String.format("showErrorDialog(message = %s)", message));

        MessageDialog dialog = new MessageDialog(this,
                getString(R.string.alert_error_title),
                message,
                getString(R.string.alert_ok_button));
        dialog.show();
    }

    /**
     * LinkedHashMap keeps insertion order, so missing watch ids are reported in the same order as
     * the table entries.
     */
    HashMap<String, String> roomMacAddresses = new LinkedHashMap<>();
    HashMap<String, Integer> watchIds = new LinkedHashMap<>();

    // Room/corridor MAC addresses and the expected watches with their ids
    private void initRoomTables() {
        roomMacAddresses.put("Room1", "00:00:00:00:00:00");
        roomMacAddresses.put("Room2", "00:00:00:00:00:00");
        roomMacAddresses.put("Room3", "00:00:00:00:00:00");
        roomMacAddresses.put("Room4", "00:00:00:00:00:00");
        roomMacAddresses.put("Room5", "00:00:00:00:00:00");
        roomMacAddresses.put("Room6", "00:00:00:00:00:00");
        roomMacAddresses.put("Room7", "00:00:00:00:00:00");

        roomMacAddresses.put("Room8", "5C:AF:06:4E:87:82");
        roomMacAddresses.put("Room9", "5C:AF:06:4E:89:F4");
        roomMacAddresses.put("Room10", "5C:AF:06:4E:89:C6");
        roomMacAddresses.put("Room11", "DC:0B:34:FC:2F:7F");
        roomMacAddresses.put("Room12", "5C:AF:06:4E:89:C6");
        roomMacAddresses.put("Room13", "DC:0B:34:FC:2F:58");
        roomMacAddresses.put("Room14", "DC:0B:34:FC:2F:53");
        roomMacAddresses.put("Room15", "DC:0B:34:FC:2F:CD");
        roomMacAddresses.put("Room16", "DC:0B:34:FC:2F:48");
        roomMacAddresses.put("Room17", "DC:0B:34:FC:2F:CD");
        roomMacAddresses.put("Room18", "DC:0B:34:FC:2F:88");
        roomMacAddresses.put("Room19", "DC:0B:34:FC:2F:39");
        roomMacAddresses.put("Room20", "A8:B8:6E:16:89:6E");
        roomMacAddresses.put("Room21", "DC:0B:34:FC:2F:5D");
        roomMacAddresses.put("Room22", "A8:B8:6E:16:8B:20");
        roomMacAddresses.put("Room23", "A8:B8:6E:16:8B:38");
        roomMacAddresses.put("Room24", "A8:B8:6E:16:53:3D");
        roomMacAddresses.put("Room25", "A8:B8:6E:16:89:59");
        roomMacAddresses.put("Room26", "A8:B8:6E:16:89:A4");
        roomMacAddresses.put("Room27", "A8:B8:6E:16:89:81");
        roomMacAddresses.put("Room28", "A8:B8:6E:16:8B:2D");
        roomMacAddresses.put("Room29", "A8:B8:6E:16:89:94");
        roomMacAddresses.put("Room30", "DC:0B:34:FC:1C:EE");

        roomMacAddresses.put("Corridor01", "BC:54:21:24:0C:A4");
        roomMacAddresses.put("Corridor02", "BC:54:21:24:0C:E8");
        roomMacAddresses.put("Corridor03", "BC:54:21:24:0C:EA");
        roomMacAddresses.put("Corridor04", "BC:54:51:31:A7:64");
        roomMacAddresses.put("Corridor05", "BC:54:21:24:0D:04");
        roomMacAddresses.put("Corridor06", "BC:54:21:24:0C:A0");
        roomMacAddresses.put("Corridor07", "BC:54:51:31:A7:62");
        roomMacAddresses.put("Corridor08", "BC:54:21:24:0D:20");
        roomMacAddresses.put("Corridor09", "BC:54:21:24:0D:7E");
        roomMacAddresses.put("Corridor10", "BC:54:51:31:A6:E0");
        roomMacAddresses.put("Corridor11", "BC:54:21:24:0D:40");
        roomMacAddresses.put("Corridor12", "BC:54:51:24:0B:A8");
        roomMacAddresses.put("Corridor13", "BC:54:21:24:0C:90");
        roomMacAddresses.put("Corridor14", "BC:54:21:24:0C:9A");
        roomMacAddresses.put("Corridor15", "BC:54:51:31:A4:E6");
        roomMacAddresses.put("Corridor16", "BC:54:21:24:0C:26");
        roomMacAddresses.put("Corridor17", "BC:54:21:31:A4:B6");
        roomMacAddresses.put("Corridor18", "BC:54:21:24:0D:48");
        roomMacAddresses.put("Corridor19", "BC:54:51:31:A5:00");
        roomMacAddresses.put("Corridor20", "BC:54:51:31:A4:E2");
        roomMacAddresses.put("Corridor21", "BC:54:51:31:0C:28");
        roomMacAddresses.put("Corridor22", "BC:54:51:24:0D:BA");
        roomMacAddresses.put("Corridor23", "BC:54:51:24:0D:96");
        roomMacAddresses.put("Corridor24", "BC:54:21:24:0D:58");
        roomMacAddresses.put("Corridor25", "BC:54:51:31:A5:44");
        roomMacAddresses.put("Corridor26", "BC:54:51:31:A4:FC");
        roomMacAddresses.put("Corridor27", "BC:54:21:24:0C:86");
        roomMacAddresses.put("Corridor28", "BC:54:51:24:0D:84");
        roomMacAddresses.put("Corridor29", "BC:54:21:24:0D:1A");
        roomMacAddresses.put("Corridor30", "BC:54:51:31:A4:50");

        // Keys are compared as exact strings against the stored addresses, so case must match: an
        // address stored in lower case counts as both extra and missing.
        watchIds.put("FE:6E:4C:29:5A:B1", 2);
        watchIds.put("E4:F2:E4:CE:92:70", 3);
        watchIds.put("F3:5C:ED:87:D9:41", 4);
        watchIds.put("C3:FC:05:65:2C:F9", 5);
        watchIds.put("D1:C5:85:F1:B5:C8", 6);
        watchIds.put("CF:AE:7D:A3:41:AA", 7);
        watchIds.put("D4:6B:58:23:69:7F", 8);
        watchIds.put("D6:27:12:BF:BC:58", 9);
        watchIds.put("F9:74:7D:28:E3:9A", 10);
        watchIds.put("FD:7B:54:5D:CA:5F", 11);
        watchIds.put("D6:2B:88:D4:4E:17", 12);
        watchIds.put("DC:D0:6A:09:90:59", 13);
        watchIds.put("F7:1A:C7:A4:15:09", 14);
        watchIds.put("CD:72:65:53:04:49", 15);
        watchIds.put("DE:F4:6F:CF:35:8C", 16);
        watchIds.put("EC:0A:D8:4F:97:8E", 17);
        watchIds.put("E5:21:C4:E7:00:EC", 18);
        watchIds.put("FE:DF:A4:E5:43:5E", 19);
        watchIds.put("C0:15:61:27:07:4D", 20);
        watchIds.put("E9:20:A0:E4:B0:B3", 21);
        watchIds.put("F9:11:8B:55:97:E1", 22);
        watchIds.put("DB:59:52:1E:5A:44", 23);
        watchIds.put("CB:87:6D:36:56:7F", 24);
        watchIds.put("F5:24:DB:98:86:D7", 25);
        watchIds.put("DE:1C:F4:DE:8C:9D", 26);
        watchIds.put("FF:46:29:D4:A9:8B", 27);
        watchIds.put("F8:0C:0E:A1:84:D9", 28);
        watchIds.put("D9:50:F5:AA:2B:91", 29);
        watchIds.put("F2:A5:4A:89:6A:71", 30);
        watchIds.put("F4:7A:35:75:C4:48", 32);
        watchIds.put("FA:4A:90:89:7F:D1", 33);
        watchIds.put("EF:F3:FC:6C:81:F2", 34);
        watchIds.put("CD:08:D2:2A:D0:AE", 35);
        watchIds.put("C0:69:6F:F8:B5:14", 36);
        watchIds.put("FF:D1:AD:12:B2:F7", 37);
        watchIds.put("F0:13:7D:0B:9D:06", 38);
        watchIds.put("F7:2A:10:FB:7A:9D", 39);
        watchIds.put("E3:23:24:ED:60:CE", 40);
        watchIds.put("D2:4F:12:96:26:5E", 41);
        watchIds.put("E5:3D:D0:D1:8F:11", 42);
        watchIds.put("F6:32:62:89:99:2E", 43);
        watchIds.put("DC:0C:EA:1D:F8:37", 44);
        watchIds.put("D5:51:36:73:6E:3E", 45);
        watchIds.put("D9:C5:EE:2A:0B:3B", 46);
        watchIds.put("E1:B4:78:B8:7C:3C", 47);
        watchIds.put("DC:D5:6F:2B:56:11", 48);
        watchIds.put("F1:43:DD:E4:34:1E", 49);
        watchIds.put("E6:B5:4B:48:8A:03", 50);
        watchIds.put("D6:81:7F:14:16:13", 51);
        watchIds.put("F4:66:E4:60:04:F3", 52);
    }

    /**
     * Compares the shown addresses with watchIds in both directions. Addresses not in the table
     * are listed as extra, and table entries absent from the list are reported by their id. "All
     * OK!" is shown when there is neither. For example, a list holding only the address mapped to
     * 2 plus one unknown address X reports Extra [X] and Missing with every other id, starting at
     * 3.
     */
    private boolean showWatchDiscrepancies(List<String> actualWatches) {
        List<Integer> missing = new ArrayList<>();
        List<String> redundant = new ArrayList<>();

        for(String actualWatch : actualWatches) {
            if(!watchIds.containsKey(actualWatch)) {
                redundant.add(actualWatch);
            }
        }

        for(String watch : watchIds.keySet()) {
            if(!actualWatches.contains(watch)) {
                missing.add(watchIds.get(watch));
            }
        }

        String message = "";
        if(!redundant.isEmpty()) {
            message += "Extra watches = " + redundant.toString() + "\n";
        }

        if(!missing.isEmpty()) {
            message += "Missing watches = " + missing.toString() + "\n";
        }

        if(message.isEmpty()) {
            message = "All OK!";
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        builder.setMessage(message).setTitle("Problematic watches");

        AlertDialog dialog = builder.create();
        dialog.show();
        // Returning true marks the long click as consumed.
        return true;
    }
}
