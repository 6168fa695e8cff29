// Stand-in for the game's server (not the real server): points, the points ledger, per-game records and rank.
package stubserver

import kotlin.math.abs

/**
 * Each account's points total and ledger, built from the results the app reports (POST /api/points), its per-game
 * records, and the rank boards. A result is checked as far as its fields allow: the game must be one of the
 * catalogue (BAD_GAME), the client id must be the app's "game-…" (BAD_CID; a repeated id is counted once), the card
 * game's facts must be whole (BAD_FACTS) and give the reported change (FACT_MISMATCH), and no change may pass what
 * the rules can give (DELTA_TOO_BIG).
 */
class PointsArea : Area {
    class Row(val id: Int, val `when`: Long, val game: String, val delta: Int, val total: Int, val note: String)
    class Stat(var rounds: Int = 0, var wins: Int = 0, var losses: Int = 0, var best: Int = 0, var score: Int = 0, var lastAt: Long = 0)

    class Account {
        var total = 0
        val log = ArrayList<Row>()
        val cids = HashSet<String>()
        val stats = LinkedHashMap<String, Stat>()
        var jumpBest = 0
        var jumpRuns = 0
    }

    val accounts = HashMap<Int, Account>()
    private var nextRow = 1
    private lateinit var s: StubServer

    fun of(u: User): Account = accounts.getOrPut(u.id) { Account() }

    /** The catalogue's games (not the chat room): key -> (name, seats). */
    private fun games(): Map<String, Pair<String, Int>> =
        s.area(ConfigArea::class.java).games.filter { it[0] != "chat" }
            .associate { it[0] as String to (it[1] as String to it[2] as Int) }

    private fun rowJson(r: Row) = mapOf(
        // The app reads the row's id under a blank key (its first commit names it so), the ledger page under "id".
        "" to r.id, "id" to r.id, "when" to r.`when`, "game" to r.game, "game_id" to r.game,
        "delta" to r.delta, "total" to r.total, "note" to r.note,
    )

