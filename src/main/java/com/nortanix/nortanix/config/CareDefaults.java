/*
 * Holds the default care type, CR_BOX, and two boxed Float threshold constants.
 */
package com.nortanix.nortanix.config;

public class CareDefaults {

    public static final AppInfo.CareType defaultCareType = AppInfo.CareType.CR_BOX;

    public static class Thresholds {
        public static final Float
                smoothingFactor = 0.0008f,

                alertRatio = 0.005f;
    }

}
