package com.torrato.ddz

/** 一个语音引擎：包名、显示名、是否当前默认、本机是否装了、内置资源名、备注。 */
data class TtsEngine(val pkg: String, val label: String, val isDefault: Boolean, val installed: Boolean, val builtinAsset: String?, val note: String)
