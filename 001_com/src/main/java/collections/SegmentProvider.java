package collections;

public interface SegmentProvider extends Traversable {
    /**
     * Looks up the segment for the given index.
     */
    Traversable segmentAt(int index);

    Traversable nextSegment();
}
