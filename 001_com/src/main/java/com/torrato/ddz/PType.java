/*
 * Card combination types, each holding a Chinese display name returned by getCn, with NONE marking
 * an invalid combination. getEntries returns the constant list cached from values(), so list order
 * and ordinal() follow the declaration order, and reordering the constants changes both.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 牌型。
 */
public enum PType {
    /** 无效牌型。 */
    NONE("无效牌型"),
    /** 单张。 */
    SINGLE("单张"),
    /** 对子。 */
    PAIR("对子"),
    /** 三张。 */
    THREE("三张"),
    THREE_ONE("三带一"),
    THREE_TWO("三带二"),
    FOUR_TWO_ONE("四带二"),
    /** 四带两对。 */
    FOUR_TWO_PAIR("四带两对"),
    STRAIGHT("顺子"),
    /** 连对。 */
    PAIR_STRAIGHT("连对"),
    PLANE("飞机"),
    PLANE_ONE("飞机带单"),
    PLANE_TWO("飞机带对"),
    BOMB("炸弹"),
    ROCKET("王炸");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /** 中文展示名。 */
    private final String cn;

    PType(String cn) {
        this.cn = cn;
    }

    public static EnumEntries<PType> getEntries() {
        return $ENTRIES;
    }

    public final String getCn() {
        return cn;
    }
}
