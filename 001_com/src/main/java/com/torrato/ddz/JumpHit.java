/*
 * Six jump ratings in declaration order; getEntries returns the list cached from values(), and
 * ordinals follow that order.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** 本跳评级。 */
public enum JumpHit {
  PERFECT, NEAR, OK, EDGE, BRINK, MISS;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<JumpHit> getEntries() {
    return $ENTRIES;
  }
}
