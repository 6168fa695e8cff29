/*
 * Four game phases with no data; getEntries returns the cached list, and SwitchMaps assigns switch
 * indices to BIDDING and PLAYING.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** 游戏阶段。 */
public enum Phase {
    IDLE, BIDDING, PLAYING, SETTLED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<Phase> getEntries() {
        return $ENTRIES;
    }
}
