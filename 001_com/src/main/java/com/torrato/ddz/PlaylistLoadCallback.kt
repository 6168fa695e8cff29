/*
 * Reports the Result of uploading a FileBlob by playing an error or confirm sound with matching
 * haptics and then speaking a message. Mode 0 expects a Triple on success: its first value is the
 * new BgmState, which is applied to the activity, and its third value says whether the item was
 * also saved to my music. Any other mode expects the saved MyTrack list, stores it in AppConfig
 * and then calls refreshIfOn for 我的音乐 on both outcomes. In both modes a failure is described with
 * AccessibilityHelper.describe.
 */
package com.torrato.ddz

class PlaylistLoadCallback(private val activity: MainActivity, private val item: FileBlob, private val mode: Int) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) { when (mode) {
            0 -> run<Unit> {
                val r = p1 as Result<*>
                val e = r.exceptionOrNull()
                val speech = when {
                    e != null -> {
                        activity.speaker.playSound("GiveError")
                        Haptics.playError()
                        "没传上去，${AccessibilityHelper.describe(e)}"
                    }

                    else -> {
                        val t =
                            r.getOrNull() as Triple<BgmState, Int, Int>
                        val off = t.first
                        val addOk = t.third
                        activity.applyBgm(off)
                        activity.speaker.playSound("enter")
                        Haptics.playConfirm()
                        // Any third value above zero, for example 1, adds the "also saved to my
                        // music" clause. A value of 0 leaves it out.
                        val hint = if (addOk > 0) "，也存进我的音乐了" else ""
                        "《${item.name}》加进歌单了，现在 ${off.playlist.size} 首$hint。"
                    }
                }
                activity.speak(speech)
            }

            else -> run<Unit> {
                val r = p1 as Result<*>
                val e = r.exceptionOrNull()
                val speech = when {
                    e != null -> {
                        // AppConfig.label is cleared on both the failure path and the success path
                        // of this mode.
                        AppConfig.label = ""
                        activity.speaker.playSound("GiveError")
                        Haptics.playError()
                        "没传上去，${AccessibilityHelper.describe(e)}"
                    }

                    else -> {
                        // This is an unchecked cast. The list's size becomes the count that is
                        // spoken.
                        val songs =
                            r.getOrNull() as List<MyTrack>
                        AppConfig.pendingList = songs
                        AppConfig.debugEnabled = true
                        AppConfig.label = ""
                        activity.speaker.playSound("enter")
                        Haptics.playConfirm()
                        "《${item.name}》存好了，现在 ${songs.size} 首。"
                    }
                }
                activity.speak(speech)
                // This runs after either outcome, once the message has been queued.
                activity.refreshIfOn("我的音乐")
            }
        }}
}
