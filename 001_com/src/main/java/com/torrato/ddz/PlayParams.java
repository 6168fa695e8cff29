/*
 * Immutable holder of a count, a ratio and an enabled flag, all fixed at construction.
 */
package com.torrato.ddz;

public final class PlayParams extends EmptyBase {
    public final int count;
    public final float ratio;
    public final boolean enabled;

    public PlayParams(int count, float ratio, boolean enabled) {
        this.count = count;
        this.ratio = ratio;
        this.enabled = enabled;
    }
}
