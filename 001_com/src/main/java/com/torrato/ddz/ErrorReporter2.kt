package com.torrato.ddz

/** MultiTaskRunnable's and P2pActionLambda's name for ErrorReporter's runCatching failure value. */
object ErrorReporter2 {
    object Catching {
        @JvmStatic fun report(t: Throwable): Any = ErrorReporter.Catching.report(t)
    }
}
