package com.nortanix.nortanix.util.statistics;

import com.nortanix.nortanix.util.TimedEventQueue;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Rolling count, sum and average over a time window of samples; average and latest stay null until
 * the first sample.
 */
public class RollingStatistics {
    private int count;
    private long windowMillis;
    private TimedEventQueue samples;
    private double sum;
    private Double average;
    private Double latest;
    private boolean active;
    private long activeAfterAge;

    public boolean isActive() {
        return active;
    }

    public Double getAverage() {
        return average;
    }

    public RollingStatistics(long window) {
        this.windowMillis = window;
        samples = new TimedEventQueue(window);
        count = 0;
        sum = 0;
        average = null;
        latest = null;
        active = false;
        // Three quarters of the window, e.g. 60000 ms gives 45000; compared against the summary's
        // oldest age in addSample.
        activeAfterAge = window - window / 4;
    }

    public WindowSummary addSample(Double value, Long time) {
        WindowSummary summary = samples.add(value, time);
        // Adds one for the new sample and subtracts summary.getCount(), so count = count + 1 -
        // getCount().
        count = count - (summary.getCount() - 1);
        // The first sample seeds sum and average directly.
        if (average == null) {
            average = value;
            sum = average;
        } else {
            sum = sum - summary.getTotal() + value;
            average = sum / count;
        }
        active = summary.getOldestAge() > activeAfterAge;
        return summary;
    }

    public double median() {
        int size = samples.size();
        if (size < 1)
            return 0;
        ArrayList<Double> list = new ArrayList();
        for (int i = 0; i < size; i++) {
            list.add((Double) samples.getValue(i));
        }
        Collections.sort(list);
        // For an even size this picks the upper middle value, e.g. size 4 gives index 2.
        return list.get(size / 2);
    }

    public RollingStatistics windowBetween(long startTime, long endTime) {
        long duration = endTime - startTime;
        // A negative span is clamped to a zero-length window.
        RollingStatistics windowStats = new RollingStatistics(duration > 0 ? duration : 0);
        int size = samples.size();
        // Walks from the oldest entry (index 0 is the newest), so the samples go into the window in
        // ascending time order.
        for (int i = size - 1; i >= 0; i--) {
            long timestamp = samples.getTimestamp(i);
            if (timestamp >= startTime) {
                if (timestamp <= endTime) {
                    windowStats.addSample((Double) samples.getValue(i), timestamp);
                } else {
                    // Stops at the first timestamp past endTime; all later ones are newer.
                    break;
                }
            }
        }
        return windowStats;
    }

}
