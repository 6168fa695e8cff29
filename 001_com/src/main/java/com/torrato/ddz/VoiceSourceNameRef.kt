package com.torrato.ddz

/** 语音来源显示名的函数引用。 */
val VoiceSourceNameRef: (String) -> String = ::srcName
