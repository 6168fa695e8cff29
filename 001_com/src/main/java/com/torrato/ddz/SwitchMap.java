package com.torrato.ddz;

/**
 * Only slot 4 is filled, with case 1. Every other screen stays 0, which a switch over this table
 * treats as no match.
 * The table's enum (first constant HOME) is TaoyuanGame.Sc, the tree's only enum of that shape (guessed join).
 */
public abstract class SwitchMap {
        public static final int[] $SwitchMap$AppNavigator$Screen;

        static {
                int[] map = new int[TaoyuanGame.Sc.values().length];
                try {
                        TaoyuanGame.Sc screen = TaoyuanGame.Sc.HOME;
                        map[4] = 1;
                } catch (NoSuchFieldError e) {}
                $SwitchMap$AppNavigator$Screen = map;
        }
}
