package com.torrato.ddz

import android.media.AudioAttributes
import android.media.AudioManager

/** A volume channel speech can play on: the Android stream, its attributes usage and its name. */
enum class AudioStreamType(val streamId: Int, val usage: Int, val label: String) {
    MUSIC(AudioManager.STREAM_MUSIC, AudioAttributes.USAGE_MEDIA, "媒体音量"),
    ACCESSIBILITY(AudioManager.STREAM_ACCESSIBILITY, AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY, "无障碍音量"),
    VOICE_CALL(AudioManager.STREAM_VOICE_CALL, AudioAttributes.USAGE_VOICE_COMMUNICATION, "通话音量"),
    ALARM(AudioManager.STREAM_ALARM, AudioAttributes.USAGE_ALARM, "闹钟音量"),
}
