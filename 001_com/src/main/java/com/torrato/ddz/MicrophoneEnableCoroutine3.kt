/*
 * Extension that turns on the room's local microphone and swallows any exception from that call.
 */
package com.torrato.ddz

import io.livekit.android.room.Room

// 打开本地麦克风，失败时忽略
internal suspend fun Room.enableMicrophone() {
    runCatching { localParticipant.setMicrophoneEnabled(true) }
}
