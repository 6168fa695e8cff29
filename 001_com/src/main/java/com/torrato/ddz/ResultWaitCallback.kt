/*
 * Collects an async Outcome for a thread waiting on latch. It stores a described error, or the
 * second element of a successful Pair, then counts down so the waiter can read both refs.
 */
package com.torrato.ddz

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ResultWaitCallback(
    val latch: CountDownLatch,
    val errorRef: Ref.ObjectRef<String?>,
    val resultRef: Ref.ObjectRef<Any?>,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val value = p1 as Outcome<*>
        val error = value.exceptionOrNull()
        if (error != null) {
            errorRef.element = AccessibilityHelper.describeError(error)
        }
        if (value.isSuccess) {
            resultRef.element = (value.getOrNull() as Pair<*, *>).second
        }
        latch.countDown()
    }
}
