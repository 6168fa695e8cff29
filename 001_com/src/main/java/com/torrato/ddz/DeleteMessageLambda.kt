/*
 * Builds the spoken message after a track is removed, quoting its title and how many tracks the
 * given state's playlist still holds.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

class DeleteMessageLambda(private val track: BgmTrack, private val kind: Int) : Lambda<String>(1), (BgmState) -> String {
    override fun invoke(st: BgmState): String = when (kind) {
        0 -> "删掉了《${track.title}》，还剩 ${st.playlist.size} 首。"
        else -> "删掉了《${track.title}》，还剩 ${st.playlist.size} 首。"
    }
}
