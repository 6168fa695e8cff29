/*
 * Immutable pair of rate and speed floats with value equality.
 */
package com.torrato.ddz;

public final class RatePair {
    public final float rate;
    public final float speed;

    @Override
    public final int hashCode() {
        // Raw float bits agree with the Float.compare test in equals: 0.0 and -0.0 count as
        // different, and NaN counts as equal to NaN.
        return (Float.floatToIntBits(this.rate) * 31) + Float.floatToIntBits(this.speed);
    }

    public RatePair(float rate, float speed) {
        this.rate = rate;
        this.speed = speed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RatePair)) return false;
        RatePair rp = (RatePair) other;
        if (Float.compare(this.rate, rp.rate) != 0) return false;
        if (Float.compare(this.speed, rp.speed) != 0) return false;
        return true;
    }

    @Override
    public final String toString() {
        return "Pt(rate=" + this.rate + ", speed=" + this.speed + ")";
    }
}
