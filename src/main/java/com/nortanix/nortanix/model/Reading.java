/*
 * Carries one reading: a ReadingType tag, an untyped value and optionally the address of the
 * device it came from. Because value is an Object, a caller must cast it according to type.
 */
package com.nortanix.nortanix.model;

public class Reading {

    ReadingType type;
    Object value;
    String deviceAddress;

    public ReadingType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Leaves deviceAddress null; only the three-argument constructor sets it.
     */
    public Reading(ReadingType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Reading(ReadingType type, Object value, String deviceAddress) {
        // Delegates to the two-argument constructor so that type and value are set in one place,
        // then adds the address.
        this(type, value);
        this.deviceAddress = deviceAddress;
    }

    /**
     * Covers heart, motion, temperature, battery, weekly summary and signal-strength readings.
     */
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
