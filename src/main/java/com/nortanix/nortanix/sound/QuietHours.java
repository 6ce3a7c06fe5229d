package com.nortanix.nortanix.sound;

import java.util.ArrayList;

import org.joda.time.LocalTime;

public class QuietHours {
    private ArrayList<QuietWindow> windows = new ArrayList<>();

    public QuietHours() {
        // One window from LocalTime(8, 0) to LocalTime(20, 0) with level limit 10.
        windows.add(new QuietWindow(new LocalTime(8, 0), new LocalTime(20, 0), 10));
    }

    // True if the current time falls inside a window whose level limit the value does not exceed
    public boolean allowsValue(int value) {
        for (QuietWindow window : windows) {
            if (withinTime(window)) {
                if (withinLevel(window, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean withinLevel(QuietWindow window, int value) {
        return value <= window.maxLevel;
    }

    private boolean withinTime(QuietWindow window) {
        LocalTime now = new LocalTime();
        // Both checks must pass. Values above the limit fail even inside the window, e.g. 12
        // against limit 10.
        return now.isAfter(window.start) && now.isBefore(window.end);
    }
}
