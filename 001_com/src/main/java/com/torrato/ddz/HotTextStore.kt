/*
 * Holds a text-replacement table stored under the app's files directory and applies it to spoken
 * lines. loadFromDisk reads hot/hot-text.meta, with the revision on its first line and a SHA-256
 * hex on its second, and hot/hot-text.json; it checks both, then passes the body to parseAndApply,
 * which swaps in the new tables. rewrite reads whichever tables are current at the time. Until a
 * valid table has been applied, the initial empty tables stay in force and rewrite returns lines
 * unchanged.
 */
package com.torrato.ddz

import android.content.Context
import java.io.File
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object HotTextStore {
    /**
     * Stays 0 until a table is applied, then holds the revision read from the meta file, which
     * loadFromDisk requires to be positive.
     */
    @Volatile var revision = 0
    @Volatile var exactMap = mapOf<String, String>()
    @Volatile var wordPairs = listOf<Pair<String, String>>()
    @Volatile var offTags = setOf<String>()
    /**
     * Incremented once per successful parseAndApply, after all four tables are assigned, so it
     * counts applied tables rather than revision numbers.
     */
    val version = AtomicLong(0L)
    val hitCounts = ConcurrentHashMap<String, Int>()

    fun recordHit(original: String) {
        // A key not seen before starts at 1.
        hitCounts[original] = (hitCounts[original] ?: 0) + 1
    }

    /**
     * The table in force applied to a spoken [line]: a line that carries one of [offTags] stays as written; otherwise
     * its whole-sentence replacement from [exactMap], then each of [wordPairs]. Each rule used is counted under
     * `exact|<sentence>` or `word|<word>`.
     */
    fun rewrite(line: String): String {
        if (offTags.any { line.contains(it) }) return line
        var out = line
        // The exact lookup uses the original line, and the word rules then run on its replacement.
        exactMap[line]?.let { recordHit("exact|$line"); out = it }
        for ((from, to) in wordPairs) {
            // Rules chain in list order: with pairs (A→B) then (B→C), the line "A" ends up as "C",
            // and both rules are counted.
            if (out.contains(from)) { recordHit("word|$from"); out = out.replace(from, to) }
        }
        return out
    }

    fun sha256Hex(data: ByteArray): String {
        return try {
            val d = java.security.MessageDigest.getInstance("SHA-256").also { it.update(data) }.digest()
            // Each byte becomes two lowercase hex digits, giving 64 characters. Any failure
            // returns an empty string, and loadFromDisk then treats the body as failing its check
            // whenever a hash is stored.
            d.joinToString("") { "%02x".format(it) }
        } catch (_: Throwable) { "" }
    }

    fun loadFromDisk(context: Context) {
        val meta = runCatching { val d = File(context.filesDir, "hot").also { it.mkdirs() }; FileIo.FileUtils.readText(File(d, "hot-text.meta"), kotlin.text.Charsets.UTF_8) }.getOrNull()
        if (meta.isNullOrBlank()) { GameLog.update("文案热更 | 本机还没有覆盖表，用代码里写死的那一套"); return }
        val parts = meta.split('\n')
        val savedRev = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: 0
        val savedSha = parts.getOrNull(1)?.trim() ?: ""
        val bodyBytes = runCatching { val d = File(context.filesDir, "hot").also { it.mkdirs() }; FileIo.FileUtils.readBytes(File(d, "hot-text.json")) }.getOrNull()
        // A positive revision and a non-empty body are both required. Otherwise both files are
        // deleted so that later loads find no meta.
        if (savedRev <= 0 || bodyBytes == null || bodyBytes.isEmpty()) {
            GameLog.update("文案热更 | 记账在但正文没了（rev=" + savedRev + "），当作没有覆盖表")
            clearDiskCache(context)
            return
        }
        // A blank second meta line skips this check.
        if (savedSha.isNotBlank() && sha256Hex(bodyBytes).contains(savedSha, ignoreCase = true).not()) {
            GameLog.update("文案热更 | 本地那份校验不过，丢掉（重下一份就会好）")
            clearDiskCache(context)
            return
        }
        val applied = parseAndApply(savedRev, bodyBytes)
        if (applied) GameLog.update("文案热更 | 本机已有 v" + savedRev + "（" + exactMap.size + " 条整句 / " + wordPairs.size + " 条词替换）")
    }

    fun clearDiskCache(context: Context) {
        runCatching { val d = File(context.filesDir, "hot").also { it.mkdirs() }; File(d, "hot-text.json").delete() }
        runCatching { val d = File(context.filesDir, "hot").also { it.mkdirs() }; File(d, "hot-text.meta").delete() }
    }

    fun parseAndApply(rev: Int, bodyBytes: ByteArray): Boolean {
        val config = try {
            val text = String(bodyBytes, kotlin.text.Charsets.UTF_8)
            val parser = android.gov.nist.core.u3c2(text, 1)
            val value = parser.ε()
            parser.pϳχ()
            // Anything left after the top-level value makes the table invalid
            if (parser.іx < text.length) throw LoaderException("内容后面还有多余的东西", 0)
            ErrorText.parseJson(value)
        } catch (t: Throwable) { GameLog.update("文案热更 | 表解不开：" + t.message); return false }
        // A table with neither key is rejected, and the tables already in force stay.
        if (!config.has("exact") && !config.has("words")) { GameLog.update("文案热更 | 表里既没有 exact 也没有 words，不要"); return false }
        val exact = HashMap<String, String>()
        // Empty keys are dropped and null values become empty strings.
        config.getMap("exact").map.forEach { (k, v) -> val s = v?.toString() ?: ""; if (k.isNotEmpty()) { exact[k] = s } }
        val words = ArrayList<Pair<String, String>>()
        ((config.map["words"] as? List<*>) ?: emptyList<Any?>()).forEach { item ->
            val pair = item as? List<*> ?: return@forEach
            // Each word entry must be a list with non-null first and second items. Extra items are
            // ignored, and an empty source word is skipped.
            if (pair.size < 2) return@forEach
            val a = pair[0]?.toString() ?: return@forEach
            val b = pair[1]?.toString() ?: return@forEach
            if (a.isNotEmpty()) words.add(a to b)
        }
        val off = config.getStringArray("off").filter { it.isNotEmpty() }.toHashSet()
        // Assignment happens only after the whole body has been read, so any parse failure above
        // leaves the previous tables in place.
        exactMap = exact
        wordPairs = words
        offTags = off
        revision = rev
        version.incrementAndGet()
        return true
    }
}
