package strings

/** String joining helpers of the voice log lines. */
object Concat {
    @JvmStatic
    fun join(a: String, b: String, c: String): String = a + b + c

    @JvmStatic
    fun builder(vararg parts: String): StringBuilder {
        val sb = StringBuilder()
        for (p in parts) sb.append(p)
        return sb
    }
}
