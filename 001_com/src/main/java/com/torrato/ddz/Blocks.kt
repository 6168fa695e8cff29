/*
 * Holds a block size, a block count, one check string per block and a total size; isComplete tells
 * whether they agree.
 */
package com.torrato.ddz

/**
 * @property sha 每块一个 40 位的校验串。
 */
data class Blocks(val block: Int, val count: Int, val sha: List<String>, val size: Long) {

    /** 各项为正、校验串数等于块数且每个都是 40 位时才算完整。 */
    fun isComplete(): Boolean {
        if (block <= 0) return false
        if (count <= 0 || size <= 0) return false

        return sha.size == count && sha.all { it.length == 40 }
    }
}
