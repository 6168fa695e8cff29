/*
 * Iterates a ByteString by index. The constructor reads size() once as the end bound, hasNext
 * compares the position ѵт against it, and next returns byteAt at that position before advancing.
 */
package com.google.protobuf;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** 按索引迭代：hasNext 比较位置；next 读取并推进；remove 抛 UOE。 */
public final class y_2 implements Iterator {

    public final ByteString ьуχ;
    public int ѵт;
    public final int еϳк;

    public y_2(ByteString source) {
        this.ьуχ = source;
        this.ѵт = 0;
        this.еϳк = source.size();
    }

    @Override
    public final boolean hasNext() {
        return ѵт < еϳк;
    }

    @Override
    public final Object next() {
        if (ѵт >= еϳк) {
            throw new NoSuchElementException();
        }
        // Post-increment reads the current byte before moving on; the result is a boxed Byte.
        return ьуχ.byteAt(ѵт++);
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
