package collections;

import java.util.Iterator;

import kotlin.collections.EmptyIterator;

/**
 * Stateless empty sequence; safe to share because nothing in it changes.
 */
public final class EmptyCollection implements Traversable, SegmentProvider {
    public static final EmptyCollection INSTANCE = new EmptyCollection();

    @Override
    public final Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }

    @Override
    public final Traversable segmentAt(int index) {
        // Any index, negative or past the end, yields this same empty instance.
        return INSTANCE;
    }

    @Override
    public final Traversable nextSegment() {
        // Never ends: the next segment is always this instance again, so loops must stop on an
        // empty iterator.
        return INSTANCE;
    }
}
