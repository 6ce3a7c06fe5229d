/*
 * Analyzes heart-rate and fall-magnitude samples per key and posts HealthEvents to the app event
 * bus. All state lives in static ArrayMaps keyed by the sample's key, and the constructor creates
 * those maps, so it must run before any other method, including the static clearSuppressed.
 * onHeartRateSample feeds each bpm into four rolling windows and then runs stress, very-high,
 * high/low-average and time-of-day checks, each gated by its own last-alert time. onFallMagnitude
 * opens a one-second collection on a background thread when a magnitude exceeds the upper
 * threshold. It then posts a suspicious-fall event and, 20 seconds later, a fall trigger.
 */
package com.nortanix.nortanix.analysis;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.model.HealthEvent;
import com.nortanix.nortanix.timing.LocalTimePair;
import com.nortanix.nortanix.util.Preferences;
import com.nortanix.nortanix.util.TimedEventQueue;
import com.nortanix.nortanix.util.statistics.RollingStatistics;

import org.joda.time.LocalTime;

/**
 * Receives heart-rate and fall-magnitude samples and runs checks on them.
 */

public class VitalsAnalyzer {
    // A record of the heart rates for a window of time
    private static ArrayMap<String, RollingStatistics> heartRateWindow;
    // The recent history of heart rates
    private static ArrayMap<String, RollingStatistics> jumpWindow;
    /**
     * Short 90 s window whose median drives the very-high heart-rate check.
     */
    private static ArrayMap<String, RollingStatistics> highHrWindow;
    /**
     * 2500 * 60 = 150000 ms, which covers the 90 to 150 s span that isSustainedRise reads.
     */
    private  static ArrayMap<String, RollingStatistics> stressWindow;
    private static ArrayMap<String, RollingStatistics> spareWindows;
    /**
     * True from the first over-threshold magnitude until the one-second collection for that key
     * finishes.
     */
    private static ArrayMap<String,Boolean> fallInProgress;
    private static ArrayMap<String,Integer> spareCounts;
    /**
     * Shared by the high/low average alerts and the time-of-day alert, so one of them firing
     * delays the others.
     */
    private static ArrayMap<String,Long> lastAlertTime;
    private static ArrayMap<String,Long> lastStressTime;
    private static ArrayMap<String,Long> lastHighHrTime;
    /**
     * Refreshed by reloadThresholds, unlike highHrWindowMs and stressWindowMs, which are fixed.
     */
    private static long heartWindowMs = Preferences.HR_WINDOW_MS.get();
    private static long highHrWindowMs = 90 * 1000;
    private static long stressWindowMs = 2500 * 60;

    private static long seriesWindowMs = Preferences.FALL_SERIES_WINDOW_MS.get();
    private static long cooldownMs = Preferences.COOLDOWN_MS.get();
    private static long auxWindowMs = Preferences.AUX_WINDOW_MS.get();
    /**
     * Read once at class load; reloadThresholds does not refresh it.
     */
    private static long jumpWindowMs = Preferences.JUMP_WINDOW_MS.get();

    /**
     * Hours of day that bound the long-window jump check; the constructor turns them into bounds.
     */
    private static int checkStartHour = Preferences.HR_CHECK_START.get();
    private static int checkEndHour = Preferences.HR_CHECK_END.get();

    private  static LocalTimePair bounds;

    /**
     * Created lazily on the main looper, so posted alert tasks run on the main thread.
     */
    private static Handler mainHandler;
    private static Handler handler;
    /**
     * Started in the constructor, and Thread.start throws IllegalThreadStateException if called
     * twice, so only one VitalsAnalyzer can be constructed per process.
     */
    private static HandlerThread handlerThread = new HandlerThread("MyHandlerThread"); // spawning another thread to handle fall detection after 1s

    /**
     * Per-key magnitudes collected during a fall check, read once when the one-second delay ends.
     */
    private static ArrayMap<String, TimedEventQueue> fallSeries;
    private static ArrayMap<String, TimedEventQueue> suppressed;

    private static ArrayMap<String, Object> varianceLog;

