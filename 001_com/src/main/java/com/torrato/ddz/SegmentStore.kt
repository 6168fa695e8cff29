package com.torrato.ddz

import android.content.Context
import java.io.File

/**
 * The local store of a song's HLS segments, one folder per 16-hex song key: `init.mp4` (index -1)
 * and `00000.m4s`, `00001.m4s` … as the server serves them under `/m/<key>/320/`. P2P downloads
 * (P2pSeeder, CodecCacheFactory) fill it; a `.done` file holding the segment count marks a key as
 * complete, and only complete keys are announced to the room as "我有". Once the whole song is in
 * the local file cache, [cacheStream] drops the segments (AudioChainTask 1).
 * The folder `cacheDir/tjhls` is guessed: its name is not in the code.
 */
object SegmentStore {
    private const val DIR = "tjhls"
    private const val DONE = ".done"

    /** Song keys are 16 lowercase hex digits (the same check as P2pSeeder.setFetchKey). */
    @JvmStatic
    fun isValidKey(key: String): Boolean = key.length == 16 && key.all { it in "0123456789abcdef" }

    /** The song key and segment index of a segment url `…/m/<key>/320/<name>` (CachingDataSource), else null. */
    @JvmStatic
    fun parseUrl(url: String): Pair<String, Int>? {
        val m = Regex("/m/([0-9a-f]{16})/320/(init\\.mp4|(\\d{5})\\.m4s)").find(url) ?: return null
        return m.groupValues[1] to (m.groupValues[3].toIntOrNull() ?: -1)
    }

    /** The folder of [key]'s segments. */
    @JvmStatic
    fun roomDir(ctx: Context, key: String): File = File(File(ctx.cacheDir, DIR), key)

    /** Index -1 is the init segment, the others are media segments numbered from 0. */
    @JvmStatic
    fun segmentFile(ctx: Context, key: String, index: Int): File =
        File(roomDir(ctx, key), if (index < 0) "init.mp4" else String.format("%05d.m4s", index))

    @JvmStatic
    fun hasSegment(ctx: Context, key: String, index: Int): Boolean {
        if (!isValidKey(key)) return false
        val f = segmentFile(ctx, key, index)
        return f.isFile && f.length() > 0L
    }

    /** Writes one segment through a temporary file, so a half-written segment never counts. */
    @JvmStatic
    fun saveSegment(ctx: Context, key: String, index: Int, data: ByteArray): Boolean {
        if (!isValidKey(key) || data.isEmpty()) return false
        return runCatching {
            val dir = roomDir(ctx, key)
            dir.mkdirs()
            val f = segmentFile(ctx, key, index)
            val tmp = File(dir, f.name + ".part")
            tmp.writeBytes(data)
            if (!tmp.renameTo(f)) {
                f.delete()
                if (!tmp.renameTo(f)) {
                    tmp.delete()
                    return false
                }
            }
            true
        }.getOrElse {
            GameLog.error("P2P | 《$key》第 $index 片存不下：${it.message}")
            false
        }
    }

    /** The number of media segments stored for [key] (the init segment is not counted). */
    @JvmStatic
    fun segmentCount(ctx: Context, key: String): Int {
        if (!isValidKey(key)) return 0
        return roomDir(ctx, key).listFiles()?.count { it.isFile && it.name.endsWith(".m4s") && it.length() > 0L } ?: 0
    }

    /** P2pActionLambda's check on one piece, with the cache sink's (nullable) context. */
    @JvmStatic
    fun hasCacheFile(ctx: Context?, key: String, index: Int): Boolean = ctx != null && hasSegment(ctx, key, index)

    /** Whether [key] is marked complete (the `.done` file). */
    @JvmStatic
    fun isCacheReady(ctx: Context, key: String): Boolean = isValidKey(key) && File(roomDir(ctx, key), DONE).isFile

    /** The keys marked complete on this phone. */
    @JvmStatic
    fun listHaveKeys(ctx: Context): List<String> =
        File(ctx.cacheDir, DIR).listFiles()?.filter { it.isDirectory && isValidKey(it.name) && File(it, DONE).isFile }
            ?.map { it.name } ?: emptyList()

    /** Drops [key]'s stored segments; returns how many segment files were deleted. */
    @JvmStatic
    fun cacheStream(ctx: Context?, key: String): Int {
        if (ctx == null || !isValidKey(key)) return 0
        val dir = roomDir(ctx, key)
        val files = dir.listFiles() ?: return 0
        var n = 0
        for (f in files) {
            val segment = f.name.endsWith(".m4s") || f.name == "init.mp4"
            if (f.delete() && segment) n++
        }
        dir.delete()
        return n
    }
}

/** AudioChainTask clears a song's stream cache under this name. */
typealias KeyStream = SegmentStore
