/*
 * Turns locally stored history text into history rows and merges them with rows fetched from the
 * server.
 */
package com.torrato.ddz

import java.text.SimpleDateFormat
import java.util.Locale

val shortTimeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
val fullTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

fun parseRows(text: String, fromServer: Boolean): ArrayList<HistoryRow> {
    // Row ids are "loc-" plus the index. "三人" becomes the title "三人斗地主" with code "ddz3", and a
    // name containing "21" gets "bj21". A game matching none of the rules keeps its name and gets
    // an empty code.
    return GameLoader.parseEntries(text).mapIndexed { i, t -> HistoryRow("loc-$i", t.time, if (t.game == "三人" || t.game == "四人") "${t.game}斗地主" else t.game, t.order, t.count, t.note, fromServer, if ("三人" in t.game) "ddz3" else if ("四人" in t.game) "ddz4" else if ("跳一跳" in t.game) "jump" else if ("21" in t.game) "bj21" else "", 0L) }.toCollection(ArrayList())
}
fun mergeWithRemote(remote: List<HistoryRow>, localText: String): List<HistoryRow> {
    val local = parseRows(localText, false)
    if (remote.isEmpty()) return local
    // The first remote row is taken as the newest.
    val newest = remote.first().whenText
    // keep only local rows newer than the newest remote row
    val older = ArrayList<HistoryRow>(); for (r in local) { if (r.whenText > newest) older.add(r) else break }
    return older + remote
}
