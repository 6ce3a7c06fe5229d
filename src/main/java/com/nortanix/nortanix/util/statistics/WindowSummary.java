/*
 * A mutable accumulator of a count, a running total, an oldest age and a list of timestamp–value
 * pairs, all starting at zero or empty. RollingStatistics takes the summary returned by
 * TimedEventQueue.add. It subtracts getTotal from its running sum, subtracts getCount minus one
 * from its count, and compares getOldestAge against three quarters of its window.
 */
package com.nortanix.nortanix.util.statistics;

import android.util.Pair;

import java.util.LinkedList;

public class WindowSummary {
    private int count;
    private double total;
    private long oldestAge;
    private LinkedList<Pair<Long,Double>> pairs;

    public long getOldestAge() {
        return oldestAge;
    }

    public void setOldestAge(long oldestAge) {
        this.oldestAge = oldestAge;
    }

    public int getCount() {
        return count;
    }

    public double getTotal() {
        return total;
    }

    public WindowSummary () {
        count = 0;
        total = 0;
        oldestAge = 0;
        pairs = new LinkedList<>();
    }

    public void incrementCount() {
        count++;
    }

    public void addPair(Pair<Long,Double> pair) {
        pairs.add(pair);
    }

    public void addTotal(double value) {
        total += value;
    }

}
