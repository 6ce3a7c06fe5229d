/*
 * Decodes fixed-layout notification packets from a band. Byte 0 is the 'W' magic, byte 1 is a type
 * that typeOf maps to a PacketType, byte 2 is a sequence number, and the payload starts at byte 3.
 * Most readings carry a 4-byte seconds count, which becomes epoch millis against startOf1989.
 * Accelerometer parsing keeps state: syncTimestamp or parseFrameHeader must first set the base
 * timestamp, and from then on each sample is stamped 40 ms after the one before and sequence gaps
 * are counted until the next sync or reset. The synchronized methods share the instance lock over
 * this state.
 */
package com.nortanix.nortanix.ble.protocol;

import android.support.annotation.NonNull;
import android.util.Log;

import com.nortanix.nortanix.util.ByteUtils;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class BandParser extends PacketModels {

    // Versions

    public static final long VERSION_7_5_1 = Version.pack(7, 5, 1);
    /**
     * Packed as major<<16 | minor<<8 | patch, so 7.5.2 becomes 0x070502 (460,034), and versions
     * compare as plain longs against Version.toLong().
     */
    public static final long VERSION_7_5_2 = Version.pack(7, 5, 2);
    public static final long VERSION_0_0_4 = Version.pack(0, 0, 4);
    public static final long VERSION_0_0_7 = Version.pack(0, 0, 7);

    /**
     * Zero prefixes that widen a decoded field to the width Guava's fromByteArray methods read, so
     * the padded 4-byte and 2-byte fields come out unsigned.
     */
    private static final byte[] ZERO_4 = {0, 0, 0, 0};
    private static final byte[] ZERO_3 = {0, 0, 0};
    private static final byte[] ZERO_2 = {0, 0};

    /**
     * Epoch millis of the zero point for the 4-byte seconds counters, set once in the constructor.
     */
    private long startOf1989 = 0;
    /**
     * Epoch millis of the zero point for the 8-byte RR time value.
     */
    private long startOfYear1 = 0;

    /**
     * Base epoch millis for accelerometer samples. A value of 0 means no sync yet, and
     * parseAccelerometer then returns empty lists.
     */
    private long timestamp = 0;
    /**
     * Samples emitted since the last sync; sample n is stamped timestamp + n * 40 ms.
     */
    private long sampleIndex = 0;
    /**
     * Compared with the next accelerometer packet's sequence to count lost packets. A value of -1
     * skips the check until one packet has been parsed after a sync.
     */
    private long blePackageCounter = -1;

    private final long packetLength;

    /**
     * Kept by reference and compared by content, so repeated notifications are dropped.
     */
    private byte[] lastPacket;
    private byte[] lastSyncPacket;

    public BandParser() {
        packetLength = 40;
        lastPacket = new byte[0];
        lastSyncPacket = new byte[0];

        // Reference date of 31 December 1989, shifted by the raw time zone offset

        GregorianCalendar cal1989 = new GregorianCalendar(1989, Calendar.DECEMBER, 31);
        TimeZone   tz1989 = cal1989.getTimeZone();
        long       unixTime = cal1989.getTime().getTime();
        // Local midnight plus the zone's offset on that date, daylight saving included, gives the
        // epoch millis of midnight UTC on that date.
        unixTime = unixTime + tz1989.getOffset(unixTime);
        this.startOf1989 = unixTime;

        // Reference date of 3 January of year 1, shifted by the raw time zone offset

        GregorianCalendar calYear1 = new GregorianCalendar(1, Calendar.JANUARY, 3);
        TimeZone   tzYear1 = calYear1.getTimeZone();
        unixTime = calYear1.getTime().getTime();
        // getRawOffset leaves out daylight saving, unlike the getOffset call in the 1989 step.
        unixTime = unixTime + tzYear1.getRawOffset();
        this.startOfYear1 = unixTime;
    }

    /**
     * Makes accelerometer parsing wait for a new sync. lastPacket and lastSyncPacket are kept, so
     * an exact repeat of either is still rejected afterwards.
     */
    public void reset() {
        timestamp = 0;
        sampleIndex = 0;
        blePackageCounter = -1;
    }

    /**
     * Reads the three header bytes into a ParsedPacket, or returns null when byte 0 is not 'W'.
     * data must hold at least three bytes.
     */
    public ParsedPacket parseMagicPacket(byte[] data) {
        if (data[0] != 'W') {
            return null;
        }

        ParsedPacket packet = new ParsedPacket();
        packet.magic = data[0];
        packet.type = data[1];
        packet.sequence = data[2];

        return packet;
    }

    public synchronized boolean hasMagicByte(byte[] packet) {
        return isMagicByte(packet[0]);
    }

    public synchronized PacketType parseType(byte[] packet) {
        return typeOf(packet[1]);
    }

    // Heart rate in byte 7, quality in byte 8
    public synchronized HeartRateInfo parseHeartRate(byte[] packet) {
        HeartRateInfo result = new HeartRateInfo();
        result.setQuality(packet[8] & 0xFF);
        result.setHeartRate(packet[7] & 0xFF);
        // Bytes 3..6 are unsigned seconds since startOf1989; for example, 60 gives startOf1989 +
        // 60,000 ms.
        result.setTimestamp(
                Longs.fromByteArray(
                    Bytes.concat(ZERO_4, ByteUtils.toBigEndian(Arrays.copyOfRange(packet, 3, 7)))) * 1000
                    + this.startOf1989
        );
        return result;
    }

    public synchronized RrInfo parseRrInfo(byte[] packet) {
        RrInfo result = new RrInfo();
        // Bytes 11..12 are padded to four bytes, so the RR value is unsigned, 0..65535.
        result.setRr(Ints.fromByteArray(
                Bytes.concat(ZERO_2, ByteUtils.toBigEndian(Arrays.copyOfRange(packet, 11, 13)))
        ));
        // Bytes 3..10 form a signed 64-bit count of 1/10,000 ms units from startOfYear1. Integer
        // division drops the remainder, so 25,000 becomes 2 ms.
        result.setTimestamp(
            Longs.fromByteArray(
                    ByteUtils.toBigEndian(Arrays.copyOfRange(packet, 3, 11))
            ) / 10000
            + this.startOfYear1
        );

        // Same masking as typeOf, so bit 0x08 is ignored. Type 0x20 or 0x28 gives confidence 0, and
        // any other type, such as 0x21, gives 1.
        byte[] bits = ByteUtils.toByteArray(
                packet[1] & 0xF7
        );
        byte type = bits[3];

        if (type == 0x20) {
            result.confidence = 0;
        } else {
            result.confidence = 1;
        }

        return result;
    }

    public synchronized StepCount parseStepCount(byte[] packet) {
        StepCount result = new StepCount();
        // Bytes 11..14 are read as a signed int with no zero padding, so raw values from
        // 0x80000000 up come out negative.
        int value = Ints.fromByteArray(
                    ByteUtils.toBigEndian(Arrays.copyOfRange(packet, 11, 15)));

        result.setSteps(value);
        result.setTimestamp(
                Longs.fromByteArray(
                        Bytes.concat(ZERO_4, ByteUtils.toBigEndian(Arrays.copyOfRange(packet, 3, 7)))
                ) * 1000
                + this.startOf1989
        );

        // Bytes 15 and 16 are only logged here; parseBattery decodes byte 16 as the level.
        Log.d("pairDevice", "STEPS VALUE = " + String.valueOf(value));
        Log.d("pairDevice", "STEPS DELTA = " + String.valueOf(packet[15] & 0xFF));
        Log.d("pairDevice", "BATTERY = " +String.valueOf(packet[16] & 0xFF));

        return result;
    }

    public short parseCalories(byte[] packet) {
        // Invalid length
        if (packet.length < 17) {
            return -1;
        }

        // Bytes 17..18 are read as a signed short, so a raw 0xFFFF also yields -1, the same as the
        // short-packet result.
        return Shorts.fromByteArray(ByteUtils.toBigEndian(Arrays.copyOfRange(packet, 17, 19)));
    }

    public synchronized BatteryInfo parseBattery(byte[] packet) {
        BatteryInfo result = new BatteryInfo();
        // The level is the unsigned byte 16 (0..255), and the time comes from bytes 3..6 as in
        // parseHeartRate.
        result.setLevel(packet[16] & 0xFF);
        result.setTimestamp(
                Longs.fromByteArray(
                            Bytes.concat(ZERO_4, ByteUtils.toBigEndian(Arrays.copyOfRange(packet, 3, 7)))
                ) * 1000
                + this.startOf1989
        );
        Log.d("pairDevice", "BATTERY = " + String.valueOf(packet[16] & 0xFF));
        return result;
    }

    /**
     * Turns one accelerometer packet into timestamped samples. Returns null for a packet equal in
     * content to the previous one, and an empty list before any sync or for types other than
     * ACC_ABS and ACC_DELTA.
     */
    public synchronized ArrayList<AccSample> parseAccelerometer(byte[] packet) {
        ArrayList<AccSample> results = new ArrayList<>();

        // Ensure we don't work on duplicate data
        if(Arrays.equals(packet, this.lastPacket)) {
            return null;
        }

        // Stored before the sync check, so a packet seen before sync still counts as a duplicate
        // if it arrives again.
        this.lastPacket = packet;

        // We didn't synchronized timestamp yet
        if (this.timestamp == 0) {
            return results;
        }

        // Parse type
        PacketType type = this.parseType(packet);

        // 40 ms per sample, 25 samples per second, used by both packet layouts.
        final long sampleIntervalMs = 40;

        // Read unsigned, so the sequence is 0..255.
        long sequence = (packet[2] & 0xFF);

        // Check for lost packages
        long packetsLost = 0L;
        if (this.blePackageCounter != -1) {
            // Forward gap: with counter 10 and sequence 14, packets 11..13 are counted, so 3 are
            // lost.
            if (this.blePackageCounter < sequence - 1) {
                packetsLost = sequence - 1 - this.blePackageCounter;
            } else {
                // A smaller sequence is taken as a wrap past 0xFF: counter 250 and sequence 2 give
                // 2 + (255 - 250) = 7.
                if (sequence < this.blePackageCounter) {
                    packetsLost = sequence + (0xff - this.blePackageCounter);
                }
            }
        }

        if (packetsLost > 0) {
            Log.d("pairDevice", " ################### We have lost packages!!! this many of them "+packetsLost + " blePackageCounter = "+ this.blePackageCounter);
        }

        // Absolute layout: two samples of three signed 16-bit axes, sample 0 at bytes 3..8 and
        // sample 1 at bytes 9..14.
        if (type.compareTo(PacketType.ACC_ABS) == 0) {
            int samplesInThePackage = 2;
            int valuesInSample = 3;
            int valuesOffset = 3;

            for (int i = 0; i < samplesInThePackage; ++i) {
                AccSample sample = new AccSample();

                sample.setSequence(sequence + i);
                sample.setTimestamp(this.timestamp + sampleIndex * sampleIntervalMs);

                sample.setX(Shorts.fromByteArray(ByteUtils.toBigEndian(Arrays.copyOfRange(packet, valuesOffset + i * valuesInSample * 2 + 0, valuesOffset + i * valuesInSample * 2 + 2))));
                sample.setY(Shorts.fromByteArray(ByteUtils.toBigEndian(Arrays.copyOfRange(packet, valuesOffset + i * valuesInSample * 2 + 2, valuesOffset + i * valuesInSample * 2 + 4))));
                sample.setZ(Shorts.fromByteArray(ByteUtils.toBigEndian(Arrays.copyOfRange(packet, valuesOffset + i * valuesInSample * 2 + 4, valuesOffset + i * valuesInSample * 2 + 6))));

                // Euclidean length of the raw axes divided by 1000; x=3000, y=4000, z=0 gives 5.0.
                double length = Math.sqrt(sample.getX() * sample.getX() + sample.getY() * sample.getY() + sample.getZ() * sample.getZ()) / 1000.0;

                sample.setMagnitude(length);

                results.add(sample);
                ++this.sampleIndex;
            }

            // Stores sequence + 1, so the next packet shows no loss while its sequence is at most
            // sequence + 2.
            this.blePackageCounter = sequence + 1;
        } else if (type.compareTo(PacketType.ACC_DELTA) == 0) {
            // Byte 3 holds the total sample count, which includes the full first sample at bytes
            // 4..9.
            int samplesInThePackage = (packet[3] & 0xFF);
            int valuesInSample = 3;
            int valuesOffset = 4;

            AccSample sample = new AccSample();
            sample.setSequence(sequence);

            short x = Shorts.fromByteArray(ByteUtils.toBigEndian(Arrays.copyOfRange(packet, valuesOffset + 0, valuesOffset + 2)));
            sample.setX(x);

            short y = Shorts.fromByteArray(ByteUtils.toBigEndian(Arrays.copyOfRange(packet, valuesOffset + 2, valuesOffset + 4)));
            sample.setY(y);

            short z = Shorts.fromByteArray(ByteUtils.toBigEndian(Arrays.copyOfRange(packet, valuesOffset + 4, valuesOffset + 6)));
            sample.setZ(z);

            sample.setMagnitude(Math.sqrt(sample.getX() * sample.getX() + sample.getY() * sample.getY() + sample.getZ() * sample.getZ()) / 1000.0);

            sample.setTimestamp(this.timestamp + sampleIndex * sampleIntervalMs);

            double length = Math.sqrt(sample.getX() * sample.getX() + sample.getY() * sample.getY() + sample.getZ() * sample.getZ()) / 1000.0;
            sample.setMagnitude(length);
            results.add(sample);

            ++sampleIndex;

            // The remaining samples are single-byte deltas relative to the first sample
            for (int i = 0; i < samplesInThePackage - 1; ++i) {
                AccSample deltaSample = new AccSample();

                deltaSample.setSequence(sequence + i + 1);
                deltaSample.setTimestamp(this.timestamp + sampleIndex * sampleIntervalMs);
                // Delta i uses the three signed bytes at 10 + 3i .. 12 + 3i. Each is added to the
                // first sample, not to the previous delta, so a count of 4 reads deltas from bytes
                // 10..18.
                deltaSample.setX(x + Arrays.copyOfRange(packet, valuesOffset + valuesInSample * 2 + i * valuesInSample + 0, valuesOffset + valuesInSample * 2 + i * valuesInSample + 1)[0]);
                deltaSample.setY(y + Arrays.copyOfRange(packet, valuesOffset + valuesInSample * 2 + i * valuesInSample + 1, valuesOffset + valuesInSample * 2 + i * valuesInSample + 2)[0]);
                deltaSample.setZ(z + Arrays.copyOfRange(packet, valuesOffset + valuesInSample * 2 + i * valuesInSample + 2, valuesOffset + valuesInSample * 2 + i * valuesInSample + 3)[0]);
                deltaSample.setMagnitude(Math.sqrt(deltaSample.getX() * deltaSample.getX() + deltaSample.getY() * deltaSample.getY() + deltaSample.getZ() * deltaSample.getZ()) / 1000.0);

                results.add(deltaSample);
                ++sampleIndex;
            }

            // Stores the last sample's sequence. With sequence 20 and 4 samples this is 23, so the
            // next packet shows no loss up to sequence 24.
            this.blePackageCounter = sequence + samplesInThePackage - 1;
        }

        return results;
    }

    /**
     * Sets the accelerometer time base from bytes 3..6, restarts sample numbering and the loss
     * check, and returns bytes 7..10. A repeat of the previous sync packet changes nothing and
     * returns -1.
     */
    public synchronized long syncTimestamp(byte[] packet) {
        if (Arrays.equals(packet, this.lastSyncPacket)) {
            return -1;
        }

        this.lastSyncPacket = packet;

        this.timestamp = Longs.fromByteArray(
                    Bytes.concat(ZERO_4, ByteUtils.toBigEndian(Arrays.copyOfRange(packet, 3, 7))))
                * 1000
                + this.startOf1989;
        this.sampleIndex = 0;
        this.blePackageCounter = -1;

        // Bytes 7..10 read as an unsigned 32-bit value, so the result is never negative.
        return Longs.fromByteArray(
                        Bytes.concat(ZERO_4, ByteUtils.toBigEndian(Arrays.copyOfRange(packet, 7, 11))));
    }

    /**
     * 0x20 and 0x21 both map to RR, and unlisted values map to UNKNOWN. Since bit 0x08 is masked,
     * 0x18 reads as HR.
     */
    public synchronized PacketType typeOf(byte typeByte) {
        byte type = ByteUtils.toByteArray(typeByte & 0xF7)[3];

        switch (type) {
            case (byte) 0x10:
                return PacketType.HR;
            case (byte) 0x20:
            case (byte) 0x21:
                return PacketType.RR;
            case (byte) 0x30:
                return PacketType.ACC_DELTA;
            case (byte) 0x31:
                return PacketType.ACC_ABS;
            case (byte) 0xA0:
                return PacketType.USER_INFO;
            case (byte) 0xE0:
                return PacketType.EMERGENCY;
            case (byte) 0xA1:
                return PacketType.DEVICE_INFO;
            default:
                return PacketType.UNKNOWN;
        }
    }

    /**
     * Decodes a frame header and also sets the accelerometer time base, as syncTimestamp does, but
     * leaves sampleIndex and the loss counter unchanged.
     */
    @NonNull
    public FrameHeader parseFrameHeader(byte[] packet) {
        this.timestamp = this.toMillis(Longs.fromByteArray(Bytes.concat(
                    ZERO_4, ByteUtils.toBigEndian(Arrays.copyOfRange(packet, 3, 7)))));
        // The time zone offset in minutes is at bytes 7..8, and the version bytes are at 9..11.
        short timeZoneOffset = Shorts.fromByteArray(ByteUtils.toBigEndian(Arrays.copyOfRange(packet, 7, 9)));
        // Parse version
        Version version = new Version();
        // Version components are signed bytes, so a raw 0x80 becomes -128.
        version.setMajor(packet[9]);
        version.setMinor(packet[10]);
        version.setPatch(packet[11]);

        FrameHeader result = new FrameHeader();
        result.setTimestamp(timestamp);
        result.setTimeZoneOffset(timeZoneOffset);
        result.setVersion(version);

        return result;
    }

    /**
     * Inverse of toMillis, truncated to int: toMillis(90) gives startOf1989 + 90,000, and
     * toSeconds of that gives 90 again.
     */
    public  int toSeconds(long timestamp) {
        return (int) ((timestamp - this.startOf1989) / 1000);
    }

    public long toMillis(long timestamp) {
        return (timestamp * 1000) + this.startOf1989;
    }

    /**
     * 'W' is 0x57, the same value ParsedPacket.isValid checks.
     */
    private static boolean isMagicByte(byte value) {
        return value == 'W';
    }

    /**
     * parseMagicPacket builds one only after the 'W' check, so isValid is true for any packet it
     * returns.
     */
    static public class ParsedPacket {
        public byte magic;
        public byte type;
        public byte sequence;

        public boolean isValid() {
            return magic == 0x57;
        }
    }

}
