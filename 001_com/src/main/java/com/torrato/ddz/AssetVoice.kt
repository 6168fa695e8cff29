package com.torrato.ddz

import android.content.Context

/** The speaker and app context as PlayerList reaches them (the same handles Haptics keeps). */
object AssetVoice {
    val instance: AudioTrackManager? get() = Haptics.feedback
    val appContext: Context? get() = Haptics.appContext
}
