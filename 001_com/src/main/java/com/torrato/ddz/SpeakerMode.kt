package com.torrato.ddz

/**
 * The speaker's two output lanes: text-to-speech and recorded voice clips (AudioTrackManager.mainChannel / activeJob);
 * with sound effects and background music, the four sound categories VolumeLevels ducks against each other.
 */
enum class SpeakerMode { TTS, VOICE, SFX, BGM }
