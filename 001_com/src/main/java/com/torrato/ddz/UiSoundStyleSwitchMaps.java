package com.torrato.ddz;

/**
 * Lookup tables from enum constants to dense case numbers starting at 1. A slot left at 0 means
 * that constant has no case.
 */
public abstract class UiSoundStyleSwitchMaps {
    public static final int[] $SwitchMap$com$torrato$ddz$KeyMode;
    public static final int[] $SwitchMap$com$torrato$ddz$AiLevel;

    static {
        // These stores use fixed slots 0..4, so KeyMode needs at least five constants. With fewer,
        // the store throws ArrayIndexOutOfBoundsException, which these catches do not cover.
        int[] keyModeMap = new int[KeyMode.values().length];
        // Each store has its own try, so a constant missing at run time (NoSuchFieldError) only
        // leaves its own slot at 0.
        try {
            keyModeMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            KeyMode keyMode = KeyMode.KEY;
            keyModeMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            KeyMode keyMode = KeyMode.KEY;
            keyModeMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            KeyMode keyMode = KeyMode.KEY;
            keyModeMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            KeyMode keyMode = KeyMode.KEY;
            keyModeMap[4] = 5;
        } catch (NoSuchFieldError e) {}
        int[] soundStyleMap = new int[UiSoundStyle.values().length];
        try {
            soundStyleMap[UiSoundStyle.TUNED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            soundStyleMap[UiSoundStyle.HAPPY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            soundStyleMap[UiSoundStyle.CLASSIC.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // This field receives the UiSoundStyle table: TUNED 1, HAPPY 2, CLASSIC 3.
        $SwitchMap$com$torrato$ddz$KeyMode = soundStyleMap;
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
        // These are also fixed slots, so ViewMode needs at least three constants.
        int[] viewModeMap = new int[ViewMode.values().length];
        try {
            viewModeMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ViewMode viewMode = ViewMode.SIMPLE;
            viewModeMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ViewMode viewMode = ViewMode.SIMPLE;
            viewModeMap[2] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
