/*
 * Buffers sensor readings in memory and packages them into server messages on a timer. Readings
 * tagged with a device address go into a DeviceBuffer for that address, while the phone's own
 * readings go into one shared SampleQueues. Each run of healthCheckTask calls flush, which copies
 * the device map under the batcher's lock and asks each DeviceBuffer to build JSON messages; all
 * resulting messages are wrapped into one Messages object and queued as an HTTP network job. The
 * same task counts down to a periodic health check and queues a daily count job once the quota
 * start stored in Preferences, which takeQuota maintains, is a day old. getInstance must have run
 * before the first flush, because drainBuffers locks on the stored instance.
 */
package com.nortanix.nortanix.sensorcache;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.backend.MessageDataStructure.Message;
import com.nortanix.nortanix.backend.MessageDataStructure.Messages;
import com.nortanix.nortanix.config.AppInfo;
import com.nortanix.nortanix.jobs.ServerMessageJob;
import com.nortanix.nortanix.util.Preferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorBatcher {
    /**
     * The batcher created by getInstance; its monitor is the one taken by the synchronized add
     * methods, by bufferFor and by the map copy in drainBuffers.
     */
    private static SensorBatcher instance;
    /**
     * Application object used to queue network jobs; it is assigned in the constructor, so a
     * batcher must exist before healthCheckTask runs.
     */
    private static App app;
    /**
     * One DeviceBuffer per device address, created on first use by bufferFor; drainBuffers walks a
     * copy of it rather than the map itself.
     */
    private static ArrayMap<String, DeviceBuffer> buffersByDevice;

    private static ConcurrentLinkedQueue<String> pendingStrings;
    private static ConcurrentLinkedQueue<Long>  pendingTimes;
    private static ConcurrentLinkedQueue<Integer> pendingCounts;
    private static ConcurrentLinkedQueue<Long>  spareTimes;

    /**
     * Phone sensor readings, held in one set of queues that is not split by device address.
     */
    private static SampleQueues sampleQueues;

    /**
     * Package-level entry point used by the timer task; includeVersion decides whether the
     * messages built in this pass carry each device's stored watch version.
     */
    static void flush(boolean includeVersion) {
        drainBuffers(includeVersion);
    }
    /**
     * System time at the end of the most recent run of healthCheckTask; it stays zero until the
     * first run finishes.
     */
    private static long lastTickTime = 0;
    // Flushes the buffered readings on every tick and sends a health check whenever the countdown runs out
    public static TimerTask healthCheckTask = new TimerTask() {
        // One tick does three things in order: flush the buffers, step the health-check countdown,
        // then test the daily-count window. The fields it reads are declared below the task, but
        // they are only read when run executes, after class initialization has set them.
        @Override
        public void run() {
            // Example: tickCount 0 gives true, 1 to 59 give false and 60 gives true again, so the
            // first run and every sixtieth run after it attach watch versions.
            final boolean includeVersion = (tickCount % 60) == 0;
            flush(includeVersion);
            tickCount++;
            // The countdown drops by 3000 ms per run regardless of the real time between runs.
            // From the initial 180000 ms it reaches zero on the 60th run; after each health check
            // it restarts at 120000 ms, which takes 40 more runs.
            healthCountdownMs -= 3 * 1000;
            if (healthCountdownMs <= 0) {
                // The job carries the current time and the health-check event and goes to the
                // app's network queue through enqueueNetwork, not through the enqueueHttpNetwork
                // call that flush uses.
                final ServerMessageJob job = new ServerMessageJob("", null, System.currentTimeMillis(), AppInfo.AlertEvent.HEALTH_CHECK);
                app.enqueueNetwork(job);
                healthCountdownMs = 2 * 60 * 1000L;
            }
            // A day after the quota's start time the daily count is queued once; its job resets the quota.
            long quotaStart = Preferences.quotaTime.get();
            // A stored start of zero means no quota window is open, because takeQuota writes zero
            // when it resets.
            long now = System.currentTimeMillis();
            // dailyCountStart stops this from firing twice for one window. Example: with
            // quotaStart = T, runs before T + 86400000 do nothing, the first run at or after it
            // queues one job and records T, and later runs skip until the stored start becomes a
            // value other than T.
            if (quotaStart > 0 && quotaStart != dailyCountStart && now - quotaStart >= 24 * 60 * 60 * 1000L) {
                dailyCountStart = quotaStart;
                app.enqueueNetwork(new ServerMessageJob("", null, now, AppInfo.AlertEvent.DAILY_MESSAGE_COUNT));
            }
            lastTickTime = System.currentTimeMillis();
        }
    };

    /**
     * Number of completed runs; only its value modulo 60 is used.
     */
    private static long tickCount = 0;
    /**
     * Milliseconds left before the next health check, held as a boxed Long and updated only by the
     * timer task in this class.
     */
    private static Long healthCountdownMs = 3 * 60 * 1000l;
    /** Quota start time that a daily count job was last queued for. */
    private static long dailyCountStart = 0;

    /**
     * Creates the batcher on the first call and returns that same object afterwards. Calling the
     * constructor directly does not set instance, and drainBuffers synchronizes on instance, so
     * this method has to run before the first flush.
     */
    public static SensorBatcher getInstance() {
        if(instance == null)
            instance = new SensorBatcher();
        return instance;
    }

    /**
     * Every construction assigns fresh empty collections to the static fields, so readings
     * buffered through an earlier batcher are no longer reachable through them. It also registers
     * this object with the app's event bus.
     */
    public SensorBatcher() {
        app = App.getInstance();
        app.getEventBus().register(this);
        sampleQueues = new SampleQueues();
        // map of string = device address to device buffer
        buffersByDevice = new ArrayMap<>();
        pendingStrings = new ConcurrentLinkedQueue<>();
        pendingTimes = new ConcurrentLinkedQueue<>();
        pendingCounts = new ConcurrentLinkedQueue<>();
        spareTimes = new ConcurrentLinkedQueue<>();
    }

    /**
     * The synchronized phone add methods lock the batcher, the same monitor bufferFor and the map
     * copy in drainBuffers use, and append value, count and time in one step so the queues of a
     * group stay index-aligned. This one fills the timedFloat group.
     */
    public synchronized void addAccelerationMagnitude(float f, long t, int c) {
        sampleQueues.timedFloatValues.add(f);
        sampleQueues.timedFloatCounts.add(c);
        sampleQueues.timedFloatTimes.add(t);
    }

    /**
     * Ambient temperature goes into the timedFloatAlt group, kept apart from the timedEvent group
     * that addTemperature fills.
     */
    public synchronized void addAmbientTemperature(float f, long t, int c) {
        sampleQueues.timedFloatAltValues.add(f);
        sampleQueues.timedFloatAltCounts.add(c);
        sampleQueues.timedFloatAltTimes.add(t);
    }

    /**
     * Gravity fills the triAxis group; x, y and z of one reading share an index with its count and
     * time.
     */
    public synchronized void addGravity(float x, float y, float z, long t, int c) {
        sampleQueues.triAxisX.add(x);
        sampleQueues.triAxisY.add(y);
        sampleQueues.triAxisZ.add(z);
        sampleQueues.triAxisCounts.add(c);
        sampleQueues.triAxisTimes.add(t);
    }

    /**
     * Gyroscope readings use the triAxisAlt group, separate from the triAxis group gravity uses.
     */
    public synchronized void addGyroscope(float x, float y, float z, long t, int c) {
        sampleQueues.triAxisAltX.add(x);
        sampleQueues.triAxisAltY.add(y);
        sampleQueues.triAxisAltZ.add(z);
        sampleQueues.triAxisAltCounts.add(c);
        sampleQueues.triAxisAltTimes.add(t);
    }

    /**
     * Light readings go into the timedValue group.
     */
    public synchronized void addLight(float v, long t, int c) {
        sampleQueues.timedValues.add(v);
        sampleQueues.timedValueCounts.add(c);
        sampleQueues.timedValueTimes.add(t);
    }

    /**
     * Pressure readings go into the timedValueAlt group.
     */
    public synchronized void addPressure(float v, long t, int c) {
        sampleQueues.timedValueAlt.add(v);
        sampleQueues.timedValueAltCounts.add(c);
        sampleQueues.timedValueAltTimes.add(t);
    }

    /**
     * ea and eb are boxed Floats but must not be null: ConcurrentLinkedQueue.add throws
     * NullPointerException on null, and by then x, y and z have already been appended to their
     * queues.
     */
    public synchronized void addRotationVector(float x, float y, float z, Float ea, Float eb, long t, int c) {
        sampleQueues.fiveAxisX.add(x);
        sampleQueues.fiveAxisY.add(y);
        sampleQueues.fiveAxisZ.add(z);
        sampleQueues.fiveAxisExtraA.add(ea);
        sampleQueues.fiveAxisExtraB.add(eb);
        sampleQueues.fiveAxisCounts.add(c);
        sampleQueues.fiveAxisTimes.add(t);
    }

    /**
     * Proximity readings go into the timedCount group.
     */
    public synchronized void addProximity(float f, long t, int c) {
        sampleQueues.timedCount.add(f);
        sampleQueues.timedCountCounts.add(c);
        sampleQueues.timedCountTimes.add(t);
    }

    /**
     * Humidity readings go into the timedSpeed group.
     */
    public synchronized void addHumidity(float f, long t, int c) {
        sampleQueues.timedSpeed.add(f);
        sampleQueues.timedSpeedCounts.add(c);
        sampleQueues.timedSpeedTimes.add(t);
    }

    /**
     * Temperature readings go into the timedEvent group.
     */
    public synchronized void addTemperature(float f, long t, int c) {
        sampleQueues.timedEvent.add(f);
        sampleQueues.timedEventCounts.add(c);
        sampleQueues.timedEventTimes.add(t);
    }

    /**
     * Magnetic field readings fill the vector group.
     */
    public synchronized void addMagneticField(float x, float y, float z, long t, int c) {
        sampleQueues.vectorX.add(x);
        sampleQueues.vectorY.add(y);
        sampleQueues.vectorZ.add(z);
        sampleQueues.vectorCounts.add(c);
        sampleQueues.vectorTimes.add(t);
    }

    /**
     * Orientation readings fill the vectorAlt group.
     */
    public synchronized void addOrientation(float x, float y, float z, long t, int c) {
        sampleQueues.vectorAltX.add(x);
        sampleQueues.vectorAltY.add(y);
        sampleQueues.vectorAltZ.add(z);
        sampleQueues.vectorAltCounts.add(c);
        sampleQueues.vectorAltTimes.add(t);
    }

    /**
     * Location coordinates are narrowed from double to float before being queued in the accel
     * group, so digits beyond float precision are dropped.
     */
    public void addPhoneLocation(double x, double y, double z, long t, int c) {
        sampleQueues.accelX.add((float) x);
        sampleQueues.accelY.add((float) y);
        sampleQueues.accelZ.add((float) z);
        sampleQueues.accelCounts.add(c);
        sampleQueues.accelTimes.add(t);
    }

    /**
     * Returns the buffer for this address, creating it on first use, so repeated calls with the
     * same address reach the same buffer. Holding the batcher lock keeps the check-then-put from
     * interleaving with the map copy in drainBuffers.
     */
    private synchronized DeviceBuffer bufferFor(String address) {
        if (!buffersByDevice.containsKey(address)) {
            buffersByDevice.put(address, new DeviceBuffer());
        }
        return buffersByDevice.get(address);
    }

    /**
     * The version stays on the buffer and is attached to outgoing messages only on passes where
     * includeVersion is true.
     */
    public void setWatchVersion(String watchVersion, String deviceAddress) {
        bufferFor(deviceAddress).setWatchVersion(watchVersion);
    }

    /**
     * Each device add returns true when the reading was queued and false when that device already
     * holds a battery reading with the same timestamp.
     */
    public boolean addBatteryReading(float reading, long time, String deviceAddress) {
        return bufferFor(deviceAddress).addBattery(reading, time);
    }

    /**
     * Duplicates are judged per reading type and per device: a gwrq reading that shares a
     * timestamp with a battery reading is still queued.
     */
    public boolean addGwrqReading(int reading, long time, String deviceAddress) {
        return bufferFor(deviceAddress).addGwrq(reading, time);
    }

    /**
     * The heart rate and both quality values are queued together under one timestamp, or not at
     * all.
     */
    public boolean addHeartRateReading(int hr, int heartRateQuality, int nonHeartRateQuality, long time, String deviceAddress) {
        return bufferFor(deviceAddress).addHeartRate(hr, heartRateQuality, nonHeartRateQuality, time);
    }

    /**
     * The device address only selects the buffer; alt, lat, lng, time, quality and gwc are
     * forwarded in that order.
     */
    public boolean addLocationReading(double alt, double lat, double lng, long time, int quality, String deviceAddress, int gwc) {
        return bufferFor(deviceAddress).addLocation(alt, lat, lng, time, quality, gwc);
    }

    /**
     * bool is queued as the int given; no range check is made here or in the buffer.
     */
    public boolean addRestReading(int bool, long time, String deviceAddress) {
        return bufferFor(deviceAddress).addRest(bool, time);
    }

    public boolean addFallReading(int bool, long time, String deviceAddress) {
        return bufferFor(deviceAddress).addFall(bool, time);
    }

    public boolean addAbnormalHrReading(int bool, long time, String deviceAddress) {
        return bufferFor(deviceAddress).addAbnormalHr(bool, time);
    }

    /**
     * The buffer truncates each axis to three decimals before queueing.
     */
    public boolean addAccelerationReading(double x, double y, double z, long time, String deviceAddress) {
        return bufferFor(deviceAddress).addAccel(x, y, z, time);
    }

    public boolean addCalReading(long reading, long time, String deviceAddress) {
        return bufferFor(deviceAddress).addCal(reading, time);
    }

    public boolean addStepsReading(long reading, long time, String deviceAddress) {
        return bufferFor(deviceAddress).addSteps(reading, time);
    }

    /**
     * conf is stored beside the RR value and sent under the rrConf key.
     */
    public boolean addRrReading(double reading, long time, String deviceAddress, int conf) {
        return bufferFor(deviceAddress).addRr(reading, time, conf);
    }

    /**
     * Builds messages from every device buffer and queues them all as one HTTP job. buildMessages
     * stops a device at 250 messages, so when a pass yields 250 or more in total this method calls
     * itself again; each pass sends its own job, and recursion ends on the first pass that yields
     * fewer than 250.
     */
    private static void drainBuffers(boolean addVersion) {
        final ArrayList<Message> messages = new ArrayList<>();
        // Walks a copy taken under the batcher's lock, which bufferFor holds while it adds a new
        // device to the map.
        final ArrayMap<String, DeviceBuffer> buffers;
        // Requires instance to be non-null; see getInstance.
        synchronized (instance) {
            buffers = new ArrayMap<>(buffersByDevice);
        }
        for (Map.Entry<String, DeviceBuffer> deviceBufferEntry : buffers.entrySet()) {
            String key = deviceBufferEntry.getKey();
            // A buffer stored under a null address is never drained.
            if (key != null) {
                // Colons are stripped so the address becomes the watch id, e.g. AA:BB:CC:DD:EE:FF
                // becomes AABBCCDDEEFF.
                key = key.replace(":", "");
                // addVersion is forwarded unchanged, so in one pass either every device's messages
                // may carry a version or none do.
                final ArrayList<Message> received = deviceBufferEntry.getValue().buildMessages(key, addVersion);
                if (received != null)
                    messages.addAll(received);
            }
        }

        Log.d("MessageDiv", "ALL messages size = " + messages.size());

        // A pass with no readings queues nothing, so idle ticks send no request.
        if (!messages.isEmpty()) {
            final Messages messagesForAllDevices = new Messages().setMessages(messages);
            final ServerMessageJob job = new ServerMessageJob(messagesForAllDevices);
            // The readings in these messages have already been polled from their queues, so a
            // later flush does not build them again.
            App.getInstance().enqueueHttpNetwork(job);
        }

        // Example: a device holding readings for 300 rounds yields 250 here, the total reaches the
        // limit, and the recursive pass picks up the other 50. Two devices yielding 150 and 120
        // also trigger one extra pass, which then finds little or nothing left.
        if (messages.size() >= 250) {
            drainBuffers(addVersion);
        }
    }

    /**
     * Euclidean length, e.g. (3, 4, 0) gives 5.0. Unboxing a null argument throws
     * NullPointerException, which the caller catches.
     */
    private static Double vectorMagnitude(Double x, Double y, Double z) {
        return Math.sqrt((x * x) + (y * y) + (z * z));
    }

    // Returns the stored count and time; adds the given count to the stored one, or resets both when it is not positive
    public static synchronized QuotaSnapshot takeQuota(QuotaSnapshot quota) {
        // Example: stored (5, T0) with quota (3, T1) stores (8, T0) and returns (5, T0); stored
        // (0, 0) with quota (3, T1) stores (3, T1); quota (0, anything) stores (0, 0) and returns
        // the old pair. Being static synchronized, it locks the class, not the batcher instance.
        int count = Preferences.quotaCount.get();
        long time = Preferences.quotaTime.get();
        QuotaSnapshot currentQuota = new QuotaSnapshot(count, time);
        if (quota.getCount() <= 0) {
            Preferences.quotaCount.set(0);
            Preferences.quotaTime.set(0L);
        } else {
            Preferences.quotaCount.set(count + quota.getCount());
            // Only the first positive quota after a reset sets the start time, which
            // healthCheckTask measures its 24 hours from.
            if(time <= 0)
                Preferences.quotaTime.set(quota.getTime());
        }
        return currentQuota;
    }

    /**
     * Pair of a message count and a start time in milliseconds, with no setters; takeQuota reads
     * one as the request and returns another holding the previous stored state.
     */
    public static class QuotaSnapshot {
        int count;
        long time;

        public QuotaSnapshot(int count, long time) {
            this.count = count;
            this.time = time;
        }

        public int getCount() {
            return count;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * Per-device store of readings. Each reading type has a time queue plus one or more value
     * queues; an add method appends to all of them, and buildMessages polls and puts back all of
     * them together, so index i across a type's queues is one reading. The add methods and
     * buildMessages synchronize on this buffer, so no reading arrives in the middle of a build.
     */
    private class DeviceBuffer {
        /**
         * Each time queue also serves as its type's duplicate check: a timestamp already present
         * rejects the new reading.
         */
        private ConcurrentLinkedQueue<Long>   batteryTimeQueue;
        private ConcurrentLinkedQueue<Float>  batteryQueue;

        private ConcurrentLinkedQueue<Long>   gwrqTimeQueue;
        private ConcurrentLinkedQueue<Integer>  gwrqQueue;

        private ConcurrentLinkedQueue<Long>   heartRateTimeQueue;
        private ConcurrentLinkedQueue<Integer>  hrQueue;
        private ConcurrentLinkedQueue<Integer>  hrQualityQueue;
        private ConcurrentLinkedQueue<Integer>  nhrQualityQueue;

        private ConcurrentLinkedQueue<Long>   locTimeQueue;
        private ConcurrentLinkedQueue<Double> locAltQueue;
        private ConcurrentLinkedQueue<Double> locLatQueue;
        private ConcurrentLinkedQueue<Double> locLngQueue;
        private ConcurrentLinkedQueue<Integer>  locAccQueue;
        private ConcurrentLinkedQueue<Integer>  locGwcQueue;

        private ConcurrentLinkedQueue<Long>   restTimeQueue;
        private ConcurrentLinkedQueue<Integer>  restQueue;

        private ConcurrentLinkedQueue<Long>   fallTimeQueue;
        private ConcurrentLinkedQueue<Integer>  fallQueue;

        private ConcurrentLinkedQueue<Long>   abnormalHrTimeQueue;
        private ConcurrentLinkedQueue<Integer>  abnormalHrQueue;

        private ConcurrentLinkedQueue<Long>   stepsTimeQueue;
        private ConcurrentLinkedQueue<Long>   stepsQueue;

        private ConcurrentLinkedQueue<Long>   accTimeQueue;
        private ConcurrentLinkedQueue<Double>   accXQueue;
        private ConcurrentLinkedQueue<Double>   accYQueue;
        private ConcurrentLinkedQueue<Double>   accZQueue;

        private ConcurrentLinkedQueue<Long>   gyroTimeQueue;
        private ConcurrentLinkedQueue<Double>   gyroXQueue;
        private ConcurrentLinkedQueue<Double>   gyroYQueue;
        private ConcurrentLinkedQueue<Double>   gyroZQueue;

        private ConcurrentLinkedQueue<Long>   rrTimeQueue;
        private ConcurrentLinkedQueue<Double>   rrQueue;
        private ConcurrentLinkedQueue<Integer>   rrConfQueue;

        /**
         * Motion, speed and distance values share this one time queue.
         */
        private ConcurrentLinkedQueue<Long> motionTimeQueue;
        private ConcurrentLinkedQueue<Integer>  motionQueue;
        private ConcurrentLinkedQueue<Float>  speedQueue;
        private ConcurrentLinkedQueue<Long>  distanceQueue;

        private ConcurrentLinkedQueue<Long>   gsrTimeQueue;
        private ConcurrentLinkedQueue<Integer>  gsrQueue;

        private ConcurrentLinkedQueue<Long>   contactTimeQueue;
        private ConcurrentLinkedQueue<Integer>  contactQueue;

        /**
         * Barometer pressure and temperature share one time queue.
         */
        private ConcurrentLinkedQueue<Long>   barometerTimeQueue;
        private ConcurrentLinkedQueue<Double>   barometerApQueue;
        private ConcurrentLinkedQueue<Double>   barometerTempQueue;

        private ConcurrentLinkedQueue<Long>   calTimeQueue;
        private ConcurrentLinkedQueue<Long>   calQueue;

        private ConcurrentLinkedQueue<Long>   brightnessTimeQueue;
        private ConcurrentLinkedQueue<Integer>  brightnessQueue;

        private ConcurrentLinkedQueue<Long>   skinTempTimeQueue;
        private ConcurrentLinkedQueue<Double>   skinTempQueue;

        private ConcurrentLinkedQueue<Long>   uvTimeQueue;
        private ConcurrentLinkedQueue<Integer>  uvQueue;

        /**
         * Last version set for this device; it may be null and is sent only when addVersion is
         * true.
         */
        private String watchVersion;

        /**
         * Creates an empty queue for every reading type, so no queue field is null when
         * buildMessages polls it.
         */
        DeviceBuffer() {
            initQueues();
        }

        private void initQueues() {
            batteryTimeQueue = new ConcurrentLinkedQueue<>();
            batteryQueue = new ConcurrentLinkedQueue<>();

            accTimeQueue = new ConcurrentLinkedQueue<>();
            accXQueue = new ConcurrentLinkedQueue<>();
            accYQueue = new ConcurrentLinkedQueue<>();
            accZQueue = new ConcurrentLinkedQueue<>();

            brightnessTimeQueue = new ConcurrentLinkedQueue<>();
            brightnessQueue = new ConcurrentLinkedQueue<>();
            
            barometerApQueue = new ConcurrentLinkedQueue<>();
            barometerTempQueue = new ConcurrentLinkedQueue<>();
            barometerTimeQueue = new ConcurrentLinkedQueue<>();
            
            contactTimeQueue = new ConcurrentLinkedQueue<>();
            contactQueue = new ConcurrentLinkedQueue<>();

            calTimeQueue = new ConcurrentLinkedQueue<>();
            calQueue = new ConcurrentLinkedQueue<>();

            distanceQueue = new ConcurrentLinkedQueue<>();
            speedQueue = new ConcurrentLinkedQueue<>();
            motionQueue = new ConcurrentLinkedQueue<>();
            motionTimeQueue = new ConcurrentLinkedQueue<>();

            gsrTimeQueue = new ConcurrentLinkedQueue<>();
            gsrQueue = new ConcurrentLinkedQueue<>();

            gyroTimeQueue = new ConcurrentLinkedQueue<>();
            gyroXQueue = new ConcurrentLinkedQueue<>();
            gyroYQueue = new ConcurrentLinkedQueue<>();
            gyroZQueue = new ConcurrentLinkedQueue<>();

            heartRateTimeQueue = new ConcurrentLinkedQueue<>();
            hrQueue = new ConcurrentLinkedQueue<>();
            hrQualityQueue = new ConcurrentLinkedQueue<>();
            nhrQualityQueue = new ConcurrentLinkedQueue<>();

            restTimeQueue = new ConcurrentLinkedQueue<>();
            restQueue = new ConcurrentLinkedQueue<>();

            fallTimeQueue = new ConcurrentLinkedQueue<>();
            fallQueue = new ConcurrentLinkedQueue<>();

            abnormalHrTimeQueue = new ConcurrentLinkedQueue<>();
            abnormalHrQueue = new ConcurrentLinkedQueue<>();

            stepsTimeQueue = new ConcurrentLinkedQueue<>();
            stepsQueue = new ConcurrentLinkedQueue<>();

            rrQueue = new ConcurrentLinkedQueue<>();
            rrConfQueue = new ConcurrentLinkedQueue<>();
            rrTimeQueue = new ConcurrentLinkedQueue<>();

            skinTempQueue = new ConcurrentLinkedQueue<>();
            skinTempTimeQueue = new ConcurrentLinkedQueue<>();

            uvQueue = new ConcurrentLinkedQueue<>();
            uvTimeQueue = new ConcurrentLinkedQueue<>();

            locAltQueue = new ConcurrentLinkedQueue<>();
            locLatQueue = new ConcurrentLinkedQueue<>();
            locLngQueue = new ConcurrentLinkedQueue<>();
            locTimeQueue = new ConcurrentLinkedQueue<>();
            locAccQueue = new ConcurrentLinkedQueue<>();
            locGwcQueue = new ConcurrentLinkedQueue<>();

            gwrqTimeQueue = new ConcurrentLinkedQueue<>();
            gwrqQueue = new ConcurrentLinkedQueue<>();
        }

        /**
         * Overwrites any earlier version; the latest value is the one attached to later messages.
         */
        public void setWatchVersion(String v) {
            watchVersion = v;
        }

        /**
         * contains scans the whole queue, so each add costs time linear in the number of buffered
         * battery readings. A duplicate timestamp returns false and leaves both queues unchanged.
         */
        private synchronized boolean addBattery(float b, long t) {
            boolean added = false;
            if (!batteryTimeQueue.contains(t)) {
                batteryQueue.add(b);
                batteryTimeQueue.add(t);
                added = true;
            } // else dup
            return added;
        }

        private synchronized boolean addGwrq(int g, long t) {
            boolean added = false;
            if (!gwrqTimeQueue.contains(t)) {
                gwrqQueue.add(g);
                gwrqTimeQueue.add(t);
                added = true;
            }
            return added;
        }

        /**
         * All four queues are appended only when the timestamp is new, so they keep the same
         * length.
         */
        private synchronized boolean addHeartRate(int h, int hq, int nhq, long t) {
            boolean added = false;
            if (!heartRateTimeQueue.contains(t)) {
                hrQueue.add(h);
                hrQualityQueue.add(hq);
                nhrQualityQueue.add(nhq);
                heartRateTimeQueue.add(t);
                added = true;
            }
            return added;
        }

        /**
         * Public unlike the other adds, but still synchronized on this buffer. A second fix at the
         * same t is dropped even if its coordinates differ.
         */
        public synchronized boolean addLocation(double a, double l, double n, long t, int q, int g) {
            boolean added = false;
            if (!locTimeQueue.contains(t)) {
                locLatQueue.add(l);
                locLngQueue.add(n);
                locAltQueue.add(a);
                locAccQueue.add(q);
                locGwcQueue.add(g);
                locTimeQueue.add(t);
                added = true;
            }
            return added;
        }

        private synchronized boolean addRest(int p, long t) {
            boolean added = false;
            if (!restTimeQueue.contains(t)) {
                restQueue.add(p);
                restTimeQueue.add(t);
                added = true;
            }
            return added;
        }

        private synchronized boolean addFall(int f, long t) {
            boolean added = false;
            if (!fallTimeQueue.contains(t)) {
                fallQueue.add(f);
                fallTimeQueue.add(t);
                added = true;
            }
            return added;
        }

        private synchronized boolean addAbnormalHr(int h, long t) {
            boolean added = false;
            if (!abnormalHrTimeQueue.contains(t)) {
                abnormalHrQueue.add(h);
                abnormalHrTimeQueue.add(t);
                added = true;
            }
            return added;
        }

        /**
         * Example: x = 0.98765 gives floor(987.65) / 1000 = 0.987, and x = -0.0015 gives
         * floor(-1.5) / 1000 = -0.002, because floor rounds toward negative infinity.
         */
        private synchronized boolean addAccel(double x, double y, double z, long t) {
            boolean added = false;
            if(!accTimeQueue.contains(t)) {
                accXQueue.add((Math.floor(x * 1000) / 1000));
                accYQueue.add((Math.floor(y * 1000) / 1000));
                accZQueue.add((Math.floor(z * 1000) / 1000));
                accTimeQueue.add(t);
                added = true;
            }
            return added;
        }

        private synchronized boolean addCal(long c, long t) {
            boolean added = false;
            if(!calTimeQueue.contains(t)) {
                calQueue.add(c);
                calTimeQueue.add(t);
                added = true;
            }
            return added;
        }

        private synchronized boolean addSteps(long s, long t) {
            boolean added = false;
            if(!stepsTimeQueue.contains(t)) {
                stepsQueue.add(s);
                stepsTimeQueue.add(t);
                added = true;
            }
            return added;
        }

        /**
         * quality is stored in rrConfQueue and later sent under rrConf.
         */
        private synchronized boolean addRr(double r, long t, int quality) {
            boolean added = false;
            if(!rrTimeQueue.contains(t)) {
                rrQueue.add(r);
                rrConfQueue.add(quality);
                rrTimeQueue.add(t);
                added = true;
            }
            return added;
        }

        /**
         * Turns this device's buffered readings into messages, one per round. Each round picks a
         * base time, takes every reading no more than 1000 ms after it, stores times as offsets
         * from the base and wraps the non-empty arrays into one message stamped with that base;
         * later readings are put back. Example with accelerometer times 0, 500, 1500 and 2600 and
         * no RR: round one takes 0 and 500 at base 0, round two takes 1500, round three takes
         * 2600, giving three messages.
         */
        private synchronized ArrayList<Message> buildMessages(String currentDevice, boolean addVersion) {
            // Declared outside the loop and replaced after each message, so every round writes
            // into an empty object.
            JSONObject existing = new JSONObject();
            ArrayList<Message> messages = new ArrayList<>();
            // Starts true so the body runs at least once. A further round happens only when the
            // previous one added a message and put at least one sample back.
            boolean requeued = true;

            // The loop ends on the 250-message cap, on a round that takes nothing, or when a round
            // puts nothing back.
            while (requeued) {
                // Base time of the batch: the earliest accelerometer or RR sample, else the current time
                long now = -1;
                // toArray gives a snapshot, so the minimum is found without removing anything.
                // Only accelerometer and RR times set the base; readings of other types can be
                // older and then get negative offsets.
                for(Long time: accTimeQueue.toArray(new Long[] {}))
                    if(now < 0 || time < now)
                        now = time;
                for(Long time: rrTimeQueue.toArray(new Long[] {}))
                    if(now < 0 || time < now)
                        now = time;

                // With neither accelerometer nor RR readings the base is the wall clock, so
                // readings more than a second after it wait for a later flush.
                if(now < 0)
                    now = System.currentTimeMillis();

                // Samples more than a second after the base time are put back for the next round
                JSONArray accX = new JSONArray();
                JSONArray accY = new JSONArray();
                JSONArray accZ = new JSONArray();
                JSONArray accMag = new JSONArray();
                JSONArray accTimes = new JSONArray();
                // The count is fixed before polling, so readings put back at the tail are not seen
                // again this round; afterwards the queue holds only put-back readings, in their
                // original order.
                int accelarrsize = accTimeQueue.size();
                // Reset every round; any type that puts a reading back sets it again.
                requeued = false;
                for (int i = 0; i < accelarrsize; i++) {
                    Double ta = accXQueue.poll();
                    Double tb = accYQueue.poll();
                    Double tc = accZQueue.poll();
                    Long ml = accTimeQueue.poll();
                    // The test is strictly greater: with base 10000, a reading at 11000 is taken
                    // with offset 1000, while one at 11001 is put back.
                    if (ml - now > 1000) {
                        // Put it back in a moment
                        accXQueue.add(ta);
                        accYQueue.add(tb);
                        accZQueue.add(tc);
                        accTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        accX.put(ta);
                        accY.put(tb);
                        accZ.put(tc);
                        // Offsets are milliseconds relative to the message's ts, e.g. base 10000
                        // and reading 9500 give -500.
                        accTimes.put(ml - now);
                        // If the magnitude fails, the exception is logged and this reading keeps
                        // its axes but gets no accMag entry, so accMag can be shorter than accX.
                        try {
                            accMag.put(Math.floor(vectorMagnitude(ta, tb, tc) * 1000) / 1000);
                        } catch (Exception ee) {
                            App.getInstance().logException(ee);
                        }
                    }
                }

                JSONArray skinTemps = new JSONArray();
                JSONArray skinTempTimes = new JSONArray();
                // Each loop count comes from one queue of the type; the type's other queues match
                // it because every add and every put-back touches all of them.
                int skinTempArrSize = skinTempQueue.size();
                for (int i = 0; i < skinTempArrSize; i++) {
                    Long ml = skinTempTimeQueue.poll();
                    Double sca = skinTempQueue.poll();
                    if (ml - now > 1000) {
                        skinTempQueue.add(sca);
                        skinTempTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        skinTemps.put(sca);
                        skinTempTimes.put(ml - now);
                    }
                }

                JSONArray hrs = new JSONArray();
                JSONArray hrQualities = new JSONArray();
                JSONArray nhrQualities = new JSONArray();
                JSONArray hrTimes = new JSONArray();
                // Sized by hrQueue while the time queue is polled first; both hold the same number
                // of entries under the rule above.
                int hrarrsize = hrQueue.size();
                for (int i = 0; i < hrarrsize; i++) {
                    Long ml = heartRateTimeQueue.poll();
                    Integer hrq = hrQualityQueue.poll();
                    Integer nhrq = nhrQualityQueue.poll();
                    Integer hr = hrQueue.poll();
                    if (ml - now > 1000) {
                        hrQueue.add(hr);
                        hrQualityQueue.add(hrq);
                        nhrQualityQueue.add(nhrq);
                        heartRateTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        hrs.put(hr);
                        hrQualities.put(hrq);
                        nhrQualities.put(nhrq);
                        hrTimes.put(ml - now);
                    }
                }

                JSONArray batteryLevels = new JSONArray();
                JSONArray batteryTimes = new JSONArray();
                int batteryarrsize = batteryQueue.size();
                for (int i = 0; i < batteryarrsize; i++) {
                    Long ml = batteryTimeQueue.poll();
                    Float bl = batteryQueue.poll();
                    if (ml - now > 1000) {
                        batteryQueue.add(bl);
                        batteryTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        batteryLevels.put(bl);
                        batteryTimes.put(ml - now);
                    }
                }

                JSONArray gwrqs = new JSONArray();
                JSONArray gwrqTimes = new JSONArray();
                int gwrqarrsize = gwrqQueue.size();
                for (int i = 0; i < gwrqarrsize; i++) {
                    Long ml = gwrqTimeQueue.poll();
                    Integer gq = gwrqQueue.poll();
                    if (ml - now > 1000) {
                        gwrqQueue.add(gq);
                        gwrqTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        gwrqs.put(gq);
                        gwrqTimes.put(ml - now);
                    }
                }

                JSONArray g_latitudes = new JSONArray();
                JSONArray g_longitudes = new JSONArray();
                JSONArray g_altitudes = new JSONArray();
                JSONArray g_accuracy = new JSONArray();
                JSONArray locTimes = new JSONArray();
                JSONArray g_gwc = new JSONArray();
                // Location is sized by the accuracy queue, which is appended in step with the
                // other five location queues.
                int locarrsize = locAccQueue.size();
                for (int i = 0; i < locarrsize; i++) {
                    Long ml = locTimeQueue.poll();
                    Double lt = locLatQueue.poll();
                    Double lo = locLngQueue.poll();
                    Double al = locAltQueue.poll();
                    Integer lq = locAccQueue.poll();
                    Integer gwc = locGwcQueue.poll();
                    if (ml - now > 1000) {
                        locLatQueue.add(lt);
                        locLngQueue.add(lo);
                        locAltQueue.add(al);
                        locAccQueue.add(lq);
                        locGwcQueue.add(gwc);
                        locTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        g_latitudes.put(lt);
                        g_longitudes.put(lo);
                        g_altitudes.put(al);
                        g_accuracy.put(lq);
                        g_gwc.put(gwc);
                        locTimes.put(ml - now);
                    }
                }

                JSONArray restStates = new JSONArray();
                JSONArray restTimes = new JSONArray();
                int restarrsize = restQueue.size();
                for (int i = 0; i < restarrsize; i++) {
                    Long ml = restTimeQueue.poll();
                    Integer rt = restQueue.poll();
                    if (ml - now > 1000) {
                        restQueue.add(rt);
                        restTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        restStates.put(rt);
                        restTimes.put(ml - now);
                    }
                }

                JSONArray fallStates = new JSONArray();
                JSONArray fallTimes = new JSONArray();
                int fallarrsize = fallQueue.size();
                for (int i = 0; i < fallarrsize; i++) {
                    Long ml = fallTimeQueue.poll();
                    Integer df = fallQueue.poll();
                    if (ml - now > 1000) {
                        fallQueue.add(df);
                        fallTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        fallStates.put(df);
                        fallTimes.put(ml - now);
                    }
                }

                JSONArray abnormalHrStates = new JSONArray();
                JSONArray abnormalHrTimes = new JSONArray();
                int abnormalHrarrsize = abnormalHrQueue.size();
                for (int i = 0; i < abnormalHrarrsize; i++) {
                    Long ml = abnormalHrTimeQueue.poll();
                    Integer ha = abnormalHrQueue.poll();
                    if (ml - now > 1000) {
                        abnormalHrQueue.add(ha);
                        abnormalHrTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        abnormalHrStates.put(ha);
                        abnormalHrTimes.put(ml - now);
                    }
                }

                JSONArray brights = new JSONArray();
                JSONArray brightnessTimes = new JSONArray();
                int brightarrsize = brightnessQueue.size();
                for (int i = 0; i < brightarrsize; i++) {
                    Long ml = brightnessTimeQueue.poll();
                    Integer ba = brightnessQueue.poll();
                    if (ml - now > 1000) {
                        brightnessQueue.add(ba);
                        brightnessTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        brights.put(ba);
                        brightnessTimes.put(ml - now);
                    }
                }

                JSONArray gsrs = new JSONArray();
                JSONArray gsrTimes = new JSONArray();
                int gsrarrsize = gsrQueue.size();
                for (int i = 0; i < gsrarrsize; i++) {
                    Long ml = gsrTimeQueue.poll();
                    Integer ga = gsrQueue.poll();
                    if (ml - now > 1000) {
                        gsrQueue.add(ga);
                        gsrTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        gsrs.put(ga);
                        gsrTimes.put(ml - now);
                    }
                }

                JSONArray stepvals = new JSONArray();
                JSONArray stepsTimes = new JSONArray();
                int stepsarrsize = stepsQueue.size();
                for (int i = 0; i < stepsarrsize; i++) {
                    Long ml = stepsTimeQueue.poll();
                    Long sa = stepsQueue.poll();
                    if (ml - now > 1000) {
                        stepsQueue.add(sa);
                        stepsTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        stepvals.put(sa);
                        stepsTimes.put(ml - now);
                    }
                }

                JSONArray barometerAps = new JSONArray();
                JSONArray barometerTemps = new JSONArray();
                JSONArray barometerTimes = new JSONArray();
                int barometerarrsize = barometerApQueue.size();
                for (int i = 0; i < barometerarrsize; i++) {
                    Long ml = barometerTimeQueue.poll();
                    Double ba = barometerApQueue.poll();
                    Double bt = barometerTempQueue.poll();
                    if (ml - now > 1000) {
                        barometerApQueue.add(ba);
                        barometerTempQueue.add(bt);
                        barometerTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        barometerAps.put(ba);
                        barometerTemps.put(bt);
                        barometerTimes.put(ml - now);
                    }
                }

                JSONArray contacts = new JSONArray();
                JSONArray contactTimes = new JSONArray();
                int contactarrsize = contactQueue.size();
                for (int i = 0; i < contactarrsize; i++) {
                    Long ml = contactTimeQueue.poll();
                    Integer co = contactQueue.poll();
                    if (ml - now > 1000) {
                        contactQueue.add(co);
                        contactTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        contacts.put(co);
                        contactTimes.put(ml - now);
                    }
                }

                JSONArray caldots = new JSONArray();
                JSONArray calTimes = new JSONArray();
                int calarrsize = calQueue.size();
                for (int i = 0; i < calarrsize; i++) {
                    Long ml = calTimeQueue.poll();
                    Long ma = calQueue.poll();
                    if (ml - now > 1000) {
                        calQueue.add(ma);
                        calTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        caldots.put(ma);
                        calTimes.put(ml - now);
                    }
                }

                JSONArray motions = new JSONArray();
                JSONArray speeds = new JSONArray();
                JSONArray distances = new JSONArray();
                JSONArray motionTimes = new JSONArray();
                // Motion, speed and distance are polled as one reading together with their shared
                // time.
                int motionarrsize = motionQueue.size();
                for (int i = 0; i < motionarrsize; i++) {
                    Long ml = motionTimeQueue.poll();
                    Integer mo = motionQueue.poll();
                    Float sp = speedQueue.poll();
                    Long di = distanceQueue.poll();
                    if (ml - now > 1000) {
                        motionQueue.add(mo);
                        speedQueue.add(sp);
                        distanceQueue.add(di);
                        motionTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        motions.put(mo);
                        speeds.put(sp);
                        distances.put(di);
                        motionTimes.put(ml - now);
                    }
                }

                JSONArray gyrox = new JSONArray();
                JSONArray gyroy = new JSONArray();
                JSONArray gyroz = new JSONArray();
                JSONArray gyroTimes = new JSONArray();
                int gyroarrsize = gyroXQueue.size();
                for (int i = 0; i < gyroarrsize; i++) {
                    Long ml = gyroTimeQueue.poll();
                    Double ta = gyroXQueue.poll();
                    Double tb = gyroYQueue.poll();
                    Double tc = gyroZQueue.poll();
                    if (ml - now > 1000) {
                        gyroXQueue.add(ta);
                        gyroYQueue.add(tb);
                        gyroZQueue.add(tc);
                        gyroTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        gyrox.put(ta);
                        gyroy.put(tb);
                        gyroz.put(tc);
                        gyroTimes.put(ml - now);
                    }
                }

                JSONArray rrs = new JSONArray();
                JSONArray rrTimes = new JSONArray();
                JSONArray r_conf = new JSONArray();
                int rrarrsize = rrQueue.size();
                for (int i = 0; i < rrarrsize; i++) {
                    Long ml = rrTimeQueue.poll();
                    Double tr = rrQueue.poll();
                    Integer ti = rrConfQueue.poll();
                    if (ml - now > 1000) {
                        rrQueue.add(tr);
                        rrConfQueue.add(ti);
                        rrTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        rrs.put(tr);
                        r_conf.put(ti);
                        rrTimes.put(ml - now);
                    }
                }

                JSONArray uvindex = new JSONArray();
                JSONArray uvTimes = new JSONArray();
                int uvarrsize = uvQueue.size();
                for (int i = 0; i < uvarrsize; i++) {
                    Long ml = uvTimeQueue.poll();
                    Integer tu = uvQueue.poll();
                    if (ml - now > 1000) {
                        uvQueue.add(tu);
                        uvTimeQueue.add(ml);
                        requeued = true;
                    } else {
                        uvindex.put(tu);
                        uvTimes.put(ml - now);
                    }
                }

                // Only non-empty types are written, so a message carries keys just for the types
                // that had readings this round. Any exception is logged to the app and to
                // Crashlytics, and keys written before it stay in existing.
                try {
                    if (g_accuracy.length() > 0) {
                        existing.put("locLat", g_latitudes);
                        existing.put("locLng", g_longitudes);
                        existing.put("locAlt", g_altitudes);
                        existing.put("locAcc", g_accuracy);
                        existing.put("locTimes", locTimes);
                        existing.put("locGwc", g_gwc);
                    }
                    if (hrs.length() > 0) {
                        existing.put("hr", hrs);
                        existing.put("hrQ", hrQualities);
                        existing.put("nhrQ", nhrQualities);
                        existing.put("hrTimes", hrTimes);
                    }
                    if (batteryLevels.length() > 0) {
                        existing.put("btry", batteryLevels);
                        existing.put("btryTimes", batteryTimes);
                    }
                    if (gwrqs.length() > 0) {
                        existing.put("gwrq", gwrqs);
                        existing.put("gwrqTimes", gwrqTimes);
                    }
                    if (restStates.length() > 0) {
                        existing.put("rest", restStates);
                        existing.put("restTimes", restTimes);
                    }
                    if (fallStates.length() > 0) {
                        existing.put("fall", fallStates);
                        existing.put("fallTimes", fallTimes);
                    }
                    if (abnormalHrStates.length() > 0) {
                        existing.put("abnormalHr", abnormalHrStates);
                        existing.put("abnormalHrTimes", abnormalHrTimes);
                    }
                    if (brights.length() > 0) {
                        existing.put("brightness", brights);
                        existing.put("brightnessTimes", brightnessTimes);
                    }
                    if (gsrs.length() > 0) {
                        existing.put("gsr", gsrs);
                        existing.put("gsrTimes", gsrTimes);
                    }
                    if (stepvals.length() > 0) {
                        existing.put("steps", stepvals);
                        existing.put("stepsTimes", stepsTimes);
                    }
                    // The accelerometer block is keyed on accMag, so when every magnitude in the
                    // round failed, the axis values taken this round are not sent.
                    if (accMag.length() > 0) {
                        existing.put("accX", accX);
                        existing.put("accY", accY);
                        existing.put("accZ", accZ);
                        existing.put("accMag", accMag);
                        existing.put("accTimes", accTimes);
                    }
                    if (barometerAps.length() > 0) {
                        existing.put("barometerAP", barometerAps);
                        existing.put("barometerTemp", barometerTemps);
                        existing.put("barometerTimes", barometerTimes);
                    }
                    if (contacts.length() > 0) {
                        existing.put("contact", contacts);
                        existing.put("contactTimes", contactTimes);
                    }
                    if (caldots.length() > 0) {
                        existing.put("cal", caldots);
                        existing.put("calTimes", calTimes);
                    }
                    if (motions.length() > 0) {
                        existing.put("motion", motions);
                        existing.put("speed", speeds);
                        existing.put("distance", distances);
                        existing.put("motionTimes", motionTimes);
                    }
                    if (gyrox.length() > 0) {
                        existing.put("gyroX", gyrox);
                        existing.put("gyroY", gyroy);
                        existing.put("gyroZ", gyroz);
                        existing.put("gyroTimes", gyroTimes);
                    }
                    if (rrs.length() > 0) {
                        existing.put("rr", rrs);
                        existing.put("rrConf", r_conf);
                        existing.put("rrTimes", rrTimes);
                    }
                    if (skinTemps.length() > 0) {
                        existing.put("skinTemp", skinTemps);
                        existing.put("skinTempTimes", skinTempTimes);
                    }
                    if (uvindex.length() > 0) {
                        existing.put("uv", uvindex);
                        existing.put("uvTimes", uvTimes);
                    }
                }
                catch (Exception e){
                    // The readings polled this round are not put back after this failure.
                    App.getInstance().logException(e);
                    com.crashlytics.android.Crashlytics.getInstance().core.logException(e);
                }

                // A round where every sample was put back, or nothing was queued, adds no message
                // and ends the drain: samples ahead of the clock wait for a later flush.
                if (existing.length() > 0) {
                    // The message's ts is the round's base time, which every offset in its Times
                    // arrays is measured from.
                    Message eventObj = new Message();
                    JSONObject eventWrapperObj = new JSONObject();
                    try {
                        // the sensor data object is sent as a string
                        eventWrapperObj.put("microsoftBandData", existing.toString());
                        // Cleared before the next round, whose base time differs, so one payload
                        // never mixes readings from two rounds.
                        existing = new JSONObject();
                        // The wrapper is serialized too, so the sensor JSON reaches the message
                        // data encoded twice, once as a string field inside it.
                        eventObj.setData(eventWrapperObj.toString());
                        eventObj.setTs(now);
                        // currentDevice is the colon-free address passed in by drainBuffers.
                        eventObj.setWatchId(currentDevice);
                        // watchVersion may still be null here if it was never set for this device.
                        if(addVersion) {
                            eventObj.setWatchVersion(watchVersion);
                        }
                        // Reached only when both puts succeed; a JSONException prints its stack
                        // trace and this round adds no message.
                        messages.add(eventObj);
                    } catch (JSONException l) {
                        l.printStackTrace();
                    }
                } else {
                    break;
                }

                // Returning here leaves later readings in their queues; drainBuffers sees its
                // total reach 250 and runs another pass to collect them.
                if (messages.size() >= 250) {
                    return messages;
                }
            }

            Log.d("MessageDiv", "created messages size = " + messages.size());
            return messages;
        }
    }

    /**
     * Phone readings held as parallel queues, one group per phone add method of the batcher:
     * values, a time and a count per reading, appended together so index i within a group is one
     * reading. The group names differ from the sensor names that fill them; see the add methods
     * for the mapping.
     */
    private class SampleQueues {
        /**
         * Set once by initQueues to a fixed label.
         */
        private String sourceName;
        private ConcurrentLinkedQueue<Float> magX;
        private ConcurrentLinkedQueue<Float> magY;
        private ConcurrentLinkedQueue<Float> magZ;
        private ConcurrentLinkedQueue<Long> magTimes;
        private ConcurrentLinkedQueue<Integer> magCounts;
        private ConcurrentLinkedQueue<Float> timedFloatValues;
        private ConcurrentLinkedQueue<Long> timedFloatTimes;
        private ConcurrentLinkedQueue<Integer> timedFloatCounts;
        private ConcurrentLinkedQueue<Float> timedFloatAltValues;
        private ConcurrentLinkedQueue<Long> timedFloatAltTimes;
        private ConcurrentLinkedQueue<Integer> timedFloatAltCounts;
        private ConcurrentLinkedQueue<Float> triAxisX;
        private ConcurrentLinkedQueue<Float> triAxisY;
        private ConcurrentLinkedQueue<Float> triAxisZ;
        private ConcurrentLinkedQueue<Long> triAxisTimes;
        private ConcurrentLinkedQueue<Integer> triAxisCounts;
        private ConcurrentLinkedQueue<Float> triAxisAltX;
        private ConcurrentLinkedQueue<Float> triAxisAltY;
        private ConcurrentLinkedQueue<Float> triAxisAltZ;
        private ConcurrentLinkedQueue<Long> triAxisAltTimes;
        private ConcurrentLinkedQueue<Integer> triAxisAltCounts;
        private ConcurrentLinkedQueue<Float> timedValues;
        private ConcurrentLinkedQueue<Long> timedValueTimes;
        private ConcurrentLinkedQueue<Integer> timedValueCounts;
        private ConcurrentLinkedQueue<Float> timedValueAlt;
        private ConcurrentLinkedQueue<Long> timedValueAltTimes;
        private ConcurrentLinkedQueue<Integer> timedValueAltCounts;
        private ConcurrentLinkedQueue<Float> fiveAxisX;
        private ConcurrentLinkedQueue<Float> fiveAxisY;
        private ConcurrentLinkedQueue<Float> fiveAxisZ;
        private ConcurrentLinkedQueue<Float> fiveAxisExtraA;
        private ConcurrentLinkedQueue<Float> fiveAxisExtraB;
        private ConcurrentLinkedQueue<Long> fiveAxisTimes;
        private ConcurrentLinkedQueue<Integer> fiveAxisCounts;
        private ConcurrentLinkedQueue<Float> timedCount;
        private ConcurrentLinkedQueue<Long> timedCountTimes;
        private ConcurrentLinkedQueue<Integer> timedCountCounts;
        private ConcurrentLinkedQueue<Float> timedSpeed;
        private ConcurrentLinkedQueue<Long> timedSpeedTimes;
        private ConcurrentLinkedQueue<Integer> timedSpeedCounts;
        private ConcurrentLinkedQueue<Float> timedEvent;
        private ConcurrentLinkedQueue<Long> timedEventTimes;
        private ConcurrentLinkedQueue<Integer> timedEventCounts;
        private ConcurrentLinkedQueue<Float> vectorX;
        private ConcurrentLinkedQueue<Float> vectorY;
        private ConcurrentLinkedQueue<Float> vectorZ;
        private ConcurrentLinkedQueue<Long> vectorTimes;
        private ConcurrentLinkedQueue<Integer> vectorCounts;
        private ConcurrentLinkedQueue<Float> vectorAltX;
        private ConcurrentLinkedQueue<Float> vectorAltY;
        private ConcurrentLinkedQueue<Float> vectorAltZ;
        private ConcurrentLinkedQueue<Long> vectorAltTimes;
        private ConcurrentLinkedQueue<Integer> vectorAltCounts;
        private ConcurrentLinkedQueue<Float> accelX;
        private ConcurrentLinkedQueue<Float> accelY;
        private ConcurrentLinkedQueue<Float> accelZ;
        private ConcurrentLinkedQueue<Long> accelTimes;
        private ConcurrentLinkedQueue<Integer> accelCounts;

        /**
         * Every queue is created here, so none is null when an add method appends to it.
         */
        public SampleQueues() {
            initQueues();
        }

        /**
         * Builds every queue empty and sets the label; called only from the constructor.
         */
        private void initQueues() {
            sourceName = "androidMobileSensorsData";

            magX = new ConcurrentLinkedQueue<>();
            magY = new ConcurrentLinkedQueue<>();
            magZ = new ConcurrentLinkedQueue<>();
            magTimes = new ConcurrentLinkedQueue<>();
            magCounts = new ConcurrentLinkedQueue<>();

            timedFloatValues = new ConcurrentLinkedQueue<>();
            timedFloatTimes = new ConcurrentLinkedQueue<>();
            timedFloatCounts = new ConcurrentLinkedQueue<>();

            timedFloatAltValues = new ConcurrentLinkedQueue<>();
            timedFloatAltTimes = new ConcurrentLinkedQueue<>();
            timedFloatAltCounts = new ConcurrentLinkedQueue<>();

            triAxisX = new ConcurrentLinkedQueue<>();
            triAxisY = new ConcurrentLinkedQueue<>();
            triAxisZ = new ConcurrentLinkedQueue<>();
            triAxisTimes = new ConcurrentLinkedQueue<>();
            triAxisCounts = new ConcurrentLinkedQueue<>();

            triAxisAltX = new ConcurrentLinkedQueue<>();
            triAxisAltY = new ConcurrentLinkedQueue<>();
            triAxisAltZ = new ConcurrentLinkedQueue<>();
            triAxisAltTimes = new ConcurrentLinkedQueue<>();
            triAxisAltCounts = new ConcurrentLinkedQueue<>();

            timedValues = new ConcurrentLinkedQueue<>();
            timedValueTimes = new ConcurrentLinkedQueue<>();
            timedValueCounts = new ConcurrentLinkedQueue<>();

            timedValueAlt = new ConcurrentLinkedQueue<>();
            timedValueAltTimes = new ConcurrentLinkedQueue<>();
            timedValueAltCounts = new ConcurrentLinkedQueue<>();

            fiveAxisX = new ConcurrentLinkedQueue<>();
            fiveAxisY = new ConcurrentLinkedQueue<>();
            fiveAxisZ = new ConcurrentLinkedQueue<>();
            fiveAxisExtraA = new ConcurrentLinkedQueue<>();
            fiveAxisExtraB = new ConcurrentLinkedQueue<>();
            fiveAxisTimes = new ConcurrentLinkedQueue<>();
            fiveAxisCounts = new ConcurrentLinkedQueue<>();

            timedCount = new ConcurrentLinkedQueue<>();
            timedCountTimes = new ConcurrentLinkedQueue<>();
            timedCountCounts = new ConcurrentLinkedQueue<>();

            timedSpeed = new ConcurrentLinkedQueue<>();
            timedSpeedTimes = new ConcurrentLinkedQueue<>();
            timedSpeedCounts = new ConcurrentLinkedQueue<>();

            timedEvent = new ConcurrentLinkedQueue<>();
            timedEventTimes = new ConcurrentLinkedQueue<>();
            timedEventCounts = new ConcurrentLinkedQueue<>();

            vectorX = new ConcurrentLinkedQueue<>();
            vectorY = new ConcurrentLinkedQueue<>();
            vectorZ = new ConcurrentLinkedQueue<>();
            vectorTimes = new ConcurrentLinkedQueue<>();
            vectorCounts = new ConcurrentLinkedQueue<>();

            vectorAltX = new ConcurrentLinkedQueue<>();
            vectorAltY = new ConcurrentLinkedQueue<>();
            vectorAltZ = new ConcurrentLinkedQueue<>();
            vectorAltTimes = new ConcurrentLinkedQueue<>();
            vectorAltCounts = new ConcurrentLinkedQueue<>();

            accelX = new ConcurrentLinkedQueue<>();
            accelY = new ConcurrentLinkedQueue<>();
            accelZ = new ConcurrentLinkedQueue<>();
            accelTimes = new ConcurrentLinkedQueue<>();
            accelCounts = new ConcurrentLinkedQueue<>();
        }
    }
}
