package com.torrato.ddz

import java.io.File

class PackEntry(val dir: File, val meta: VoiceModelMeta) {
    /**
     * Returns only the directory's own name, not its path.
     */
    fun getFileName(): String = dir.name
}
