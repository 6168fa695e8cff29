/*
 * When invoked from any thread, posts showDiagnosticMessage with the stored tag, message and code
 * to the main handler.
 */
package com.torrato.ddz

// Hands the result over to the main-thread handler.
class HandlerPostLambda(
    private val what: Int, private val target: SessionState,
    private val handlerHolder: AudioTrackManager,
    private val tag: String, private val message: String,
) : (Boolean) -> Unit {
    override fun invoke(handled: Boolean) {
        handlerHolder.mainHandler.post {
            target.showDiagnosticMessage(tag, handled, message, what)
        }
    }

}
