/*
 * Three computer skill levels, each with a Chinese display name returned by getCn.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 电脑水平：新手 → 普通 → 高手。
 */
public enum AiLevel {
    /** 电脑水平：新手。 */
    EASY("新手"),
    /** 电脑水平：普通。 */
    NORMAL("普通"),
    /** 电脑水平：高手。 */
    HARD("高手");

    /**
     * Built once from values(), so getEntries returns the same list on each call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /** 中文展示名。 */
    private final String cn;

    AiLevel(String cn) {
        this.cn = cn;
    }

    public static EnumEntries<AiLevel> getEntries() {
        return $ENTRIES;
    }

    public final String getCn() {
        return cn;
    }
}
