package com.torrato.ddz;

/**
 * Immutable fade values. Nothing checks that steps is positive.
 */
public final class FadeParams extends BaseModel {
    public final float fromVolume;
    public final float toVolume;
    public final int steps;

    public FadeParams(float fromVolume, float toVolume, int steps) {
        this.fromVolume = fromVolume;
        this.toVolume = toVolume;
        this.steps = steps;
    }

    /** The finger count under the name that ProgressEvent readers use. */
    public int getPhase() {
        return steps;
    }
}
