/*
 * Immutable triple of floats x, y and z, set once in the constructor.
 */
package com.torrato.ddz;

public final class Point3 {
        public final float x;
        public final float y;
        public final float z;

        public Point3(float x, float y, float z) {
                this.x = x;
                this.y = y;
                this.z = z;
        }
}
