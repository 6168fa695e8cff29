package com.torrato.ddz

import java.io.File
import java.nio.charset.Charset

/** The app's file helpers (kotlin.io's, under the names the callers use). */
object FileIo {
    object FileUtils {
        /** Copies a file tree; false when a file could not be copied. An existing target is not overwritten. */
        @JvmStatic
        fun copyTree(src: File, dst: File): Boolean = src.copyRecursively(dst, false)

        /** Copies one file over dst (when overwrite) and returns dst. */
        @JvmStatic
        fun copyFile(src: File, dst: File, overwrite: Boolean): File = src.copyTo(dst, overwrite)

        /** Deletes a file or a whole directory tree; true when nothing is left. */
        @JvmStatic
        fun deleteTree(f: File): Boolean = f.deleteRecursively()

        @JvmStatic
        fun deleteFiles(f: File): Boolean = f.deleteRecursively()

        @JvmStatic
        fun writeString(f: File, text: String) = f.writeText(text, Charsets.UTF_8)

        @JvmStatic
        fun writeText(f: File, text: String) = f.writeText(text, Charsets.UTF_8)

        @JvmStatic
        fun readText(f: File, charset: Charset): String = f.readText(charset)

        @JvmStatic
        fun readBytes(f: File): ByteArray = f.readBytes()
    }

    /** What a tree copy does after a file failed: skip it or stop the copy. */
    enum class ErrorAction { SKIP, TERMINATE }

    /** Thrown to stop a tree copy at the file that failed. */
    class AbortException(file: File, other: File?, reason: String?) : FileSystemException(file, other, reason)
}

typealias FileUtils = FileIo.FileUtils
