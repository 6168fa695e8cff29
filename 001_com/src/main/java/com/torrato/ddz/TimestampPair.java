/*
 * Mutable pair of nanosecond timestamps; the no-argument constructor sets both to Long.MIN_VALUE +
 * 1, and the int marker arguments are ignored.
 */
package com.torrato.ddz;

public final class TimestampPair {
    public long startNanos;
    public long endNanos;

    public TimestampPair() {
        this.startNanos = Long.MIN_VALUE + 1;
        this.endNanos = Long.MIN_VALUE + 1;
    }

    public TimestampPair(long startNanos, int marker, long endNanos) {
        this.startNanos = startNanos;
        this.endNanos = endNanos;
    }

    public TimestampPair(int marker) {}
}
