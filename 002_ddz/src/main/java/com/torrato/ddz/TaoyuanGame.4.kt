package com.torrato.ddz

// This excerpt holds the shopping, cooking, machine, processing and animal
// actions of the farm game, together with the screen enum they navigate by.
// Members declared in other parts of the class that this part uses:
//   private val hybridResults: Set<String>
//   private fun setPendingAct(v: String)
//   private fun say(s: String): String
//   private fun sfx(name: String)
//   private fun go(sc: Sc, ctx: String)
//   private fun sayBack(): String
//   private fun advanceMinutes(m: Int)
//   private fun recipeLockNeed(r: TaoyuanData.Recipe): Int
class TaoyuanGame(
    val data: TaoyuanData,
) {
    enum class Sc {
        HOME, FIELD, SEED, BAG, BAG_CAT, SHOP, SHOP_LIST, COOK, MACHINE, PROC, ANIMALS, ANIMAL_BUY,
        POND, MINE, NPC, NPC_ONE, HEART, ORDERS, ACH, MUSEUM, SOCIAL, FRIEND, HELP,
        MARKET, MYSTALL, LIST_PICK, LIST_PRICE, EXCHANGE, FORAGE, GUIDE,
        NEIGHBOR
    }

    var st: TaoyuanState = TaoyuanState()
    private var pendingWhat = ""
    private var pendingAct = ""

    private fun sell(id: String, n: Int): String {
        val item = data.items[id] ?: return say("认不出这件东西。")
        if (item.sell <= 0) return say(item.name + "卖不掉。")
        val count = st.count(id)
        if (count <= 0) return say("没有" + item.name + "。")
        val qty = minOf(n, count)
        // Widened to Long before multiplying so a large stack times the price cannot overflow Int.
        val total = TaoyuanRules.sellPrice(item, st.day).toLong() * qty
        // Selling five or more asks for a second press to confirm.
        if (qty >= 5 && pendingAct != "sell:$id:$qty") {
            setPendingAct("sell:$id:$qty")
            pendingWhat = "卖掉 $qty 个${item.name}，得 $total 文"
            return say("卖 $qty 个${item.name}，共 $total 文。再按一次确认。")
        }
        setPendingAct("")
        st.take(id, qty)
        st.earn(total)
        st.bump("sell", qty)
        if (hybridResults.contains(id)) {
            st.stats["hsold_$id"] = 1
        }
        sfx("farm_ui_count_up")
        return say("卖了 $qty 个${item.name}，得 $total 文。现在有 ${st.money} 文。")
    }

    private fun buy(id: String, n: Int): String {
        val item = data.items[id] ?: return say("店里没有这件东西。")
        val buyPrice = TaoyuanRules.buyPrice(item)
        // Read before the add, so the message reports count + qty as the new stock.
        val count = st.count(id)
        var qty = 1
        if (n == 10) {
            // This always evaluates to 10, so any n other than 10 buys exactly one.
            qty = minOf(10, maxOf(1, 999))
        }
        val total = buyPrice.toLong() * qty
        if (st.money < total) {
            return say(item.name + " " + total + " 文，你的钱不够。")
        }
        st.money = st.money - total
        st.add(id, qty)
        st.bump("buy", qty)
        st.bump("spend", total.toInt())
        sfx("farm_bd_shop_bell")
        return say("买了 $qty 个${item.name}，花 $total 文。剩 ${st.money} 文，仓库里有 ${count + qty} 个。")
    }

    private fun cook(id: String, times: Int): String {
        val recipe = data.recipeById[id] ?: return say("没有这个菜谱。")
        val need = recipeLockNeed(recipe)
        if (need > TaoyuanRules.skillLevel(st, "cooking")) {
            sfx("farm_ui_disabled")
            return say(recipe.name + "要烹饪 " + need + " 级才解锁。")
        }
        // Each portion costs 2 stamina.
        val affordable = st.stamina / 2
        if (affordable <= 0) {
            sfx("farm_ui_disabled")
            return say("体力不够了（" + st.stamina + "/" + st.maxStamina + "），做不动。先吃点东西或者睡一觉。")
        }
        val tries = minOf(times, affordable)
        var made = 0
        for (k in 0 until tries) {
            // Stops at the first portion whose ingredients are short, so earlier portions stay
            // made and paid for.
            if (!recipe.ings.all { st.count(it.first) >= it.second }) break
            for (pair in recipe.ings) {
                st.take(pair.first, pair.second)
            }
            st.add(recipe.id, 1)
            made++
        }
        if (made == 0) {
            // Reached only when nothing was made, so the shortfall is measured against untouched
            // stock.
            val miss = recipe.ings.filter { st.count(it.first) < it.second }
            return say("材料不够：" + miss.joinToString("、") {
                data.nameOf(it.first) + "还差 " + (it.second - st.count(it.first)) + " 个"
            } + "。")
        }
        // Stamina and time (20 minutes a portion) are charged once for the portions actually made,
        // not for the number asked.
        st.stamina = (st.stamina - made * 2).coerceAtLeast(0)
        advanceMinutes(made * 20)
        st.bump("cook", made)
        sfx("farm_ui_count_up")
        return say("做了 $made 份${recipe.name}。体力 ${st.stamina}，仓库里有 ${st.count(recipe.id)} 份。")
    }

    private fun buildOrOpen(id: String): String {
        val machine = data.machines.firstOrNull { it.id == id } ?: return say("没有这个机器。")
        // An owned machine opens its processing screen instead of building a second one.
        if (st.machines.contains(id)) {
            go(Sc.PROC, id)
            return sayBack()
        }
        if (st.money < machine.money) {
            return say(machine.name + "要 " + machine.money + " 文，钱不够。")
        }
        val missing = machine.costs.filter { st.count(it.first) < it.second }
        if (missing.isNotEmpty()) {
            return say("还差材料：" + missing.joinToString("、") {
                data.nameOf(it.first) + " " + (it.second - st.count(it.first)) + " 个"
            })
        }
        // Money and materials are checked on every press, so the confirming press is still refused
        // if stock has dropped since the first press.
        if (pendingAct != "build:$id") {
            setPendingAct("build:$id")
            pendingWhat = "花 " + machine.money + " 文建" + machine.name
            return say("建造" + machine.name + "，花 " + machine.money + " 文加材料。再按一次确认。")
        }
        setPendingAct("")
        st.money = st.money - machine.money
        for (pair in machine.costs) {
            st.take(pair.first, pair.second)
        }
        st.machines.add(id)
        sfx("farm_bd_build_done")
        st.bump("build", 1)
        return say(machine.name + "建好了。")
    }

    private fun startProc(id: String): String {
        val proc = data.procById[id] ?: return say("没有这个加工配方。")
        // A machine runs one job at a time.
        if (st.jobs.any { it.machine == proc.machine }) {
            val name = data.machines.firstOrNull { it.id == proc.machine }?.name ?: "机器"
            return say("这台" + name + "正在忙，等它做完。")
        }
        if (st.count(proc.input) < proc.inQty) {
            return say(data.nameOf(proc.input) + "不够，要 " + proc.inQty + " 个。")
        }
        // Input is taken when the job starts, not when it finishes.
        st.take(proc.input, proc.inQty)
        val job = TaoyuanState.Job()
        job.machine = proc.machine
        job.procId = proc.id
        job.startDay = st.day
        job.count = 1
        st.jobs.add(job)
        sfx("farm_ui_confirm")
        return say("开始做" + proc.name + "，" + proc.days + " 天后好。")
    }

    private fun animalAct(i: Int): String {
        if (i >= 0 && i < st.animals.size) {
            val animal = st.animals[i]
            val def = data.animalByType[animal.type] ?: return say("认不出这只动物。")
            val day = st.day
            val readyDay = animal.readyDay
            // Product is ready: collect it.
            if (readyDay in 1..day) {
                if (def.productId.isEmpty()) {
                    return say(animal.name + "今天没有可收的东西。")
                }
                st.add(def.productId, 1)
                // Resetting to 0 stops production until the animal is fed again.
                animal.readyDay = 0
                animal.lastCollectDay = st.day
                animal.friendship = (animal.friendship + 5).coerceAtMost(1000)
                st.bump("animalProduct", 1)
                sfx("farm_ui_count_up")
                return say("收了 " + def.productName + "。仓库里有 " + st.count(def.productId) + " 个。" +
                    animal.name + "好感 " + animal.friendship + "。再喂一次它才会接着产。")
            }
            val producing = animal.readyDay > st.day
            // A second feeding on the same day only pets it while production is running; after a
            // same-day collect, readyDay is 0 and the animal can be fed again.
            if (animal.lastFedDay >= st.day && animal.readyDay != 0) {
                animal.friendship = (animal.friendship + 2).coerceAtMost(1000)
                sfx("farm_ui_focus")
                return say("摸了摸" + animal.name + "。好感 " + animal.friendship + "。今天已经喂过了。")
            }
            val feed = when {
                // Hay is used before basic feed.
                st.count("hay") > 0 -> "hay"
                st.count("feed_basic") > 0 -> "feed_basic"
                else -> ""
            }
            if (feed.isEmpty()) {
                return say("没有饲料了。系统商城的「材料与矿石」里有干草和饲料。")
            }
            st.take(feed, 1)
            animal.lastFedDay = st.day
            animal.friendship = (animal.friendship + 10).coerceAtMost(1000)
            // Feeding during production raises friendship but keeps the existing ready day.
            if (!producing) {
                animal.readyDay = st.day + def.produceDays
            }
            sfx("farm_ui_confirm")
            val tail = if (producing) {
                "还有 " + (animal.readyDay - st.day).coerceAtLeast(1) + " 天有" + def.productName
            } else {
                def.produceDays.toString() + " 天后有" + def.productName
            }
            return say("喂了" + animal.name + "。好感 " + animal.friendship + "，" + tail + "。")
        }
        return say("没有这只动物。")
    }

    private fun buyAnimal(type: String): String {
        val def = data.animalByType[type] ?: return say("没有这种动物。")
        if (st.animals.size >= 24) {
            return say("牧场满了，最多 24 只。")
        }
        // The animal's building has to be put up first.
        if (!st.buildings.contains(def.building)) {
            val label = when (def.building) {
                "coop" -> "鸡舍（4000 文）"
                "barn" -> "牲口棚（6000 文）"
                else -> "马厩（8000 文）"
            }
            if (pendingAct != "buildbarn:" + def.building) {
                setPendingAct("buildbarn:" + def.building)
                pendingWhat = "盖" + label
                return say("还没有" + label + "。再按一次，花这笔钱先盖起来。")
            }
            // The pending confirm is cleared before the money check, so a failed purchase needs
            // two presses again.
            setPendingAct("")
            // Any building other than coop or barn costs 8000, matching the label above.
            val cost = when (def.building) {
                "coop" -> 4000L
                "barn" -> 6000L
                else -> 8000L
            }
            if (st.money < cost) {
                return say("盖" + label + "钱不够。")
            }
            st.money = st.money - cost
            st.buildings.add(def.building)
            sfx("farm_bd_build_done")
            // Putting up the building does not buy the animal; a further press is needed.
            return say(label + "盖好了。再按一次就能买" + def.name + "。")
        }
        if (st.money < def.cost) {
            return say(def.name + "要 " + def.cost + " 文，钱不够。")
        }
        if (pendingAct != "buyan:$type") {
            setPendingAct("buyan:$type")
            pendingWhat = "花 " + def.cost + " 文买一只" + def.name
            return say("买一只" + def.name + "，" + def.cost + " 文。再按一次确认。")
        }
        setPendingAct("")
        st.money = st.money - def.cost
        val animal = TaoyuanState.Animal()
        animal.type = type
        // Numbered by how many of this type are already owned, e.g. the third one gets suffix 3.
        animal.name = def.name + (st.animals.count { it.type == type } + 1)
        animal.lastFedDay = 0
        st.animals.add(animal)
        sfx("farm_ui_confirm")
        return say("买了一只" + animal.name + "。先喂它一次。")
    }
}
