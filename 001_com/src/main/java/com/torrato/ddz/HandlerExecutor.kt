package com.torrato.ddz

import android.os.Handler
import java.util.concurrent.Executor

/** Executor that posts commands to the handler of [target]; [kind] selects the target's type. */
class HandlerExecutor(
    val kind: Int,
    val target: Any,
) : Executor {
    override fun execute(cmd: Runnable) {
        // kind must match the target's type. A mismatch throws ClassCastException on the first
        // execute, not at construction.
        when (kind) {
            0 -> (target as AudioRouteController).mainHandler.post(cmd)
            1 -> (target as Handler).post(cmd)
            // The handler holder is the speaker (HandlerPostLambda posts through it the same way).
            else -> (target as AudioTrackManager).mainHandler.post(cmd)
        }
    }
}
