/*
 * Adapts TaoyuanApi calls onto one TaoyuanGame that start builds from the parsed content and the
 * save text. Until start has finished, every call returns a fixed fallback. The world-clock flag
 * is copied into the game only at start. The visitor name is checked on each act and actAlt, so a
 * visited yard stays read-only. Ticks advance the game and route any resulting text, plus a fixed
 * heart-talk prompt, into the game's speech queue.
 */
package com.torrato.ddz

import java.util.Random

// TaoyuanApi 的实现：几乎全部委托给 TaoyuanGame
class TaoyuanImpl : TaoyuanApi {

    /**
     * Null until start runs; start passes it to TaoyuanRules.newOrder when refilling orders.
     */
    private var data: TaoyuanData? = null
    /**
     * Null until start finishes; while it is null, each API method returns its fixed fallback
     * value.
     */
    private var g: TaoyuanGame? = null
    /**
     * Read only inside start, so setWorldMode must come before start to affect a game.
     */
    private var worldClock = false
    /**
     * One generator shared by the game and the order refill in start.
     */
    private val rnd = Random()
    /**
     * Empty means the player's own yard; any non-empty name restricts act and disables actAlt.
     */
    private var visitorOf = ""

    override fun getVersion(): String = "1.0.0"

    override fun setWorldMode(on: Boolean) { worldClock = on }

    override fun visitAs(hostName: String) { visitorOf = hostName }  // 非空 = 以访客身份看别人的园，只读

    override fun start(uid: Int, name: String, content: String, save: String): String {
        // Content that fails to parse falls back to parsing an empty string, so start still builds
        // a game.
        data = try { TaoyuanData.parse(content) } catch (e: Throwable) { TaoyuanData.parse("") }
        val st = TaoyuanState.read(save)
        // 空或过短的存档 → 新开局
        if (save.isBlank() || save.length < 8) { st.player = name.ifBlank { "庄主" }; st.initNew() }
        // 非访客时用调用方给的 uid/名字覆盖存档里的
        if (visitorOf.isBlank()) { if (uid > 0) st.uid = uid; if (name.isNotBlank()) st.player = name }
        val game = TaoyuanGame(data!!, st, rnd)
        game.worldClock = worldClock
        // 没有订单时补三张
        if (st.orders.isEmpty()) repeat(3) { st.orders.add(TaoyuanRules.newOrder(st, data!!, rnd)) }
        // Assigned last, so an exception above leaves g as it was.
        g = game
        return game.startText()
    }

    /**
     * Passes wall-clock time; tickAt takes now as a parameter so tests can fix it.
     */
    override fun tick(dtMs: Long) { tickAt(dtMs, System.currentTimeMillis()) }

    internal fun weatherRollsForTest(): Int = g?.weatherRolls() ?: 0  // 测试用（不进 Api 接口）

    // 推进游戏钟；有文字结果就推给语音，并提示待说的心事
    internal fun tickAt(dtMs: Long, now: Long): String {
        val g = g ?: return ""
        val s = g.tick(dtMs, now)
        // Game text is pushed before the heart hint, so the hint is queued second.
        if (s.isNotEmpty()) g.pushSpeech(s)
        // Only whether the taken hint is non-empty matters; its text is replaced by a fixed
        // prompt.
        if (g.takePendingHeartHint().isNotEmpty()) g.pushSpeech("有人想说心事，去村民里找找。")
        return s
    }

    override fun screenTitle(): String = g?.title() ?: "桃园清城"

    override fun rowCount(): Int = g?.rowCount() ?: 0

    override fun rowLabel(i: Int): String = g?.rowLabel(i) ?: ""

    override fun rowIndex(): Int = g?.index() ?: -1

    override fun focusText(): String = g?.focusText() ?: "还没进园。"

    override fun hasPending(): Boolean = g?.hasPending() ?: false

    override fun pendingWhat(): String = g?.pendingWhat() ?: ""

    override fun step(delta: Int): String = g?.step(delta) ?: ""

