package com.brarilin.gbookmark.util;

/**
 * Makes a task last at least a given time, counted from construction.
 */
public class TimerCondition {
    private final long mDeadline;

    public TimerCondition(long millis) {
        mDeadline = System.currentTimeMillis() + millis;
    }

    /**
     * Sleeps until the time has passed since construction; returns at once when it already has.
     * Interrupts do not cut the wait short.
     */
    public void waitQuietlyFor() {
        long rest;
        while ((rest = mDeadline - System.currentTimeMillis()) > 0) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException ignore) {
                // keep waiting
            }
        }
    }
}
