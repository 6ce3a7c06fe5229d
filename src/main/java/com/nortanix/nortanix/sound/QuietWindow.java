/*
 * Holds a daily time range and the highest level allowed within it. QuietHours treats both ends of
 * the range as exclusive.
 */
package com.nortanix.nortanix.sound;

import org.joda.time.LocalTime;

public class QuietWindow {

    public LocalTime start;
    public LocalTime end;
    public int maxLevel;

    public QuietWindow(LocalTime start, LocalTime end, int maxLevel) {
        this.start = start;
        this.end = end;
        this.maxLevel = maxLevel;
    }
}