    override fun page(delta: Int): String = g?.page(delta) ?: ""

    override fun act(): String {
        val g = this.g ?: return ""
        // 访客只读：只放行 open: 开头的行
        if (visitorOf.isNotBlank() && !g.keyNow().startsWith("open:")) {
            // The blocked action pushes this explanation to speech and returns empty.
            g.pushSpeech("这是" + visitorOf + "的庄园。你只能看看 —— 想帮忙，长按确认键给他浇水。")
            return ""
        }
        return g.act()
    }

    /**
     * Unlike act, a visitor gets an empty result here with no speech pushed.
     */
    override fun actAlt(): String { val g = g ?: return ""; if (visitorOf.isNotBlank()) return ""; return g.actAlt() }   // 访客不可用

    override fun back(): String = g?.back() ?: ""

    override fun hereText(): String {
        val g = this.g ?: return "还没进园。"
        val st = g.st
        val where = g.title()
        // Joins title, the money/stamina/date/weather line and focus text with 。.
        return where + "。" + fieldLine(g) + "。" + g.focusText()
    }

    private fun fieldLine(g: TaoyuanGame): String {
        val st = g.st
        return "钱 " + st.money + " 文，体力 " + st.stamina + "/" + st.maxStamina + "，" + st.dateText() + " " + st.weatherCn()
    }

    override fun day(): Int = g?.st?.day ?: 0

    override fun projectClock(day: Int, minutes: Int, weather: String) {
        val g = this.g ?: return
        val st = g.st
        // A day of 0 or less skips this check; a different positive day drops the whole call,
        // including the recalibration.
        if (day > 0 && day != st.day) return       // 只校同一天的钟
        // Example: st.minutes 600 and minutes 602 differ by 2, so the clock is kept; 603 replaces
        // it. Minutes of 0 or less never change the clock.
        if (minutes > 0 && kotlin.math.abs(minutes - st.minutes) >= 3) st.minutes = minutes   // 差 3 分钟以上才改
        // Runs even when the minutes were left alone.
        g.recalibrateClock()
    }

    override fun tap(index: Int): String = g?.tap(index) ?: ""

    override fun takeSpeech(): String = g?.takeSpeech() ?: ""

    override fun takeSound(): String = g?.takeSound() ?: ""

    override fun takeCommand(): String = g?.takeCommand() ?: ""

    override fun takeSocial(): String = g?.takeSocial() ?: ""

    override fun saveText(): String = g?.st?.write() ?: ""

    override fun dumpState(): String {
        val g = this.g ?: return "桃园清城未启动"
        val base = g.dump()
        // 尾部附上园主和是否只读
        return if (visitorOf.isBlank()) base + " 主=" + g.st.player + " 只读=0"
               else base + " 主=" + visitorOf + " 只读=1"
    }

    override fun socialLoad(tsv: String): String = g?.loadSocial(tsv) ?: "还没进园。"

    /**
     * Moves focus to row i, discards tap's text and returns the game's act result. Because it
     * calls the game's act directly, the visitor check in this class's act does not apply.
     */
    override fun openFriend(i: Int): String { g?.tap(i); return g?.act() ?: "" }

    override fun waterFriend(): String = g?.waterFriend() ?: ""

    override fun leaveFriend(): String = g?.leaveFriend() ?: ""

    override fun snapshotText(): String = g?.snapshot() ?: ""

    override fun socialResult(tsv: String): String = g?.socialResult(tsv) ?: ""

    override fun receiveGift(itemId: String, qty: Int): String = g?.receiveGift(itemId, qty) ?: ""

    override fun setYardName(name: String): String = g?.setYardName(name) ?: "还没进园。"

    override fun marketLoad(tsv: String): String = g?.marketLoad(tsv) ?: ""

    override fun pointsLoad(n: Int): String = g?.pointsLoad(n) ?: ""

    override fun setCustomPrice(price: Int): String = g?.setCustomPrice(price) ?: ""

    override fun setCustomWen(wen: Int): String = g?.setCustomWen(wen) ?: ""
}
