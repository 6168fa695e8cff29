/*
 * Three phases in declaration order; getEntries returns the list cached from values() when the
 * class loads.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** 阶段：进行中 / 庄家 / 结算。 */
public enum BjPhase {
    /** 进行中。 */
    PLAYING,
    /** 庄家阶段。 */
    DEALER,
    /** 结算阶段。 */
    SETTLE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<BjPhase> getEntries() {
        return $ENTRIES;
    }
}
