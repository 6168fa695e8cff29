/*
 * Dispatches two-argument callbacks on kind, casting target, extra and both arguments to the types
 * each branch expects, so a mismatch throws ClassCastException. Kind 0 handles an
 * AudioTrackManager rebuild result. Kind 1 announces the outcome of restoring the built-in voice.
 * Kind 2 collects paired sample frames. Any other kind handles a P2P frame: one type byte followed
 * by a four-byte big-endian piece index. A piece request is answered through the channel's source
 * with a type-2 frame that carries the same index.
 */
package com.torrato.ddz


/** 按 kind 分派的几个双参回调；target / extra 是各分支捕获的对象。 */
class CallbackLambda(val kind: Int, val target: Any?, val extra: Any?) : Function2<Any?, Any?, Any?> {
    /**
     * Builds kind 1, with the manager as target and the callback that runs before the announcement
     * as extra.
     */
    constructor(function: Function0<*>, audioTrackManager: AudioTrackManager) : this(1, audioTrackManager, function)

    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        when (kind) {
            0 -> {
                // 重建结果回调。
                val ok = arg1 as Boolean
                val name = arg2 as String
                val mgr = target as AudioTrackManager
                // The deadline is cleared before the caller is told the result, on both success
                // and failure.
                mgr.deadlineMs = 0L
                if (!ok) GameLog.warn("看门狗 | 重建之后仍然不可用：" + name)
                @Suppress("UNCHECKED_CAST")
                (extra as ((Boolean) -> Unit)?)?.invoke(ok)
                if (ok) {
                    // On success, a DelayedTask is posted after idleTimeoutMs, and queued work is
                    // flushed.
                    mgr.mainHandler.postDelayed(DelayedTask(15, mgr), mgr.idleTimeoutMs)
                }
                if (ok) AudioTrackManager.flushPending(mgr, "重建成功")
                return Unit
            }
            1 -> {
                // 声音设置：恢复自带音色后的播报。
                val ok = arg1 as Boolean
                val name = arg2 as String
                (extra as () -> Unit)()
                val a = target as AudioTrackManager
                if (ok) a.enqueueBroadcast(listOf(TextPayload("已经恢复自带的音色，试听。"), TextPayload("听见畅玩，祝你玩得开心。")), flushQueue = true)
                else a.enqueueBroadcast(listOf(TextPayload(TextFormat.format("改回来了，但语音库没起来。", name))), flushQueue = true)
                return Unit
            }
            2 -> {
                // 采样对：最多收 400 组。
                val near = arg1 as FloatArray
                val far = arg2 as FloatArray
                @Suppress("UNCHECKED_CAST")
                val m = target as ArrayList<FloatArray>
                // Near and far are copied, so later writes to the caller's arrays do not change
                // stored pairs. Both lists grow together, so index i pairs near with far. From the
                // 400th pair on, new pairs are dropped.
                if (m.size < 400) {
                    m.add(near.copyOf())
                    @Suppress("UNCHECKED_CAST")
                    (extra as ArrayList<FloatArray>).add(far.copyOf())
                }
                return Unit
            }
            else -> {
                // P2P 帧：3=握手哈希，1=请求分片，2=收到分片。
                val me = arg1 as String
                val pl = arg2 as ByteArray
                // Frames shorter than the 5-byte header are ignored, as are unknown type bytes.
                if (pl.size >= 5) {
                    when (pl[0]) {
                        // A handshake needs 17 bytes: the type plus 16 ASCII characters. The key
                        // is replaced only when all 16 are lowercase hex digits; otherwise it is
                        // left unchanged and the peer is reported.
                        3.toByte() -> if (pl.size >= 17) {
                            val h = String(pl, 1, 16, Charsets.US_ASCII)
                            val hashOk = h.length == 16 && h.all { it in "0123456789abcdef" }
                            val ch = target as Navigation.P2pChannel
                            @Suppress("UNCHECKED_CAST")
                            if (hashOk) { ch.key = h; (extra as (String) -> Unit)("对端 " + ch.peerId + " 要这一首 " + h) }
                            else (extra as (String) -> Unit)("对端 " + ch.peerId + " 的握手哈希不合法，忽略")
                        }
                        1.toByte() -> {
                            val idx = readInt(pl)
                            val ch = target as Navigation.P2pChannel
                            val key = ch.key
                            // An empty key means no valid handshake has arrived, so the request is
                            // ignored. A failed read is logged and nothing is sent.
                            if (key.isNotEmpty()) {
                                @Suppress("UNCHECKED_CAST")
                                val data = runCatching { ch.source(key, idx) }.getOrElse { e ->
                                    (extra as (String) -> Unit)("供片 " + key + "/" + idx + " 读失败：" + e.javaClass.simpleName)
                                    null
                                }
                                if (data != null) {
                                    // The handler gets the whole frame size (payload plus 5) and
                                    // can refuse by returning false; with no handler, the frame is
                                    // sent.
                                    val allow = ch.handler?.invoke(data.size + 5) != false
                                    if (allow) {
                                        // For index 7 and a 3-byte piece, the frame is 8 bytes: 02
                                        // 00 00 00 07, then the data.
                                        val frame = ByteArray(5 + data.size)
                                        frame[0] = 2
                                        writeInt(idx, frame)
                                        System.arraycopy(data, 0, frame, 5, data.size)
                                        ch.send(frame)
                                    }
                                }
                            }
                        }
                        2.toByte() -> {
                            val idx = readInt(pl)
                            val ch = target as Navigation.P2pChannel
                            // The bytes after the header are copied and queued with their index; a
                            // 5-byte frame queues an empty array.
                            ch.queue.offer(idx to pl.copyOfRange(5, pl.size))
                        }
                    }
                }
                return Unit
            }
        }
    }

    /** The piece index of a frame: a big-endian int after the type byte. */
    private fun readInt(frame: ByteArray): Int =
        ((frame[1].toInt() and 0xff) shl 24) or ((frame[2].toInt() and 0xff) shl 16) or
            ((frame[3].toInt() and 0xff) shl 8) or (frame[4].toInt() and 0xff)

    /** Writes [value] big-endian after the type byte of [frame]. */
    private fun writeInt(value: Int, frame: ByteArray) {
        // ushr and toByte keep the exact bit pattern, so readInt gives back the same value,
        // negatives included.
        frame[1] = (value ushr 24).toByte()
        frame[2] = (value ushr 16).toByte()
        frame[3] = (value ushr 8).toByte()
        frame[4] = value.toByte()
    }
}
