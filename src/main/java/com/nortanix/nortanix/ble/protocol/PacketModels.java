/*
 * Declares the value types BandParser fills from band packets. These are the PacketType set that
 * typeOf maps type bytes onto, a three-byte Version that packs into a comparable long, the frame
 * header, accelerometer samples, and Measurement subclasses. Each Measurement subclass keeps its
 * reading in a shared boxed value field beside an epoch-millis timestamp and casts value back to
 * the type its setter stored.
 */
package com.nortanix.nortanix.ble.protocol;

import java.util.Locale;

public abstract class PacketModels {

    /**
     * UNKNOWN covers every type byte that typeOf does not list.
     */
    public enum PacketType {
        HR,
        RR,
        ACC_DELTA,
        ACC_ABS,
        USER_INFO,
        UNKNOWN,
        EMERGENCY,
        DEVICE_INFO
    }

    public static class Version {

        private byte major;
        private byte minor;
        private byte patch;

        /**
         * Each int is cast to a byte first, so only its low eight bits survive; pack(1, 2, 3)
         * gives 0x010203, that is 66,051.
         */
        public static long pack(int major, int minor, int patch) {
            return packBytes((byte) major, (byte) minor, (byte) patch);
        }

        public static long packBytes(byte major, byte minor, byte patch) {
            // All three bytes, patch included, are sign-extended when widened. Each field stays
            // within its own byte only for components 0..127; otherwise the high bits spill into
            // the fields above it.
            long major_long = major;
            long minor_long = minor;
            return (major_long << 16) | ((minor_long << 8)) | patch;
        }

        public void setMajor(byte major) {
            this.major = major;
        }

        public void setMinor(byte minor) {
            this.minor = minor;
        }

        public void setPatch(byte patch) {
            this.patch = patch;
        }

        /**
         * Same packing as pack, so a parsed header version compares directly with the BandParser
         * VERSION constants.
         */
        public long toLong() {
            return Version.packBytes(this.major, this.minor, this.patch);
        }

        @Override
        public String toString() {
            // %d prints the signed byte values, so 0x80 shows as -128.
            return String.format(Locale.ENGLISH, "%d.%d.%d", this.major, this.minor, this.patch);
        }
    }

    /**
     * The timestamp is epoch millis from toMillis, and the offset is the signed short stored as
     * read.
     */
    public static class FrameHeader {

        private Version version;
        private long timestamp;
        private short timeZoneOffset;

        public void setVersion(Version version) {
            this.version = version;
        }

        public Version getVersion() {
            return version;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimeZoneOffset(short timeZoneOffset) {
            this.timeZoneOffset = timeZoneOffset;
        }

        public short getTimeZoneOffset() {
            return timeZoneOffset;
        }
    }

    /**
     * Axes hold raw signed readings. The parser sets magnitude, their length divided by 1000; it
     * is not computed here.
     */
    public static class AccSample {

        private int x = 0;
        private int y = 0;
        private int z = 0;
        private double magnitude = 0;
        private long sequence = 0;
        protected long timestamp = 0;

        public void setSequence(long sequence) {
            this.sequence = sequence;
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getZ() {
            return z;
        }

        public void setZ(int z) {
            this.z = z;
        }

        public double getMagnitude() {
            return magnitude;
        }

        public void setMagnitude(double m) {
            magnitude = m;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * getTimestamp unboxes the Long timestamp, so each shown subclass sets it to 0L in its
     * constructor; a null would throw NullPointerException.
     */
    public static abstract class Measurement {

        protected Object value;
        protected Long timestamp;
        protected long extra;

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return this.timestamp;
        }
    }

    public static class BatteryInfo extends Measurement {

        public BatteryInfo() {
            this.value = 0L;
            this.timestamp = 0L;
            this.extra = 0L;
        }

        /**
         * value holds a Long, from the constructor or setLevel, so the cast unboxes it; a value of
         * any other boxed type would throw ClassCastException.
         */
        public long getLevel() {
            return (long) this.value;
        }

        public void setLevel(long level) {
            this.value = level;
        }
    }

    public static class StepCount extends Measurement {

        public StepCount() {
            this.value = 0L;
            this.timestamp = 0L;
            this.extra = 0L;
        }

        /**
         * Like BatteryInfo, the cast relies on value holding a Long.
         */
        public long getSteps() {
            return (long) this.value;
        }

        public void setSteps(long steps) {
            this.value = steps;
        }
    }

    public static class RrInfo extends Measurement {

        /**
         * Set directly by BandParser.parseRrInfo: 0 for a masked type of 0x20, 1 otherwise.
         */
        protected int confidence;

        public RrInfo() {
            this.value = 0;
            this.timestamp = 0L;
            this.confidence = 0;
            this.extra = 0L;
        }

        public int getRr() {
            // value holds an Integer, from the constructor or setRr, which the cast unboxes.
            return (int) this.value;
        }

        public void setRr(int rr) {
            this.value = rr;
        }

        public int getConfidence() {
            return this.confidence;
        }
    }

    public static class HeartRateInfo extends Measurement {

        /**
         * Unsigned byte 8 of an HR packet, 0..255.
         */
        protected int quality;

        public HeartRateInfo() {
            this.value = 0;
            this.quality = 0;
            this.extra = 0L;
            this.timestamp = 0L;
        }

        public int getHeartRate() {
            // value holds an Integer, from the constructor or setHeartRate, which the cast
            // unboxes.
            return (int) this.value;
        }

        public void setHeartRate(int heartRate) {
            this.value = heartRate;
        }

        public int getQuality() {
            return this.quality;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }
    }

}
