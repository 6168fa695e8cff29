package coroutines;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import callbacks.Completion;
import tasks.SuspendTask;
import uniffi.livekit_net.u43eu44c_2;

public final class SuspendContinuation extends SuspendTask {
    /**
     * invokeSuspend OR-s in 0x80000000 on every resume, making the value negative while lower bits
     * stay unchanged.
     */
    public int label;
    public Function1 block;
    public u43eu44c_2 channel;
    public Function3 onResume;
    public Object result;
    public long timeout;
    public Function2 action;
    public Function1 onCancel;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the continuation as resumed before re-entering the suspend call.
        this.label |= 0x80000000;
        // Only this continuation carries real state into the call; every other argument is zero or
        // null.
        return uniffi.livekit_net.u3f2m_2.рη(0L, null, null, null, null, null, this);
    }

    public SuspendContinuation(Completion completion) {
        super(completion);
    }
}
