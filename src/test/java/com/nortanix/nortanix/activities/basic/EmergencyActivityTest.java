/*
 * Robolectric tests of EmergencyActivity cover the help confirmation that posts an emergency
 * event, the keypad unlock, the handling of charger events, the top overlay window across a
 * recreate, readings from the event bus, and the offline indicator. The KioskPrefs singleton
 * persists between tests, so setUp resets its kiosk mode and emergency, and tearDown pauses the
 * controller that start() created. Tests that need the network start a BackendStubServer through
 * TestBackend and poll with await(), because the sends finish in real time rather than on the
 * looper clock alone.
 */
package com.nortanix.nortanix.activities.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inspector.WindowInspector;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortanix.backendstub.BackendStubServer;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.TestBackend;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.kioskMode.KioskPrefs;
import com.nortanix.nortanix.model.Elapsed;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EmergencyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final KioskPrefs kiosk = KioskPrefs.getInstance(app);
    private ActivityController<EmergencyActivity> controller;
    private EmergencyActivity activity;

    @Before
    public void setUp() {
        // The device plays any sound file for a second, and has animations turned off.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A zero duration scale makes every animator end at once.
        ValueAnimator.setDurationScale(0f);
        // Static app state lives on between the methods of a class.
        kiosk.setKioskMode(false);
        kiosk.clearEmergency();
    }

    @After
    public void tearDown() {
        // Every test calls start(); tearDown relies on this, because controller would otherwise
        // still be null here.
        controller.pause();
    }

    private void start() {
        controller = Robolectric.buildActivity(EmergencyActivity.class).setup();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static void idle(long ms) {
        // Advances the looper clock by ms and runs whatever becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds, each advancing the clock 10 ms and sleeping 25 ms of real time, which
        // gives about 10 seconds before the final assertion fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The battery as the system reports it, then the power broadcast that goes with it. */
    private void power(boolean plugged) {
        // The sticky status is sent first, so any code that reads the current battery state while
        // handling the power broadcast sees the matching value.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
                plugged ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        app.sendBroadcast(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        idle(10);
    }

    private void confirmHelp() {
        // The help button opens the confirmation dialog, and its positive button answers yes.
        view(R.id.helpMe).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    private void press(String keys) {
        for (char key : keys.toCharArray()) {
            // Each digit character indexes the four key buttons, so '2' clicks R.id.two; any
            // character outside '0' to '3' throws.
            view(new int[]{R.id.zero, R.id.one, R.id.two, R.id.three}[key - '0']).performClick();
        }
    }

    private static JsonObject event(BackendStubServer backend, int index) {
        // Stored request bodies are kept in the order they were received; this returns the "event"
        // object of the body at index.
        return JsonParser.parseString(backend.stored("/api/v1/events").get(index)).getAsJsonObject().getAsJsonObject("event");
    }

    @Test
    public void helpThenYesSendsGatewayEmergencyWithAlarmAndCountdownOnce() throws Exception {
        BackendStubServer backend = TestBackend.start();
        // The charger is connected, so the help button is enabled.
        power(true);
        start();

        // Confirming help turns on kiosk mode, records an emergency and plays a sound.
        confirmHelp();
        assertTrue(kiosk.isKioskMode());
        assertTrue(kiosk.hasEmergency());
        assertTrue(ShadowLog.getLogsForTag("SOUND").stream().anyMatch(log -> log.msg.startsWith("Playing sound")));
        // Waits until the backend has stored exactly one event.
        await(() -> backend.stored("/api/v1/events").size() == 1);
        assertEquals("Gateway", event(backend, 0).get("source").getAsString());
        assertEquals("Emergency", event(backend, 0).get("type").getAsString());
        assertEquals(Preferences.gatewayIdPref.get(), event(backend, 0).get("watch_id").getAsString());

        // A confirmation while the 30 s countdown runs sends nothing; one after it has ended
        // sends again. Alerts are sent in order, so a send from the repeat would come second.
        Preferences.gatewayIdPref.set("AAAAAAAAAAAA");
        confirmHelp();
        // The countdown's remaining seconds as shown on screen.
        int left = Integer.parseInt(((TextView) view(R.id.tx_counter)).getText().toString());
        // After 20 s the emergency is still active and the counter has dropped by exactly 20.
        idle(20_000);
        assertTrue(kiosk.hasEmergency());
        assertEquals(String.valueOf(left - 20), ((TextView) view(R.id.tx_counter)).getText().toString());
        // Twelve more seconds make 32 in all, past the 30 s countdown, so the emergency is
        // cleared.
        idle(12_000);
        assertFalse(kiosk.hasEmergency());
        Preferences.gatewayIdPref.set("BBBBBBBBBBBB");
        confirmHelp();
        await(() -> backend.stored("/api/v1/events").size() >= 2);
        // The second stored event carries the newest id, so the confirmation made during the
        // countdown sent nothing.
        assertEquals("BBBBBBBBBBBB", event(backend, 1).get("watch_id").getAsString());
        backend.stop();
    }

    @Test
    public void logoOrLockIconLocksAndOnlyZeroOneTwoThreeUnlocks() {
        start();
        // Outside kiosk mode, the lock icon is shown.
        assertEquals(View.VISIBLE, view(R.id.lock).getVisibility());

        // Tapping the logo locks the screen, hides the lock icon and shows the locked toast.
        view(R.id.owlytics_icon).performClick();
        assertTrue(kiosk.isKioskMode());
        assertEquals(View.GONE, view(R.id.lock).getVisibility());
        assertEquals(app.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
        // While locked, back does not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // The wrong orders and the three-digit prefix leave the screen locked; the final 3
        // completes a run of 0, 1, 2, 3, which unlocks it regardless of the presses before.
        press("3210");
        press("0132");
        press("012");
        assertTrue(kiosk.isKioskMode());
        press("3");
        assertFalse(kiosk.isKioskMode());
        assertEquals(View.VISIBLE, view(R.id.lock).getVisibility());

        view(R.id.lock).performClick();
        assertTrue(kiosk.isKioskMode());
        // A leading wrong digit does not stop the 0123 that follows from unlocking.
        press("20123");
        assertFalse(kiosk.isKioskMode());
    }

    @Test
    public void chargerEventsSwitchOverlayMessageHelpAndWakeLock() {
        start();
        power(false);
        // Outside kiosk mode the overlay and message stay hidden.
        assertEquals(View.GONE, view(R.id.charger_msg).getVisibility());
        // Locks the screen through the lock icon, so the next unplug happens in kiosk mode.
        view(R.id.lock).performClick();

        // Unplugged in kiosk mode: the message and overlay show, help is disabled, a wake lock is
        // held and screen lock is allowed.
        power(false);
        assertEquals(View.VISIBLE, view(R.id.charger_msg).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.overlayView).getVisibility());
        assertFalse(view(R.id.helpMe).isEnabled());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(kiosk.isAllowScreenLock());

        // Plugging in reverses each of these and stores the connected state.
        power(true);
        assertEquals(View.GONE, view(R.id.charger_msg).getVisibility());
        assertEquals(View.GONE, view(R.id.overlayView).getVisibility());
        assertTrue(view(R.id.helpMe).isEnabled());
        assertFalse(lock.isHeld());
        assertFalse(kiosk.isAllowScreenLock());
        assertTrue(Preferences.powerConnected.get());
        // Both volume keys are held back on this screen.
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP}) {
            // A true return means the activity consumed the key.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        // Unplugged outside kiosk mode, back reaches the screen and closes it.
        press("0123");
        power(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedScreenKeepsOneTopStrip() {
        start();
        // After the recreate there is exactly one LockOverlayView among the global window views.
        controller.recreate();
        assertEquals(1, WindowInspector.getGlobalWindowViews().stream().filter(view -> view instanceof BaseKioskActivity.LockOverlayView).count());
    }

    @Test
    public void batteryAlertAndBandEmergencyReadingsShow() {
        start();
        // A battery alert shows the level view, which is hidden again once 100 ms of clock have
        // passed.
        App.getInstance().getEventBus().post(new Reading(Reading.ReadingType.BATTERY_ALERT, 10));
        assertEquals(View.VISIBLE, view(R.id.battery_level).getVisibility());
        idle(100);
        assertEquals(View.GONE, view(R.id.battery_level).getVisibility());

        long now = System.currentTimeMillis();
        // A band emergency stores the reading's time as the emergency time and shows the alert
        // container.
        App.getInstance().getEventBus().post(new Reading(Reading.ReadingType.EMERGENCY, now, "AA:BB"));
        assertEquals(now, kiosk.getEmergency());
        assertEquals(View.VISIBLE, view(R.id.alert_container).getVisibility());
    }

    @Test
    public void ticksShowTheOfflineTimeAndHideItOnceOnline() throws Exception {
        start();
        TextView indicator = (TextView) view(R.id.offline_indicator);
        // Nothing listens on port 1 of this machine.
        Preferences.backendUrlPref.set("http://127.0.0.1:1/");
        // Marks the device as offline since one minute ago.
        Preferences.OFFLINE_SINCE.set(System.currentTimeMillis() - 60_000);
        // Each Elapsed tick triggers an online check; await is needed because the check involves
        // real network time.
        App.getInstance().getEventBus().post(new Elapsed(1000L));
        await(() -> indicator.getVisibility() == View.VISIBLE);
        assertTrue(indicator.getText().toString().startsWith(app.getString(R.string.offline_counter)));
        assertFalse(Preferences.IS_ONLINE.get());

        BackendStubServer backend = TestBackend.start();
        // With the backend up, the next tick hides the indicator, sets IS_ONLINE and resets
        // OFFLINE_SINCE to 0.
        App.getInstance().getEventBus().post(new Elapsed(1000L));
        await(() -> indicator.getVisibility() == View.GONE);
        assertTrue(Preferences.IS_ONLINE.get());
        assertEquals(0L, (long) Preferences.OFFLINE_SINCE.get());
        backend.stop();
    }
}
