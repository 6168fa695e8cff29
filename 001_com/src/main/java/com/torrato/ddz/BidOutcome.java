/*
 * Three possible results of a bid; getEntries returns the list cached from values() when the class
 * loads, in declaration order.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** 叫分后的结果：继续叫分 / 地主已定 / 需重发。 */
public enum BidOutcome {
    /** 继续叫分。 */
    CONTINUE,
    /** 地主已定。 */
    LANDLORD_SET,
    /** 需重发。 */
    REDEAL;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<BidOutcome> getEntries() {
        return $ENTRIES;
    }
}
