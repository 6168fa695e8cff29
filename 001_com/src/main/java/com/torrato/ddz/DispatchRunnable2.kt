package com.torrato.ddz

import context.ErrorHandling
import coroutines.Callback
import coroutines.CoroutineLauncher
import coroutines.Holder
import dispatch.P2pTaskFactory
import scheduling.TaskQueue

class DispatchRunnable2(
    val kind: Int,
    var target: Any?,
    val argument: Any?
) : Runnable {

    /**
     * Kind 3 falls to the else branch: target is the first task to run, and argument is its queue.
     */
    constructor(queue: TaskQueue, runnable: Runnable) : this(3, runnable, queue)

    override fun run() {
        when (kind) {
            1 -> {
                val c = argument as Callback
                c.resume(target as Holder, Unit)
            }
            2 -> {
                val r = target as Callback
                r.resume(argument as P2pTaskFactory, Unit)
            }
            0 -> {
                val activity = target as MainActivity
                if (!activity.dlRunning || activity.isFinishing) return
                val pf = argument as UpdateInfo
                val p = activity.dlPct
                GameLog.update("下载进度播报（每 5 秒）" + p + "%")
                activity.speak(activity.downloadProgressLine(pf, p, activity.dlFirstLine))
                activity.dlFirstLine = false
                // Reposts itself; the chain stops at the first run that finds the download stopped
                // or the activity finishing.
                activity.handler.postDelayed(this, activity.PROGRESS_EVERY_MS)
            }
            else -> {
                // 连续执行队列中的任务；每执行 16 个后若需要让出，则重新派发自身
                val mq = argument as TaskQueue
                var n = 0
                while (true) {
                    // A failing task is logged and the drain goes on with the next one.
                    runCatching { (target as Runnable).run() }
                        .onFailure { CoroutineLauncher.logError(ErrorHandling.instance, it) }
                    target = mq.poll() ?: break
                    // Yielding is checked only from the 16th task onward, then after every task.
                    if (++n < 16) continue
                    if (!mq.holder.shouldYield()) continue
                    mq.holder.reschedule(mq, this)
                    return
                }
            }
        }
    }
}
