package com.torrato.ddz

/** 热更新信息：总开关、文本、代码与跳过名单。 */
data class Info(val enabled: Boolean, val text: HotTextInfo?, val code: HotPatchInfo?, val skip: String)
