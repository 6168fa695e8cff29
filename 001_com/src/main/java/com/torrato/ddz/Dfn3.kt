/*
 * Wraps a native 48 kHz denoising library in one singleton. It finds or unpacks a weights file,
 * creates a native handle, runs 480-sample hops through it and publishes the level and lsnr
 * readings for each hop. loadModel picks the weights under `lock`, checks that the handle reports
 * hop 480 and 48000 Hz, then installs the handle, buffers and mode under the write lock. release
 * and reset also take the write lock, while processFrame and setMode take the read lock.
 * processFrame also serializes on frameLock because the input and output buffers are shared. Most
 * failures are written to lastError instead of being thrown.
 */
package com.torrato.ddz

import android.content.Context
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * DeepFilterNet3（48k）降噪的全局设置 + 模型生命周期 + 推理入口。
 *
 * [processFrame] 是对底下 libdfn3.so 的封装：
 *  - 句柄读写锁：换模型 / 释放 / 清历史这类做在独占的 writeLock，推理走 readLock，
 *    保证 native 句柄不会在推理途中被 free。
 *  - native 调用都包在 runCatching 里，出异常时按默认值处理。
 */
object Dfn3 {

    // 0 = 标准，1 = 增强（传给 nativeSetMode）
    @Volatile var mode: Int = 1
        private set

    // 当前装载的模型类型：0 = INT8（默认），1 = FP32
    @Volatile var modelKind: Int = 0
        private set

    /**
     * Zero means nothing is loaded. Only loadModel and release write it, both under the write
     * lock. processFrame reads it once before locking and again inside frameLock to notice a swap.
     */
    @Volatile private var nativeHandle: Long = 0L

    // 装载路径用的互斥锁
    val lock = Any()

    //
    // 跟 native 侧的数据 race：
    //  - processFrame 用 readLock 的 tryLock —— 只跟独占的 write 互斥，抢不到就跳过这一拍；共享缓冲和 native 推理再由 frameLock 串行。
    //  - release / reset / 换模型用 writeLock —— 保证独占，不会有线程正跑 native 的时候 handle 被置 0 然后 free 掉。
    //  - setMode 用 readLock。
    //
    private val rwLock = ReentrantReadWriteLock()

    // 串行化 processFrame 里对共享缓冲和 native 状态的使用
    private val frameLock = Any()

    // 最近一个 hop 的输出 dB（推理时更新）
    @Volatile var hopOutDb: Float = -120f
        private set

    // 最近一次失败原因
    @Volatile var lastError: String = ""
        private set

    //
    // 逐帧输出回调，在推理线程上、持有 readLock 时调用。
    // 输入 / 输出用复用的缓冲数组传 (零分配)，消费者不要长期持有。
    //
    @Volatile var frameCallback: ((input: FloatArray, output: FloatArray) -> Unit)? = null

    // 复用的 input/output 缓冲，避免每个 hop 新分配
    private var inputBuffer = FloatArray(480)
    /**
     * loadModel reallocates both buffers to the hop size under the write lock. It accepts only hop
     * 480, so they stay 480 long, which matches the fixed 480-sample copies in processFrame.
     */
    private var outputBuffer = FloatArray(480)

