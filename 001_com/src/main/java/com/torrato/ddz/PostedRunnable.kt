/*
 * A Runnable whose run() switches on kind and casts the untyped first, second, third and index to
 * what that kind needs, so callers must pass matching types or get a ClassCastException. Kind 0
 * imports a chosen image as background index, kind 1 reports a playback failure if q is still
 * current, kind 2 times one host's health check, and other kinds check an audio track for a stall.
 */
package com.torrato.ddz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioTrack
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlin.math.max

// 按 kind 分派的几种 Runnable。
internal class PostedRunnable : Runnable {
    val kind: Int
    val first: Any?
    val index: Int
    val second: Any?
    val third: Any?

    constructor(first: Any?, index: Int, second: String?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.index = index
        this.second = second
        this.third = third
    }

    /**
     * Same fields as the other constructor, but second is Any? and comes before index, so argument
     * order selects the overload.
     */
    constructor(first: Any?, second: Any?, index: Int, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.index = index
        this.third = third
    }

    override fun run() {
        when (kind) {
            0 -> {
                val ctx = first as Context
                val uri = second as Uri
                val done = third as (String?) -> Unit
                var err: String? = null
                try {
                    // 先只读尺寸
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // First pass fills only outWidth and outHeight without decoding pixels; a null
                    // stream or unreadable data leaves them at 0, caught below.
                    ctx.contentResolver.openInputStream(uri)?.use { `in` ->
                        BitmapFactory.decodeStream(`in`, null, opts)
                    }
                    if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                        err = "这张图读不出来。"
                    } else {
                        // 粗采样到不超过 1600 长边的 2 的幂
                        var sample = 1
                        // Doubles sample while halving again still leaves a long side of at least
                        // 1600: for 5000 px, 5000/2=2500 gives sample 2, then 5000/4=1250 stops.
                        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= 1600) sample *= 2
                        val real = BitmapFactory.Options().apply { inSampleSize = sample }
                        val bmp = ctx.contentResolver.openInputStream(uri)?.use { `in` ->
                            BitmapFactory.decodeStream(`in`, null, real)
                        }
                        if (bmp == null) {
                            err = "这张图读不出来。"
                        } else {
                            // 精确缩到长边 1600
                            val paint = BackgroundImageCache.bitmapPaint
                            // Exact scale to a 1600 long side: 2500x1875 gives s=0.64 and
                            // 1600x1200.
                            val scaled = if (max(bmp.width, bmp.height) <= 1600) bmp else {
                                val s = 1600f / max(bmp.width, bmp.height)
                                Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt(), true)
                            }
                            val dir = BackgroundImageCache.cacheDir ?: File(ctx.filesDir, "bg")
                            dir.mkdirs()
                            val target = BackgroundImageCache.fileFor(index)
                            // A bare file name from fileFor is placed inside dir instead.
                            val finalTarget = if (target.parentFile == null) File(dir, target.name) else target
                            FileOutputStream(finalTarget).use { out ->
                                scaled.compress(Bitmap.CompressFormat.JPEG, 88, out)
                            }
                            if (scaled !== bmp) scaled.recycle()
                            bmp.recycle()
                            // 让缓存下次重新量
                            synchronized(BackgroundImageCache.lock) { BackgroundImageCache.bitmaps[index] = null; BackgroundImageCache.alphas[index] = -1f }
                        }
                    }
                } catch (t: Throwable) {
                    // Failures in reading, scaling or writing become a message; the casts above
                    // are outside the try.
                    err = "这张图没能存下来：${t.javaClass.simpleName}"
                }
                val raised: String? = err
                // done always runs on the main thread, with null on success.
                Handler(Looper.getMainLooper()).post { done(raised) }
            }
            1 -> {
                val q = first as AudioRecorder
                val name = second as String
                if (BgmPlayer.currentPlayer === q) {
                    BgmPlayer.stopCurrent()
                    val positive = third as String? == null
                    BgmPlayer.onPlayFailed(index, name, positive)
                }
            }
            2 -> {
                val rtt = first as Array<Long?>
                val host = second as String
                val fin = third as CountDownLatch
                var ms: Long? = null
                var c: HttpURLConnection? = null
                try {
                    val t0 = System.nanoTime()
                    c = (URL(host.trimEnd('/') + "/api/health")
                        .openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = 3000; readTimeout = 3000; useCaches = false
                        setRequestProperty("Connection", "close")
                    }
                    val code = c.responseCode
                    // dt spans opening through response headers; a non-2xx code or any exception
                    // leaves rtt[index] null.
                    val dt = (System.nanoTime() - t0) / 1_000_000
                    if (code in 200..299) ms = dt
                } catch (t: Throwable) {
                    // 连不上或出错就当没测到
                }
                runCatching { c?.disconnect() }
                rtt[index] = ms
                // Counted down after rtt[index] is written, so a thread awaiting the latch sees
                // the result.
                fin.countDown()
            }
            3 -> {
                val au = first as AudioTrackManager
                val lane = second as Lane
                val track2 = third as Ref.ObjectRef<AudioTrack?>
                // Kind 3 reads the track from the Ref when run and uses au.frameMs; other kinds
                // pass a fixed track and 400.
                val element = track2.element
                val frameMs = au.frameMs
                au.checkTrackStall(lane, index, element, frameMs)
            }
            else -> {
                val au = first as AudioTrackManager
                val lane = second as Lane
                val track = third as AudioTrack
                au.checkTrackStall(lane, index, track, 400)
            }
        }
    }
}
