package com.torrato.ddz

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

// The streaming synthesis callback's helpers (AudioSampleFilter). They belong on BuiltinTtsEngine
// (ModelStore); they stand here as extensions because that file has another owner.

/** The engine's float samples (-1..1) as 16-bit PCM, clipped; [sampleRate] is the chunk's rate. */
fun BuiltinTtsEngine.toPcm16(samples: FloatArray, @Suppress("UNUSED_PARAMETER") sampleRate: Int): ShortArray =
    ShortArray(samples.size) { i ->
        val v = samples[i]
        if (v.isNaN()) 0 else (v.coerceIn(-1f, 1f) * 32767f).toInt().toShort()
    }

/**
 * Hands one PCM chunk and its rate to [sink]; [emitted] turns true with the first chunk. Returns
 * false when the sink failed, which stops the synthesis.
 */
fun BuiltinTtsEngine.emitChunk(emitted: Ref.BooleanRef, sink: Function2<Any, Any, Any>, pcm: ShortArray, sampleRate: Int): Boolean =
    try {
        sink.invoke(pcm, sampleRate)
        emitted.element = true
        true
    } catch (t: Throwable) {
        GameLog.error("神经语音 | 流式输出出错：${t.message}")
        false
    }
