/*
 * Menu callback for a pack entry, and both modes first close the menu with onSelected(false). Mode
 * 0 announces packing and runs a TaskRunnable on a new thread. Any other mode attaches a
 * ResultCallback to the active recordSession, or plays an error sound and speaks a notice when
 * there is none.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

/** 打包菜单的回调：mode 0 转后台打包，其余给进行中的会话挂上完成回调。 */
class ExportLambda(
    val host: MenuStackView,
    val job: PackEntry,
    val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                host.let { eng ->
                    // 关面板，再转后台打包
                    eng.onSelected(false)
                    // return@let only leaves the let block, so without an app context or feedback
                    // the job is quietly not started.
                    val ctx = Feedback.appContext ?: return@let
                    val fb = Feedback.feedback ?: return@let
                    fb.enqueueBroadcast(mu3bd_2.lineToSpeak("正在打包。"), true)
                    Thread(TaskRunnable(ctx, job, fb, 13)).start()
                }
            }
            else -> {
                host.let { eng ->
                    eng.onSelected(false)
                    val st = recordSession
                    // A null recordSession leaves the job without a callback and only tells the
                    // user.
                    if (st == null) {
                        Feedback.feedback?.playSound("error")
                        Feedback.feedback?.enqueueBroadcast(mu3bd_2.lineToSpeak("刚才已经停了。"), true)
                    } else {
                        st.callback = ResultCallback(job, 0)
                        st.running = true
                    }
                }
            }
        }
    }
}
