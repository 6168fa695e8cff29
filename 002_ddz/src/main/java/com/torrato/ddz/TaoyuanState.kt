/*
 * Holds one player's whole farm world in a single mutable object and converts it to and from one
 * text save. Gameplay code changes the public fields directly and uses add, take, bump and earn
 * for inventory, counters and money, which also keep the discovery marks and income statistics
 * current. write lays each area out as one segment of '|', ';', ',' and '=' separated values. read
 * parses those segments back one at a time, clamping numbers and falling back to defaults, so a
 * damaged save still yields a usable world. Date, season and year are derived from the day counter
 * and are not stored.
 */
package com.torrato.ddz

/** 农园世界状态 + 存档 */
class TaoyuanState {
    var uid = 0; var player = ""; var yard = ""
    var day = 1; var minutes = 360; var weather = "sunny"
    /**
     * Kept between 0 and 999999999 by earn and by read.
     */
    var money = 500L
    var stamina = 100; var maxStamina = 100
    var health = 100; var maxHealth = 100
    /**
     * Tool levels: read clamps hoe, can, pick and axe to 1..5 and weapon to 1..9.
     */
    var hoe = 1; var can = 1; var pick = 1; var axe = 1; var weapon = 1
    /**
     * Insertion order is kept and is the order write saves. After add, a key never maps to zero or
     * a negative count.
     */
    val inv = LinkedHashMap<String, Int>()
    val plots = ArrayList<Plot>()
    val animals = ArrayList<Animal>()
    val jobs = ArrayList<Job>()
    // NPC 友谊：id -> 好感度，及最近送礼/聊天的日子
    val npcAff = LinkedHashMap<String, Int>()
    val npcGiftDay = LinkedHashMap<String, Int>()
    val npcTalkDay = LinkedHashMap<String, Int>()
    // 订单
    val orders = ArrayList<Order>()
    // 图鉴 id 集 / 成就 id 集
    val museum = LinkedHashSet<String>()
    val achs = LinkedHashSet<String>()
    // 累计统计 & 曾发现物品
    val stats = LinkedHashMap<String, Int>()
    val flags = LinkedHashMap<String, String>()
    // 建筑 id 集 / 机器 id 集
    val buildings = LinkedHashSet<String>()
    val machines = LinkedHashSet<String>()
    // 已领的好感度心点奖励
    val heartsSeen = LinkedHashSet<String>()

    /**
     * read rebuilds a plot only from an entry with at least 8 comma fields, in the same order
     * write emits them. empty() is true whenever no crop id is set.
     */
    class Plot { var unlocked = false; var tilled = false; var watered = false; var cropId = ""; var plantedDay = 0; var growth = 0; var harvests = 0; var fert = false; fun empty() = cropId.isEmpty() }
    class Animal { var type = ""; var name = ""; var friendship = 300; var lastFedDay = 0; var readyDay = 0; var lastCollectDay = 0 }
    class Job { var machine = ""; var procId = ""; var startDay = 0; var count = 1 }
    class Order { var itemId = ""; var need = 1; var reward = 0L; var npc = ""; var done = false }

