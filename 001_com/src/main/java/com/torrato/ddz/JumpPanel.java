/*
 * Four panel states with no data; getEntries returns the list cached from values() when the class
 * loads.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum JumpPanel {
  NONE, SOLO_OVER, WAIT, FINAL;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<JumpPanel> getEntries() {
    return $ENTRIES;
  }
}
