package com.torrato.ddz

/** Whether the user granted system audio capture (the screen-capture prompt, request 5263946) in this run. */
@Volatile private var captureGrantedFlag = false

/** Read by the voice-source switch: anything but the microphone needs this grant first. */
var CacheStore.captureGranted: Boolean
    get() = captureGrantedFlag
    set(value) { captureGrantedFlag = value }