    fun count(id: String) = inv[id] ?: 0
    /**
     * Adjusts a count by n, which may be negative. An empty id or n of 0 does nothing, and a
     * result of 0 or less deletes the key. For example, 3 plus -3 removes the item. Any positive
     * addition marks the id as discovered.
     */
    fun add(id: String, n: Int) { if (id.isEmpty() || n == 0) return; val c = (inv[id] ?: 0) + n; if (c <= 0) inv.remove(id) else inv[id] = c; if (n > 0) { stats["discovered_$id"] = 1; bump("itemsSeen", 0) } }
    /**
     * Checks the stock first, so a shortfall returns false and leaves the inventory unchanged.
     */
    fun take(id: String, n: Int): Boolean { if (count(id) < n) return false; add(id, -n); return true }
    fun bump(key: String, by: Int = 1) { stats[key] = (stats[key] ?: 0) + by }
    fun stat(key: String) = stats[key] ?: 0
    /**
     * Ignores zero or negative amounts. After capping money, it raises the maxMoney record if
     * exceeded and adds n to the running income total. Both stats are clamped to Int.MAX_VALUE
     * because stats holds Ints.
     */
    fun earn(n: Long) { if (n <= 0) return; money = (money + n).coerceIn(0, 999999999); if (money > (stats["maxMoney"] ?: 0)) stats["maxMoney"] = money.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(); val inc = (stats["income"] ?: 0) + n; stats["income"] = inc.coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
    fun earn(n: Int) = earn(n.toLong())

    /**
     * A season lasts 28 days and cycles through four. Day 29 gives (28/28)%4 = 1, which is summer.
     */
    fun season() = SEASONS[((day - 1) / 28) % 4]
    /**
     * A year is 112 days (4 × 28), so day 113 is year 2.
     */
    fun year() = ((day - 1) / 112) + 1
    fun dayOfSeason() = ((day - 1) % 28) + 1
    /**
     * Whole hours from the minute clock. 360 minutes gives 6, and the result never exceeds 24.
     */
    fun hour() = (minutes / 60).coerceIn(0, 24)
    fun hhmm() = "".format(hour(), minutes % 60)
    fun seasonCn() = when (season()) { "spring" -> ""; "summer" -> ""; "autumn" -> ""; else -> "" }
    fun weatherCn() = when (weather) { "rain" -> ""; "storm" -> ""; "snow" -> ""; "cloudy" -> ""; "wind" -> ""; else -> "" }
    /**
     * mod keeps the index in 0..6, so day 8 maps back to the same weekday as day 1.
     */
    fun weekCn() = WEEK[(day - 1).mod(7)]
    fun dateText() = "${year()}" + "" + seasonCn() + "" + dayOfSeason() + ""

    /**
     * Writes segments in a fixed order, ending in one newline. Names, flag values and animal names
     * go through clean so they cannot contain '|', tab or newline.
     */
    fun write(): String {
        val s = StringBuilder(4096)
        s.append(""); s.append(uid); s.append('|').append(clean(player)).append('|').append(clean(yard)).append("")
        s.append(day).append('|').append(minutes).append('|').append(weather).append('|').append(money).append('|').append(stamina).append('|').append(maxStamina)
        s.append('|').append(health).append('|').append(maxHealth).append('|').append(hoe).append('|').append(can).append('|').append(pick).append('|').append(axe).append('|').append(weapon)
        s.append("")
        var first = true
        // Entries with a count of zero or less are skipped, and commas separate only the written
        // ones.
        for ((k, v) in inv) { if (v <= 0) continue; if (!first) s.append(','); first = false; s.append(k).append('=').append(v) }
        s.append("")
        // Booleans are saved as 1 or 0. Every plot is written, so its index in the list is its
        // position on reload.
        for ((i, p) in plots.withIndex()) { if (i > 0) s.append(';'); s.append(if (p.unlocked) 1 else 0).append(',').append(if (p.tilled) 1 else 0).append(',').append(if (p.watered) 1 else 0).append(',').append(p.cropId).append(',').append(p.plantedDay).append(',').append(p.growth).append(',').append(p.harvests).append(',').append(if (p.fert) 1 else 0) }
        s.append("")
        for ((i, a) in animals.withIndex()) { if (i > 0) s.append(';'); s.append(a.type).append(',').append(clean(a.name)).append(',').append(a.friendship).append(',').append(a.lastFedDay).append(',').append(a.readyDay).append(',').append(a.lastCollectDay) }
        s.append("")
        for ((i, j) in jobs.withIndex()) { if (i > 0) s.append(';'); s.append(j.machine).append(',').append(j.procId).append(',').append(j.startDay).append(',').append(j.count) }
        s.append("")
        first = true
        // Only NPCs present in npcAff are saved. Each carries its gift and talk days, or 0 if none
        // was recorded, so days kept for an id missing from npcAff are not written.
        for ((id, aff) in npcAff) { if (!first) s.append(';'); first = false; s.append(id).append(',').append(aff).append(',').append(npcGiftDay[id] ?: 0).append(',').append(npcTalkDay[id] ?: 0) }
        s.append("")
        for ((i, o) in orders.withIndex()) { if (i > 0) s.append(';'); s.append(o.itemId).append(',').append(o.need).append(',').append(o.reward).append(',').append(o.npc).append(',').append(if (o.done) 1 else 0) }
        s.append("").append(csv(museum))
        s.append("").append(csv(achs))
        s.append("").append(csv(buildings))
        s.append("").append(csv(machines))
        s.append("").append(csv(heartsSeen))
        s.append("")
        first = true
        // Ordinary counters only. Discovery markers are left for the final segment.
        for ((k, v) in stats) { if (k.startsWith("discovered_")) continue; if (!first) s.append(';'); first = false; s.append(k).append('=').append(v) }
        s.append("")
        first = true
        for ((k, v) in flags) { if (!first) s.append(';'); first = false; s.append(k).append('=').append(clean(v)) }
        s.append("")
        first = true
        // Writes discovery markers as a bare comma list of ids with the "discovered_" prefix
        // removed. read adds the prefix back.
        for (k in stats.keys) if (k.startsWith("discovered_")) { if (!first) s.append(','); first = false; s.append(k.substring("discovered_".length)) }
        s.append('\n')
        return s.toString()
    }

    /**
     * Resets the clock, money and vitals to starting values and builds a fresh field. uid, player
     * and yard are not touched. The three starting items are assigned without clearing inv, so
     * other existing entries remain.
     */
    fun initNew() {
        day = 1; minutes = 360; weather = "sunny"; money = 500; stamina = 100; maxStamina = 100; health = 100; maxHealth = 100
        plots.clear()
        // Twelve plots: indices 0–5 are unlocked, and only 0–2 start tilled.
        for (i in 0 until 12) { val p = Plot(); p.unlocked = i < 6; p.tilled = i < 3; plots.add(p) }
        inv["seed_cabbage"] = 6; inv["seed_radish"] = 4; inv["firewood"] = 5
        npcAff.clear(); animals.clear(); jobs.clear(); orders.clear(); museum.clear(); achs.clear(); stats.clear(); flags.clear(); buildings.clear(); machines.clear(); heartsSeen.clear()
    }

    companion object {
        val SEASONS = listOf("spring", "summer", "autumn", "winter")
        val WEEK = listOf("", "", "", "", "", "", "")
        /**
         * Removes characters that would break the '|' field split or the line structure of the
         * save.
         */
        private fun clean(s: String) = s.replace('|', '/').replace('\t', ' ').replace('\n', ' ')
        private fun csv(set: Collection<String>) = set.joinToString(",")
        /**
         * A blank string gives no ids, and blank items between commas are dropped.
         */
        private fun splitCsv(s: String) = if (s.isBlank()) emptyList<String>() else s.split(',').filter { it.isNotBlank() }

        /**
         * Returns a new object rather than filling an existing one. Unknown segments are ignored,
         * and missing fields take defaults such as 360 minutes, 500 money and level 1 tools.
         */
        fun read(text: String): TaoyuanState {
            val w = TaoyuanState()
            // An empty save starts a brand-new world.
            if (text.isBlank()) { w.initNew(); return w }
            val parts = text.split(*charArrayOf()); if (parts.isEmpty() || !parts[0].startsWith("")) { w.initNew(); return w }
            for (i in parts.indices) {
                // Segments shorter than two characters are skipped.
                val seg = parts[i]; if (seg.length < 2) continue
                // Each segment is parsed inside its own try. Any exception drops only that
                // segment, and earlier and later segments still load.
                val f = seg.split(*charArrayOf()); try {
                    when (f[0]) {
                        "" -> { w.uid = f[1].toIntOrNull() ?: 0; w.player = f.getOrElse(2) { "" }; w.yard = f.getOrElse(3) { "" }.ifBlank { "" } }
                        "" -> { w.day = (f[1].toIntOrNull() ?: 1).coerceIn(1, 99999); w.minutes = (f[2].toIntOrNull() ?: 360).coerceIn(0, 24 * 60); w.weather = f.getOrElse(3) { "sunny" }; w.money = (f.getOrElse(4) { "500" }.toLongOrNull() ?: 500L).coerceIn(0, 999999999); w.stamina = (f.getOrElse(5) { "100" }.toIntOrNull() ?: 100).coerceIn(-99, 999); w.maxStamina = (f.getOrElse(6) { "100" }.toIntOrNull() ?: 100).coerceIn(50, 999); w.health = (f.getOrElse(7) { "100" }.toIntOrNull() ?: 100).coerceIn(0, 999); w.maxHealth = (f.getOrElse(8) { "100" }.toIntOrNull() ?: 100).coerceIn(50, 999); w.hoe = (f.getOrElse(9) { "1" }.toIntOrNull() ?: 1).coerceIn(1, 5); w.can = (f.getOrElse(10) { "1" }.toIntOrNull() ?: 1).coerceIn(1, 5); w.pick = (f.getOrElse(11) { "1" }.toIntOrNull() ?: 1).coerceIn(1, 5); w.axe = (f.getOrElse(12) { "1" }.toIntOrNull() ?: 1).coerceIn(1, 5); w.weapon = (f.getOrElse(13) { "1" }.toIntOrNull() ?: 1).coerceIn(1, 9) }
                        "" -> if (f.size > 1 && f[1].isNotBlank()) for (item in f[1].split(',')) { val eq = item.indexOf('='); if (eq > 0) { val key = item.substring(0, eq); val c = item.substring(eq + 1).toIntOrNull() ?: 0; if (key.isNotBlank() && c > 0) w.inv[key] = c } }
                        "" -> if (f.size > 1 && f[1].isNotBlank()) for ((idx, item) in f[1].split(*charArrayOf()).withIndex()) { val a = item.split(','); if (a.size >= 8) { val p = Plot(); p.unlocked = a[0] == "1"; p.tilled = a[1] == "1"; p.watered = a[2] == "1"; p.cropId = a[3]; p.plantedDay = a[4].toIntOrNull() ?: 0; p.growth = a[5].toIntOrNull() ?: 0; p.harvests = a[6].toIntOrNull() ?: 0; p.fert = a[7] == "1"; while (w.plots.size <= idx) w.plots.add(Plot()); w.plots[idx] = p } }
                        "" -> if (f.size > 1 && f[1].isNotBlank()) for (item in f[1].split(*charArrayOf())) { val a = item.split(','); if (a.size >= 6) { val an = Animal(); an.type = a[0]; an.name = a[1]; an.friendship = a[2].toIntOrNull() ?: 300; an.lastFedDay = a[3].toIntOrNull() ?: 0; an.readyDay = a[4].toIntOrNull() ?: 0; an.lastCollectDay = a[5].toIntOrNull() ?: 0; w.animals.add(an) } }
                        "" -> if (f.size > 1 && f[1].isNotBlank()) for (item in f[1].split(*charArrayOf())) { val a = item.split(','); if (a.size >= 4) { val j = Job(); j.machine = a[0]; j.procId = a[1]; j.startDay = a[2].toIntOrNull() ?: 1; j.count = a[3].toIntOrNull() ?: 1; w.jobs.add(j) } }
                        "" -> if (f.size > 1 && f[1].isNotBlank()) for (item in f[1].split(*charArrayOf())) { val a = item.split(','); if (a.size >= 2) { w.npcAff[a[0]] = a[1].toIntOrNull() ?: 0; w.npcGiftDay[a[0]] = a.getOrElse(2) { "0" }.toIntOrNull() ?: 0; w.npcTalkDay[a[0]] = a.getOrElse(3) { "0" }.toIntOrNull() ?: 0 } }
                        "" -> if (f.size > 1 && f[1].isNotBlank()) for (item in f[1].split(*charArrayOf())) { val a = item.split(','); if (a.size >= 5) { val o = Order(); o.itemId = a[0]; o.need = a[1].toIntOrNull() ?: 1; o.reward = a[2].toLongOrNull() ?: 0; o.npc = a[3]; o.done = a[4] == "1"; w.orders.add(o) } }
                        "" -> w.museum.addAll(splitCsv(f.getOrElse(1) { "" }))
                        "" -> w.achs.addAll(splitCsv(f.getOrElse(1) { "" }))
                        "" -> w.buildings.addAll(splitCsv(f.getOrElse(1) { "" }))
                        "" -> w.machines.addAll(splitCsv(f.getOrElse(1) { "" }))
                        "" -> w.heartsSeen.addAll(splitCsv(f.getOrElse(1) { "" }))
                        "" -> if (f.size > 1 && f[1].isNotBlank()) for (item in f[1].split(*charArrayOf())) { val eq = item.indexOf('='); if (eq > 0) w.stats[item.substring(0, eq)] = item.substring(eq + 1).toIntOrNull() ?: 0 }
                        "" -> if (f.size > 1 && f[1].isNotBlank()) for (item in f[1].split(*charArrayOf())) { val eq = item.indexOf('='); if (eq > 0) w.flags[item.substring(0, eq)] = item.substring(eq + 1) }
                        "" -> for (id in splitCsv(f.getOrElse(1) { "" })) w.stats["discovered_$id"] = 1
                    }
                } catch (_: Throwable) {}
            }
            // If no plot survived parsing, the world is reset through initNew. Identity fields
            // read earlier are kept, and stats, flags and the other collections initNew clears are
            // emptied.
            if (w.plots.isEmpty()) w.initNew()
            return w
        }
    }
}
