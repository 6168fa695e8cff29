package com.torrato.ddz

/** One game of the server's catalogue (/api/client-config "games"): seats at the table, room capacity and a short hint. */
class LogEntry(val key: String, val seats: Int, val name: String, val capacity: Int, val brief: String)

/** The server's game catalogue, set by saveServerList; empty until the server sent one. */
object ServerList {
    @Volatile @JvmField var list: List<LogEntry> = emptyList()
}

object ToastMessages {
    /** One catalogue entry as a line of the stored "srvGames" list (tab-separated fields). */
    fun entryLine(e: LogEntry): String =
        listOf(e.key, e.seats.toString(), e.name, e.capacity.toString(), e.brief.replace('\n', ' ').replace('\t', ' '))
            .joinToString("\t")
}

/** One line of the points log (/api/points "log"); [whenMs] is in milliseconds. */
class PointsLogItem(
    val id: Int,
    val whenMs: Long,
    val game: String,
    val gameId: String,
    val delta: Int,
    val total: Int,
    val note: String,
)

/** /api/points: the total, the jump record, the log page and the change the server reported (Int.MIN_VALUE when none). */
class PointsSummary(
    val total: Int,
    val jumpBest: Int,
    val jumpRuns: Int,
    val log: List<PointsLogItem>,
    val logTotal: Int,
    val delta: Int,
)

/** A track of "my music" (/api/music). */
typealias Track2 = MyTrack

/** A room of the room list (/api/rooms, /api/rooms/current). */
typealias RoomInfo2 = RoomInfo
