package com.torrato.ddz

/** WAV 解析出的 PCM 数据及其采样率、声道数 */
class PcmResult(val pcm: ShortArray, val sampleRate: Int, val channelCount: Int)
