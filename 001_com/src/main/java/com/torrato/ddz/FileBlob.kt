package com.torrato.ddz

// 二进制数据及其文件名、MIME 类型
class FileBlob(
    val bytes: ByteArray,
    val name: String,
    val mime: String,
    val level: Float
)
