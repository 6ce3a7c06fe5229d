/*
 * Receives each countdown tick as remaining-seconds text, and the finish.
 */
package com.nortanix.nortanix.timing;

public interface CountdownListener {
    void onTick(String secondsRemaining);
    void onFinished();
}
