package com.nortanix.nortanix.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SequenceDetectorTest {

    private static boolean feedAll(SequenceDetector detector, String digits) {
        boolean matched = false;
        for (char c : digits.toCharArray()) {
            matched = detector.feed(String.valueOf(c));
        }
        return matched;
    }

    @Test
    public void unlocksOnlyOnZeroOneTwoThreeInOrder() {
        assertTrue(feedAll(new SequenceDetector(), "90123"));
        assertFalse(feedAll(new SequenceDetector(), "3210"));
        assertFalse(feedAll(new SequenceDetector(), "01243"));
    }
}
