/*
 * Performs one room background-music action chosen by kind, reading state from
 * activity.srvRoom?.bgm and falling back to the constructor's bgmState. Kinds 0, 3 and 6 return
 * labels: the mode, playing or paused, and the volume with a percent sign. Kinds 1 and 4 send a
 * bgmOp, and 2 and 5 hand a new kind-1 or kind-4 action to bgmDo. Any other kind, such as 7,
 * speaks the state's speech text.
 */
package com.torrato.ddz

class RoomBgmAction(
    private val activity: MainActivity,
    private val bgmState: BgmState,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> {
            val state = activity.srvRoom?.bgm ?: bgmState
            BgmList.modeLabel(state.mode)
        }
        1 -> {
            // The next mode comes from the same state that kind 0 reads.
            val state = activity.srvRoom?.bgm ?: bgmState
            activity.bgmOp("mode", state.nextMode(), PatternComparator.onModeSet)
            Unit
        }
        2 -> { activity.bgmDo(action = RoomBgmAction(activity, bgmState, 1)); Unit }
        3 -> {
            val state = activity.srvRoom?.bgm ?: bgmState
            if (state.isPlaying) "正在放" else "暂停中"
        }
        4 -> {
            val state = activity.srvRoom?.bgm ?: bgmState
            activity.bgmOp(if (state.isPlaying) "pause" else "play", onResult = PatternComparator.onPlayToggled)
            Unit
        }
        5 -> { activity.bgmDo(action = RoomBgmAction(activity, bgmState, 4)); Unit }
        6 -> {
            val state = activity.srvRoom?.bgm ?: bgmState
            "${state.volume}%"
        }
        else -> {
            val state = activity.srvRoom?.bgm ?: bgmState
            activity.speak(state.speechText())
            Unit
        }
    }
}
