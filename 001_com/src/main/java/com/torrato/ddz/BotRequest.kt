/*
 * When invoked, sends one POST for a seat and returns a field from the reply. Mode 0 calls the bot
 * endpoint and returns the "bot" Boolean; any other mode calls the seat-lock endpoint and returns
 * the "why" text.
 */
package com.torrato.ddz

/**
 * 开关某个座位的机器人（mode 0）或座位锁（其他值），返回服务器的应答。
 */
class BotRequest(
    private val seat: Int,
    private val mode: Int,
    private val on: Boolean,
) : () -> Any {
    override fun invoke(): Any = when (mode) {
        0 -> {
            val body = LinkedHashMap<String, Any?>()
            body["seat"] = seat
            body["on"] = on
            val r = ApiClient.sendRequest(
                "POST",
                "/api/rooms/bot",
                body
            )
            // If the reply has no "bot" field, the requested on value is returned.
            r.getBoolean("bot", on)
        }

        else -> {
            val body = LinkedHashMap<String, Any?>()
            body["seat"] = seat
            body["on"] = on
            val r = ApiClient.sendRequest(
                "POST",
                "/api/rooms/seatlock",
                body
            )
            // The fallback text counts seats from 1, so seat 0 is spoken as 1 号位.
            r.getString(
                "why",
                if (on) "已经锁上 ${seat + 1} 号位了"
                else "已经解锁 ${seat + 1} 号位了"
            )
        }
    }
}
