package com.nortanix.nortanix.util;

import android.util.Pair;

import com.nortanix.nortanix.util.statistics.WindowSummary;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A TimedEventQueue exposes 2 methods: add and size
 *
 * add expects (val, timestamp) and pushes to the front of the Queue;
 * the timestamp represents the end of the window
 *
 * entries before windowend - windowMillis get removed and summed up
 */
public class TimedEventQueue {
    private long windowMillis;
    private final Lock lock = new ReentrantLock();
    private LinkedList<Pair> entries;
    // What size() expired since the last add, which that add's summary reports with its own
    private WindowSummary expiredSinceAdd = new WindowSummary();

    public TimedEventQueue(long window) {
        windowMillis = window;
        entries = new LinkedList<>();
    }

    /**
     * Timestamps must not decrease between calls: the newest goes to index 0, and expire walks
     * from the tail, stopping at the first entry still in the window. Values must be Double for
     * expire's cast. The summary covers what this call removed and what size() removed since
     * the previous add.
     */
    synchronized public WindowSummary add(Object value, Long timestamp) {
        lock.lock();

        // Expire out-of-window events
        WindowSummary summary = expire(timestamp);
        expiredSinceAdd = new WindowSummary();

        // Add new event
        entries.add(0, new Pair<>(timestamp, value));

        lock.unlock();

        return summary;
    }

    private WindowSummary expire(long windowEnd) {
        WindowSummary sum = expiredSinceAdd;
        // The age set below is this call's own.
        sum.setOldestAge(0);
        if (entries == null) return sum;

        // Expire window events
        for (int i = entries.size() - 1; i >= 0; i--) {
            // The test is strictly greater. With window 1000 and end 5000, an entry at 4000 stays
            // and one at 3999 is removed.
            if (windowEnd - (Long) entries.get(i).first > windowMillis) {
                double value = (Double)entries.get(i).second;
                sum.addPair(entries.get(i));
                entries.remove(i);
                sum.incrementCount();
                sum.addTotal(value);
            }
            else {
                // Age of the oldest entry kept; it is not set when every entry expired.
                sum.setOldestAge(windowEnd - (Long)entries.get(i).first);
                break;
            }
        }
        return sum;
    }

    /**
     * Index 0 is the newest entry.
     */
    public Object getValue(int i) {
        return entries.get(i).second;
    }

    public long getTimestamp(int i) {
        return (Long)entries.get(i).first;
    }

    /**
     * Expires against the current time, so old entries drop even without new adds; what it
     * removes is reported by the next add's summary.
     */
    public int size() {
        lock.lock();

        expire(System.currentTimeMillis());

        lock.unlock();

        return entries.size();
    }
}
