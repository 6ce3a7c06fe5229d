/*
 * Runs MainActivity to check its drawer entries, the screens they start, back-press handling of an
 * open drawer and the SOS menu item. start() creates and resumes the activity and drains the main
 * looper. nextScreen() empties the started-activity queue up to the next app screen, passing over
 * Dexter's screens and intents without a component. Each test calls nextScreen() once right after
 * start() to discard what start-up launched, so later checks see only what a tap started. Without
 * App.setLoggedIn(true), the screen finishes at once.
 */
package com.nortanix.nortanix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.activities.basic.EmergencyActivity;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.drawer.DrawerItemType;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Gathers the entry types in adapter order, so they compare directly against List.of(...).
     */
    private static List<DrawerItemType> items(MainActivity activity) {
        List<DrawerItemType> types = new ArrayList<>();
        for (int i = 0; i < activity.drawerAdapter.getCount(); i++) {
            types.add(activity.drawerAdapter.getItem(i).getType());
        }
        return types;
    }

    /** The app screen started next, past the system screens (Dexter, battery optimization). */
    private static Intent nextScreen() {
        Intent next;
        // Each getNextStartedActivity call removes that intent from the queue, so skipped intents
        // are gone for good. The method returns null once the queue is empty.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && !next.getComponent().getClassName().startsWith("com.karumi")) {
                return next;
            }
        }
        return null;
    }

    private static void tap(MainActivity activity, DrawerItemType type) {
        ListView list = activity.drawerList;
        // performItemClick counts list positions including header views, so the adapter index is
        // shifted by the header count. With one header, for example, SETTINGS at adapter index 1
        // is position 2.
        shadowOf(list).performItemClick(items(activity).indexOf(type) + list.getHeaderViewsCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerItemsAndExtraOpenTheirScreens() {
        App.getInstance().setLoggedIn(true);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        // Default preferences with a logged-in user give these five entries in this order.
        assertEquals(List.of(DrawerItemType.DASHBOARD, DrawerItemType.SETTINGS, DrawerItemType.SOS,
                DrawerItemType.CONTACT, DrawerItemType.LICENSES), items(activity));
        nextScreen();

        Class<?>[] screens = {SettingsActivity.class, EmergencyActivity.class, ContactUsActivity.class, OssLicensesMenuActivity.class};
        DrawerItemType[] types = {DrawerItemType.SETTINGS, DrawerItemType.SOS, DrawerItemType.CONTACT, DrawerItemType.LICENSES};
        // The loop leaves the last screen intent here, which belongs to LICENSES, and it is reused
        // below to build that screen.
        Intent licenses = null;
        for (int i = 0; i < types.length; i++) {
            tap(activity, types[i]);
            licenses = nextScreen();
            assertEquals(types[i].name(), screens[i].getName(), licenses.getComponent().getClassName());
        }
        tap(activity, DrawerItemType.DASHBOARD);
        // DASHBOARD stays on this screen, so the queue stays empty.
        assertNull(nextScreen());
        // The licences screen lists the libraries.
        Activity screen = Robolectric.buildActivity(OssLicensesMenuActivity.class, licenses).setup().get();
        // The licences screen's content view holds the list as its first child, and the test
        // expects more than ten libraries in it.
        ListView libraries = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(libraries.getAdapter().getCount() > 10);

        // The drawer_item_type extra of a new intent navigates (singleTop).
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("drawer_item_type", "CONTACT"));
        assertEquals(ContactUsActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void drawerFollowsWifiSettingAndShowLoginAndBackClosesItFirst() {
        // No signed-in user: the screen closes.
        assertTrue(start().get().isFinishing());

        App.getInstance().setLoggedIn(true);
        Preferences.wifiEnabledPref.set(false);
        Preferences.SHOW_LOGIN.set(true);
        MainActivity activity = start().get();
        // With wifi disabled and SHOW_LOGIN set, DASHBOARD and SOS drop out and LOGIN appears
        // before LICENSES.
        assertEquals(List.of(DrawerItemType.SETTINGS, DrawerItemType.CONTACT, DrawerItemType.LOGIN,
                DrawerItemType.LICENSES), items(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_fragment).getVisibility());

        // Opening without animation makes the drawer open at once, so back-press meets an open
        // drawer.
        activity.getDrawerLayout().openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Frames drawn while the close animation runs.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        // Up to 40 steps of 20 ms, which is 800 ms of looper time. Each step advances the clock
        // and draws the window so the close animation can progress, and the loop stops as soon as
        // the drawer is closed.
        for (int frame = 0; frame < 40 && activity.getDrawerLayout().isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(activity.getDrawerLayout().isDrawerOpen(GravityCompat.START));
        // The back press only closed the drawer; the activity stays.
        assertFalse(activity.isFinishing());

        nextScreen();
        tap(activity, DrawerItemType.LOGIN);
        assertEquals(PhoneLoginActivity.class.getName(), nextScreen().getComponent().getClassName());
        // LOGIN starts the login screen and also finishes this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sosDialsTheEmergencyNumberOrSaysItIsNotSet() {
        App.getInstance().setLoggedIn(true);
        MainActivity activity = start().get();
        nextScreen();
        shadowOf(activity).clickMenuItem(R.id.action_sos);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // With no emergency number stored, SOS shows a dialog with this title and starts nothing.
        assertEquals(activity.getString(R.string.emergency_call_number_not_set_title), shadowOf(dialog).getTitle());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Preferences.EMERGENCY_NUMBER.set("+15550100");
        shadowOf(activity).clickMenuItem(R.id.action_sos);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // SOS uses ACTION_DIAL with a tel: URI made from the stored number.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }
}
