/*
 * Counts how many operations of each kind are entered, exited and still open, and keeps the
 * highest open count seen. enter and exit must be called in pairs per kind. summary renders all
 * the counters into one status line.
 */
package com.torrato.ddz

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object OpTracker {
    val active = ConcurrentHashMap<String, AtomicInteger>()
    val entered = ConcurrentHashMap<String, AtomicInteger>()
    val exited = ConcurrentHashMap<String, AtomicInteger>()
    val peak = ConcurrentHashMap<String, AtomicInteger>()
    val unbalanced = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Exits without a matching enter can leave a count negative, and those kinds are left out
     * here.
     */
    fun activeSnapshot(): Map<String, Int> =
        active.filterValues { it.get() > 0 }.mapValues { it.value.get() }

    fun summary(): String {
        if (entered.isEmpty() && unbalanced.isEmpty()) return "（还没有记录）"
        // For example, a kind entered 3 times and exited twice, with 1 still open, renders as
        // "k×3(还开着1)[余1]". The peak is appended only when it is 10 or more.
        val enters = entered.keys.sorted().joinToString(" ") { k ->
            val e = entered[k]?.get() ?: 0
            val x = exited[k]?.get() ?: 0
            val act = active[k]?.get() ?: 0
            val pk = peak[k]?.get() ?: 0
            buildString {
                append(k).append("×").append(e)
                if (act > 0) append("(还开着").append(act).append(")")
                if (e != x) append("[余").append(e - x).append("]")
                if (pk >= 10) append("峰").append(pk)
            }
        }
        val broke = unbalanced.filterValues { it.get() > 0 }
            .entries.joinToString(" ") { "${it.key}(多关${it.value.get()}次)" }
        return if (broke.isEmpty()) enters else "$enters  ⚠重复释放 $broke"
    }

    fun enter(kind: String) {
        entered.getOrPut(kind){AtomicInteger()}.incrementAndGet()
        val now = active.getOrPut(kind){AtomicInteger()}.incrementAndGet()
        val pk = peak.getOrPut(kind){AtomicInteger()}
        // Raise the recorded peak to the current count without losing concurrent updates
        while (true) { val cur = pk.get(); if (now <= cur || pk.compareAndSet(cur, now)) break }
    }

    fun exit(kind: String) {
        exited.getOrPut(kind){AtomicInteger()}.incrementAndGet()
        // A count going below zero means more exits than enters, and each such exit is recorded in
        // unbalanced.
        val left = active.getOrPut(kind){AtomicInteger()}.decrementAndGet()
        if (left < 0) unbalanced.getOrPut(kind){AtomicInteger()}.incrementAndGet()
    }
}
