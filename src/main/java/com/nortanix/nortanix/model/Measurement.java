/*
 * Holds an int value with a MeasurementType and an optional label. The two-argument constructor
 * leaves label null, so callers of getLabel must handle null.
 */
package com.nortanix.nortanix.model;

public class Measurement {
    public int getValue() {
        return value;
    }

    public MeasurementType getType() {
        return type;
    }

    int value;

    public String getLabel() {
        return label;
    }

    String label = null;
    MeasurementType type;

    public Measurement(int value, MeasurementType type) {
        this.value = value;
        this.type = type;
    }

    public Measurement(int value, MeasurementType type, String label) {
        this.value = value;
        this.type = type;
        this.label = label;
    }

    /**
     * PRIMITIVE is the only type.
     */
    public enum MeasurementType {
        PRIMITIVE
    }
}
