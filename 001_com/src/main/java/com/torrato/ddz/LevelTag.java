/*
 * Holds one int level, fixed at construction and never changed.
 */
package com.torrato.ddz;

public final class LevelTag extends AppHelpersKt {
    public final int level;

    public LevelTag(int i) {
        this.level = i;
    }
}
