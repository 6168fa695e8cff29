/*
 * Posts DelayedTask(17, speaker) once, when progress first reaches 50 or more; the shared
 * BooleanRef, set before posting, blocks every later post.
 */
package com.torrato.ddz

import android.os.Handler
import kotlin.jvm.internal.Ref

/**
 * 进度回调：进度第一次达到 50 时，向 handler 投递一次 speaker 的后续任务。
 */
class ThresholdPoster(
    private val fired: Ref.BooleanRef,
    private val handler: Handler,
    private val speaker: Speaker
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        if (!fired.element && progress >= 50) {
            fired.element = true
            handler.post(DelayedTask(17, speaker))
        }
    }
}
