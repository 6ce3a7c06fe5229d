package com.nortanix.nortanix.model;

/**
 * Value is untyped, so callers must cast it according to the reading type.
 */
public class Reading {

    ReadingType type;
    Object value;
    String unit;

    public ReadingType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Leaves unit null; only the three-argument constructor sets it.
     */
    public Reading(ReadingType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Reading(ReadingType type, Object value, String unit) {
        this(type, value);
        this.unit = unit;
    }

    public enum ReadingType {
        HR,
        RR,
        TEMP,
        EMERGENCY,
        STEPS,
        MAGNITUDE,
        BATTERY,
        BATTERY_ALERT,
        ACC_WAVEFORM,
        X,
        Y,
        Z,
        ACC_RAW,
        NEW_WEEKLY_HR,
        NEW_WEEKLY_STEPS,
        NEW_WEEKLY_CALORIES,
        CALORIES,
        RSSI;
    }
}
