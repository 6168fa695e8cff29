package com.torrato.ddz

import java.io.File

class PackEntry(val dir: File, @JvmField val meta: VoiceModelMeta) {
    /**
     * Returns only the directory's own name, not its path.
     */
    fun getFileName(): String = dir.name

    /** What the voice has learned, as SpeakResultReporter reads it: its name, its sample files and their length. */
    val profile: Profile get() = Profile()

    inner class Profile {
        val name: String get() = meta.name

        /** The learned samples (`sN.wav`), in the order they were added. */
        val segments: List<File> get() = meta.samples.map { File(dir, it) }

        /** Seconds of all samples together: `ref.wav` holds them merged (16-bit mono at the clone rate). */
        fun totalSeconds(): Double =
            (File(dir, "ref.wav").length() - 44L).coerceAtLeast(0L) / (2.0 * AudioEncoder.CLONE_RATE)
    }
}
