package com.torrato.ddz

/** Takes a throwable that has nowhere else to go (ForwardingFunction kind 3 reports through it). */
fun interface ErrorHandler {
    fun report(e: Throwable?)

    companion object {
        /** Used where the log itself failed (Logger.write's logcat call), so it goes to stderr. */
        fun handle(e: Throwable) {
            System.err.println("DDZ | 日志写不出去：${e.javaClass.simpleName}: ${e.message}")
        }
    }
}

/** The handler form ForwardingFunction wraps as its kind 3. */
typealias ErrorHandlerNode = ErrorHandler
