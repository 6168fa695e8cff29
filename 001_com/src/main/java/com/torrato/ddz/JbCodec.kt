/*
 * encodeRows and decodeRows share one field order, so a change to either must be mirrored in the
 * other.
 */
package com.torrato.ddz

import java.net.URLDecoder
import java.net.URLEncoder

// 编解码：记录之间用 U+0001、字段之间用 U+0002 分隔，名字做 URL 编码。

object JbCodec {
    private const val RS = "\u0001"   // 记录间隔
    private const val FS = "\u0002"   // 字段间隔

    // "pid<FS>seat<FS>name(url)<FS>score<FS>jumped<FS>combo<FS>done(01)<FS>abandoned(01)" × N
    fun encodeRows(list: List<JBRow>): String = list.joinToString(RS) { v ->
        // 逗号不转义；编码失败时保留原名。
        val nameEnc0 = try { URLEncoder.encode(v.name, "UTF-8").replace("%2C", ",") } catch (e: Throwable) { v.name }
        // Example: the name "a b,c" encodes to "a+b,c". URLEncoder turns U+0001 or U+0002 inside a
        // name into %01 or %02, so a name cannot split records.
        listOf(
            v.pid, v.seat.toString(), nameEnc0,
            v.score.toString(), v.jumped.toString(), v.combo.toString(),
            if (v.done) "1" else "0", if (v.abandoned) "1" else "0",
        ).joinToString(FS)
    }

    // 不足 7 段或 seat 不是数字的行跳过；名字解码失败保留原文，为空时用"N 号位"；缺第 8 段时 abandoned 记 false。
    fun decodeRows(s: String): List<JBRow> {
        if (s.isBlank()) return emptyList()
        val out = ArrayList<JBRow>()
        for (rec in s.split(RS)) {
            if (rec.isBlank()) continue
            val p = rec.split(FS)
            if (p.size < 7) continue
            // A non-numeric seat drops the whole record, while a bad score, jumped or combo value
            // just becomes 0.
            val seat = p[1].trim().toIntOrNull() ?: continue
            val score = p[3].trim().toIntOrNull() ?: 0
            val jumped = p[4].trim().toIntOrNull() ?: 0
            val combo = p[5].trim().toIntOrNull() ?: 0
            // URLDecoder turns "a+b,c" back into "a b,c".
            val name = (try { URLDecoder.decode(p[2], "UTF-8") } catch (e: Throwable) { p[2] })
                .ifBlank { "${seat + 1} 号位" }
            // Only the exact text "1" sets done or abandoned, so "true" or " 1" reads as false.
            val abandoned = p.getOrNull(7) == "1"
            out += JBRow(p[0], seat, name, score, jumped, combo, p[6] == "1", abandoned)
        }
        return out
    }
}
