/*
 * Wraps one public, mutable boolean that is set at construction.
 */
package com.nortanix.nortanix.model;

public class Flag {
    public boolean enabled;

    public Flag(boolean enabled) {
        this.enabled = enabled;
    }
}
