package com.torrato.ddz

// ==================== 数据模型 ====================

/** 一次待播的 TTS 请求 */
class SpeakRequest(val interrupt: Boolean, val urgent: Boolean, val text: String)
