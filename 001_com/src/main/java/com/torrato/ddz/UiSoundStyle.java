/*
 * Three sound styles with Chinese display names; next steps through them in declaration order.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** 界面音效风格。 */
public enum UiSoundStyle {
    TUNED("精调"),
    CLASSIC("参考软件原声"),
    HAPPY("欢乐牌桌");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String cn;

    UiSoundStyle(String cn) {
        this.cn = cn;
    }

    public static EnumEntries<UiSoundStyle> getEntries() {
        return $ENTRIES;
    }

    public final String getCn() {
        return cn;
    }

    /** 循环切到下一种风格。 */
    public final UiSoundStyle next() {
        EnumEntries<UiSoundStyle> all = getEntries();
        // The modulo wraps the last style to the first: HAPPY (ordinal 2) gives (2+1)%3 = 0, which
        // is TUNED.
        return all.get((ordinal() + 1) % all.size());
    }
}
