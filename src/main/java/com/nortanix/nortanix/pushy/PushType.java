/*
 * Maps push payload titles to types. fromValue compares the title case-insensitively with each
 * constant's value, in declaration order, and returns UNKNOWN when none match.
 */
package com.nortanix.nortanix.pushy;

/**
 * PushType is based on push payloads titles
 */

enum PushType{
    UNKNOWN(""),
    INCOMING_REQUEST("incoming_request");

    String value;

    PushType(String value) {
        this.value = value;
    }

    public static PushType fromValue(String value){
        for (PushType type : PushType.values()) {
            if (type.value.equalsIgnoreCase(value)){
                return type;
            }
        }
        return UNKNOWN;
    }
}
