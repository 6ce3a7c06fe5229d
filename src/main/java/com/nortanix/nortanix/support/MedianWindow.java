/*
 * Keeps integer samples stamped with their arrival time and reports the median of those that
 * remain. Samples older than the window are dropped only when a new one is added.
 */
package com.nortanix.nortanix.support;

import java.util.Arrays;
import java.util.LinkedList;

public class MedianWindow {
    private long windowMillis;
    private int sum;
    private LinkedList<Sample<Long, Integer>> samples;

    public MedianWindow(long windowMillis) {
        this.sum = 0;
        this.samples = new LinkedList<>();
        this.windowMillis = windowMillis;
    }

    public synchronized void add(int val) {
        long time = System.currentTimeMillis();

        if (!samples.isEmpty()) {
            Sample<Long, Integer> head = samples.peekFirst();
            long diff = time - head.timestamp;
            // Samples are stored oldest first, so eviction stops at the first one inside the
            // window. For example, with a 1000 ms window, adding at 5000 removes samples from 3900
            // and 3999 but keeps one from 4000.
            while (diff > windowMillis) {
                sum -= head.value;
                samples.remove(head);
                head = samples.peekFirst();
                if (head == null)
                    break;

                diff = time - head.timestamp;
            }
        }

        samples.add(new Sample<>(time, val));

        sum += val;
    }
    public synchronized Integer median() {
        if (samples.isEmpty())
            return null;

        int[] array = new int[samples.size()];
        int i = 0;
        for (Sample<Long, Integer> s : samples) {
            array[i++] = s.value;
        }
        Arrays.sort(array);
        // For an even count the lower middle is returned: [5,1,9,3] sorts to [1,3,5,9] and yields
        // 3.
        if (array.length % 2 == 0) {
            return array[array.length/2-1];
        } else {
            return array[array.length/2];
        }
    }

    class Sample<X, Y> {
        X timestamp;
        Y value;

        Sample(X timestamp, Y value) {
            this.timestamp = timestamp;
            this.value = value;
        }
    }
}
