package com.torrato.ddz

// 换行 run 布局几何的缓存。
internal class RunLayout(
    val first: IntArray,
    val count: IntArray,
    val top: FloatArray,
    val h: FloatArray,
    val runLen: IntArray,
    val runStart: BooleanArray,
    val inCard: BooleanArray,
    val scale: Float
)
