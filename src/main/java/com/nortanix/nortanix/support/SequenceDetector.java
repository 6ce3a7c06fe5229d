/*
 * Detects when the most recent characters fed in spell 0123.
 */
package com.nortanix.nortanix.support;

import java.util.regex.Pattern;

public class SequenceDetector {
    private static Pattern PATTERN = Pattern.compile(".*0123.*");
    private final int patternLength;
    private StringBuilder buffer;

    public SequenceDetector() {
        buffer = new StringBuilder();
        patternLength = PATTERN.pattern().replace(".*", "").length();
    }

    public boolean feed(String digit) {
        buffer.append(digit);

        // One character is dropped per call, so the buffer stays at four characters only when each
        // call adds one. For example, feeding 9, 0, 1, 2, 3 leaves "0123" and returns true.
        if (buffer.length() > patternLength) {
            buffer.deleteCharAt(0);
        }

        return PATTERN.matcher(buffer).matches();
    }
}
