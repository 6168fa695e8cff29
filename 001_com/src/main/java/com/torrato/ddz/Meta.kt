/*
 * Immutable model metadata with its audio samples; totalSeconds adds up every sample's seconds and
 * returns 0 when there are no samples.
 */
package com.torrato.ddz

/** 模型元数据：名称、引擎、模型、创建/更新时间、样本与参考时长。 */
internal data class Meta(
    val name: String,
    val engine: String,
    val model: String,
    val created: Long,
    val updated: Long,
    val samples: List<AudioSample>,
    val refSec: Float,
) {
    /** 所有样本时长之和。 */
    fun totalSeconds(): Float {
        var total = 0f
        for (sample in samples) total += sample.seconds
        return total
    }
}
