package com.torrato.ddz

/** The small runner of the network/P2P jobs (0 auth lost, 1 a message, 2 serve one peer) under its other name. */
typealias ActionCallback2 = LambdaTask

/** One game's line of /api/stats: the same fields as a local battle record. */
typealias BattleRow = BattleRecord

/** /api/stats: the per-game rows, the account's total score and its total rounds. */
class BattleSnapshot(val rows: List<BattleRow>, val totalScore: Int, val rounds: Int)

/** The row formats of the farm's friends and inbox lists (TextFormatter kinds 7 and 8). */
object RowTextFormats {
    /** A friend row: uid, nick, level, wealth, watered, has crop, snap, tab-separated. */
    @JvmField val JOIN_USER_ROW: (JsonMap) -> CharSequence = { TextFormatter(7)(it) as String }

    /** An inbox item: its "line" field. */
    @JvmField val LINE_TEXT: (JsonMap) -> CharSequence = { TextFormatter(8)(it) as String }
}

/**
 * 桃园清城的画面模块：把一屏的排版请求变成绘制命令（按类名从游戏类加载器取，LambdaTask kind 3）。
 */
interface TaoyuanUi {
    fun frame(ask: UiAsk): UiFrame

    /** The confirm button of a pending costly action as (x, y, w, h); fewer than 4 values when there is none. */
    fun confirmRect(ask: UiAsk): FloatArray
}

/** The shared farm world: off unless a world host is set; the view then plays through TaoyuanSyncClient. */
object TaoyuanWorldCfg {
    /** The world host's base URL; blank = no world. */
    @Volatile var base = ""

    /** The key the world host expects with each request. */
    @Volatile var key = ""

    val enabled: Boolean get() = base.isNotBlank()
}
