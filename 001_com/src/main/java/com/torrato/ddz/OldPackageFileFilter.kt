/*
 * Selects files by name prefix, gamepack- for kind 0 and ddz-update- otherwise, and leaves out the
 * file that has the stored file's name.
 */
package com.torrato.ddz

import java.io.File
import java.io.FileFilter

class OldPackageFileFilter(private val file: File, private val kind: Int) : FileFilter {
    override fun accept(file: File): Boolean {
        return when (kind) {
            0 -> file.name.startsWith("gamepack-") && file.name != this.file.name
            else -> file.name.startsWith("ddz-update-") && file.name != this.file.name
        }
    }
}
