/*
 * Sends an emergency alert for a report. It looks up the gateway location from the report id, then
 * packs it with the target's label, the id, the current time and the EMERGENCY event into a
 * ServerMessageJob. The job is queued on the App for HTTP delivery.
 */
package com.nortanix.nortanix.support;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.backend.LocationHelper;
import com.nortanix.nortanix.config.AppInfo;
import com.nortanix.nortanix.jobs.ServerMessageJob;

public class EmergencyAlerter {
    public enum EmergencyTarget {
        GATE_WAY("Gateway"),
        WATCH("Watch");

        public String label;
        EmergencyTarget(String label) {
            this.label = label;
        }
    }
    public static void sendEmergencyAlert(String reportId, EmergencyTarget target) {
        String location = LocationHelper.getGatewayLocation(reportId);

        ServerMessageJob job = new ServerMessageJob(
                11,
                location,
                target.label,
                reportId,
                System.currentTimeMillis(),
                AppInfo.AlertEvent.EMERGENCY);
        App.getInstance().enqueueHttpAlerts(job);
    }
}
