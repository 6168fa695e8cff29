package com.torrato.ddz

/** Build-time constants of this build. */
object BuildConfig {
    /** The noise-suppression engine built in: DeepFilterNet3 (Dfn3). */
    const val AUDIO_ENGINE = "DFN3"
}
