package com.nortanix.nortanix.sound;

import org.a.a.l;

public class QuietWindow {

    public l start;
    public l end;
    /**
     * Inclusive limit: QuietHours allows values equal to it.
     */
    public int maxLevel;

    public QuietWindow(l start, l end, int maxLevel) {
        this.start = start;
        this.end = end;
        this.maxLevel = maxLevel;
    }
}
