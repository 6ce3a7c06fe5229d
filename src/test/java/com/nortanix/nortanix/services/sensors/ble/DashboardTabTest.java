/*
 * Drives the main screen's dashboard tab under Robolectric by writing band samples straight into
 * the BLE service and posting events on the app's event bus, then reading what each
 * DashboardDataView, the band spinner and the emergency indicator show. Each test gets a freshly
 * set-up MainActivity and an emptied sample map, and the activity is torn down afterwards. Live
 * values reach the screen on Elapsed ticks: tick() posts one and runs the main looper, while the
 * first test waits on the real TickerService instead. Weekly averages and emergencies are asserted
 * straight after posting, with no looper step.
 */
package com.nortanix.nortanix.services.sensors.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.activities.MainActivity;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.costumViews.DashboardDataView;
import com.nortanix.nortanix.model.Elapsed;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.model.Reading.ReadingType;
import com.nortanix.nortanix.services.TickerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * J7: the live dashboard tab of the main screen. Samples go into SensorBleService.latestSamples
 * through its own recordSample (package-private, hence this package), as its GATT callback does.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTabTest {
    private static final String BAND = "AA:BB:CC:DD:EE:01";
    private static final String OTHER = "AA:BB:CC:DD:EE:02";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SensorBleService ble;

    @Before
    public void openMainScreen() {
        // Set before setup(), which runs the activity's create, start and resume in one go, so all
        // of them see a logged-in user.
        App.getInstance().setLoggedIn(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ble = App.getSensorBleService();
        // Cleared under the map's own lock, as recordSample also writes it from the GATT callback;
        // this leaves only the bands each test records.
        synchronized (ble.latestSamples) {
            ble.latestSamples.clear();
        }
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void tickerShowsTheBandsValues() throws InterruptedException {
        long now = System.currentTimeMillis();
        ble.recordSample(BAND, ReadingType.HR, 72, now);
        ble.recordSample(BAND, ReadingType.STEPS, 1234L, now);
        ble.recordSample(BAND, ReadingType.BATTERY, 80, now);
        ble.recordSample(BAND, ReadingType.CALORIES, 55, now);
        ServiceController<TickerService> ticker = Robolectric.buildService(TickerService.class).create();
        // Polls until the calories value leaves its empty "--": at most 50 rounds of 50 ms real
        // sleep plus 100 ms of looper time, about 2.5 s of wall clock, after which the asserts
        // below fail rather than hang.
        for (int i = 0; i < 50 && "--".equals(view(R.id.calories_view).getValue()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ticker.destroy();
        assertEquals("72", view(R.id.hr_view).getValue());
        // 1234 steps are shown in thousands with one decimal: 1234 / 1000 = 1.234, shown as 1.2k.
        assertEquals("1.2k", view(R.id.steps_view).getValue());
        assertEquals("80%", view(R.id.battery_view).getValue());
        assertEquals("55", view(R.id.calories_view).getValue());
        // A sample stamped now is fresh, so the tile's container stays fully opaque.
        assertEquals(1f, alpha(R.id.hr_view), 0f);
        // One band: no picker; no user token: no summary tab and no tab strip.
        assertEquals(View.GONE, activity.findViewById(R.id.device_spinner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout).getVisibility());
        assertNull(activity.findViewById(R.id.steps_chart));
    }

    @Test
    public void samplesOlderThanTenSecondsShowInactive() {
        long now = System.currentTimeMillis();
        // 10.5 s and 9 s old bracket the cut-off: HR is past it and dims to 0.3 alpha, while steps
        // is within it and stays at 1.
        ble.recordSample(BAND, ReadingType.HR, 72, now - 10_500);
        ble.recordSample(BAND, ReadingType.STEPS, 900L, now - 9_000);
        tick();
        assertEquals(0.3f, alpha(R.id.hr_view), 0f);
        assertEquals(1f, alpha(R.id.steps_view), 0f);
        assertEquals("900", view(R.id.steps_view).getValue());
        // No battery sample: it stays empty and inactive.
        assertEquals("--", view(R.id.battery_view).getValue());
        assertEquals(0.3f, alpha(R.id.battery_view), 0f);
    }

    @Test
    public void spinnerListsBandsAndShowsTheSelectedOne() {
        long now = System.currentTimeMillis();
        ble.recordSample(BAND, ReadingType.HR, 72, now);
        ble.recordSample(OTHER, ReadingType.HR, 90, now);
        ble.recordSample(OTHER, ReadingType.BATTERY, 50, now);
        tick();
        Spinner spinner = activity.findViewById(R.id.device_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // One entry per band address, not per sample: OTHER has two samples and BAND one, yet the
        // count is 2.
        assertEquals(2, spinner.getAdapter().getCount());
        // Selects OTHER, then BAND, then OTHER again, so a switch in each direction is checked and
        // OTHER is selected for the checks after the loop.
        for (String band : new String[]{OTHER, BAND, OTHER}) {
            // Finds the band's index in the adapter rather than assuming an order; i stops at 2,
            // the count asserted above.
            for (int i = 0; i < 2; i++) {
                if (band.equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
            }
            // Runs the spinner's selection callback, which is delivered through the main looper,
            // before the values are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(band.equals(OTHER) ? "90" : "72", view(R.id.hr_view).getValue());
            // The first band has no battery sample, so the other band's value is cleared.
            assertEquals(band.equals(OTHER) ? "50%" : "--", view(R.id.battery_view).getValue());
        }
        // The next tick keeps the selection.
        tick();
        assertEquals(OTHER, spinner.getSelectedItem());
        assertEquals("90", view(R.id.hr_view).getValue());
        // A new band listed first leaves the selection on the same band.
        ble.recordSample("AA:BB:CC:DD:EE:03", ReadingType.HR, 60, now);
        tick();
        assertEquals(OTHER, spinner.getSelectedItem());
        assertEquals("90", view(R.id.hr_view).getValue());
    }

    @Test
    public void weeklyAveragesBecomeTitlesAndEmergencyShowsTheIndicator() {
        App.getInstance().getEventBus().post(new Reading(ReadingType.NEW_WEEKLY_HR, 71L, ""));
        App.getInstance().getEventBus().post(new Reading(ReadingType.NEW_WEEKLY_STEPS, 2500L, ""));
        // A weekly value of 0 leaves the title empty rather than showing 0.
        App.getInstance().getEventBus().post(new Reading(ReadingType.NEW_WEEKLY_CALORIES, 0L, ""));
        // Read with no looper step after the posts, so these asserts rely on the bus delivering to
        // the activity on the posting thread.
        assertEquals("71", title(R.id.hr_view));
        assertEquals("2.5k", title(R.id.steps_view));
        assertEquals("", title(R.id.calories_view));

        View indicator = activity.findViewById(R.id.emergency_indicator);
        assertEquals(View.GONE, indicator.getVisibility());
        App.getInstance().getEventBus().post(new Reading(ReadingType.EMERGENCY, System.currentTimeMillis(), BAND));
        assertEquals(View.VISIBLE, indicator.getVisibility());
    }

    /** One ticker event, as TickerService posts it each second. */
    private void tick() {
        App.getInstance().getEventBus().post(new Elapsed(1000L));
        // Runs the UI work the tick's handlers post to the main looper, so the views are current
        // when read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DashboardDataView view(int id) {
        return activity.findViewById(id);
    }

    private float alpha(int id) {
        // Freshness is read from the tile's inner container, not the tile itself: 1 for a recent
        // sample, 0.3 for a stale or missing one, as the tests assert.
        return view(id).findViewById(R.id.container).getAlpha();
    }

    private String title(int id) {
        return ((TextView) view(id).findViewById(R.id.title)).getText().toString();
    }
}
