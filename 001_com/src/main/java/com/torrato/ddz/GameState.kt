/*
 * Answers the interface's questions about the activity: whether a match may start, whether any
 * text entry is open, how a server room stands and whether activity.rtc is ready. It also sends
 * room chat through ServerLink and clears the draft only after a successful send.
 */
package com.torrato.ddz

/** 给界面用的状态查询：能否开局、是否在打字、房间状态，以及房间聊天发送。
 */
class GameState(val activity: MainActivity) {




    fun canStart(): Boolean = !activity.srvHost && activity.can("start")


    fun isTyping(): Boolean = activity.inputBar != null || activity.inlineTyping() || activity.roomTyping


    fun roomStatus(): Pair<Boolean, String> {
        val room = activity.srvRoom ?: return false to "还没进房间。"
        if (room.playing) return true to ""
        return room.getStartHint()
    }

    fun isRtcReady(): Boolean = activity.rtc.ready

    /**
     * The JvmName keeps this getter from clashing on the JVM with the isRtcReady() function above;
     * both read the same flag.
     */
    val isRtcReady: Boolean @JvmName("rtcReadyNow") get() = activity.rtc.ready

    fun sendChat(text: String) {
        // Checks run in order: length, then angle brackets, then the send. Each failure signals an
        // error and returns with the draft kept, so a 201-character line is refused before it is
        // scanned.
        if (text.length > 200) {
            activity.speaker.playSound("GiveError")
            Feedback.playError()
            activity.speak("一次最多 200 个字，这句话太长了。")
            return
        }
        // 聊天内容不允许带尖括号
        if (text.contains('<') || text.contains('>')) {
            activity.speaker.playSound("GiveError")
            Feedback.playError()
            activity.speak("这句话里有尖括号，发不出去。聊天里不能写代码。")
            return
        }
        if (!ServerLink.sendChat(text, "", "")) {
            activity.speaker.playSound("GiveError")
            Feedback.playError()
            activity.speak("还没连上服务器，这句话没发出去。")
            return
        }
        activity.roomPanel.draft = ""
        activity.roomPanel.invalidate()
        if (activity.roomTyping) activity.roomEdit?.setText("")
        Feedback.playConfirm()
        Logger.flow("服务器房间 | 我发言：$text")
    }


    fun playMenuSound(name: String) = activity.menuSfx(name)

    companion object {
        /** activity.gameState outside a server room's wait. */
        const val IDLE = 0
        /** activity.gameState while seated in a server room, waiting for the deal. */
        const val ROOM_WAIT = 1
    }
}
