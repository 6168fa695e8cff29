package com.torrato.ddz

/** The speaker's two output lanes: text-to-speech and recorded voice clips (AudioTrackManager.mainChannel / activeJob). */
enum class SpeakerMode { TTS, VOICE }
