/*
 * Fills an array indexed by PType ordinal with case numbers 1 to 15 for the fifteen listed types,
 * in listed order. A switch on a PType reads table[type.ordinal()], so PLANE, for example, maps to
 * 10. Any slot not assigned stays 0 and matches no case.
 */
package com.torrato.ddz;

/** PType 取值到 switch 分支序号的映射。 */
public abstract class PTypeOrdinalMap {
    public static final int[] $SwitchMap$com$torrato$ddz$PType;

    static {
        // Sized by the current number of PType constants, so every ordinal has a slot.
        int[] table = new int[PType.values().length];
        try {
            // Each assignment has its own try. If a constant cannot be resolved at run time,
            // NoSuchFieldError leaves only that slot at 0 and the remaining slots are still
            // filled.
            table[PType.SINGLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.PAIR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.THREE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.THREE_ONE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.THREE_TWO.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.FOUR_TWO_ONE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.FOUR_TWO_PAIR.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.STRAIGHT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.PAIR_STRAIGHT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.PLANE.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.PLANE_ONE.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.PLANE_TWO.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.BOMB.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.ROCKET.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.NONE.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$torrato$ddz$PType = table;
    }
}
