package com.torrato.ddz

import kotlin.jvm.internal.Ref

internal class PostFlagAction(
    private val flag: Ref.BooleanRef,
    private val callback: AudioRecorder,
    private val index: Int,
    private val text: String,
    private val detail: String,
) : () -> Unit {
    override fun invoke() {
        // The flag is set before posting, so it is already true when the PostedRunnable runs on the
        // main handler.
        flag.element = true
        BgmPlayer.mainHandler.post(PostedRunnable(callback, index, text, detail, 1))
    }
}
