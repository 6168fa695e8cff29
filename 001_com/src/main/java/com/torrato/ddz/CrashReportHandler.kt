package com.torrato.ddz

import android.content.Context

// Writes uncaught throwables to the crash log, then forwards them to the
// previously installed handler.
internal class CrashReportHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
    private val context: Context,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // A failure while writing the log is swallowed so that forwarding still happens.
        // Forwarding comes after writing, so the log is written first.
        runCatching { writeCrashLog(context, thread, throwable) }
        previousHandler?.uncaughtException(thread, throwable)
    }
}
