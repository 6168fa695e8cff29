/*
 * Turns on the room's local microphone, ignoring any failure.
 */
package com.torrato.ddz

import io.livekit.android.room.Room

// 开麦：打开本地麦克风，失败时忽略异常。
suspend fun enableMicrophone(room: Room) {
    runCatching {
        room.localParticipant.setMicrophoneEnabled(true)
    }
}
