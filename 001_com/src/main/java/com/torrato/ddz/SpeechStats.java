/*
 * Immutable value holder for speech level measurements, with value-based equals, hashCode and
 * toString.
 */
package com.torrato.ddz;

public final class SpeechStats {

    public final float speechDb;
    public final float quietDb;
    public final float gated;
    public final boolean applied;

    public SpeechStats(float speechDb, float quietDb, float gated, boolean applied) {
        this.speechDb = speechDb;
        this.quietDb = quietDb;
        this.gated = gated;
        this.applied = applied;
    }

    @Override
    public final int hashCode() {
        // Hashes the floats by bit pattern, matching Float.compare in equals. It then adds 1231 or
        // 1237 for the boolean, the same constants Boolean.hashCode uses.
        int hash = Float.floatToIntBits(speechDb) * 31;
        hash = (Float.floatToIntBits(quietDb) + hash) * 31;
        hash = (Float.floatToIntBits(gated) + hash) * 31;
        if (applied) {
            return hash + 1231;
        }
        return hash + 1237;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpeechStats)) {
            return false;
        }
        SpeechStats speechStats = (SpeechStats) obj;
        if (Float.compare(this.speechDb, speechStats.speechDb) != 0) {
            return false;
        }
        if (Float.compare(this.quietDb, speechStats.quietDb) != 0) {
            return false;
        }
        if (Float.compare(this.gated, speechStats.gated) != 0) {
            return false;
        }
        return applied == speechStats.applied;
    }

    @Override
    public final String toString() {
        // Prints as Stats, the same name AudioStats uses, so in logs the two can only be told
        // apart by their field names.
        return "Stats(speechDb=" + this.speechDb + ", quietDb=" + this.quietDb + ", gated=" + this.gated + ", applied=" + this.applied + ')';
    }
}
