/*
 * Immutable holder that carries four speech-processing settings together: a gain in dB, a
 * threshold, a window in milliseconds and an on/off flag.
 */
package com.torrato.ddz;

public final class SpeechParams extends BaseModel {

    public final float gainDb;
    public final float threshold;
    public final int windowMs;
    public final boolean enabled;

    public SpeechParams(float gainDb, float threshold, int windowMs, boolean enabled) {
        this.gainDb = gainDb;
        this.threshold = threshold;
        this.windowMs = windowMs;
        this.enabled = enabled;
    }
}
