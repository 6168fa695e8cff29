package com.torrato.ddz

import android.content.Context
import files.FileUtils
import java.io.File

/** 缓存完成标记与数据写入（P2P 拉到的分片存进本机缓存）。 */
class CodecCacheFactory {
    val context: Context?

    constructor(context: Context) {
        this.context = context
    }

    constructor(context: Context?, z: Boolean) {
        this.context = context
    }

    // 缓存键有已下载的分块时写入 ".done" 标记，内容为分块数。
    fun markCacheDone(key: String) {
        runCatching {
            // The segment store's calls (R8 had put them on the loader class GameLoader).
            if (SegmentStore.isValidKey(key)) {
                // Errors are ignored; with zero chunks no marker is written, so an empty key is
                // never marked done.
                val n = SegmentStore.segmentCount(context!!, key)
                if (n > 0) FileUtils.writeText(File(SegmentStore.roomDir(context, key), ".done"), n.toString())
            }
        }
    }

    // (createRenderer: media3's asynchronous MediaCodec adapter factory merged in by R8, no caller in the app; dropped)

    fun storeData(key: String, index: Int, data: ByteArray) {
        // Throws if this factory was built with a null context.
        SegmentStore.saveSegment(context!!, key, index, data)
    }
}

/** P2pActionLambda builds the P2P session's cache sink under this name. */
typealias P2pBroadcaster = CodecCacheFactory
