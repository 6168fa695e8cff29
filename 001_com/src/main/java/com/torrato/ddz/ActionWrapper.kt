package com.torrato.ddz

/**
 * Deferred room-reward lines, run through the rtc queue. Kind 3: the reward settled when leaving a
 * hung room ([CountRecord]: minutes, points).
 */
class ActionWrapper(val kind: Int, val activity: MainActivity, val payload: Any?) : () -> Unit {
    override fun invoke() {
        when (kind) {
            3 -> {
                val st = payload as CountRecord
                activity.speak("这次房间奖励 " + st.firstValue + " 分钟，加了 " + st.secondValue + " 分。")
            }
        }
    }
}
