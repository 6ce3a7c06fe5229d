/*
 * Holds two public, mutable Joda LocalTime values, stored as first and second in constructor
 * order.
 */
package com.nortanix.nortanix.timing;

import org.joda.time.LocalTime;

/**
 * Simple struct holding two values.
 */
public class LocalTimePair {
    public LocalTime first, second;

    public LocalTimePair(LocalTime one, LocalTime two) {
        this.first = one;
        this.second = two;
    }
}
