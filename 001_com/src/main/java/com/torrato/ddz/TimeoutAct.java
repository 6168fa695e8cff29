/*
 * Four timeout actions; getEntries returns the list cached from values() when the class loads.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** 超时动作：过牌/出最小/叫分/不管。 */
public enum TimeoutAct {
  PASS, PLAY_MIN, BID, NOTHING;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<TimeoutAct> getEntries() {
    return $ENTRIES;
  }
}
