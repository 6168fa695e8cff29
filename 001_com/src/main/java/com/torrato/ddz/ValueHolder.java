/*
 * Immutable holder of one int, set in the constructor.
 */
package com.torrato.ddz;

/** 持有一个整数值。 */
public final class ValueHolder extends AppHelpersKt {
    public final int value;

    public ValueHolder(int v) {
        value = v;
    }
}
