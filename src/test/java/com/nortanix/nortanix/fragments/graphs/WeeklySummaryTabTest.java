package com.nortanix.nortanix.fragments.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.nortanix.backendstub.BackendStubServer;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.TestBackend;
import com.nortanix.nortanix.activities.MainActivity;
import com.nortanix.nortanix.backend.MessageDataStructure.Message;
import com.nortanix.nortanix.backend.MessageDataStructure.Messages;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.costumViews.CRChartView;
import com.nortanix.nortanix.jobs.ServerMessageJob;
import com.nortanix.nortanix.util.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * J8: the summary tab of the main screen loads the week from the backend stand-in (raw messages
 * stored as ServerMessageJob sends them) into the four charts and posts the averages to the
 * dashboard. Bars are read back from the drawn chart: slot 6 is yesterday, slot 0 a week ago.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeeklySummaryTabTest {
    private BackendStubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signedInUserWithTwoDays() throws Throwable {
        server = TestBackend.start();
        String token = "fbstub." + Base64.encodeToString("cr1|+15550001".getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Preferences.userToken.set(token);
        Preferences.USER_ID.set("cr1");
        assertTrue(App.backendAdapter.login(token).execute().isSuccessful());
        // Steps and heart rate at the edges of their green ranges: [1000, max) and [30, 180).
        store(1, 999, 30, 100, true);
        store(2, 1000, 180, 300, false);
        App.getInstance().setLoggedIn(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> chart(R.id.steps_chart) != null && chart(R.id.steps_chart).getVisibility() == View.VISIBLE);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void weekShownInFourChartsColouredByRange() {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        int red = App.getColorRes(R.color.red), green = App.getColorRes(R.color.green);
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, green, red), bars(R.id.steps_chart));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, red, green), bars(R.id.hr_chart));
        // Six hours of rest yesterday; the band was worn on both days.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, green), bars(R.id.sleep_chart));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, green, green), bars(R.id.wear_time_chart));
        // Averages of the days with data, as the dashboard's titles.
        assertEquals("105", title(R.id.hr_view));
        assertEquals("999", title(R.id.steps_view));
        assertEquals("200", title(R.id.calories_view));
        // The days under the bars, month first in this host's US locale.
        java.util.List<String> days = new java.util.ArrayList<>();
        for (int i = 7; i >= 1; i--) days.add(LocalDate.now().minusDays(i).format(java.time.format.DateTimeFormatter.ofPattern("MM/dd")));
        assertEquals(days, labels(R.id.steps_chart));
    }

    @Test
    public void pullReloadsAndEveryAnswerEndsTheSpinner() throws Throwable {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        store(4, 5000, 60, 0, false);
        pull(swipe);
        waitFor(() -> bars(R.id.steps_chart).get(3) != 0);
        assertFalse(swipe.isRefreshing());
        assertEquals("2.3k", title(R.id.steps_view));

        // No data for this user: the spinner ends and the charts stay.
        Preferences.USER_ID.set("cr2");
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertTrue(bars(R.id.steps_chart).get(3) != 0);

        // The backend is gone: the spinner ends too.
        server.stop();
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
    }

    /** Raw messages of one day, sent as ServerMessageJob sends a data batch. */
    private static void store(int daysAgo, long steps, int hr, long calories, boolean sleep) throws Throwable {
        long ts = LocalDate.now().minusDays(daysAgo).atTime(1, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        JSONObject band = new JSONObject()
                .put("hr", new JSONArray().put(hr)).put("hrTimes", new JSONArray().put(0))
                .put("steps", new JSONArray().put(steps)).put("stepsTimes", new JSONArray().put(0))
                .put("cal", new JSONArray().put(calories)).put("calTimes", new JSONArray().put(0));
        if (sleep) {
            band.put("rest", new JSONArray().put(1).put(0)).put("restTimes", new JSONArray().put(0).put(6 * 3600_000));
        }
        Message message = new Message();
        message.setData(new JSONObject().put("microsoftBandData", band.toString()).toString());
        message.setTs(ts);
        message.setWatchId("AABBCCDDEE01");
        new ServerMessageJob(new Messages().setMessages(Arrays.asList(message))).onRun();
    }

    /** A downward drag on the refresh layout, as a finger pulls it. */
    private void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 410; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 410, 0));
        assertTrue(swipe.isRefreshing());
        // The layout calls its listener when the spinner's view animation ends, which needs
        // drawn frames; this host draws none, so the listener is called as that end does.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private CRChartView chart(int id) {
        return activity.findViewById(id);
    }

    /** The colour at the foot of each of the seven bar slots (0: no bar). */
    private java.util.List<Integer> bars(int id) {
        CRChartView chart = chart(id);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        Integer[] colours = new Integer[7];
        for (int i = 0; i < 7; i++) {
            colours[i] = bitmap.getPixel((int) (chart.getWidth() / 7f * (i + 0.5f)), chart.getHeight() - 2);
        }
        return Arrays.asList(colours);
    }

    /** The dates the chart was given for its bar slots. */
    private Object labels(int id) {
        try {
            Field data = com.github.mikephil.charting.charts.BarChart.class.getDeclaredField("data");
            data.setAccessible(true);
            Field xVals = com.github.mikephil.charting.data.BarData.class.getDeclaredField("xVals");
            xVals.setAccessible(true);
            return xVals.get(data.get(chart(id)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String title(int id) {
        return ((android.widget.TextView) activity.findViewById(id).findViewById(R.id.title)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
