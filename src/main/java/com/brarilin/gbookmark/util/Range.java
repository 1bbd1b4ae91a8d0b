package com.brarilin.gbookmark.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The integers from start to end, end exclusive (as List.subList takes them).
 */
public class Range {
    public final int start;
    public final int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Consecutive ranges of at most size each, covering this one in order; e.g. [0, 2500) by 1000
     * gives [0, 1000), [1000, 2000), [2000, 2500). An empty range gives none.
     */
    public List<Range> split(int size) {
        List<Range> ranges = new ArrayList<>();
        for (int pos = start; pos < end; pos += size) {
            ranges.add(new Range(pos, Math.min(pos + size, end)));
        }
        return ranges;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + ")";
    }
}
