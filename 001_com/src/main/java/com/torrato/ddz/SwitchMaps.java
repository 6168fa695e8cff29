/*
 * Builds switch lookup tables in a static initializer. The published array is indexed by
 * Phase.ordinal(): BIDDING maps to 1, PLAYING to 2, and the other phases stay 0.
 */
package com.torrato.ddz;

/**
 * switch 用的枚举序号映射表。字段最终存放的是 {@link Phase} 的映射。
 * Its Direction is SwipeDirection (LEFT, RIGHT, UP, DOWN), as AudioUtils reads it.
 */
public abstract class SwitchMaps {
    public static final int[] $SwitchMap$com$torrato$ddz$Direction;

    static {
        int[] directionMap = new int[SwipeDirection.values().length];
        try {
            directionMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SwipeDirection left = SwipeDirection.LEFT;
            directionMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            SwipeDirection left = SwipeDirection.LEFT;
            directionMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            SwipeDirection left = SwipeDirection.LEFT;
            directionMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        // Sized by Phase.values(), so every ordinal is a valid index; IDLE (0) and SETTLED (3)
        // read 0, which matches no case label.
        int[] phaseMap = new int[Phase.values().length];
        try {
            // Each try/catch on NoSuchFieldError lets a missing constant leave its slot at 0
            // instead of failing class initialization.
            phaseMap[Phase.BIDDING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            phaseMap[Phase.PLAYING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$torrato$ddz$Direction = phaseMap;
    }
}
