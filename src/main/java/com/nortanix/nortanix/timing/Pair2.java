package com.nortanix.nortanix.timing;

import org.a.a.l;

/**
 * Simple struct holding two values.
 */
public class Pair2 {
    /**
     * Both fields are public and mutable; the constructor stores the given references.
     */
    public l first, second;

    public Pair2(l one, l two) {
        this.first = one;
        this.second = two;
    }
}
