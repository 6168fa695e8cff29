/*
 * Four jump phases in declaration order; getEntries returns the list cached from values() when the
 * class loads.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 跳一跳的阶段。
 */
public enum JumpPhase {
  READY, CHARGING, FLYING, OVER;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<JumpPhase> getEntries() {
    return $ENTRIES;
  }
}
