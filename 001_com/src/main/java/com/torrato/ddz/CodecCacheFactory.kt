package com.torrato.ddz

import android.content.Context
import app.audio.FallbackRenderer
import codec.CacheListener
import codec.DecodedTrack
import codec.ExtractorBuilder
import codec.TrackInput
import files.FileUtils
import media.SampleQueueFactory
import mime.TrackTypeMapper
import util.DebugLog
import util.MediaUtils
import java.io.File
import java.io.IOException

/** 缓存完成标记与数据写入；同时按系统版本创建异步或回退的 MediaCodec 适配器。 */
class CodecCacheFactory : CacheListener {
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
            if (GameLoader.isCacheKey(key)) {
                // Errors are ignored; with zero chunks no marker is written, so an empty key is
                // never marked done.
                val n = GameLoader.countChunks(context!!, key)
                if (n > 0) FileUtils.writeText(File(GameLoader.getCacheKeyDir(context, key), ".done"), n.toString())
            }
        }
    }

    @Throws(IOException::class)
    override fun createRenderer(input: TrackInput): DecodedTrack {
        val sdkInt = MediaUtils.sdkInt
        // Below API 23, or below 31 unless API 28+ with that system feature, the fallback renderer
        // is used; API 31 and up always gets the asynchronous adapter.
        if (sdkInt < 23 || (sdkInt < 31 && !(context != null && sdkInt >= 28 &&
                context.packageManager.hasSystemFeature("com.amazon.hardware.tv_screen")))) {
            return FallbackRenderer(15).build(input)
        }
        val trackType = TrackTypeMapper.trackType(input.format.mimeType)
        DebugLog.log("DMCodecAdapterFactory",
            "Creating an asynchronous MediaCodec adapter for track type " + MediaUtils.trackTypeName(trackType))
        val qc = SampleQueueFactory(trackType, 1)
        val qi = SampleQueueFactory(trackType, 2)
        val bld = ExtractorBuilder()
        bld.primaryQueue = qc
        bld.secondaryQueue = qi
        bld.useAsync = true
        bld.useAsync = true
        return bld.build(input)
    }

    fun storeData(key: String, index: Int, data: ByteArray) {
        // Throws if this factory was built with a null context.
        GameLoader.writeCacheFile(context!!, key, index, data)
    }
}
