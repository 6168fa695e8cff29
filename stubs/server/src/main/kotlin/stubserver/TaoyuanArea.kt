// Stand-in for the game's server (not the real server): the farm 桃园清城's cloud save, its friends list, gifts
// and the social requests (water, gift, peek), in memory.
package stubserver

import java.time.LocalDate

/**
 * The /api/taoyuan endpoints: each account's save and snapshot as its app uploaded them; the friends list is the other accounts
 * that have a farm here (the friend graph belongs to the social area); gifts wait in the receiver's inbox until fetched.
 */
class TaoyuanArea : Area {
    /** uid -> the save text, and the snapshot (player,money,day,ready,animals,museum,crops). */
    val saves = HashMap<String, String>()
    val snaps = HashMap<String, String>()
    /** uid -> gifts waiting (item id, count). */
    val inbox = HashMap<String, MutableList<Pair<String, Int>>>()
    /** "helper>owner" pairs watered on [wateredOn]. */
    private val watered = HashSet<String>()
    private var wateredOn = ""

    override fun register(s: StubServer) {
        s.route("GET", "/api/taoyuan/load") { c -> mapOf("save" to (saves[c.user.uid] ?: "")) }
        s.route("POST", "/api/taoyuan/save") { c ->
            val save = c.str("save")
            if (save.isBlank()) throw Refuse("存档是空的", "BAD_INPUT")
            saves[c.user.uid] = save
            snaps[c.user.uid] = c.str("snap")
            mapOf("bytes" to save.length)
        }
        s.route("GET", "/api/taoyuan/friends") { c ->
            val me = c.user
            today()
            val rows = saves.keys.filter { it != me.uid }.mapNotNull { s.users.byId(it) }.map { u ->
                val snap = snaps[u.uid] ?: ""
                val f = snap.split(',')
                mapOf(
                    "uid" to u.uid, "nick" to u.nick,
                    "level" to (f.getOrNull(2)?.toIntOrNull() ?: -1),
                    "wealth" to (f.getOrNull(1)?.toLongOrNull() ?: 0L),
                    "watered" to ("${me.uid}>${u.uid}" in watered),
                    "has_crop" to (f.getOrNull(6)?.isNotBlank() == true),
                    "snap" to snap,
                )
            }
            mapOf("friends" to rows)
        }
        s.route("GET", "/api/taoyuan/inbox") { c ->
            val got = inbox.remove(c.user.uid) ?: mutableListOf()
            mapOf("items" to got.map { (item, n) -> mapOf("line" to "$item\t$n") })
        }
        // One social line of the module (water|uid, gift|uid|item|n, peek|uid); the reply's why is what the module reads.
        s.route("POST", "/api/taoyuan/social") { c ->
            val me = c.user
            today()
            val p = c.str("act").split('|')
            val owner = s.users.byId(p.getOrElse(1) { "" })
            val why = when (p[0]) {
                "water" -> {
                    if (owner == null || owner.uid !in saves) "error|没找到这个人的农场。"
                    else if (!watered.add("${me.uid}>${owner.uid}")) "error|今天已经帮${owner.nick}浇过水了。"
                    else "ok"
                }
                "gift" -> {
                    val item = p.getOrElse(2) { "" }
                    val n = p.getOrElse(3) { "1" }.toIntOrNull() ?: 1
                    if (owner == null || item.isBlank() || n <= 0) "error|礼物没送出去。"
                    else { inbox.getOrPut(owner.uid) { mutableListOf() }.add(item to n); "ok" }
                }
                "peek" -> {
                    val f = (owner?.let { snaps[it.uid] } ?: "").split(',')
                    val ready = f.getOrNull(3)?.toIntOrNull() ?: 0
                    val crops = f.getOrNull(6).orEmpty().split(':').filter { it.isNotBlank() }
                    "peek|" + when {
                        owner == null -> ""
                        ready > 0 -> "有 $ready 块地熟了"
                        crops.isNotEmpty() -> "地里种着${crops.distinct().joinToString("、")}"
                        else -> ""
                    }
                }
                else -> "error|这件事服务器办不了。"
            }
            mapOf("why" to why)
        }
    }

    /** Watering is once a day: the marks are dropped when the date changes. */
    private fun today() {
        val d = LocalDate.now().toString()
        if (d != wateredOn) { wateredOn = d; watered.clear() }
    }
}
