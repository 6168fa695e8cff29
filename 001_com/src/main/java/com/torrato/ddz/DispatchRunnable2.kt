/*
 * Runnable that, for any kind reaching the else branch, speaks the download percentage of a
 * MainActivity and reposts itself on that activity's handler.
 */
package com.torrato.ddz

class DispatchRunnable2(
    val kind: Int,
    var target: Any?,
    val argument: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            // (kinds 1-3: kotlinx.coroutines' dispatcher internals merged in by R8, no caller in the app; dropped)
            else -> {
                val activity = target as MainActivity
                // The loop ends only by not reposting: once dlRunning is false or the activity is
                // finishing, no further delay is scheduled.
                if (!activity.dlRunning || activity.isFinishing) return
                val pf = argument as UpdateInfo
                val p = activity.dlPct
                GameLog.update("下载进度播报（每 5 秒）" + p + "%")
                activity.speak(activity.downloadProgressLine(pf, p, activity.dlFirstLine))
                activity.dlFirstLine = false
                // Reposting the same instance keeps target and argument, so each tick reads dlPct
                // afresh but reuses the one UpdateInfo.
                activity.handler.postDelayed(this, activity.PROGRESS_EVERY_MS)
            }
        }
    }
}