    /**
     * 确保 weights_int8.bin 在 filesDir/dfn3/ 下可用，返回该文件 / null。
     *
     * 已有文件长度跟 asset 一致就直接用；否则先把 asset 解到 .part，长度核对无误后 `rename` 覆盖。
     */
    private fun resolveInt8Weights(context: Context): java.io.File? {
        val dir = java.io.File(context.filesDir, "dfn3")
        // If the directory is missing and cannot be created, the method returns null with
        // lastError set.
        if (!dir.exists() && !dir.mkdirs()) {
            lastError = "建目录失败：$dir"
            return null
        }
        // 清理旧的 dfn3_weights.bin
        runCatching { java.io.File(dir, "dfn3_weights.bin").takeIf { it.isFile }?.delete() }

        val dst = java.io.File(dir, "weights_int8.bin")
        // The expected length comes from the asset stream's available(). If the asset is missing,
        // open throws, runCatching turns that into null, and the method returns early.
        val expectedLen = runCatching { context.assets.open("dfn3/dfn3_weights_int8.bin").use { it.available().toLong() } }.getOrNull()
        if (expectedLen == null) {
            lastError = "assets 里没有 dfn3/dfn3_weights_int8.bin"
            return null
        }
        // 尺寸一致就直接用现成文件，避免重复 IO
        if (dst.exists() && dst.length() == expectedLen && expectedLen > 0) return dst

        // The copy goes to a .part file first, so an interrupted copy never has the final name.
        // Only a temp file whose length matches is renamed onto dst.
        val tmp = java.io.File(dir, "weights_int8.bin.part")
        val err = runCatching {
            context.assets.open("dfn3/dfn3_weights_int8.bin").use { input ->
                java.io.FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream, which ends the copy.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                    }
                }
            }
        }.exceptionOrNull()
        if (err != null) {
            lastError = "解权重失败：${err.message}"
            tmp.delete()
            return null
        }
        if (tmp.length() != expectedLen) {
            lastError = "解出来的长度不对：${tmp.length()} / $expectedLen"
            tmp.delete()
            return null
        }
        // The stale dst, whose length did not match, is removed so the verified temp can take its
        // name.
        if (dst.exists()) dst.delete()
        if (!tmp.renameTo(dst)) {
            lastError = "重命名失败"
            tmp.delete()
            return null
        }
        return dst
    }

    /**
     * 装载指定类型的模型；成功 true。已经加载同类型直接返回 true。换类型 = 重建 native handle。
     * @param kind 1 = FP32，其它值按 INT8 处理。
     */
    fun loadModel(c: Context, kind: Int = 0): Boolean {
        // Any value other than 1 selects INT8, so kind 2 loads INT8.
        val desiredKind = if (kind == 1) 1 else 0
        synchronized(lock) {
            // If the same kind is already loaded, nothing reloads and lastError is left unchanged.
            if (nativeHandle != 0L && modelKind == desiredKind) return true
            // 类型不同，先释放老的
            if (nativeHandle != 0L) release()
            // lastError is cleared so the check at the failed handle can tell whether an earlier
            // step already left a more specific message.
            lastError = ""
            val f = try {
                if (desiredKind == 1) resolveFp32Weights(c)
                else resolveInt8Weights(c)
            } catch (e: Throwable) {
                lastError = "取权重失败：${e.message}"
                return false
            }
            if (f == null) return false

            val hh = try {
                // loadLibrary sits inside the try, so a missing .so becomes lastError and a zero
                // handle instead of an exception.
                System.loadLibrary("dfn3")
                nativeNew(f.absolutePath)
            } catch (e: Throwable) {
                lastError = "加载 libdfn3 失败：${e.message}"
                0L
            }
            if (hh == 0L) {
                if (lastError.isEmpty()) lastError = "模型初始化失败（${f.length()} 字节）"
                return false
            }
            // processFrame and selfCheck assume 480-sample, 48 kHz framing. On a mismatch the new
            // handle is freed and nativeHandle stays 0, because any old handle was already
            // released above.
            val hop = runCatching { nativeHop(hh) }.getOrDefault(0)
            val sr = runCatching { nativeSampleRate(hh) }.getOrDefault(0)
            if (hop != 480 || sr != 48_000) {
                lastError = "参数对不上：hop=$hop sr=$sr，期望 480 / 48000"
                runCatching { nativeFree(hh) }
                return false
            }
            // Taking the write lock waits for in-flight processFrame calls to finish, so none of
            // them pairs the new handle with the old buffers. The stored mode is then pushed to
            // the new handle.
            rwLock.writeLock().withLock {
                nativeHandle = hh
                modelKind = desiredKind
                runCatching { nativeWeightsKind(hh) }.getOrDefault(-1)
                inputBuffer = FloatArray(hop)
                outputBuffer = FloatArray(hop)
                // 换模型后重置电平 / lsnr 读数
                hopOutDb = -120f
                lastLsnr = -120f
                runCatching { nativeSetMode(hh, mode) }
            }
            return true
        }
    }

    private external fun nativeWeightsKind(nativeHandle: Long): Int

    /**
     * FP32 权重在 filesDir/dfn3/weights_fp32.bin（需先下载），不存在或大小不对就返 null。
     */
    fun resolveFp32Weights(c: Context): java.io.File? {
        val dir = java.io.File(c.filesDir, "dfn3")
        val path = java.io.File(dir, "weights_fp32.bin")
        if (!path.isFile) {
            lastError = "增强版用的高精度模型还没下载（去设置里选一次增强，会自动下）"
            return null
        }
        // 校一下大小，防止用到没下完的文件
        if (path.length() != 8538640L) {
            // Any length other than 8538640 bytes, shorter or longer, deletes the file so it can
            // be fetched again.
            lastError = "高精度模型的大小不对（${path.length()} / 8538640），可能上次没下完，再选一次增强会重下"
            // 大小不对就删掉，下次重下
            runCatching { path.delete() }
            return null
        }
        return path
    }

    /**
     * 释放 native 句柄。注意：不会删除模型文件。
     *
     * 用 writeLock —— 得等所有 processFrame 的 readLock 释放掉，保证独占后才 nativeFree。
     */
    fun release() {
        rwLock.writeLock().withLock {
            val h = nativeHandle
            // The handle is zeroed before the free. A processFrame that read the old value is
            // caught by its nativeHandle check inside frameLock.
            nativeHandle = 0L
            if (h != 0L) runCatching { nativeFree(h) }
            hopOutDb = -120f
            lastLsnr = -120f
        }
    }

    /** 清 native 侧的历史状态，不释放句柄。
     *  用 writeLock —— 防止清历史时另一个线程同时在 nativeProcessFrame 里。 */
    fun reset() {
        // The level and lsnr readings are reset only when a handle exists.
        rwLock.writeLock().withLock {
            val h = nativeHandle
            if (h != 0L) {
                runCatching { nativeReset(h) }
                hopOutDb = -120f
                lastLsnr = -120f
            } } }

    /**
     * The normalized mode is stored even when nothing is loaded, and loadModel applies it to the
     * next handle. The read lock excludes release and swaps but not processFrame.
     */
    fun setMode(m: Int) {
        // 0 stays 0; any other value, such as 5, becomes 1.
        mode = if (m == 0) 0 else 1
        rwLock.read {
            val h = nativeHandle
            if (h != 0L) runCatching { nativeSetMode(h, mode) }
        }
    }

    // 最近一个 hop 的 lsnr（dB）；未加载时 -120f
    @Volatile var lastLsnr: Float = -120f
        private set

    /**
     * 状态文案；未加载时把失败原因附在后面。
     */
    fun getStatusText(): String {
        return if (nativeHandle != 0L) {
            val m = if (mode == 1) "增强" else "标准"
            val k = if (modelKind == 1) "FP32" else "INT8"
            "降噪 | DFN3 48k·$m·$k｜延迟 30 ms | lsnr ${"%.1f".format(lastLsnr)} dB"
        } else {
            "降噪 | DFN3 未加载" + (if (lastError.isEmpty()) "" else "（$lastError）")
        }
    }

    /**
     * DFN3 自检：在当前线程同步跑一遍 init + 200 个 hop 推理，返回结果字符串。
     * 会阻塞调用线程，别在 UI 线程调用。
     *
     * 用合成信号验证档位 / 加载 / 实时率。
     *
     * @param kind 要测的模型类型（1 = FP32，其它 = INT8）；小于 0 时沿用当前类型
     */
    fun selfCheck(c: Context, kind: Int = -1): String {
        // A negative kind reuses modelKind, which is 0 if nothing has been loaded yet.
        val m = if (kind < 0) modelKind else kind
        val t0 = System.currentTimeMillis()
        // loadModel returns at once when the kind matches the loaded one, so initMs can be close
        // to zero.
        if (!loadModel(c, m)) return "DFN3 自检｜加载失败：$lastError"
        val initMs = System.currentTimeMillis() - t0
        val h = nativeHandle
        if (h == 0L) return "DFN3 自检｜句柄没了"

        val hop = 480
        val frames = 200
        val total = hop * frames
        // 合成信号：220 Hz + 1000 Hz 正弦 + LCG 噪声底
        val hopWave = FloatArray(total)
        var rng = 12345L
        for (i in 0 until total) {
            val t = i / 48000.0
            // The fixed seed makes the noise the same on every run. After ushr 33 the value is
            // below 2^31, so dividing by 2^32 and subtracting 0.5 gives a value in [-0.5, 0), and
            // the noise term lies in [-0.002, 0).
            rng = rng * 6364136223846793005L + 1442695040888963407L
            val v = 0.25 * sin(2 * PI * 220.0 * t) +
                    0.10 * sin(2 * PI * 1000.0 * t) +
                    0.004 * ((rng ushr 33) / 4294967296.0 - 0.5)
            hopWave[i] = v.toFloat()
        }
        val input = FloatArray(hop)
        val output = FloatArray(hop)
        var totalMs = 0.0
        var outPeak = 0f
        // Of the 200 hops, 20 are warm-up, so n ends at 180 timed hops.
        var warmN = 20 // 前 20 hop 当作预热，不算进均值
        var n = 0
        for (i in 0 until frames) {
            System.arraycopy(hopWave, i * hop, input, 0, hop)
            val t = System.nanoTime()
            // processFrame also returns false when a writer holds the lock, and that aborts the
            // check here.
            val ok = processFrame(hop, input, output)
            val e = System.nanoTime() - t
            if (!ok) return "DFN3 自检｜第 $i 拍推理失败：$lastError"
            for (s in 0 until hop) { if (abs(output[s]) > outPeak) outPeak = abs(output[s]) }
            if (i >= warmN) { n++; totalMs += e / 1e6 }
        }
        val avgMs = totalMs / n
        // One hop lasts 480 * 1000 / 48000 = 10 ms. For example, an average of 2.5 ms gives RTF
        // 0.25 and xRt 4.0.
        val rtf = avgMs / (hop * 1000.0 / 48000.0)
        val xRt = 1.0 / rtf // 实时率：1.0 表示每拍恰好够用，> 1 快于实时
        val finalLsnr = lastLsnr
        val modeName = if (mode == 1) "增强" else "标准"
        val k = if (m == 1) "FP32" else "INT8"
        return buildString {
            append("DFN3 自检｜")
            append("加载 ${initMs}ms（${modeName}档·$k）｜")
            append("$n 拍平均 ${"%.2f".format(avgMs)} ms，RTF ${"%.3f".format(rtf)}")
            append("（10 ms 一拍，余量 ${"%.1f".format(xRt)} 倍）｜")
            append("峰值 ${"%.3f".format(outPeak)}")
            append("，末拍 lsnr ${"%.1f".format(finalLsnr)} dB")
        }
    }

    /**
     * 推理一个 hop（480 样本）。
     *
     *  - 走 readLock 的 tryLock，抢不到就返回 false 跳过这一拍。
     *  - 未加载、句柄中途变了或 native 出错时返回 false，不写 [out]。
     */
    fun processFrame(len: Int, x: FloatArray, out: FloatArray): Boolean {
        val h = nativeHandle
        if (h == 0L) return false
        // len must be at least 480 and both arrays must hold len samples. Only the first 480
        // samples are processed and written.
        if (len < 480 || x.size<len || out.size<len) return false
        // tryLock fails while another thread holds the write lock, so the caller drops this hop
        // instead of blocking during a model swap or reset.
        if (!rwLock.readLock().tryLock()) return false
        try {
            synchronized(frameLock) {
            // This catches a handle that was released or replaced between the unlocked read and
            // taking the locks.
            if (nativeHandle != h) return false
            System.arraycopy(x, 0, inputBuffer, 0, 480)
            // An exception from native code becomes rc -9 and takes the error path.
            val rc = runCatching { nativeProcessFrame(h, inputBuffer, outputBuffer) }.getOrDefault(-9)
            if (rc != 0) {
                lastError = "推理失败 rc=$rc"
                return false
            }
            // out is written only after a zero rc, so a failed hop leaves it untouched.
            System.arraycopy(outputBuffer, 0, out, 0, 480)
            hopOutDb = runCatching { nativeHopOutDb(h) }.getOrDefault(-120f)
            lastLsnr = runCatching { nativeLastLsnr(h) }.getOrDefault(-120f)
            // 把这一拍的输入 / 输出交给回调（仍持有 readLock）
            frameCallback?.invoke(inputBuffer, outputBuffer)
            return true
            }
        } finally {
            // Unlocking in finally also covers the early returns inside the synchronized block.
            rwLock.readLock().unlock()
        }
    }

    private external fun nativeFree(handle: Long)

    private external fun nativeHop(handle: Long): Int

    private external fun nativeHopOutDb(handle: Long): Float

    private external fun nativeLastLsnr(handle: Long): Float

    /**
     * loadModel treats a zero return as initialization failure.
     */
    private external fun nativeNew(modelPath: String): Long

    /**
     * processFrame treats any nonzero return as a failed hop.
     */
    private external fun nativeProcessFrame(handle: Long, input: FloatArray, output: FloatArray): Int

    private external fun nativeReset(handle: Long)

    private external fun nativeSampleRate(handle: Long): Int

    private external fun nativeSetMode(handle: Long, mode: Int)
}
