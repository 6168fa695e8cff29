/*
 * Immutable value holder for four float audio measurements, with value-based equality, hashing and
 * a readable string form.
 */
package com.torrato.ddz;

public final class AudioStats {

    public final float seconds;
    public final float rms;
    public final float peak;
    public final float clipped;

    public AudioStats(float seconds, float rms, float peak, float clipped) {
        this.seconds = seconds;
        this.rms = rms;
        this.peak = peak;
        this.clipped = clipped;
    }

    @Override
    public final int hashCode() {
        // Combines the raw bit patterns of the four floats in declaration order with the
        // multiplier 31. Using floatToIntBits matches the Float.compare checks in equals, so NaN
        // equals NaN, 0.0f differs from -0.0f, and equal objects always get equal hashes.
        int hc = Float.floatToIntBits(seconds) * 31;
        hc = (Float.floatToIntBits(rms) + hc) * 31;
        hc = (Float.floatToIntBits(peak) + hc) * 31;
        return Float.floatToIntBits(clipped) + hc;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioStats)) {
            return false;
        }
        AudioStats audioStats = (AudioStats) o;
        if (Float.compare(this.seconds, audioStats.seconds) != 0) {
            return false;
        }
        if (Float.compare(this.rms, audioStats.rms) != 0) {
            return false;
        }
        if (Float.compare(this.peak, audioStats.peak) != 0) {
            return false;
        }
        return Float.compare(this.clipped, audioStats.clipped) == 0;
    }

    @Override
    public final String toString() {
        // The printed name is Stats, not AudioStats.
        return "Stats(seconds=" + this.seconds + ", rms=" + this.rms + ", peak=" + this.peak + ", clipped=" + this.clipped + ')';
    }
}
