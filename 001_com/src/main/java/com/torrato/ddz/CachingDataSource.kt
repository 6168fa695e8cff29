/*
 * A media3 DataSource that serves a segment from a local file when SegmentStore already has one,
 * and otherwise reads from the wrapped upstream while recording the bytes. open picks the source
 * and decides whether to record. read forwards to that source and appends to the recording. close
 * hands a finished recording to P2pSeeder.taskQueue. The recording state (cacheBuffer, cacheKey,
 * cacheOffset, cacheReachedEnd) is reset in open and close, so each open/close pair records at
 * most one segment.
 */
package com.torrato.ddz

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.TransferListener
import java.io.ByteArrayOutputStream
import java.io.InterruptedIOException
import java.io.UnsupportedEncodingException
import java.util.ArrayList
import java.util.Collections

class CachingDataSource(
    val context: Context,
    val upstream: DataSource
) : DataSource {

    /**
     * Every listener added is kept here so it can be given to each new FileDataSource, and once to
     * upstream.
     */
    val listeners: ArrayList<TransferListener> = ArrayList(2)
    /**
     * Set after the listeners are first copied onto upstream, so later opens don't add them again;
     * addTransferListener checks it to forward late listeners straight away.
     */
    var listenersAttached: Boolean = false
    var currentSource: DataSource? = null

    // 从上游读取时录下的数据，关闭时交给 P2P 分享队列
    var cacheBuffer: ByteArrayOutputStream? = null
    var cacheKey: String = ""
    var cacheOffset: Int = 0
    private var cacheReachedEnd: Boolean = false

    @Throws(InterruptedIOException::class, UnsupportedEncodingException::class)
    override fun open(dataSpec: DataSpec): Long {
        val ctx = context

        // Cleared before the local probe, so a read served from a cached file never records
        // anything.
        cacheKey = ""
        cacheBuffer = null

        // 先探本地缓存文件
        val cacheFile = runCatching {
            // This runs inside runCatching, so any exception while parsing the URL or looking up
            // the file becomes null and the read goes to upstream; an empty file also counts as a
            // miss.
            val url = dataSpec.uri.toString()
            SegmentStore.parseUrl(url)?.let {
                val fileObj = SegmentStore.segmentFile(ctx, it.first, it.second)
                if (fileObj != null && fileObj.isFile && fileObj.length() > 0L) fileObj else null
            }
        }.getOrNull()

        if (cacheFile != null) {
            // 命中本地，走本地 DataSource
            val localSource = FileDataSource()
            for (listener in listeners) {
                localSource.addTransferListener(listener)
            }
            val builder = dataSpec.buildUpon()
            builder.setUri(Uri.fromFile(cacheFile))
            val localSpec = builder.build()

            try {
                val len = localSource.open(localSpec)
                currentSource = localSource
                return len
            } catch (e: Exception) {
                // file:// 打不开就回退服务器
                runCatching { localSource.close() }
                GameLog.warn("P2P | 本地片打不开，回落服务器：" + e.javaClass.simpleName)
            }
        }

        // 本地 miss，走上游并录制到缓冲
        if (!listenersAttached) {
            for (listener in listeners) {
                upstream.addTransferListener(listener)
            }
            listenersAttached = true
        }

        cacheKey = ""
        cacheBuffer = null
        cacheReachedEnd = false

        // Recording happens only when dataSpec.position is 0 and the piece is not already cached.
        if (dataSpec.position == 0L) {
            val url = dataSpec.uri.toString()
            SegmentStore.parseUrl(url)?.let { (key, offset) ->
                if (!SegmentStore.hasSegment(ctx, key, offset)) {
                    cacheKey = key
                    cacheOffset = offset
                    // The buffer starts at 48 KiB, and read drops it once the total would pass
                    // 65536 bytes, so only segments of at most 64 KiB are recorded.
                    cacheBuffer = ByteArrayOutputStream(49152)
                }
            }
        }

        val len = upstream.open(dataSpec)
        currentSource = upstream
        return len
    }

    @Throws(InterruptedIOException::class, UnsupportedEncodingException::class)
    override fun read(bufArray: ByteArray, offset: Int, length: Int): Int {
        val src = currentSource ?: throw IllegalStateException("没 open 就 read")
        val n = src.read(bufArray, offset, length)
        // Reaching end of input is what marks a recording complete; a close before this point
        // discards the buffer.
        if (n == C.RESULT_END_OF_INPUT) cacheReachedEnd = true

        if (n > 0) {
            val buf = cacheBuffer
            if (buf != null) {
                // Example: with 60000 bytes buffered, a read of 6000 makes 66000 > 65536, so the
                // recording is dropped for the rest of this open while the reads still pass
                // through.
                if (buf.size() + n > 65536) {
                    cacheBuffer = null
                } else {
                    buf.write(bufArray, offset, n)
                }
            }
        }
        return n
    }

    override fun getUri(): Uri? {
        return currentSource?.uri
    }

    override fun close() {
        val src = currentSource
        currentSource = null
        if (src != null) {
            runCatching { src.close() }
        }

        // 交给分享队列
        val buf = cacheBuffer
        val key = cacheKey
        val off = cacheOffset
        val ended = cacheReachedEnd
        cacheBuffer = null
        cacheKey = ""
        cacheReachedEnd = false

        // A piece is queued only if it was read to the end, fits in 64 KiB, a seeder session is
        // active, the key is valid and SegmentStore does not yet hold it.
        if (buf != null && key.isNotEmpty() && ended) {
            val size = buf.size()
            if (size > 0 && size <= 65536) {
                val data = buf.toByteArray()
                val ctx = context
                if (P2pSeeder.activeSession != null && SegmentStore.isValidKey(key) &&
                    data.isNotEmpty() && data.size <= 65536 &&
                    !SegmentStore.hasSegment(ctx, key, off)) {

                    P2pSeeder.taskQueue.offer(PendingPiece(key, off, data))
                }
            }
        }
    }

    override fun addTransferListener(transferListener: TransferListener) {
        listeners.add(transferListener)
        if (listenersAttached) {
            runCatching { upstream.addTransferListener(transferListener) }
        }
    }

    override fun getResponseHeaders(): Map<String, List<String>> {
        return Collections.emptyMap()
    }
}

/** A segment read from the server, queued on P2pSeeder.taskQueue for sharing with the room. */
class PendingPiece(val key: String, val index: Int, val data: ByteArray)
