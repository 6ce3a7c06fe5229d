/*
 * Adds up wall-clock time across checkLimit calls. On the first call after the total passes the
 * limit, it returns true once and resets the total.
 */
package com.nortanix.nortanix.timing;

public class ElapsedTimer {
    private long totalElapsed;
    private long last, now;

    public ElapsedTimer() {
        last = System.currentTimeMillis();
    }

    public boolean checkLimit(long limitMillis) {
        if (totalElapsed > limitMillis) {
            totalElapsed = 0;
            return true;
        }

        now = System.currentTimeMillis();
        totalElapsed += now - last;
        last = now;
        return false;
    }
}