    /**
     * For an unseen key this stores an empty queue spanning seriesWindowMs, so callers always get
     * a non-null queue.
     */
    private synchronized TimedEventQueue getFallSeries(String key) {
        if (!fallSeries.containsKey(key)) {
            fallSeries.put(key, new TimedEventQueue(seriesWindowMs));
        }
        return fallSeries.get(key);
    }

    private synchronized void putFallSeries(TimedEventQueue series, String key) {
        fallSeries.put(key, series);
    }

    /**
     * The window getters below follow the same pattern: an unseen key gets a new window sized by
     * its duration field.
     */
    private synchronized RollingStatistics getHeartRateWindow(String key) {
        if (!heartRateWindow.containsKey(key)) {
            heartRateWindow.put(key, new RollingStatistics(heartWindowMs));
        }
        return heartRateWindow.get(key);
    }

    private synchronized void putHeartRateWindow(RollingStatistics series, String key) {
        heartRateWindow.put(key, series);
    }

    private synchronized RollingStatistics getJumpWindow(String key) {
        if (!jumpWindow.containsKey(key)) {
            jumpWindow.put(key, new RollingStatistics(jumpWindowMs));
        }
        return jumpWindow.get(key);
    }

    private synchronized void putJumpWindow(RollingStatistics series, String key) {
        jumpWindow.put(key, series);
    }

    private synchronized RollingStatistics getHighHrWindow(String key) {
        if (!highHrWindow.containsKey(key)) {
            highHrWindow.put(key, new RollingStatistics(highHrWindowMs));
        }
        return highHrWindow.get(key);
    }

    private synchronized void putHighHrWindow(RollingStatistics series, String key) {
        highHrWindow.put(key, series);
    }

    private synchronized RollingStatistics getStressWindow(String key) {
        if (!stressWindow.containsKey(key)) {
            stressWindow.put(key, new RollingStatistics(stressWindowMs));
        }
        return stressWindow.get(key);
    }

    private synchronized void putStressWindow(RollingStatistics series, String key) {
        stressWindow.put(key, series);
    }

    /**
     * An unseen key defaults to false, meaning no fall check is running.
     */
    private synchronized Boolean getFallInProgress(String key) {
        if (!fallInProgress.containsKey(key)) {
            fallInProgress.put(key, false);
        }
        return fallInProgress.get(key);
    }

    private synchronized void setFallInProgress(Boolean inProgress, String key) {
        fallInProgress.put(key, inProgress);
    }

    /**
     * An unseen key defaults to 0, so its first sample passes every interval check, because
     * currentTime minus 0 is the full epoch time.
     */
    private synchronized Long getLastAlertTime(String key) {
        if (!lastAlertTime.containsKey(key)) {
            lastAlertTime.put(key, 0l);
        }
        return lastAlertTime.get(key);
    }

    private synchronized void setLastAlertTime(Long time, String key) {
        lastAlertTime.put(key, time);
    }

    private synchronized Long getLastStressTime(String key) {
        if (!lastStressTime.containsKey(key)) {
            lastStressTime.put(key, 0l);
        }
        return lastStressTime.get(key);
    }

    private synchronized void setLastStressTime(Long time, String key) {
        lastStressTime.put(key, time);
    }

    private synchronized Long getLastHighHrTime(String key) {
        if (!lastHighHrTime.containsKey(key)) {
            lastHighHrTime.put(key, 0l);
        }
        return lastHighHrTime.get(key);
    }

    private synchronized void setLastHighHrTime(Long time, String key) {
        lastHighHrTime.put(key, time);
    }

