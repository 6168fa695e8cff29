package com.torrato.ddz.audio

import android.media.AudioDeviceInfo
import android.media.AudioTrack
import android.os.Process
import com.torrato.ddz.AudioCompat

/** Builds the short-lived AudioTracks of generated tones (ToneWaveformPlayer). */
object AudioTrackBuilder {
    fun newBuilder(): AudioTrack.Builder = AudioTrack.Builder()

    /** Stream mode (the tone is written after play()) with a fresh session. */
    fun configure(b: AudioTrack.Builder): AudioTrack.Builder =
        AudioCompat.withSessionIdZero(b.setTransferMode(AudioTrack.MODE_STREAM))

    /** Sends the track to [device] (left/right channel test on a chosen output). */
    fun setPreferredDevice(track: AudioTrack, device: AudioDeviceInfo): Boolean = track.setPreferredDevice(device)
}

object AudioTrackSupport {
    /** The calling thread feeds audio: give it audio priority so the tone does not stutter. */
    fun prepare() {
        runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) }
    }
}
