/*
 * Maps each AiLevel constant's ordinal to a case number, EASY 1, NORMAL 2, HARD 3, while other
 * slots and any constant missing at run time stay 0.
 */
package com.torrato.ddz;

public abstract class AiLevelSwitchMap {
    public static final int[] $SwitchMap$com$torrato$ddz$AiLevel;

    static {
        int[] aiLevelMap = new int[AiLevel.values().length];
        try {
            aiLevelMap[AiLevel.EASY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            aiLevelMap[AiLevel.NORMAL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            aiLevelMap[AiLevel.HARD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$torrato$ddz$AiLevel = aiLevelMap;
    }
}
