/*
 * Describes one voice by id, label, built-in flag, directory, and an optional sid and ref file.
 */
package com.torrato.ddz

import java.io.File

data class VoiceInfo(val id: String,
                     val label: String,
                     val builtin: Boolean,
                     val dir: File,
                     val sid: Int = 0,
                     val ref: File? = null)
