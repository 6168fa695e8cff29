/*
 * Value holder for a recorded sample whose equality and hash both use all three fields, so equal
 * samples match as set members or map keys.
 */
package com.torrato.ddz

/** 录音样本：文件、秒数与时间点。 */
class AudioSample(
    val file: String,
    val seconds: Float,
    val offset: Long,
) {
    override fun hashCode(): Int {
        var result = file.hashCode()
        result = 31 * result + seconds.hashCode()
        result = 31 * result + offset.hashCode()
        return result
    }

    override fun toString(): String = "Sample(file=$file, sec=$seconds, at=$offset)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioSample) return false
        if (file != other.file) return false
        // Float compareTo counts NaN as equal to NaN and tells 0.0f from -0.0f, unlike ==, which
        // keeps equals consistent with Float.hashCode.
        if (seconds.compareTo(other.seconds) != 0) return false
        if (offset != other.offset) return false
        return true
    }
}
