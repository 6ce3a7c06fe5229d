/*
 * Wraps one int in a package-visible field that has no accessor.
 */
package com.nortanix.nortanix.model;

public class Code {
    int value;

    public Code(int value) {
        this.value = value;
    }
}
