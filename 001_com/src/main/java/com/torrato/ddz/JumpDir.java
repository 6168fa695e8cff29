/*
 * Two jump directions; getEntries returns the list cached from values() when the class loads.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** 跳跃方向：东/南。 */
public enum JumpDir {
  EAST, SOUTH;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<JumpDir> getEntries() {
    return $ENTRIES;
  }
}
