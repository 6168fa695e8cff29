/*
 * After the delay, retries getting a relay token for the current room, unless there is no room or
 * enabled is set.
 */
package com.torrato.ddz

import kotlinx.coroutines.delay

suspend fun tokenRelayCoroutine(
    delayMs: Long,
    rtcClient: RtcClient,
    useSender: Boolean,
    attempt: Int
) {
    delay(delayMs)
    val cr = rtcClient
    if (cr.currentRid.length == 0) return
    if (cr.enabled) return
    val ds = cr.connectionState
    val insist = ds == cr.directMode || cr.remoteDescription == "sfu" || cr.vadMode == true
    if (insist) {
        // With useSender outside directMode, sfu or vadMode reconnects and anything else enters
        // relay mode. Otherwise the rooms and session are cleared and a new token is requested.
        if (useSender && cr.connectionState != cr.directMode) {
            if (cr.remoteDescription == "sfu" || cr.vadMode == true) {
                cr.scheduleReconnect()
            } else {
                cr.enterRelayMode("中继票要了 " + (attempt + 1) + " 轮都没到手")
            }
        } else {
            cr.log("实时语音 | 中继：第 " + (attempt + 1) + " 次自己重新要票")
            cr.disconnectRoom()
            cr.disconnectRoom2()
            cr.currentSession = ""
            cr.requestRelay("token")
        }
    }
}
