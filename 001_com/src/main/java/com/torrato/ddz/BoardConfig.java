/*
 * Three-step gesture contract: begin at a point with a pointer id, move along x, then end with a
 * trigger flag.
 */
package com.torrato.ddz;

public interface BoardConfig {
    boolean begin(float startX, float startY, int startPointerId);
    void move(float currentX);
    void end(boolean shouldTrigger);
}
