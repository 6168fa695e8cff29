package com.torrato.ddz

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ResultWaitCallback(
    val latch: CountDownLatch,
    val errorRef: Ref.ObjectRef<String?>,
    val resultRef: Ref.ObjectRef<Any?>,
) : (Any?) -> Unit {
    /**
     * The latch is always counted down, even on failure, so a waiting thread never hangs; the
     * result's second element is kept.
     */
    override fun invoke(p1: Any?) {
        val value = (p1 as Outcome.Result).value
        val error = Outcome.Result.exceptionOrNull(value)
        if (error != null) {
            errorRef.element = AccessibilityHelper.describeError(error)
        }
        if (value !is Outcome.Failure) {
            resultRef.element = (value as Pair<*, *>).second
        }
        latch.countDown()
    }
}
