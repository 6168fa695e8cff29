package com.torrato.ddz

/**
 * 语音模型：编号、展示名和预览列表。
 */
internal data class TtsModel(val id: String, val label: String, val previews: List<String>)
