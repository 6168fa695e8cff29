package com.torrato.ddz

/**
 * 讲话结束回调：只有代数 [generation] 和 [token] 都还是当前的才生效——
 * 清掉 speaker 的完成回调、撤下超时任务 [timeoutTask]，再把 [onDone] 投递到主线程。
 */
internal class SpeakerResetLambda(
  private val generation: Int, private val activity: MainActivity,
  private val token: Int, private val timeoutTask: SpeakerWatchdog,
  private val onDone: Runnable,
) : () -> Unit {
  override fun invoke() {
    // A stale generation skips everything, so neither completion nor the timeout task is touched.
    if (generation != activity.gen) return
    if (token != activity.stepToken) return          // 旧一步的回调迟到，忽略
    activity.speaker.completion = null
    activity.handler.removeCallbacks(timeoutTask)
    // onDone is posted through PauseTask, not run inline.
    activity.handler.post(PauseTask(8, onDone))
  }
}
