/*
 * Routes two-argument results back into MainActivity, and the mode fixed at construction picks the
 * handling. Each branch casts the arguments to the types it expects, so a caller must pass the
 * pair that matches its mode or the cast throws. The branches handle a talk start result, a voice
 * library switch, showing or replacing a menu page, and a sound-share mode change. Any other mode
 * passes a save to pushTaoyuanSave.
 */
package com.torrato.ddz


class MainActivityCallback2(
    val mode: Int,
    val activity: MainActivity
) : Function2<Any?, Any?, Unit> {
    override fun invoke(first: Any?, second: Any?) {
        when (mode) {
            0 -> {
                val ok = first as Boolean
                val err = second as String
                // On failure, talk is turned off and the error is reported by sound, haptics and
                // speech. On success while talk is already off, recording stops instead of the
                // ticker starting.
                if (!ok) {
                    activity.dmTalkOn = false
                    activity.speaker.playSound("GiveError")
                    Haptics.playError()
                    activity.speak(err)
                } else if (!activity.dmTalkOn) {
                    activity.voiceRec.stopRecording(false) { f, e -> LogCallback.chunkCallbackA(f, e) }
                } else {
                    activity.startTalkTicker()
                }
            }
            1 -> {
                val ok = first as Boolean
                val errorResult = second as String
                // On failure, the error text and a note that the previous voice library is back
                // are queued together as one broadcast.
                if (!ok) {
                    activity.speaker.playSound("error")
                    activity.speaker.enqueueBroadcast(
                        listOf(
                            TextPayload(errorResult),
                            TextPayload("已经退回上一个语音库。")
                        ),
                        true
                    )
                } else {
                    activity.speaker.enqueueBroadcast(
                        listOf(
                            TextPayload("已经切换到${resolveVoiceLabel(activity)}。"),
                            TextPayload(
                                "当前音色${activity.speaker.getAudioConfig()}，语速${AppSettings.rateLabel(AppSettings.getRate())}。"
                            )
                        ),
                        true
                    )
                }
            }
            2 -> {
                val title = first as String
                val list = second as List<MenuItem>
                activity.menu.showPage(title, list)
            }
            3 -> {
                val title = first as String
                val list = second as List<MenuItem>
                activity.menu.replacePage(title, list, false, false, false, false, false, true)
            }
            4 -> {
                val ok = first as Boolean
                val mode = second as String
                // Inside this branch, mode is the string argument and shadows the constructor's
                // mode. For example, "sys" maps to 系统内录, and anything other than "sys" or "mix"
                // maps to 麦克风.
                val usesShareMode = if (mode == "sys") "系统内录"
                    else if (mode == "mix") "混合（麦克风加内录）"
                    else "麦克风"
                // A successful switch to "mic" says nothing.
                if (ok && mode != "mic") {
                    activity.speak("发出去的声音已切换为${usesShareMode}。")
                } else if (!ok) {
                    activity.speak("没有授权共享系统声音，音源保持原样。")
                }
            }
            else -> {
                val message = first as String
                val result = second as String
                activity.pushTaoyuanSave(message, result)
            }
        }
    }
}
