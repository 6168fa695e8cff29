package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

import text.TextFormatter

/**
 * Completion handler for a room join. Success enters the room. Failure clears the server room
 * state, then branches on the ApiException error code.
 */
class RoomJoinCallback(
    val activity: MainActivity,
    val roomId: String,
    val roomName: String,
    val allowRetry: Boolean
) : (Result<*>) -> Unit {
    override fun invoke(result: Result<*>) {
        val error = result.exceptionOrNull()
        if (error == null) {
            val joined = result.getOrNull() as RoomInfo
            GameLog.flow(TextFormatter.startBuilder("服务器房间 | 已加入「", joined.roomName, "」(")
                .append(joined.roomId).append(')').toString())
            if (activity.autoRejoin) {
                activity.autoRejoin = false
                GameLog.flow("进房 | 自动回到了上次那间房（用户第 4 条）")
            }
            activity.enterSrvRoom(joined.roomId, false)
            return
        }
        val apiError = error as? ApiException
        val code = apiError?.errorCode ?: ""
        activity.srvRoomId = ""
        activity.srvRoom = null
        // A failed automatic rejoin forgets the saved last room and stays in the lobby, with no
        // password prompt or retry.
        if (activity.autoRejoin) {
            activity.autoRejoin = false
            AppSettings.sp.edit().remove("lastRoomId").remove("lastRoomName").apply()
            mu3bd_2.m("进房 | 自动回房没成（", ErrorText.describe(error), "），清掉那笔账、留在大厅", GameLog)
            return
        }
        if (code == "ROOM_LOCKED" || code == "BAD_PWD") {
            // A rejected stored password is dropped so the prompt starts empty. The last argument
            // marks the wrong-password case.
            if (code == "BAD_PWD") AppSettings.removeRoomPassword(roomId)
            activity.askRoomPwd(roomId, roomName, code == "BAD_PWD")
            return
        }
        // Network failures retry only when allowRetry is set, after 1200 ms.
        if (code == "NET" && allowRetry) {
            mu3bd_2.m("进房 | 网络原因没进去（", ErrorText.describe(error), "），1.2 秒后自动再试一次", GameLog)
            activity.speak("网络不稳，正在再试一次。")
            activity.handler.postDelayed(TaskRunnable(activity, roomId, roomName, 2), 1200L)
            return
        }
        activity.speaker.playSound("GiveError")
        Feedback.playError()
        activity.speak(TextFormatter.concatPair("进不去：", ErrorText.describe(error)))
    }
}
