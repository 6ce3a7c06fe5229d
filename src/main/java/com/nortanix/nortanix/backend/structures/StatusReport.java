/*
 * Collects Bluetooth sensor observations keyed by MAC address: the signal strength of devices seen
 * nearby and the connection state of linked devices. Callers add readings with addVisibleRssi and
 * addConnection and prune stale nearby readings with removeOldVisible. Both add methods strip
 * colons from the MAC so that both spellings share one entry. StatusReportAdapter writes the two
 * maps as the visible and connected JSON arrays and reads that layout back into a new report.
 */
package com.nortanix.nortanix.backend.structures;

import android.util.Log;

import com.nortanix.nortanix.services.sensors.ble.SensorBleService;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StatusReport {

    /**
     * Maps nearby devices by colon-free MAC to their latest RSSI and its timestamp. Only this map
     * is pruned by removeOldVisible.
     */
    public HashMap<String, RssiContainer> visible = new HashMap<>();
    /**
     * Maps connected devices by colon-free MAC to their latest state, timestamp and RSSI. Entries
     * stay until clearStatus.
     */
    public HashMap<String, StatusContainer> status = new HashMap<>();

    /**
     * Returns true only when neither map holds an entry, so a report with one stale visible
     * reading counts as non-empty until it is pruned.
     */
    public boolean isEmpty() {
        return status.isEmpty() && visible.isEmpty();
    }

    public void addVisibleRssi(String mac, int rssi, long timestamp) {
        // Stripping colons makes "AA:BB:CC" and "AABBCC" the same key, and the stripped form is
        // also what gets serialized.
        mac = mac.replace(":", "");
        // A known device's entry is overwritten in place, so only the latest reading per device is
        // kept.
        if (visible.containsKey(mac)) {
            RssiContainer current = visible.get(mac);
            current.timeStamp = timestamp;
            current.rssi = rssi;
        } else {
            visible.put(mac, new RssiContainer(rssi, timestamp));
        }
    }
    /**
     * This value is static and shared by every report, and readings older than this many
     * milliseconds are dropped by removeOldVisible.
     */
    private static long TIME_TO_LIVE = 5000L; // 5s
    public void removeOldVisible() {
        Log.d("CLEANUP", "cleaning, size was " + visible.size());
        // Timestamps are compared with wall-clock time, so callers must pass epoch milliseconds.
        // With now = 100000 the cutoff is 95000, so an entry at 94999 is removed and one at 95000
        // stays.
        long now = System.currentTimeMillis();
        // Removing through the iterator avoids the ConcurrentModificationException that calling
        // visible.remove during iteration would throw.
        Iterator<Map.Entry<String, RssiContainer>> it = visible.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, RssiContainer> next = it.next();
            if (next.getValue().timeStamp < (now - TIME_TO_LIVE)) {
                Log.d("CLEANUP", "cleaned, old " + (now - TIME_TO_LIVE));
                it.remove();
            }
        }
    }

    /**
     * Empties both maps, not only the connection states.
     */
    public void clearStatus() {
        visible.clear();
        status.clear();
    }

    public void addConnection(String mac, SensorBleService.ConnectionState connectionState, long timeStamp, int rssi)
    {
        mac = mac.replace(":", "");
        // Applies the same in-place update as addVisibleRssi, replacing the state, time and RSSI
        // of a known device.
        if (status.containsKey(mac)) {
            StatusContainer current = status.get(mac);
            current.timeStamp = timeStamp;
            current.rssi = rssi;
            current.connectionStatus = connectionState;
        } else {
            status.put(mac, new StatusContainer(connectionState, timeStamp, rssi));
        }
    }

    class StatusContainer {
        SensorBleService.ConnectionState connectionStatus;
        long timeStamp;
        int rssi;

        StatusContainer(SensorBleService.ConnectionState connectionStatus, long timeStamp, int rssi) {
            this.connectionStatus = connectionStatus;
            this.timeStamp = timeStamp;
            this.rssi = rssi;
        }
    }

    class RssiContainer {
        long timeStamp;
        int rssi;

        RssiContainer(int rssi, long timeStamp) {
            this.rssi = rssi;
            this.timeStamp = timeStamp;
        }
    }

    /**
     * Maps a report to {"visible":[{mac,rssi,ts}],"connected":[{mac,state,ts,rssi}]} and back.
     */
    public static class StatusReportAdapter extends TypeAdapter<StatusReport> {

        @Override
        public void write(JsonWriter out, StatusReport value) throws IOException {
            out.beginObject();

            out.name("visible");
            out.beginArray();
            // Entries follow HashMap iteration order, so the array order is unspecified.
            for (String mac : value.visible.keySet()) {
                RssiContainer container = value.visible.get(mac);
                out.beginObject();
                out.name("mac").value(mac);
                out.name("rssi").value(container.rssi);
                out.name("ts").value(container.timeStamp);
                out.endObject();
            }
            out.endArray();
            out.name("connected");
            out.beginArray();
            for (String mac : value.status.keySet()) {
                StatusContainer container = value.status.get(mac);
                out.beginObject();
                out.name("mac").value(mac);
                // The state is written with toString and read back with valueOf, so the two must
                // agree for a round trip.
                out.name("state").value(container.connectionStatus.toString());
                out.name("ts").value(container.timeStamp);
                out.name("rssi").value(container.rssi);
                out.endObject();
            }
            out.endArray();

            out.endObject();
        }

        @Override
        public StatusReport read(JsonReader in) throws IOException {
            // The report is created on the first array element, so an empty object or only empty
            // arrays make read return null instead of an empty report.
            StatusReport output = null;
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                // Every top-level value must be an array of objects, and any other value makes
                // beginArray throw.
                in.beginArray();
                while (in.hasNext())
                {
                    Map<String, Object> object = readObject(in);
                    if ("visible".equals(name)) {
                        if (output == null) {
                            output = new StatusReport();
                        }
                        parseVisible(object, output);
                    } else if ("connected".endsWith(name)) {
                        if (output == null) {
                            output = new StatusReport();
                        }
                        parseConnected(object, output);
                    } else {
                        throw new IOException("Unexpected object name");
                    }
                }
                in.endArray();
            }
            in.endObject();
            return output;
        }

        /**
         * Reads one object into a map of typed values: mac and state as String, rssi as Integer
         * and ts as Long, with other keys skipped. The parse methods' casts depend on these boxed
         * types.
         */
        private Map<String, Object> readObject(JsonReader in)  throws IOException {
            Map<String, Object> object = new HashMap<>();
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                switch (name) {
                    case "mac":
                        object.put(name, in.nextString());
                        break;
                    case "rssi":
                        object.put(name, in.nextInt());
                        break;
                    case "ts":
                        object.put(name, in.nextLong());
                        break;
                    case "state":
                        object.put(name, in.nextString());
                        break;
                    default:
                        in.skipValue();
                }
            }
            in.endObject();
            return object;
        }

        /**
         * mac, state and ts are required, and a missing one raises an IOException. state must name
         * a ConnectionState constant, or valueOf throws IllegalArgumentException.
         */
        private void parseConnected(Map<String, Object> object, StatusReport output)  throws IOException {
            String mac = (String) object.get("mac");
            Long timestamp = (Long) object.get("ts");
            Integer rssi = (Integer) object.get("rssi");
            String state= (String) object.get("state");
            if (mac == null || state == null || timestamp == null) {
                throw new IOException("Missing object value");
            } else {
                output.addConnection(mac, SensorBleService.ConnectionState.valueOf(state), timestamp, rssi);
            }
        }
        /**
         * mac, rssi and ts must all be present, or an IOException ends parsing. The mac is passed
         * through addVisibleRssi, which strips colons again.
         */
        private void parseVisible(Map<String, Object> object, StatusReport output)  throws IOException  {
            String mac = (String) object.get("mac");
            Integer rssi = (Integer) object.get("rssi");
            Long timestamp = (Long) object.get("ts");
            if (mac == null || rssi == null || timestamp == null) {
                throw new IOException("Missing object value");
            } else {
                output.addVisibleRssi(mac, rssi, timestamp);
            }
        }
    }
}
