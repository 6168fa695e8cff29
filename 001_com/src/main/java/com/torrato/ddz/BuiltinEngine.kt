package com.torrato.ddz

/** 内置引擎 */
data class Builtin(
    val asset: String = "tts/apple-tts.apk",
    val pkg: String = "com.android.appletts",
    val label: String = "苹果中文语音库",
    val note: String = "内置 5 个中文音色：丽丽、李慕、天天、婷婷、玉书",
)
