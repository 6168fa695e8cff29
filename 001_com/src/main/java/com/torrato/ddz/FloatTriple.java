/*
 * Immutable holder of two float values and an int, all set once in the constructor.
 */
package com.torrato.ddz;

/** Two floats and an int. */
public final class FloatTriple extends BaseModel {
    public final float x;
    public final float y;
    public final int index;

    public FloatTriple(float x, float y, int index) {
        this.x = x;
        this.y = y;
        this.index = index;
    }
}
