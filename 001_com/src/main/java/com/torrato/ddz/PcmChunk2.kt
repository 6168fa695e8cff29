package com.torrato.ddz

// 一块 16bit PCM 数据
internal class PcmChunk2(val pcm: ShortArray, val offset: Int, val length: Int)
