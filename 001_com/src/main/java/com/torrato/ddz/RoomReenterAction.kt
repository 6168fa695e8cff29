package com.torrato.ddz

import kotlin.jvm.internal.Ref

/** Runs once: resumes an interrupted round if possible, otherwise shows the room. A host whose
 * round can no longer resume voids it first. */
class RoomReenterAction(private val activity: MainActivity,
                        private val handled: Ref.BooleanRef) : () -> Unit {
    override operator fun invoke() {
        // Repeat invocations do nothing, so the round is voided and the panel shown at most once.
        if (handled.element) return
        handled.element = true
        val r = activity.srvRoom
        val wasPlaying = r != null && r.playing
        val resumed = wasPlaying && activity.roundResumable()
        activity.syncGamePack()
        // Only the host voids the round. Other seats fall through to the room panel.
        if (wasPlaying && !resumed && activity.srvHost) {
            activity.voidCurrentRound()
            activity.roomEntryNote = "上一局已经中断了，想玩就再来一局。"
            Logger.flow("房间 | 房主重进房间，上一局已中断，房间恢复空闲")
        }
        if (resumed) {
            activity.resumeTable()
        } else if (!activity.checkRoomGesture()) {
            activity.showRoomPanel()
        }
    }
}
