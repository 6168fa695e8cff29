package com.torrato.ddz

import android.content.Context

/** The app's speaker: the speech queue, Android TextToSpeech, clips and sound effects. */
class AudioTrackManager(val context: Context)

typealias Speaker = AudioTrackManager
