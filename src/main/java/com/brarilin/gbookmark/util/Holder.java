package com.brarilin.gbookmark.util;

/**
 * Holds one value, or null when empty.
 */
public class Holder<T> {
    private T value;

    public Holder(T value) {
        this.value = value;
    }

    public static <T> Holder<T> ofSynchronized(T value) {
        return new SynchronizedHolder<>(value);
    }

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public boolean isEmpty() {
        return value == null;
    }

    /**
     * Returns the value and leaves the holder empty.
     */
    public T consume() {
        T current = value;
        value = null;
        return current;
    }

    /**
     * A holder whose every access is synchronized, for sharing between threads.
     */
    public static class SynchronizedHolder<T> extends Holder<T> {
        public SynchronizedHolder(T value) {
            super(value);
        }

        @Override
        public synchronized void set(T value) {
            super.set(value);
        }

        @Override
        public synchronized T get() {
            return super.get();
        }

        @Override
        public synchronized boolean isEmpty() {
            return super.isEmpty();
        }

        @Override
        public synchronized T consume() {
            return super.consume();
        }
    }
}
