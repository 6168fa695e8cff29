/*
 * Immutable holder for two float offsets and an int duration, all fixed by the constructor.
 */
package com.torrato.ddz;

public final class ScaleParams extends BaseModel {
    public final float offsetX;
    public final float offsetY;
    public final int durationMs;
    public ScaleParams(float offsetX, float offsetY, int durationMs) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.durationMs = durationMs;
    }
}
