package com.torrato.ddz;

/**
 * Lookup tables from enum constants to dense case numbers starting at 1. A slot left at 0 means
 * that constant has no case.
 * KeyMode is SoundCategory (KEY first, five constants) and ViewMode is AppSettings.ReadMode (SIMPLE
 * first, three constants): the tree's enums of those shapes (guessed join).
 */
public abstract class UiSoundStyleSwitchMaps {
    public static final int[] $SwitchMap$com$torrato$ddz$KeyMode;
    public static final int[] $SwitchMap$com$torrato$ddz$AiLevel;

    static {
        // These stores use fixed slots 0..4, so KeyMode (SoundCategory) needs at least five constants. With fewer,
        // the store throws ArrayIndexOutOfBoundsException, which these catches do not cover.
        int[] keyModeMap = new int[SoundCategory.values().length];
        // Each store has its own try, so a constant missing at run time (NoSuchFieldError) only
        // leaves its own slot at 0.
        try {
            keyModeMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SoundCategory keyMode = SoundCategory.KEY;
            keyModeMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            SoundCategory keyMode = SoundCategory.KEY;
            keyModeMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            SoundCategory keyMode = SoundCategory.KEY;
            keyModeMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            SoundCategory keyMode = SoundCategory.KEY;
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
        // These are also fixed slots, so ViewMode (AppSettings.ReadMode) needs at least three constants.
        int[] viewModeMap = new int[AppSettings.ReadMode.values().length];
        try {
            viewModeMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AppSettings.ReadMode viewMode = AppSettings.ReadMode.SIMPLE;
            viewModeMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            AppSettings.ReadMode viewMode = AppSettings.ReadMode.SIMPLE;
            viewModeMap[2] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
