package collections;

import java.util.Iterator;

public interface Traversable {
    /**
     * Each call may return a fresh iterator over the elements.
     */
    Iterator iterator();
}