    private fun summary(a: Account, delta: Int?): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        m["total"] = a.total
        m["jump_best"] = a.jumpBest
        m["jump_runs"] = a.jumpRuns
        m["log"] = a.log.takeLast(20).reversed().map { rowJson(it) }
        m["log_total"] = a.log.size
        if (delta != null) m["delta"] = delta
        m["stats"] = a.stats.map { (g, st) -> mapOf("game" to g, "wins" to st.wins, "losses" to st.losses) }
        return m
    }

    private fun addRow(a: Account, game: String, delta: Int, note: String) {
        a.total += delta
        a.log.add(Row(nextRow++, System.currentTimeMillis() / 1000, game, delta, a.total, note))
    }

    /** The checks of one reported result (see the class comment); returns nothing, refuses on a fault. */
    private fun check(c: Call, game: String, delta: Int, cid: String) {
        val g = games()[game] ?: throw Refuse("不认识的玩法：$game", "BAD_GAME")
        if (!cid.startsWith("$game-")) throw Refuse("这一笔的编号不对", "BAD_CID")
        @Suppress("UNCHECKED_CAST")
        val facts = c.body["facts"] as? Map<String, Any?>
        fun fact(k: String): Int? = (facts?.get(k) as? Number)?.toInt()
        when (game) {
            "ddz3", "ddz4" -> {
                val seats = g.second
                // Bids are 1-3 and the multiplier doubles at most 11 times (2048).
                if (abs(delta) > 3 * 2048 * (seats - 1)) throw Refuse("这一局的分数超出了规则能给的", "DELTA_TOO_BIG")
                val base = fact("base"); val mult = fact("mult"); val win = fact("win")
                val lord = fact("lord"); val seat = fact("seat")
                if (base == null || mult == null || win == null || lord == null || seat == null ||
                    base !in 1..3 || mult < 1 || win !in 0..1 || lord !in 0 until seats || seat !in 0 until seats)
                    throw Refuse("这一局的牌局记录不完整", "BAD_FACTS")
                // The landlord wins or loses from every farmer, a farmer from the landlord only.
                val per = base * mult * (if (lord == seat) seats - 1 else 1)
                if (delta != (if (win == 1) per else -per)) throw Refuse("这一局的分数和牌局记录对不上", "FACT_MISMATCH")
            }
            "jump" -> {
                val score = fact("score") ?: throw Refuse("这一局的记录不完整", "BAD_FACTS")
                if (score < 0) throw Refuse("这一局的记录不完整", "BAD_FACTS")
                if (delta != score) throw Refuse("这一局的分数和记录对不上", "FACT_MISMATCH")
            }
        }
    }

    override fun register(s: StubServer) {
        this.s = s
        s.route("GET", "/api/points") { c -> summary(of(c.user), null) }
        s.route("POST", "/api/points") { c ->
            val me = c.user
            val a = of(me)
            val game = c.str("game")
            val delta = c.int("delta")
            val cid = c.str("cid")
            check(c, game, delta, cid)
            // A result sent again (its reply was lost) is counted once.
            if (a.cids.add(cid)) {
                addRow(a, game, delta, c.str("note"))
                val st = a.stats.getOrPut(game) { Stat() }
                st.rounds++
                if (c.bool("ddz_win")) st.wins++
                if (c.bool("ddz_lose")) st.losses++
                st.score += delta
                st.best = maxOf(st.best, delta)
                st.lastAt = System.currentTimeMillis() / 1000
                if (game == "jump") {
                    a.jumpRuns++
                    a.jumpBest = maxOf(a.jumpBest, c.int("jump_best"), delta)
                }
                s.log("points | ${me.nick}（${me.uid}）$game ${if (delta >= 0) "+" else ""}$delta -> ${a.total}")
            }
            summary(a, delta)
        }
        s.route("POST", "/api/points/reset") { c ->
            val a = of(c.user)
            if (a.total != 0) addRow(a, "reset", -a.total, "积分清零")
            mapOf("total" to a.total)
        }
        s.route("GET", "/api/points/log") { c ->
            val a = of(c.user)
            val limit = c.int("limit", 30).coerceIn(1, 200)
            val offset = c.int("offset", 0).coerceAtLeast(0)
            val newest = a.log.reversed()
            val page = newest.drop(offset).take(limit)
            mapOf("count" to a.log.size, "has_more" to (offset + page.size < a.log.size), "log" to page.map { rowJson(it) })
        }
        s.route("GET", "/api/stats") { c ->
            val a = of(c.user)
            val names = games()
            mapOf(
                "rows" to a.stats.map { (g, st) ->
                    mapOf("game" to g, "name" to (names[g]?.first ?: g), "rounds" to st.rounds, "wins" to st.wins,
                        "losses" to st.losses, "best" to st.best, "score" to st.score, "last_at" to st.lastAt)
                },
                "total_score" to a.total,
                "rounds" to a.stats.values.sumOf { it.rounds },
            )
        }

        // ---- rank ----
        s.route("GET", "/api/rank") { _ ->
            mapOf("games" to games().map { (g, v) ->
                mapOf("id" to g, "name" to v.first, "players" to accounts.values.count { (it.stats[g]?.rounds ?: 0) > 0 })
            })
        }
        s.route("GET", "/api/rank/list") { c ->
            val me = c.userOrNull
            val game = c.str("game").ifEmpty { "all" }
            val name = if (game == "all") "总排行榜" else games()[game]?.first ?: throw Refuse("没有这个榜", "BAD_GAME")
            // The overall board holds every account by its total; a game's board those who played it, by its score.
            val scored = s.users.all.values.mapNotNull { u ->
                val a = accounts[u.id]
                if (game == "all") u to (a?.total ?: 0)
                else a?.stats?.get(game)?.takeIf { it.rounds > 0 }?.let { u to it.score }
            }.sortedWith(compareByDescending<Pair<User, Int>> { it.second }.thenBy { it.first.id })
            val rows = scored.mapIndexed { i, (u, score) ->
                mapOf("rank" to i + 1, "uid" to u.uid, "nick" to u.nick, "username" to u.username, "score" to score, "me" to (u.id == me?.id))
            }
            val mine = rows.firstOrNull { it["me"] == true }
            mapOf("game" to game, "name" to name, "count" to rows.size, "rows" to rows.take(100),
                "my_rank" to (mine?.get("rank") ?: 0), "my_score" to (mine?.get("score") ?: 0))
        }
    }
}
