package com.torrato.ddz

// 按 kind 转发：0 为 onLine，1 为 onFatal，2 为 voiceOf，3 交给异常处理者
class ForwardingFunction(val kind: Int, val f: Any) : Function1<Any?, Any?> {

    /**
     * This handler form always uses kind 3, so invoke casts f to ErrorHandler and passes on a
     * possibly null Throwable.
     */
    constructor(handler: ErrorHandlerNode) : this(3, handler)

    override fun invoke(msgObj: Any?): Any? {
        if (kind != 0) {
            if (kind == 1) {
                val line = msgObj as String
                GameLog.error("联机 | " + line)
                ApiClient.runOnMain(FriendRequest(line, 4))
                return kotlin.Unit
            }
            if (kind != 2) {
                val throwable = msgObj as Throwable?
                val errorHandler = f as ErrorHandler
                errorHandler.report(throwable)
                return kotlin.Unit
            }
            val num = msgObj as Number
            return (f as MainActivity).voiceOf(num.toInt())
        }
        val line = msgObj as String
        // The prefix is checked on the raw line before parsing so the log can still cite the
        // compressed length.
        val zipped = line.startsWith("ZIP|")
        val r = parseLine(line)
        // Lines that fail to parse are dropped without logging or dispatch.
        if (r != null) {
            var msg = "收到 | " + compressLine(r)
            if (zipped) msg += TextFormat.Formatter.formatCharCount(line.length, "（解自 ", " 字符的压缩包）")
            GameLog.network(msg)
            ApiClient.runOnMain(ActionCallback2(1, r))
        }
        return kotlin.Unit
    }
}
