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

/**
 * Small jobs posted to a handler or run on their own thread, picked by [kind]:
 * 1 syncs the account's own avatar from the server, then runs the callback on the main thread (Callback2 16);
 * 2 retries a room join once after a network failure, with no further retry (RoomJoinCallback);
 * 13 packs a recorded voice into a zip in the cache folder and hands it to the share step (ExportLambda).
 */
class TaskRunnable(private val a: Any?, private val b: Any?, private val c: Any?, private val kind: Int) : Runnable {
    constructor(kind: Int, callback: Function0<*>?) : this(callback, null, null, kind)

    override fun run() {
        when (kind) {
            1 -> DispatchRunnable(1, a as Function0<*>?).run()
            2 -> {
                val activity = a as MainActivity
                val roomId = b as String
                ApiClient.runAsync(ApiCall(6, roomId, AppSettings.getRoomPassword(roomId)), RoomJoinCallback(activity, roomId, c as String, false))
            }
            13 -> {
                val ctx = a as android.content.Context
                val entry = b as PackEntry
                val zip = runCatching {
                    val out = java.io.File(ctx.cacheDir, "voice-" + entry.dir.name + ".zip")
                    java.util.zip.ZipOutputStream(out.outputStream().buffered()).use { zos ->
                        entry.dir.walkTopDown().filter { it.isFile }.forEach { f ->
                            zos.putNextEntry(java.util.zip.ZipEntry(f.relativeTo(entry.dir).invariantSeparatorsPath))
                            f.inputStream().use { it.copyTo(zos) }
                            zos.closeEntry()
                        }
                    }
                    out
                }.onFailure { GameLog.error("我的声音 | 打包失败：${it.message}") }.getOrNull()
                Feedback.mainHandler.post { ActionLambda4(7, zip, c, ctx, entry).invoke() }
            }
        }
    }
}

/** Callback2 16's follow-up after the avatar sync: MenuActionLambda 6 redraws, and the account page if it shows. */
typealias Callback5 = MenuActionLambda