    /**
     * Windows and queues created after this call use the new durations; ones created earlier keep
     * the values they were built with.
     */
    public static void reloadThresholds() {
        auxWindowMs = Preferences.AUX_WINDOW_MS.get();
        seriesWindowMs = Preferences.FALL_SERIES_WINDOW_MS.get();
        heartWindowMs = Preferences.HR_WINDOW_MS.get();
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * A Runnable that carries a key. withKey sets the key and returns the task itself, so a task
     * can be built, keyed and posted in one expression.
     */
    private abstract class AlertTask implements Runnable {
        String key = null;
        public AlertTask(String key) {
            this.key = key;
        }

        public AlertTask withKey(String key) {
            this.key = key;
            return this;
        }
    }

    /**
     * Subclasses pass null as the key, so withKey must be called before posting or the event
     * carries a null key.
     */
    private abstract class TimedAlertTask extends AlertTask {
        public TimedAlertTask(long timestamp) {
            super(null);
            this.timestamp = timestamp;
        }

        long timestamp = 0L;
    }

    /**
     * Posts a STRESS_HR event for the key with the sample time captured at construction.
     */
    private class StressHrAlert extends TimedAlertTask {
        public StressHrAlert(long timestamp) {
            super(timestamp);
        }

        @Override
        public void run() {
            Log.d("diagnoserAnalisis", "heart-rate stress detected");
            App.getInstance().getEventBus().post(new HealthEvent(HealthEvent.HealthEventType.STRESS_HR, timestamp, key));
        }
    }

    /**
     * Posts a VERY_HIGH_HR event for the key.
     */
    private class VeryHighHrAlert extends TimedAlertTask {
        public VeryHighHrAlert(long timestamp) {
            super(timestamp);
        }

        @Override
        public void run() {
            Log.d("diagnoserAnalisis", "heart-rate in very high conditions");
            App.getInstance().getEventBus().post(new HealthEvent(HealthEvent.HealthEventType.VERY_HIGH_HR, timestamp, key));
        }
    }

        /**
         * Posts a HIGH_HR event. Both the short-window high-average check and the time-of-day
         * long-window check use it.
         */
        private class HighHrAlert extends TimedAlertTask {
            public HighHrAlert(long timestamp) {
                super(timestamp);
            }

            @Override
            public void run() {
                Log.d("diagnoserAnalisis", "heart-rate jumped");
                App.getInstance().getEventBus().post(new HealthEvent(HealthEvent.HealthEventType.HIGH_HR, timestamp, key));
            }
        }

        /**
         * Posts a LOW_HR event for the key.
         */
        private class LowHrAlert extends TimedAlertTask {
            public LowHrAlert(long timestamp) {
                super(timestamp);
            }

            @Override
            public void run() {
                Log.d("diagnoserAnalisis", "heart-rate very low");
                App.getInstance().getEventBus().post(new HealthEvent(HealthEvent.HealthEventType.LOW_HR, timestamp, key));
            }
        }


    /**
     * Loads preferences before reading thresholds, then replaces every static map, which discards
     * all per-key state. Bounds use minute 1 of each hour, so hours 8 and 22 give 08:01 to 22:01.
     */
    public VitalsAnalyzer() {
        Preferences.load();
        reloadThresholds();
        fallSeries = new ArrayMap<>();
        suppressed = new ArrayMap<>();
        cooldownMs = Preferences.COOLDOWN_MS.get();
        varianceLog = new ArrayMap<>();
        Log.d("VarianceCheck", "Empty all - Fall Variance Checker stacks");
        heartRateWindow = new ArrayMap<>();
        jumpWindow = new ArrayMap<>();
        highHrWindow = new ArrayMap<>();
        stressWindow = new ArrayMap<>();
        spareWindows = new ArrayMap<>();
        fallInProgress = new ArrayMap<>();
        lastAlertTime = new ArrayMap<>();
        lastStressTime = new ArrayMap<>();
        lastHighHrTime = new ArrayMap<>();
        spareCounts = new ArrayMap<>();
        LocalTime checkStart = new LocalTime(checkStartHour, 1);
        LocalTime checkEnd = new LocalTime(checkEndHour, 1);
        bounds = new LocalTimePair(checkStart, checkEnd);
        handlerThread.start();
        handler = null;


    }

    /**
     * Static and synchronized on the class, and it needs the suppressed map created by the
     * constructor.
     */
    public static synchronized void clearSuppressed(String key) {
        if (suppressed.containsKey(key)) {
            suppressed.remove(key);
        }
    }

    /**
     * Every sample goes into all four windows before any check runs. The throttles compare
     * wall-clock time rather than the sample timestamp.
     */
    public synchronized void onHeartRateSample(int bpm, long timestamp, String key) {
        RollingStatistics heartRate = getHeartRateWindow(key);
        heartRate.addSample((double) bpm, timestamp);
        putHeartRateWindow(heartRate, key);
        RollingStatistics heartRateJ = getJumpWindow(key);
        heartRateJ.addSample((double) bpm, timestamp);
        putJumpWindow(heartRateJ, key);
        RollingStatistics heartRateH = getHighHrWindow(key);
        heartRateH.addSample((double) bpm, timestamp);
        putHighHrWindow(heartRateH, key);
        RollingStatistics heartRateS = getStressWindow(key);
        heartRateS.addSample((double) bpm, timestamp);
        putStressWindow(heartRateS, key);
        // added timecheck to avoid alert flooding
        long currentTime = System.currentTimeMillis();

        // The stress check runs only when STRESS_ALERT_INTERVAL_MS has passed since the key's last
        // stress alert.
        if (currentTime - getLastStressTime(key) >= Preferences.STRESS_ALERT_INTERVAL_MS.get()) {

            // An active window must show a sustained rise; otherwise a median above 90 is enough.
            if (heartRateS.isActive()) {
                if (isSustainedRise(heartRateS)) {
                    getMainHandler().post(new StressHrAlert(timestamp).withKey(key));

                    setLastStressTime(currentTime, key);

                }

            } else {
                if (heartRateS.median() > 90) {
                    getMainHandler().post(new StressHrAlert(timestamp).withKey(key));
                    setLastStressTime(currentTime, key);

                }
            }
        }

        if (currentTime - getLastHighHrTime(key) >= Preferences.VERY_HIGH_HR_ALERT_INTERVAL_MS.get()) {
            // The median must lie strictly between 115 and 160, so 120 fires and 160 does not.
            if (heartRateH.isActive() && heartRateH.median() > 115 && heartRateH.median() < 160) {
                getMainHandler().post(new VeryHighHrAlert(timestamp).withKey(key));
                setLastHighHrTime(currentTime, key);
            }
        }

        // Returning here skips both the average checks and the time-of-day check while the key is
        // inside HR_ALERT_INTERVAL_MS.
        if (currentTime - getLastAlertTime(key) < Preferences.HR_ALERT_INTERVAL_MS.get()) {
            return;
        }

        if (heartRate.isActive() && heartRate.getAverage() != null) {
            // The high threshold is tested first, so the low branch runs only when the average is
            // below it.
            if (heartRate.getAverage() >= Preferences.HIGH_HR_THRESHOLD.get().intValue()) {
                Log.d("diagnoserAnalisis", " average_new=" + heartRate.getAverage());
                // Swapping in an empty window drops the samples behind this alert, so the next
                // high or low alert needs freshly collected data.
                heartRate = new RollingStatistics(heartWindowMs);
                putHeartRateWindow(heartRate, key);
                setLastAlertTime(currentTime, key);
                getMainHandler().post(new HighHrAlert(timestamp).withKey(key));

            } else if (heartRate.getAverage() <= Preferences.LOW_HR_THRESHOLD.get().intValue()) {
                Log.d("diagnoserAnalisis", "LOW HR EVENT average=" + heartRate.getAverage());
                heartRate = new RollingStatistics(heartWindowMs);
                putHeartRateWindow(heartRate, key);
                setLastAlertTime(currentTime, key);
                getMainHandler().post(new LowHrAlert(timestamp).withKey(key));

            }

        }
        // A high or low alert just set lastAlertTime to currentTime, so the difference is 0. If
        // LONG_HR_ALERT_INTERVAL_MS is positive, the long check is skipped on that same sample.
        if ((currentTime - getLastAlertTime(key) < Preferences.LONG_HR_ALERT_INTERVAL_MS.get())) {
            return;

        }
        if (heartRateJ.isActive() && heartRateJ.getAverage() != null) {
            // long-rolling HR jump detection, only between the configured times of day
            LocalTime now = new LocalTime();
            // isAfter and isBefore are strict and bounds never wrap past midnight, so a start hour
            // later than the end hour lets no time qualify.
            if (now.isAfter(bounds.first) && now.isBefore(bounds.second)) {
                if (heartRateJ.getAverage() > 90) {
                    Log.d("diagnoserAnalisis", "Long-time average_new = " + heartRate.getAverage());
                    setLastAlertTime(currentTime, key);
                    getMainHandler().post(new HighHrAlert(timestamp).withKey(key));
                }

            }
        }
    }
    /**
     * Compares the median of 0 to 60 s with the median of 90 to 150 s in the window. For example,
     * an early median of 70 needs a late median of at least 98. The early median must be at least
     * 10.
     */
    private boolean isSustainedRise(RollingStatistics stats) {
        // Compares the median of the first minute with the median of a later part of the window
        double early = stats.windowBetween(0, 60000).median();
        double late = stats.windowBetween(90000, 150000).median();
        return early >= 10 && early * 1.4 <= late;
    }

    /**
     * Only magnitudes above FALL_MAGNITUDE_UPPER_THRESHOLD matter; lower values are ignored.
     */
    public synchronized void onFallMagnitude(double magnitude, long timestamp, String key) {
        if (magnitude > Preferences.FALL_MAGNITUDE_UPPER_THRESHOLD.get().floatValue()) {
            Log.d("VarianceCheck", "FALL_MAGNITUDE_UPPER_THRESHOLD < " + magnitude);
            // While a check is running, later high samples join the key's series instead of
            // starting a second check.
            if (getFallInProgress(key)) {
                TimedEventQueue series = getFallSeries(key);
                series.add(magnitude, timestamp);
                putFallSeries(series, key);
                return;
            }
            setFallInProgress(true, key);
            // A new queue replaces any earlier series, so samples from a previous check do not
            // count.
            TimedEventQueue series = new TimedEventQueue(seriesWindowMs);
            Log.d("VarianceCheck", "Fall Check Triggered");
            Log.d("diagnoserAnalisis", "triggeringValue = " + magnitude + " Time = " + timestamp + " WEARABLE_LAST_STEPS_MESSAGE_TIMESTAMP = " + Preferences.WEARABLE_LAST_STEPS_MESSAGE_TIMESTAMP.get());
            series.add(magnitude, timestamp);
            putFallSeries(series, key);

            // capture the value at this time
            final long stepsBeforeFallCheck = Preferences.WEARABLE_LAST_STEPS_MESSAGE_TIMESTAMP.get();

            // A new Handler on the background looper runs the evaluation 1000 ms after the
            // trigger.
            Handler h = new Handler(handlerThread.getLooper());
            h.postDelayed(() -> {
                TimedEventQueue fallValues = getFallSeries(key);
                int numEvents = fallValues.size();
                long maxMagnTime = timestamp;
                double maxValue = 0.0;
                // Finds the largest magnitude at or after the trigger time. For example, 25 at t
                // and 31 at t+200 give an event time of t+200. If no sample is later, the time
                // stays t.
                for (int i = 0; i < numEvents; i++) {
                    Object value = fallValues.getValue(i);
                    // The cast works because add received a double, which autoboxes to Double.
                    double magnitudeValue = (double) value; // extract the double value
                    long timeValue = fallValues.getTimestamp(i);
                    if (timestamp <= timeValue ) { // check if time is right and value is high
                        if (magnitudeValue > maxValue) {
                            maxValue = magnitudeValue;
                            maxMagnTime = timeValue;
                        }
                    }
                }
                // Cleared before either event is posted, so a new check can start during the 20 s
                // wait.
                setFallInProgress(false, key);
                Log.d("diagnoserAnalisis", "maxValue = " + maxValue + " Time = " + maxMagnTime + " stepsBeforeFallCheck = " + stepsBeforeFallCheck);
                // Posted from the background thread, unlike the heart-rate alerts, which go
                // through the main handler.
                App.getInstance().getEventBus().post(new HealthEvent(HealthEvent.HealthEventType.FALL_SUSPICIOUS, maxMagnTime, key));
                final long eventTime = maxMagnTime;
                // delay the fall trigger event
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        App.getInstance().getEventBus().post(new HealthEvent(HealthEvent.HealthEventType.FALL_TRIGGER, eventTime, key));

                }, 20000);

            }, 1000);

        }
    }

}
