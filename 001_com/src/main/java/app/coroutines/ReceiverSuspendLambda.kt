/*
 * Drives a two-argument block through two resumes on a RestrictedCoroutine base: the first calls
 * block with receiver and this object as continuation, and the second returns the value it was
 * resumed with.
 */
package app.coroutines

import continuation.Continuation
import app.coroutine.internal.RestrictedCoroutine
import results.Catching

internal class ReceiverSuspendLambda(
    private val receiver: Any?,
    private val block: Function2<Any?, Continuation<Any?>, Any?>,
    completion: Continuation<Any?>
) : RestrictedCoroutine(completion) {
    /**
     * Goes 0 before block runs, 1 after it is called, 2 once its result is returned; any later
     * resume throws.
     */
    private var stateLabel: Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        when (stateLabel) {
            0 -> {
                stateLabel = 1
                Catching.throwOnFailure(result)
                return block.invoke(receiver, this)
            }
            1 -> {
                stateLabel = 2
                Catching.throwOnFailure(result)
                return result
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
    }
}
