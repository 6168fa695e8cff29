package com.torrato.ddz;

/**
 * Only slot 4 is filled, with case 1. Every other screen stays 0, which a switch over this table
 * treats as no match.
 */
public abstract class SwitchMap {
        public static final int[] $SwitchMap$AppNavigator$Screen;

        static {
                int[] map = new int[AppNavigator.Screen.values().length];
                try {
                        AppNavigator.Screen screen = AppNavigator.Screen.HOME;
                        map[4] = 1;
                } catch (NoSuchFieldError e) {}
                $SwitchMap$AppNavigator$Screen = map;
        }
}
