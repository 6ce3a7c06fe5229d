/*
 * Robolectric tests drive SettingsActivity through its Bluetooth pairing flow, the list of stored
 * watches, the RSSI picker, wearable removal, logout and the preference screen. Each test sets
 * Preferences and shadowed Bluetooth state first, then calls start(). It acts through real views,
 * dialogs found with ShadowDialog, and broadcasts sent on the application context. Results are
 * read back from Preferences, shadow objects and the static settingsFragment and progressBar
 * fields of SettingsActivity. Helpers run the main looper after each step, because the activity's
 * receivers and posted work only run when the looper is drained.
 */
package com.nortanix.nortanix.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.services.sensors.ble.SensorBleService;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Both the application and its adapter are the shadowed system objects, so shadowOf(adapter)
     * changes exactly what the activity sees.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    private SettingsActivity start() {
        // setup() runs the lifecycle up to a visible, resumed activity; the idle() that follows
        // drains whatever those callbacks posted before the test looks at the screen.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due at the current clock time, without
        // advancing the clock; broadcasts and posted callbacks stay pending until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice band(String address, String name) {
        // The shadow name lets a test make named and unnamed devices; the picker and pair-all both
        // leave out a device whose name is null.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void bondState(BluetoothDevice device, int state) {
        // Sends the same bond-state broadcast the system would, with the device and its new state
        // as extras, then idles so the activity's receiver has run before the caller asserts.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    private static String text(SettingsActivity activity) {
        // This text is the summary the activity builds from the stored device and watch addresses.
        return ((TextView) activity.findViewById(R.id.device_mac_address)).getText().toString();
    }

    private static EditText findEditText(View view) {
        // A depth-first walk in child order that returns the first EditText found, or null if the
        // tree has none; the passkey field is located this way because its id is never used.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap on the settings row of key, as the screen's list passes it on. */
    private static Preference tapSetting(String key) {
        // settingsFragment is static, so it belongs to the most recently started activity.
        PreferenceScreen screen = SettingsActivity.settingsFragment.getPreferenceScreen();
        // The root adapter holds the screen's rows in display order, and onItemClick with a row
        // index follows the same path as a real tap, so dialogs open and checkboxes toggle as they
        // would for a user.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Preference preference = (Preference) screen.getRootAdapter().getItem(i);
            if (key.equals(preference.getKey())) {
                screen.onItemClick(null, null, i, 0);
                idle();
                return preference;
            }
        }
        // A key that is not on the screen fails the test, with the key as the message.
        throw new AssertionError(key);
    }

    @Test
    public void scanPickBondAndPasskeyStoreTheWatch() {
        // Enabling the adapter and reporting BLE support lets the pair button reach the LE scanner
        // that the queued results come from.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice band = band("AA:BB:CC:DD:EE:01", "Band");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(band, null, -60, 0));
        // The second result's device has no name.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(band("AA:BB:CC:DD:EE:02", null), null, -60, 0));
        SettingsActivity activity = start();

        activity.findViewById(R.id.btn_pair).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView devices = picker.findViewById(R.id.lv);
        // Only one row appears, because the unnamed device from the second result is left out.
        assertEquals(1, devices.getCount());
        shadowOf(devices).performItemClick(0);
        // Picking a row closes the picker.
        assertFalse(picker.isShowing());

        // The pairing request broadcast makes the activity open a support-library passkey dialog.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, band));
        idle();
        android.support.v7.app.AlertDialog passkey = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(passkey.getWindow().getDecorView()).setText("123456");
        passkey.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The typed passkey reaches the device as its PIN bytes.
        assertArrayEquals("123456".getBytes(), shadowOf(band).getPin());

        // The address is stored only on the bonded broadcast, and the connected-wearables
        // preference then lists it as its only entry.
        bondState(band, BluetoothDevice.BOND_BONDED);
        assertEquals(Set.of("AA:BB:CC:DD:EE:01"), Preferences.watchAddresses.get());
        assertArrayEquals(new CharSequence[]{"AA:BB:CC:DD:EE:01"}, SettingsActivity.settingsFragment.connectedWearables.getEntries());
    }

    @Test
    public void okOnAnEmptyPasskeyStillAnswersThePairing() {
        BluetoothDevice band = band("AA:BB:CC:DD:EE:04", "Band");
        start();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, band));
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(band).getPairingConfirmation());
    }

    @Test
    public void emptyScanAndFailedBondShowTheError() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SettingsActivity activity = start();
        activity.findViewById(R.id.btn_pair).performClick();
        // The progress bar is visible while the scan runs.
        assertEquals(View.VISIBLE, SettingsActivity.progressBar.getVisibility());
        // Eleven seconds of clock pass with no results, past the point where the activity gives
        // up: the bar hides, the unknown-error alert and the not-connected toast appear, and no
        // scan is left active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.GONE, SettingsActivity.progressBar.getVisibility());
        assertEquals(activity.getString(R.string.bt_unknown_error), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(activity.getString(R.string.not_connected_wearable_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        // The reset ensures the next toast check sees only the toast caused by the bond broadcast.
        ShadowToast.reset();
        // A BONDING state is not treated as success: the same toast shows and nothing is stored.
        bondState(band("AA:BB:CC:DD:EE:03", "Band"), BluetoothDevice.BOND_BONDING);
        assertEquals(activity.getString(R.string.not_connected_wearable_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(Preferences.watchAddresses.get().isEmpty());
    }

    @Test
    public void macListPairAllUnpairAllAndDiscrepancyDialog() {
        Preferences.deviceMacAddress.set("02:00:00:00:00:09");
        Preferences.pushyToken.set("push-token-1");
        Preferences.watchAddresses.set(Set.of("FE:6E:4C:29:5A:B1", "AA:BB:CC:DD:EE:2F"));
        shadowOf(adapter).setBondedDevices(Set.of(band("E4:F2:E4:CE:92:70", "vívosmart HR"), band("AA:BB:CC:DD:EE:10", "Other")));
        SettingsActivity activity = start();
        // The summary has the device address, a count of watches, and then one line per stored
        // watch with a BLE prefix.
        assertEquals("Device MAC Address: 02:00:00:00:00:09\nWatches MAC Addresses (2):\n"
                + "BLE FE:6E:4C:29:5A:B1\nBLE AA:BB:CC:DD:EE:2F\n", text(activity));
        // The token view shows its label on one line and the stored token on the next.
        assertEquals("PUSHY token: \npush-token-1", ((TextView) activity.findViewById(R.id.gcm_token_view)).getText().toString());

        activity.findViewById(R.id.btn_pair_all).performClick();
        // Pair-all adds to the stored set and does not replace it: both stored addresses remain,
        // one of the two bonded devices joins them, and the other is not added.
        assertEquals(Set.of("FE:6E:4C:29:5A:B1", "AA:BB:CC:DD:EE:2F", "E4:F2:E4:CE:92:70"), Preferences.watchAddresses.get());
        assertTrue(text(activity).contains("(3):"));
        // A long press on the summary opens a dialog that lists extra and missing watches; only
        // the start of its message is checked.
        activity.findViewById(R.id.device_mac_address).performLongClick();
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Extra watches = [AA:BB:CC:DD:EE:2F]\nMissing watches = [4, 5, "));

        // Unpair-all empties the stored set, clears wearableConnected, and the summary then shows
        // a count of zero.
        activity.findViewById(R.id.btn_unpair_all).performClick();
        assertTrue(Preferences.watchAddresses.get().isEmpty());
        assertFalse(Preferences.wearableConnected.get());
        assertTrue(text(activity).endsWith("Watches MAC Addresses (0):\n"));
        // A bonded device without a name is passed over.
        shadowOf(adapter).setBondedDevices(Set.of(band("AA:BB:CC:DD:EE:11", null), band("E4:F2:E4:CE:92:70", "vívosmart HR")));
        // Starting from an empty set, pair-all now stores only the named bonded device.
        activity.findViewById(R.id.btn_pair_all).performClick();
        assertEquals(Set.of("E4:F2:E4:CE:92:70"), Preferences.watchAddresses.get());
    }

    @Test
    public void rssiPickerStoresAndPushesTheThreshold() {
        Preferences.rssiThreshold.set(-75);
        SettingsActivity activity = start();
        NumberPicker picker = activity.findViewById(R.id.rssi_value);
        // The picker shows the size of the threshold, so a stored -75 appears as 75.
        assertEquals(75, picker.getValue());
        picker.setValue(80);
        // setValue does not notify the listener, so the test calls it directly with old value 75
        // and new value 80.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 75, 80);
        // The chosen 80 is stored as -80, and the same value is also copied into
        // SensorBleService's static field.
        assertEquals(-80, (int) Preferences.rssiThreshold.get());
        assertEquals(-80, SensorBleService.rssiThreshold);
    }

    @Test
    public void uncheckedWearablesAreRemoved() {
        Preferences.watchAddresses.set(Set.of("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02", "AA:BB:CC:DD:EE:03"));
        start();
        // The tap opens the multi-select dialog for the three stored addresses.
        Preference wearables = tapSetting("connected_wearables");
        AlertDialog dialog = (AlertDialog) ((android.preference.DialogPreference) wearables).getDialog();
        List<CharSequence> entries = List.of(((android.preference.MultiSelectListPreference) wearables).getEntries());
        // The row is found by the address text, because the entries' order is whatever order the
        // preference listed them in.
        shadowOf(dialog.getListView()).performItemClick(entries.indexOf("AA:BB:CC:DD:EE:02"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming with one address checked keeps only that address; the two unchecked ones are
        // dropped from storage.
        assertEquals(Set.of("AA:BB:CC:DD:EE:02"), Preferences.watchAddresses.get());
        // The preference's entries are rebuilt to match the smaller stored set.
        assertEquals(1, ((android.preference.MultiSelectListPreference) wearables).getEntries().length);

        // Nothing checked removes nothing.
        tapSetting("connected_wearables");
        ((AlertDialog) ((android.preference.DialogPreference) wearables).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Set.of("AA:BB:CC:DD:EE:02"), Preferences.watchAddresses.get());
    }

    @Test
    public void logoutClearsPreferencesAndSignsOut() throws Exception {
        // Uses the same sign-in helper as the splash tests, so a real current user exists before
        // logout.
        SplashScreenActivityTest.signInToFirebase("+15550100");
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);
        Preferences.EMERGENCY_NUMBER.set("+15550100");

        App.getInstance().setLoggedIn(true);
        // While the App reports logged in, the logout button is hidden.
        assertEquals(View.GONE, start().findViewById(R.id.logout).getVisibility());
        App.getInstance().setLoggedIn(false);
        SettingsActivity activity = start();
        // Logout clears the stored emergency number and gateway id, signs out of Firebase and
        // finishes the activity.
        activity.findViewById(R.id.logout).performClick();
        assertNull(Preferences.EMERGENCY_NUMBER.get());
        assertNull(Preferences.gatewayIdPref.get());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
    }

    /** Every setting the screen stores is read by its Preferences entry with the entry's type. */
    @Test
    public void screenSettingsMatchPreferencesAndSoundPreviewPlays() throws Exception {
        // Every MediaPlayer the activity creates is collected. The provider gives any source a 500
        // ms duration with no preparation delay, so playback can start.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        PreferenceScreen screen = SettingsActivity.settingsFragment.getPreferenceScreen();
        // Both checkboxes start checked, which is the baseline for the toggles below.
        assertTrue(((CheckBoxPreference) screen.findPreference("wifiEnabledPref")).isChecked());
        assertTrue(((CheckBoxPreference) screen.findPreference("sound_on_low_battery")).isChecked());

        // Unchecking the low-battery sound stores false and plays nothing.
        tapSetting("sound_on_low_battery");
        assertFalse(Preferences.soundOnLowBattery.get());
        assertTrue(players.isEmpty());
        // Checking it again creates a player and starts it as a preview.
        tapSetting("sound_on_low_battery");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // The rows are collected first, so changing them does not disturb the walk over the
        // adapter.
        List<Preference> settings = new ArrayList<>();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            settings.add((Preference) screen.getRootAdapter().getItem(i));
        }
        // Every checkbox is flipped, and every text field gets "12", a value that can be read both
        // as a number and as a string.
        for (Preference setting : settings) {
            if (setting instanceof CheckBoxPreference) {
                ((CheckBoxPreference) setting).setChecked(!((CheckBoxPreference) setting).isChecked());
            } else if (setting instanceof EditTextPreference) {
                ((EditTextPreference) setting).setText("12");
            }
        }
        // Every public static Preferences.Entry is read back, so any entry that cannot read what
        // the screen wrote fails the test at this point.
        for (Field field : Preferences.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && Preferences.Entry.class.isAssignableFrom(field.getType())) {
                ((Preferences.Entry<?>) field.get(null)).get();
            }
        }
        assertEquals("12", Preferences.EMERGENCY_NUMBER.get());
        assertFalse(Preferences.wifiEnabledPref.get());
        assertTrue(Preferences.ignoreBluetoothEvents.get());
    }
}
