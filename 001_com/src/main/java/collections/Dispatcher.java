package collections;

import kotlin.coroutines.Continuation;

public abstract class Dispatcher {
    /**
     * Receives the current value together with the completion to continue with.
     */
    public abstract void resume(Object current, Continuation next);
}
