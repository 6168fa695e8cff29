/*
 * Holds an update description and derives a package label and checks against the fixed code 453.
 * Example: minCode 460 makes passesMinCode true, while minCode 0 leaves it true only when force is
 * set; hasUpdate stays false while enabled is off, code is 0 or below, or latest is blank.
 */
package com.torrato.ddz

/**
 * 更新信息。
 */
data class UpdateInfo(
    val enabled: Boolean,
    val push: Boolean,
    val latest: String,
    val code: Int,
    val notes: String,
    val force: Boolean,
    /** 包种类：slim=省流包，其余=完整包。 */
    val channel: String,
    val size: Long,
    val sha256: String,
    val sig: String,
    val pubkeyVer: Int,
    val url: String,
    val minCode: Int
) {
    /** 包种类的中文标签。 */
    val packageLabel: String get() = if (channel == "slim") "省流包" else "完整包"
    /** code 是否高于 453。 */
    val isAboveBaseCode: Boolean get() = code > 453
    /** 开关打开、code>0 且 latest 非空。 */
    val hasUpdate: Boolean get() = enabled && code > 0 && latest.isNotBlank()
    /** force 为 true，或 minCode>0 且高于 453。 */
    val passesMinCode: Boolean get() = force || (minCode > 0 && 453 < minCode)

    /**
     * Prints every field, including sha256, sig and url, under the name Info.
     */
    override fun toString(): String =
        "Info(enabled=$enabled, push=$push, latest=$latest, code=$code, notes=$notes, force=$force, " +
            "channel=$channel, size=$size, sha256=$sha256, sig=$sig, pubkeyVer=$pubkeyVer, url=$url, minCode=$minCode)"
}
