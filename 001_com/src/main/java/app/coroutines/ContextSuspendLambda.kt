/*
 * Runs a stored two-argument block as a resumable state machine with two live steps: the first
 * resume invokes block with receiver and this object as its continuation, and the next resume
 * hands back the value it was resumed with.
 */
package app.coroutines

import continuation.Continuation
import continuation.ReplyTarget
import coroutinebase.Operation
import results.Catching

internal class ContextSuspendLambda(
    completion: Continuation<Any?>,
    target: ReplyTarget,
    private val block: Function2<Any?, Continuation<Any?>, Any?>,
    private val receiver: Any?
) : Operation(completion, target) {
    /**
     * Moves from 0 (block not yet called) to 1 (waiting for the block's resume) to 2 (finished); a
     * third call throws.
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
