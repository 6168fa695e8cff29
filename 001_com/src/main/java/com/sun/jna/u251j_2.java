/*
 * Function that casts its argument to Class and forwards it to Structure.FFIType.γ.
 */
package com.sun.jna;

public final class u251j_2 implements java.util.function.Function {

    @Override
    public final Object apply(Object t) {
        return Structure.FFIType.γ((Class) t);
    }
}
