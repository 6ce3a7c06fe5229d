/*
 * Counts down from 30 seconds on a Handler and passes the seconds left to a listener once per
 * second. start sets the elapsed time and runs the first tick at once, and each tick posts the
 * next one a second later.
 */
package com.nortanix.nortanix.timing;

import android.os.Handler;

public class CountdownHandler extends Handler {
    /*
     * Listener notified on each tick and when the countdown ends.
     */
    private CountdownListener listener;
    
    /*
     * Milliseconds elapsed since the countdown started.
     */
    private long elapsedMillis;
    
    /*
     * Ticker task.
     */
    Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted before the check, so the stop() call below can remove it.
            postDelayed(this, 1000);
            if (listener != null) {
                elapsedMillis += 1000;
                // For example, if start is given a time 5000 ms before now, elapsed is set to
                // 5000, the first tick raises it to 6000, and onTick receives "24". Past 30
                // seconds the countdown stops.
                long elapsedSeconds = elapsedMillis / 1000;
                if (elapsedSeconds > 30) {
                    stop();
                } else {
                    listener.onTick(String.valueOf(30 - elapsedSeconds));
                }
            }
        }
    };

    public CountdownHandler setListener(CountdownListener listener) {
        this.listener = listener;
        return this;
    }

    public CountdownHandler start(long millisAgo) {
        this.elapsedMillis = System.currentTimeMillis() - millisAgo;
        runTick();
        return this;
    }

    private void runTick() {
        this.removeCallbacks(tickTask);
        tickTask.run();
    }
    
    public void stop() {
        if (listener != null) {
            listener.onFinished();
            removeCallbacks(tickTask);
        }
    }
}
