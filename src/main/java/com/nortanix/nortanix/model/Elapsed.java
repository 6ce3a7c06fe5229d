/*
 * Wraps a boxed millisecond count; a null value is stored unchanged.
 */
package com.nortanix.nortanix.model;

public class Elapsed {
    Long millis;

    public Elapsed(Long millis) {
        this.millis = millis;
    }
}
