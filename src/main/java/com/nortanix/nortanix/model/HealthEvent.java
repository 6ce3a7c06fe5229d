/*
 * Pairs a HealthEventType with a boxed timestamp and a free-text detail, all read through getters.
 * The nested enum names contact, resting-mode, heart-rate, stress and fall conditions.
 */
package com.nortanix.nortanix.model;

public class HealthEvent {

    HealthEventType type;
    Long timestamp;
    String detail;

    public HealthEventType getType() {
        return type;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getDetail() {
        return detail;
    }

    public HealthEvent(HealthEventType type, Long timestamp, String detail) {
        this.type = type;
        this.timestamp = timestamp;
        this.detail = detail;
    }

    public enum HealthEventType {
        CONTACT_LOST,
        CONTACT_ACQUIRED,
        RESTING_MODE_ON,
        RESTING_MODE_OFF,
        LOW_HR,
        HIGH_HR,
        FALL_TRIGGER,
        FALL_SUSPICIOUS,
        MULTI_FALL,
        VERY_HIGH_HR,
        STRESS_HR;
    }
}
