/*
 * Wraps a boxed Long value, which may be null, with no accessor.
 */
package com.nortanix.nortanix.model;

public class Timestamp {
    Long value;

    public Timestamp(Long value) {
        this.value = value;
    }
}
