package collections;

import callbacks.Completion;

public abstract class Dispatcher {
    /**
     * Receives the current value together with the completion to continue with.
     */
    public abstract void resume(Object current, Completion next);
}
