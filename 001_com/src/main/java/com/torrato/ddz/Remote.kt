package com.torrato.ddz

/** 服务器上的一条版本信息。 */
data class Remote(
    val enabled: Boolean,
    val id: String,
    val name: String,
    val ver: Int,
    val size: Long,
    val sha256: String,
    val notes: String,
    val url: String,
)
