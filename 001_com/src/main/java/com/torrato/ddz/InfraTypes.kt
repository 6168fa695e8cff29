package com.torrato.ddz

import java.net.URLEncoder

/** The hot-module updater under the name the game opener uses. */
typealias HotModuleUpdater = FileResolver

/** Malformed JSON, as the hot-update and BGM readers throw it. */
typealias JsonParseException = LoaderException

/** One file of a hot module: its path inside the module, content hash, platform tag and size. */
data class RemoteFile(val path: String, val hash: String, val platform: String, val size: Long)

/** The version of this app shell that hot modules are gated on. */
object ShellInfo {
    const val VERSION = 453
}

/** The joinToString transforms FileResolver uses. */
object CardJoiner {
    /** A module entry as "name:rev", for the version string built when the manifest has no ETag. */
    @JvmField val ENTRY_COUNT_TEXT: (Map.Entry<String, RemoteModule>) -> CharSequence = { e -> e.key + ":" + e.value.rev }

    /** One URL path segment, percent-encoded (spaces as %20). */
    @JvmField val URL_ENCODE: (String) -> CharSequence = { s -> URLEncoder.encode(s, "UTF-8").replace("+", "%20") }

    /** A map entry as "key:value". */
    @JvmField val JOIN_ENTRY_COLON: (Map.Entry<String, Int>) -> CharSequence = { e -> e.key + ":" + e.value }

    /** A byte as two lower-case hex digits. */
    @JvmField val HEX_BYTE_ALT: (Byte) -> CharSequence = { b -> String.format("%02x", b.toInt() and 0xff) }
}

/** The string joiner under the name the pack manager uses. */
typealias TextConcat = Texts

/** The update verifier under the name the update check uses (size text, cached update info). */
typealias SizeFormatter = UpdateSignatureVerifier

/** The in-flight flag of the hot-update check (set by each tick, cleared when the check ends). */
typealias UpdateGate = AppFlags

/** A value shared through UpdateStatusLambda.instance. */
object SharedState {
    @JvmField @Volatile var value: Any? = null
}

/** A parsed WAV clip (AudioEncoder.parseWav) under the name the array helpers use. */
typealias WavData = PcmResult

/** The one comparator class under the name the endpoint list uses (mode 11: https first). */
typealias EntryComparator = SortComparator
