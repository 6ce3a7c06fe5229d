package com.nortanix.nortanix.ble.protocol;

import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.accAbs;
import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.le;
import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.packet;
import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.ticks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The packet rules J15 rests on: field offsets, times, type masking and repeats. */
@RunWith(RobolectricTestRunner.class)
public class BandParserTest {
    @Test
    public void parserReadsFieldsAndTimesAndDropsRepeats() {
        BandParser parser = new BandParser();
        long base = parser.toMillis(0);
        assertNull(parser.parseMagicPacket(new byte[]{'X', 0x10, 0}));
        assertEquals(PacketModels.PacketType.HR, parser.parseType(packet(0x18, 0)));
        assertEquals(PacketModels.PacketType.ACC_DELTA, parser.parseType(packet(0x38, 0)));

        PacketModels.HeartRateInfo hr = parser.parseHeartRate(packet(0x10, 0, 3, le(100, 4), 7, new byte[]{(byte) 180, 46}));
        assertEquals(180, hr.getHeartRate());
        assertEquals(46, hr.getQuality());
        assertEquals(base + 100_000, hr.getTimestamp());

        PacketModels.RrInfo rr = parser.parseRrInfo(packet(0x21, 0, 3, le(ticks(base), 8), 11, le(60000, 2)));
        assertEquals(60000, rr.getRr());
        assertEquals(1, rr.getState());
        assertEquals(base, rr.getTimestamp());

        byte[] userInfo = packet(0xA0, 0, 3, le(60, 4), 11, le(-5, 4), 16, new byte[]{(byte) 200}, 17, le(300, 2));
        assertEquals(-5, parser.parseStepCount(userInfo).getSteps());
        assertEquals(200, parser.parseBattery(userInfo).getLevel());
        assertEquals(300, parser.parseChecksum(userInfo));
        assertEquals(-1, parser.parseChecksum(Arrays.copyOf(userInfo, 16)));

        // Accelerometer samples wait for the sync packet, then run 40 ms apart from its time.
        byte[] acc = accAbs(7, 3000, 0, 0, 0, 0, 1000);
        assertTrue(parser.parseAccelerometer(acc).isEmpty());
        assertEquals(0, parser.syncTimestamp(userInfo));
        assertEquals(-1, parser.syncTimestamp(userInfo));
        assertNull(parser.parseAccelerometer(acc));
        List<PacketModels.AccSample> samples = parser.parseAccelerometer(accAbs(8, 3000, 0, 0, 0, 0, 1000));
        assertEquals(base + 60_000, samples.get(0).getTimestamp());
        assertEquals(base + 60_040, samples.get(1).getTimestamp());
        assertEquals(3.0, samples.get(0).getMagnitude(), 1e-9);

        byte[] delta = packet(0x30, 9, 3, new byte[]{3}, 4, le(100, 2), 6, le(-100, 2), 8, le(1000, 2), 10, new byte[]{5, -5, 0, 1, 1, 1});
        samples = parser.parseAccelerometer(delta);
        assertEquals(3, samples.size());
        assertEquals(105, samples.get(1).getX());
        assertEquals(-105, samples.get(1).getY());
        assertEquals(101, samples.get(2).getX());
        assertEquals(base + 60_000 + 4 * 40, samples.get(2).getTimestamp());

        PacketModels.FrameHeader header = parser.parseFrameHeader(packet(0xA1, 0, 3, le(10, 4), 7, le(-300, 2), 9, new byte[]{7, 5, 1}));
        assertEquals(base + 10_000, header.getTimestamp());
        assertEquals(-300, header.getCounter());
        assertEquals(BandParser.VERSION_7_5_1, header.getVersion().toLong());
        assertEquals("7.5.1", header.getVersion().toString());
    }
}
