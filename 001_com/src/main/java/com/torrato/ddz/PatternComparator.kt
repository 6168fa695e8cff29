package com.torrato.ddz

/** The lambdas of TextMapper.kt: here the two that FileLogWriter masks log lines with. */
object PatternComparator {
    /**
     * Keeps only the first four characters, so "13812345678" becomes "1381****".
     */
    val maskHeadFour = { it: MatchResult -> it.value.take(4) + "****" }

    /**
     * Keeps three leading and two trailing characters, so "13812345678" becomes "138****78".
     */
    val maskHeadAndTail = { it: MatchResult -> it.value.take(3) + "****" + it.value.takeLast(2) }
}
