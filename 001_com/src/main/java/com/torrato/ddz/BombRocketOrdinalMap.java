/*
 * Builds a lookup array indexed by PType ordinal. It holds 1 for BOMB, 2 for ROCKET and 0 for
 * every other type, so a switch can separate just these two.
 */
package com.torrato.ddz;

/** 只区分炸弹与王炸的 PType switch 序号映射。 */
public abstract class BombRocketOrdinalMap {
    public static final int[] $SwitchMap$com$torrato$ddz$PType;

    static {
        int[] table = new int[PType.values().length];
        try {
            table[PType.BOMB.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            table[PType.ROCKET.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$torrato$ddz$PType = table;
    }
}
