package com.torrato.ddz

/** String-building steps of the log lines (FrameRateMonitor's frame and memory reports). */
object LogText {
    object Pairs {
        /** Appends [i], [s], [i1] and [s2] to [sb], in that order. */
        @JvmStatic
        fun appendIntPair(sb: StringBuilder, i: Int, s: String, i1: Int, s2: String) {
            sb.append(i).append(s).append(i1).append(s2)
        }

        /** A builder holding [s], [i], [s1], [i1] and [s2]; for example ("已用 ", 80, "M 峰值 ", 95, "M") gives "已用 80M 峰值 95M". */
        @JvmStatic
        fun startIntPair(s: String, i: Int, s1: String, i1: Int, s2: String): StringBuilder =
            StringBuilder(s).append(i).append(s1).append(i1).append(s2)
    }
}
