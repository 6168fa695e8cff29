package lockfree;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import sync.AtomicAccess;

/**
 * Holds one reflective field updater per field, so callers can update those fields atomically
 * without each object carrying its own atomic wrapper.
 */
public final class AtomicUpdaters extends AtomicAccess {
    public final AtomicReferenceFieldUpdater thread;
    public final AtomicReferenceFieldUpdater next;
    public final AtomicReferenceFieldUpdater head;
    public final AtomicReferenceFieldUpdater state;
    public final AtomicReferenceFieldUpdater value;

    public AtomicUpdaters(
            AtomicReferenceFieldUpdater thread,
            AtomicReferenceFieldUpdater next,
            AtomicReferenceFieldUpdater head,
            AtomicReferenceFieldUpdater state,
            AtomicReferenceFieldUpdater value) {
        this.thread = thread;
        this.next = next;
        this.head = head;
        this.state = state;
        this.value = value;
    }

    @Override
    public final void lazySetNext(Node thisRef, Node node) {
        // lazySet is an ordered store without a full fence, so other threads may see the new link
        // slightly later than a volatile write.
        this.next.lazySet(thisRef, node);
    }

    @Override
    public final void setThread(Node thisRef, Thread thread) {
        // Same ordered, delayed-visibility store as lazySetNext; readers must tolerate briefly
        // seeing the old thread.
        this.thread.lazySet(thisRef, thread);
    }

    @Override
    public final boolean compareAndSetTail(ActionCallback thisRef, Node nodeOld, Node nodeNew) {
        // Works on the field behind the head updater.
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = this.head;
        // Retry while the field still holds the expected value.
        do {
            if (atomicReferenceFieldUpdater.compareAndSet(thisRef, nodeOld, nodeNew)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(thisRef) == nodeOld);
        return false;
    }

    @Override
    public final boolean compareAndByteResumeOld(ActionCallback thisRef, Operation expected) {
        // Replaces the expected operation with the DONE marker.
        Operation require = Operation.DONE;
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = this.state;
        do {
            if (atomicReferenceFieldUpdater.compareAndSet(thisRef, expected, require)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(thisRef) == expected);
        return false;
    }

    @Override
    public final boolean compareAndSetElement(ActionCallback thisRef, Object nodeOld, Object nodeNew) {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = this.value;
        do {
            if (atomicReferenceFieldUpdater.compareAndSet(thisRef, nodeOld, nodeNew)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(thisRef) == nodeOld);
        return false;
    }
}
