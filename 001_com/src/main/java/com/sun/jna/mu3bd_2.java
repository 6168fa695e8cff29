/*
 * Function whose behaviour is fixed by the int iу: with 0 or 1 it passes the argument Class and
 * the held object, cast to Structure, to one of two Structure static methods.
 */
package com.sun.jna;

/** 按 {@link #iу} 分派到 Structure 的对应静态方法。 */
public final class mu3bd_2 implements java.util.function.Function {

    public final int iу;
    public final Object рη;

    public mu3bd_2(int kind, Object target) {
        this.iу = kind;
        this.рη = target;
    }

    @Override
    public final Object apply(Object k) {
        switch (iу) {
            case 0:
                Class c = (Class) k;
                return Structure.іx(c, (Structure) рη);
            case 1:
                Class fc = (Class) k;
                return Structure.iу(fc, (Structure) рη);
            // Any other kind casts the held object to Class, not Structure.
            default:
                return Structure.рη((Class) рη, (Class) k);
        }
    }
}
