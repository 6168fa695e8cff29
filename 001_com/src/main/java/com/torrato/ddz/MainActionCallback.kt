/*
 * Runs one of seven menu reactions, picked by caseIndex (0 to 5, any other value falls to the last
 * branch), each splitting on flag into a positive and a negative path. It works mostly by calling
 * back into MainActivity (speech, menu pages, selection, room panel) and the shared Feedback
 * singleton. It also schedules follow-up runnables, so some effects land after invoke has
 * returned. As a zero-argument Lambda/Function0, invoke takes no input and returns Unit on every
 * path.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

class MainActionCallback(
    @JvmField val activity: MainActivity,
    @JvmField val flag: Boolean,
    @JvmField val caseIndex: Int
) : Lambda<Any?>(0), Function0<Any?> {

    /**
     * Same fields in a different parameter order, so callers can pass flag first; both
     * constructors store identical state.
     */
    constructor(flag: Boolean, activity: MainActivity, caseIndex: Int) : this(activity, flag, caseIndex)

 /**
  * Every branch ends at the single return below, so callers only get the side effects, never a
  * value.
  */
 override fun invoke(): Any? {
        when (caseIndex) {
            0 -> {
                if (flag) {
                    activity.speak("\u8fd9\u4e00\u5c40\u4f5c\u5e9f\uff0c\u91cd\u65b0\u53d1\u724c\u3002")
                } else {
                    activity.speak("\u4e0a\u4e00\u5c40\u5df2\u7ecf\u4e2d\u65ad\uff0c\u91cd\u65b0\u53d1\u724c\u3002")
                }
                // The round is voided and the menu swapped for the room panel before the delayed
                // layout step runs.
                activity.voidCurrentRound()
                activity.menu.visibility = android.view.View.GONE
                activity.roomPanel.visibility = android.view.View.VISIBLE
                // The 700 ms delay means the LayoutRunnable fires after the spoken line has
                // started, not inside this call.
                activity.handler.postDelayed(LayoutRunnable(14, activity), 700)
            }
            1 -> {
                if (flag) {
                    activity.menuSfx("border")
                    Feedback.instance.playEdge()
                    activity.speak("\u901a\u77e5\u6743\u9650\u5df2\u7ecf\u7ed9\u4e86\u3002")
                } else {
                    // Only the not-granted path asks for the permission; the granted path just
                    // confirms with sound, vibration and speech.
                    activity.askNotifyPermission()
                }
            }
            2 -> {
                val hint = if (flag) {
                    activity.menuSfx("border")
                    Feedback.instance.playEdge()
                    "\u7cfb\u7edf\u5df2\u7ecf\u5141\u8bb8\u5b83\u5728\u540e\u53f0\u8fd0\u884c\u4e86\uff0c\u5207\u51fa\u53bb\u3001\u7184\u5c4f\u90fd\u4e0d\u4f1a\u88ab\u6e05\u6389\u3002"
                } else if (ErrorText.canRequestIgnoreBattery(activity)) {
                    // Recorded so the activity knows a battery-optimisation request went out
                    // before the hint is spoken.
                    activity.batteryAsked = true
                    "\u8fd9\u662f\u7cfb\u7edf\u5728\u95ee\u4f60\u300c\u662f\u5426\u5141\u8bb8" + "\u542c\u89c1\u7545\u73a9\u5728\u540e" + "\u53f0\u8fd0\u884c\u300d\uff0c\u70b9\u300c\u5141\u8bb8\u300d\u3002\u5141\u8bb8\u5b8c\u56de\u6765\u81ea\u52a8\u544a\u8bc9\u4f60" +
                        "\u6210\u6ca1\u6210\u3002"
                } else {
                    activity.menuSfx("error")
                    Feedback.instance.playError()
                    "\u8fd9\u53f0\u624b\u673a\u4e0d\u652f\u6301\u4e00\u952e\u5141\u8bb8\u3002\u8bf7\u70b9\u4e0b\u9762" + "\u90a3\u4e00\u9879\uff0c\u5728\u5e94\u7528\u4fe1" + "\u606f\u91cc\u628a\u7701\u7535\u7b56\u7565\u6539\u6210\u4e0d\u9650\u5236\u3002"
                }
                activity.speak(hint)
                // The keep-alive menu items are rebuilt only when flag is true, after the hint has
                // been queued for speech.
                if (flag) {
                    MainActivity.`keepAliveItems$rebuild`(activity)
                }
            }
            3 -> {
                activity.rtc.stopPlayback()
                // Reset the active speaker and run its scheduled task right away
                val current = Feedback.currentSpeaker
                // Feedback.currentSpeaker may be null, in which case only playback is stopped.
                if (current != null) {
                    current.attempts++
                    current.setVolume(1.0f)
                    current.idleSinceMs = 0L
                    // Any pending tick is removed before tick runs synchronously, so the same task
                    // is not left queued to run a second time.
                    current.handler.removeCallbacks(current.tick)
                    current.tick.run()
                }
                // Only when flag is false is an announcement made, with MenuAction2(20) queued 800
                // ms later through rtc.
                if (!flag) {
                    activity.rtc.announce("\u9000\u623f\u540e\u8981\u5ff5\u63d0\u793a \u2014\u2014" + " \u5148\u628a\u97f3\u9891\u901a\u8def\u5207\u5e72\u51c0")
                    activity.rtc.runDelayed(800, MenuAction2(20, activity))
                }
            }
            4 -> {
                if (flag) {
                    // Flag true empties the selection; flag false adds the id of every track in
                    // localTracks.
                    activity.localSel.clear()
                } else {
                    for (t in activity.localTracks) {
                        activity.localSel.add(t.id)
                    }
                }
                // The page is refreshed after the selection changes, so items show the new state,
                // and the spoken count is read from localSel.size afterwards.
                activity.menu.updatePage(activity.localTitle(), activity.localMusicItems(), false)
                activity.speak(if (flag) "\u90fd\u4e0d\u9009\u4e86\u3002" else TextFormat.TextFormatter.formatCountText(activity.localSel.size, "\u5168\u9009\u4e86 ", " \u9996\u3002"))
            }
            5 -> {
                activity.speak(if (flag) "\u4f60\u7684\u97f3\u4e50\u8fd8\u662f\u7a7a\u7684\u3002" else "\u6b63\u5728\u95ee\u670d\u52a1\u5668\u8981\u6e05\u5355\u3002")
            }
            else -> {
                // Flag true opens the room-password page; flag false gives the error sound,
                // vibration and a permission hint instead.
                if (flag) {
                    activity.menu.showPage("\u623f\u95f4\u5bc6\u7801", activity.roomLockItems(), true)
                } else {
                    AudioTrackManager.playSound(activity.speaker, "GiveError", 0.0f, 0.0f, 14)
                    Feedback.instance.playError()
                    activity.speak(Constants.permissionHint("pwd"))
                }
            }
        }
        return Unit
    }
}
