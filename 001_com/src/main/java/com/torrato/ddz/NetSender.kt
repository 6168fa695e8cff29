/*
 * Sends game messages for this device through HttpClient.sendMessage. When isHost reports false,
 * broadcast and sendDirected drop the message and log it, while endGame and sendUpstream send
 * without that check. A directed send goes out as a copy of the message with a to field; a blank
 * pid turns it into a broadcast.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

// 本机是联机房主时，消息经服务器中转：
//   - 广播 → 发给全房；
//   - 定向 → 消息字段里带 to=玩家ID；
//   - 整局结束 → 广播 ENDGAME。
class NetSender(private val isHost: () -> Boolean, roomOf: () -> String) : NetOutput {

    @JvmField
    var callback: (() -> Any?)? = null

    override fun broadcast(m: NetMessage) {
        if (!isHost()) {
            mu3bd_2.tb("服务器房间 | 不是房主，广播被丢掉：", m.type, GameLog)
            return
        }
        val sent = HttpClient.sendMessage(m)
        if (!sent) {
            mu3bd_2.tb("服务器房间 | 广播发不出去（实时通道断了）：", m.type, GameLog)
        } else {
            GameLog.network("服务器房间 | 广播 ${m.type}")
        }
    }

    override fun sendDirected(pid: String, m: NetMessage) {
        if (!isHost()) {
            mu3bd_2.tb("服务器房间 | 不是房主，定向被丢掉：", m.type, GameLog)
            return
        }
        // broadcast runs the host check again, so this path still needs isHost to be true.
        if (pid.isBlank()) { broadcast(m); return }
        // 在消息字段里加上 to，指明接收方
        val enveloped = NetMessage(m.type, m.fields + mapOf("to" to pid))
        val sent = HttpClient.sendMessage(enveloped)
        if (!sent) {
            mu3bd_2.tb("服务器房间 | 定向发不出去（实时通道断了）：", m.type, GameLog)
        } else {
            GameLog.network("服务器房间 | 定向发给 $pid：${m.type}")
        }
    }

    override fun endGame(why: String) {
        // 通知整房作废
        val msg = NetMessage("ENDGAME", if (why.isBlank()) emptyMap() else mapOf("why" to why))
        // The send result is not checked, so the end is logged whether or not sendMessage returned
        // true.
        HttpClient.sendMessage(msg)
        GameLog.network("服务器房间 | 本局结束（整局作废，广播全房）" + if (why.isBlank()) "" else "｜原因=$why")
    }

    override fun sendUpstream(m: NetMessage) {
        // 上行：不判房主，直接发出
        val sent = HttpClient.sendMessage(m)
        if (!sent) mu3bd_2.tb("服务器房间 | 上行发不出去：", m.type, GameLog)
        else GameLog.network("服务器房间 | 上行 ${m.type}")
    }
}
