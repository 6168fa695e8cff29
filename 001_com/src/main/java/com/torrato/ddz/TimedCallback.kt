/*
 * Pairs a target and a callback with the uptime read at construction, which pauses during deep
 * sleep.
 */
package com.torrato.ddz

import android.os.SystemClock

/** 目标、回调以及创建时的 uptime。 */
internal class TimedCallback(
    val target: ChatItem,
    enabled: Boolean,
    val callback: () -> Unit,
) {
    val startUptimeMillis: Long = SystemClock.uptimeMillis()
}
