/*
 * Checks that Range.split cuts a half-open range into consecutive end-exclusive chunks, with a
 * shorter last chunk (2,500 gives 500) and none for an empty range.
 */
package com.brarilin.gbookmark.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RangeTest {

    @Test
    public void splitGivesConsecutiveChunksEndExclusive() {
        assertEquals("[[0, 1000), [1000, 2000), [2000, 2500)]", new Range(0, 2500).split(1000).toString());
        assertEquals("[[0, 1000), [1000, 2000)]", new Range(0, 2000).split(1000).toString());
        assertEquals("[]", new Range(0, 0).split(1000).toString());
    }
}
