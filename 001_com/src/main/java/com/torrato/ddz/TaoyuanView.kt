/*
 * Hosts a game module (a local one, or a remote sync client when the bridge config is enabled) as
 * a full-screen view, and draws whatever frame its UI layer produces. On each draw, layoutNow
 * takes the page of up to nine rows around the module's focus and builds a UiAsk. It passes that
 * to the UI layer and paints the returned ops. Touches, reader gestures and keys become module
 * calls such as tap/act/step/page, and each reply goes through say(). A ticker started by begin()
 * drains queued speech, sounds, commands and social messages about every 33 ms. It also writes
 * saves to SharedPreferences until release() stops it. Nearly every entry point returns early
 * while api is null, so input does nothing until begin() has opened a module.
 */
package com.torrato.ddz

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * 桃园清城的全屏画笔层：把模块（或远端客户端）准备好的每屏 UiFrame 画到 Canvas 上。
 *
 * 安卓侧的职责就三件：
 *  - 把 UiFrame 的矩形、线、多边形和文字一笔笔画出来（排版都在模块里）；
 *  - 触摸/按键翻译成"选哪一项、执行"这些动作，喂回模块；
 *  - 模块发出的指令（问名/改价/存档/退出）转成对话框、本地存档、回调。
 */
class TaoyuanView(ctx: Context) : View(ctx) {

    /** 模块要求退出时回调。*/
    var onExit: (() -> Unit)? = null
    /** 模块喊话与每次动作的回话。*/
    var onSay: ((String) -> Unit)? = null
    /** 模块发出的音效键。*/
    var onSfx: ((String) -> Unit)? = null
    /** 模块发出的社交命令。*/
    var onSocial: ((String) -> Unit)? = null
    /** 存档回调：(存档文本, 快照文本)。*/
    var onSave: ((String, String) -> Unit)? = null

    /**
     * Set by begin(); cleared by release() or when start() throws. Every handler treats null as
     * "nothing to do".
     */
    private var api: TaoyuanApi? = null
    /**
     * Loaded lazily by the first layout and then cached. A failed load leaves it null, so the load
     * is tried again on the next layout.
     */
    private var ui: TaoyuanUi? = null
    /**
     * The ask from the most recent layout; confirmHit reuses it so the button rectangle matches
     * the frame that was actually drawn.
     */
    private var lastAsk: UiAsk? = null
    /**
     * Uptime of the last non-empty say(), used to fade the on-screen line.
     */
    private var lastSayAt = 0L
    /**
     * Gates the ticker: once false, the next run returns without reposting, which ends the chain.
     */
    private var started = false
    /**
     * Guards startTick so the 500 ms runnable is posted only once until stopTick.
     */
    private var ticking = false
    /**
     * Suffix of the prefs save key, so each uid keeps its own save.
     */
    private var uid = 0

    /** 读屏开启时每 500ms 重画一次。*/
    private val tick = object : Runnable {
        override fun run() {
            // Redraws only while a module exists, but reposts itself regardless until stopTick
            // removes it.
            api?.let { invalidate() }
            postDelayed(this, 500)
        }
    }

    /**
     * Kept for resumeFrom, which restarts the module under the same name.
     */
    private var playerName = ""
    /**
     * Read once per view; it stays empty after a failed read, so the next begin() tries again.
     */
    private var content = ""

    init {
        // Keys (D-pad, Tab, Enter, digits, back) come to the farm only while it holds the focus.
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /** 新一次按下时清掉，同一格的连续触摸只报一次。*/
    private var touchRow = -1

    private fun dp(v: Float) = v * resources.displayMetrics.density

    /** 按当前焦点取一页（最多 9 行）交给模块排版；点格与按钮矩形都从这份排版算。*/
    private fun layoutNow(a: TaoyuanApi): Laid? {
        // Uses the cached UI layer, or loads it here on first use.
        var u = ui
        if (u == null) {
            val loaded = runCatching { ModuleLoader.runWithRecovery("", LambdaTask()) as TaoyuanUi? }
            loaded.exceptionOrNull()?.let { err ->
                // 报错时带上最多 6 层 cause
                val chain = StringBuilder()
                var e: Throwable? = err
                var depth = 0
                // Walks at most 6 causes, joining them as "Type: message <- Type: message", so a
                // deep chain cannot make the warning unbounded.
                while (e != null && depth < 6) {
                    if (depth > 0) chain.append(" <- ")
                    chain.append(e.javaClass.simpleName)
                    chain.append(": ")
                    chain.append(e.message ?: "")
                    e = e.cause
                    depth++
                }
                Report.warn("\u6e38\u620f\u6a21\u5757 | \u6843\u56ed\u753b\u9762\u53d6\u4e0d\u5230\uff08" + chain.toString()
                        + "\uff09\uff0c\u8fd9\u4e00\u5c4f\u53ea\u80fd\u7a7a\u7740")
            }
            // On failure it returns null, so onDraw paints nothing and rowAt reports no hit. ui is
            // only assigned on success.
            u = loaded.getOrNull()?.also { ui = it } ?: return null
        }
        val n = a.rowCount()
        val f = a.rowIndex()
        // Start of the focused page in steps of 9. Focus 13 gives 9, focus 8 gives 0, and no focus
        // (-1) gives page 0.
        val first = if (f < 0) 0 else (f / 9) * 9
        // Label count is min(n - first, 9), clamped at 0. With n = 12 and first = 9 there are 3
        // labels.
        val labels = ArrayList<String>(minOf(n - first, 9).coerceAtLeast(0))
        for (i in 0 until minOf(n - first, 9)) labels.add(a.rowLabel(first + i))
        val left = SystemClock.uptimeMillis() - lastSayAt
        // The line shows fully for SAY_MS, then fades linearly over SAY_FADE_MS. At 2300 ms: 1 -
        // 300/600 = 0.5. Past 2600 ms, or with no line, it is 0.
        val sayFade = when {
            lastSay.isEmpty() || left > SAY_MS + SAY_FADE_MS -> 0f
            left <= SAY_MS -> 1f
            else -> 1f - (left - SAY_MS).toFloat() / SAY_FADE_MS
        }
        // Focus is passed relative to the page (focus 11 on page 9 becomes 2). The pending calls
        // are guarded, so a throwing module still gets a frame with false/"".
        val ask = UiAsk(width.toFloat(), height.toFloat(),
            dp(1f), Ui.topInset, a.screenTitle(), labels,
            if (f < 0) -1 else (f - first), n, first,
            AppSettings.isReaderOff(), lastSay, sayFade,
            SystemClock.uptimeMillis(),
            try { a.hasPending() } catch (_: Throwable) { false },
            try { a.pendingWhat() } catch (_: Throwable) { "" })
        // Stored before frame() so that a later hit test uses this ask even if frame() throws.
        lastAsk = ask
        val frame = u.frame(ask)
        return Laid(frame, first, labels)
    }

    /** 加载本地模块。失败返回 null。*/
    private fun newModule(): TaoyuanApi? = try {
        // Any load failure is logged and mapped to null, so begin() continues with no module.
        ModuleLoader.runWithRecovery("", ServiceTaskLambda.NEW_TAOYUAN) as TaoyuanApi?
    } catch (e: Throwable) { Report.warn("" + e.message); null }

    /** 桥接启用→远端 TaoyuanSyncClient（本地模块作后备）；否则本地。*/
    private fun openModule(): TaoyuanApi? = if (TaoyuanWorldCfg.enabled) {
        // The client gets a builder that creates the local module on demand and throws if it
        // cannot be loaded.
        TaoyuanSyncClient.logListener = { Report.info(it) }
        TaoyuanSyncClient(TaoyuanWorldCfg.base, TaoyuanWorldCfg.key) {
            newModule() ?: error("\u6843\u56ed\u6e05\u57ce\u6a21\u5757\u6ca1\u52a0\u8f7d\u4e0a")
        }
    } else newModule()

    /** 打开模块：读内容包、取本地存档、启动；返回模块的开场话。*/
    fun begin(uid: Int, name: String, variant: Int = 0): String {
        this.uid = uid
        playerName = name
        // Content is read from assets only while still empty; later begin() calls reuse it.
        if (content.isEmpty()) {
            content = try {
                BufferedReader(InputStreamReader(context.assets.open(""), Charsets.UTF_8), 8192).use { it.readText() }
            } catch (e: Throwable) {
                Report.warn("\u6843\u56ed\u6e05\u57ce | \u5185\u5bb9\u5305\u8bfb\u4e0d\u51fa\u6765\uff1a" + e.message)
                ""
            }
        }
        // Save key is KEY_SAVE plus uid; uid 42 reads "save:42". A missing entry becomes an empty
        // save.
        val save = prefs().getString(KEY_SAVE + uid, "") ?: ""
        // An already-open module is reused, so a second begin() restarts the same instance instead
        // of opening another.
        var a = api
        if (a == null) {
            a = runCatching { openModule() }.getOrElse { e ->
                Report.warn("" + e.javaClass.simpleName + ": " + e.message)
                null
            }
        }
        api = a
        (a as? TaoyuanSyncClient)?.variant = variant
        var reply = ""
        if (a != null) {
            // If start() throws, api is dropped. The ticker still starts, but drain and all input
            // become no-ops.
            try {
                reply = a.start(uid, name, content, save)
            } catch (e: Throwable) {
                Report.warn("" + e.javaClass.simpleName + ": " + e.message)
                api = null
            }
        }
        started = true
        touchRow = -1
        // Removing before posting keeps repeated begin() calls from running two ticker chains. The
        // first run comes after 60 ms.
        removeCallbacks(ticker)
        postDelayed(ticker, 60L)
        val remote = if (isRemote()) "" + TaoyuanWorldCfg.base else ""
        Report.info("" + uid + "" + remote + "" + save.length + "" + content.length + "")
        // Empty when no module opened or start() failed.
        return reply
    }

    /** 收件：逐行交给模块收礼，有收下的就落一次存档。*/
    fun inbox(lines: String) {
        // Each accepted gift's reply is spoken directly through onSay, not say(), so it does not
        // appear as the on-screen line.
        val a = api ?: return
        var got = 0
        for (line in lines.split(*charArrayOf())) {
            if (line.isBlank()) continue
            val parts = line.split(*charArrayOf())
            if (parts.size >= 2) {
                // A count that is not an integer becomes 1.
                val reply = a.receiveGift(parts[0], parts[1].toIntOrNull() ?: 1)
                if (reply.isNotEmpty()) {
                    onSay?.invoke(reply)
                    got++
                }
            }
        }
        // Saves once after the whole batch, and only when at least one gift was accepted and the
        // module produced non-empty save text.
        if (got > 0) {
            val text = runCatching { a.saveText() }.getOrDefault("")
            if (text.isNotEmpty()) {
                // Prefs are written before onSave, so the local copy exists even if the callback
                // throws.
                prefs().edit().putString(KEY_SAVE + uid, text).apply()
                onSave?.invoke(text, runCatching { a.snapshotText() }.getOrDefault(""))
            }
        }
    }

    /** 收起：停帧、落存档、关远端客户端。*/
    fun release() {
        // Stopping the ticker first keeps drain() from touching the module while it is saved and
        // closed.
        started = false
        removeCallbacks(ticker)
        val a = api ?: return
        // A throwing saveText becomes empty, which skips both the prefs write and onSave.
        val text = try { a.saveText() } catch (_: Throwable) { "" }
        if (text.isNotEmpty()) {
            prefs().edit().putString(KEY_SAVE + uid, text).apply()
            onSave?.invoke(text, runCatching { a.snapshotText() }.getOrDefault(""))
        }
        // 远端客户端只关一次：交一个收尾任务后关线程池，最多等超时+500ms
        (a as? TaoyuanSyncClient)?.let { client ->
            val executor = client.executor
            // The closed flag keeps the same client from being shut down twice.
            if (!client.closed) {
                client.closed = true
                try {
                    // The final task is queued before shutdown(). shutdown() still runs queued
                    // tasks, and the wait is capped at timeoutMs + 500 (e.g. 3000 → 3500 ms).
                    // Errors are swallowed so api is still cleared.
                    executor.execute(SyncTask(client, 1))
                    executor.shutdown()
                    executor.awaitTermination((client.timeoutMs + 500).toLong(), TimeUnit.MILLISECONDS)
                } catch (_: Throwable) {
                }
            }
        }
        api = null
    }

    /** 用给定存档重新开局（远端模式不支持）。*/
    fun resumeFrom(save: String): String {
        // Needs an open local module; a blank save or remote mode returns "" with nothing changed.
        val a = api ?: return ""
        if (save.isBlank()) return ""
        if (isRemote()) return ""
        // A failed restart returns "" before prefs are touched.
        val reply = try { a.start(uid, playerName, content, save) } catch (_: Throwable) { return "" }
        // Stores the module's own saveText after the restart, not the save passed in.
        runCatching { prefs().edit().putString(KEY_SAVE + uid, a.saveText()).apply() }
        Report.info("" + save.length + "")
        return reply
    }

    /**
     * 屏幕左右分页，上下移焦，长按读焦点格，点格=聚焦。
     */
    private val reader = object : ReaderGestures {
        override val readerPageName get() = ""

        // Both directions move the focus by one row through stepBy, which speaks the reply and
        // redraws.
        override fun readerNext(x: Float, y: Float) = true.also { stepBy(+1) }
        override fun readerPrev(x: Float, y: Float) = true.also { stepBy(-1) }
        override fun readerUp(x: Float, y: Float) = readerPrev(x, y)
        override fun readerDown(x: Float, y: Float) = readerNext(x, y)
        override fun readerActivate(x: Float, y: Float): Boolean {
            val a = api ?: return false
            say(a.act()); invalidate(); return true
        }
        // While held on the same row, repeats are swallowed. touchRow is reset on each
        // ACTION_DOWN, so a new press always reports.
        override fun readerTouch(x: Float, y: Float, held: Boolean): Boolean {
            val a = api ?: return false
            val i = rowAt(x, y); if (i < 0) return false
            if (held && i == touchRow) return true
            touchRow = i; say(a.tap(i)); invalidate(); return true
        }
        override fun readerRead(x: Float, y: Float): Boolean {
            // 播报焦点格
            val a = api ?: return false
            say(a.focusText()); return true
        }

        // LEFT/UP step −1, anything else +1. It reports whether rowIndex changed, and the step's
        // reply is not spoken.
        override fun readerBrowseStep(dir: ScrollDirection): Boolean {
            val a = api ?: return false
            val step = if (dir == ScrollDirection.LEFT || dir == ScrollDirection.UP) -1 else 1
            val before = a.rowIndex()
            a.step(step)
            return a.rowIndex() != before
        }

        override fun readerBrowseFinish(x: Float, y: Float) = readerRead(x, y)

        // Returning false leaves a held swipe unhandled by this page.
        override fun readerSwipeHold(dir: ScrollDirection, x: Float, y: Float) = false
    }

    /** A swipe held at its end steps the row focus (once, then on every repeat). */
    private val swipeStep: (Any?, Any?, Any?, Any?) -> Any? = { d, _, _, _ ->
            val dir = d as ScrollDirection
            val page: ReaderGestures = reader
            if (!AppSettings.isReaderOff()) {
                // 上/下走不动时改按左/右再试一次
                val moved = page.readerBrowseStep(dir) || when (dir) {
                    ScrollDirection.UP -> page.readerBrowseStep(ScrollDirection.LEFT)
                    ScrollDirection.DOWN -> page.readerBrowseStep(ScrollDirection.RIGHT)
                    else -> false
                }
                // A haptic tick plays only when the focus index actually changed.
                if (moved) Haptics.playFocus()
            }
        }

    /**
     * The long-press threshold is supplied as a lambda over settings. swipeStep serves both the
     * edge and edge-end callbacks, and a multi-tap reads the focused row when the reader is on.
     */
    private val gesture = ActionPanel(
        this, GameMode.READER,
        longPressMs = { AppSettings.getDefaultLimit() },
        cb = ::onGesture,
        edgeHandler = swipeStep,
        edgeEndHandler = swipeStep,
        multiTapCallback = { x: Float, y: Float ->
            val page: ReaderGestures = reader
            if (!AppSettings.isReaderOff()) page.readerBrowseFinish(x, y)
        },
    )

    /** 手势：点=执行（读屏开启时先点中格），滑=翻页/移焦，长按=次动作。*/
    private fun onGesture(g: Gesture) {
        // Reader gestures get first chance; if dispatchReaderEvent handles one, none of the
        // actions below run.
        val a = api ?: return
        if (dispatchReaderEvent(reader, g)) return
        val reply: String = when (g) {
            is TapEvent -> {
                // A hit on the confirm button wins over any row under it.
                if (confirmHit(g.x, g.y)) {
                    say(a.act()); invalidate(); return
                }
                // With the reader off, a tap first focuses the row under it, and taps outside rows
                // do nothing. With the reader on, it acts on the current focus.
                if (AppSettings.isReaderOff()) {
                    val row = rowAt(g.x, g.y)
                    if (row < 0) return
                    a.tap(row)
                }
                a.act()
            }
            is SwipeGesture -> when (g.dir) {
                ScrollDirection.LEFT -> a.page(-1)
                ScrollDirection.RIGHT -> a.page(1)
                // Up/down return here because stepBy already speaks and redraws.
                ScrollDirection.UP -> { stepBy(-1); return }
                ScrollDirection.DOWN -> { stepBy(1); return }
                else -> return
            }
            is LongPressGesture -> {
                if (confirmHit(g.x, g.y)) {
                    say(a.actAlt()); invalidate(); return
                }
                // A long press outside the button needs a row. It focuses that row, then runs the
                // alternate action; the tap reply is dropped.
                val row = rowAt(g.x, g.y)
                if (row < 0) return
                a.tap(row)
                a.actAlt()
            }
            else -> return
        }
        say(reply)
        invalidate()
    }

    /**
     * Paints, rects and path are reused across frames, so each op sets color and width before
     * drawing.
     */
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pGrad = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Identifies the gradient currently on pGrad, so ensureGrad can skip rebuilding it.
     */
    private var gradKey = ""
    private val rowRect = RectF()
    private val ovalRect = RectF()
    private val path = Path()
    private var lastSay = ""

    /** 约 30 帧：取走模块积下的话/音效/指令，推进模块时钟，重画。*/
    private val ticker = object : Runnable {
        override fun run() {
            // Draining both before and after tick() hands on output produced by the tick within
            // the same run.
            if (!started) return
            drain()
            api?.tick(16L)
            drain()
            postInvalidateOnAnimation()
            // Reposts every 33 ms, about 30 runs per second, while started stays true.
            postDelayed(this, 33L)
        }
    }

    /** 每帧最多取 12 句话、8 个音效，再处理一条指令和一条社交命令。*/
    private fun drain() {
        // The loops are bounded (12 speech, 8 sounds) so a flooding module cannot stall one run;
        // an empty string ends a queue early.
        val a = api ?: return
        for (n in 0 until 12) {
            val s = a.takeSpeech()
            if (s.isEmpty()) break
            onSay?.invoke(s)
        }
        for (n in 0 until 8) {
            val s = a.takeSound()
            if (s.isEmpty()) break
            onSfx?.invoke(s)
        }
        // One command per run; unknown or empty commands are ignored.
        when (val cmd = a.takeCommand()) {
            "askwen", "askyard", "askprice" -> handleAsk(cmd)
            "askexit", "exit" -> onExit?.invoke()
            "save" -> {
                val text = a.saveText()
                if (text.isNotEmpty()) {
                    prefs().edit().putString(KEY_SAVE + uid, text).apply()
                    onSave?.invoke(text, runCatching { a.snapshotText() }.getOrDefault(""))
                }
            }
        }
        // Only one social message per run; the rest stay queued for later runs.
        val social = a.takeSocial()
        if (social.isNotEmpty()) onSocial?.invoke(social)
    }

    /** 模块要的输入：院子名、单价、文数。*/
    private fun handleAsk(cmd: String) {
        // Each input callback speaks the module's reply and redraws. Cancel gives an empty string,
        // which becomes 0 for the numeric asks.
        val a = api ?: return
        when (cmd) {
            "askyard" -> askText("\u7ed9\u9662\u5b50\u53d6\u4e2a\u540d\u5b57", false, "") { v ->
                say(a.setYardName(v)); invalidate()
            }
            "askprice" -> askText("\u6bcf\u4ef6\u5356\u591a\u5c11\u6587", true) { v ->
                say(a.setCustomPrice(v.toIntOrNull() ?: 0)); invalidate()
            }
            "askwen" -> askText("", true) { v ->
                say(a.setCustomWen(v.toIntOrNull() ?: 0)); invalidate()
            }
        }
    }

    /** 单行输入框；确定/取消/返回都只回调一次，取消给空串。*/
    private fun askText(title: String, numeric: Boolean, initial: String = "", onOk: (String) -> Unit) {
        // Nothing is shown if the view has no context.
        val ctx = context ?: return
        val et = EditText(ctx)
        et.hint = title
        et.setSingleLine(true)
        if (numeric) et.inputType = InputType.TYPE_CLASS_NUMBER
        if (initial.isNotEmpty()) {
            et.setText(initial)
            et.setSelection(initial.length)
        }
        // The done flag makes sure onOk runs at most once across the buttons and the cancel
        // listener.
        var done = false
        val finish: (String) -> Unit = { v ->
            if (!done) {
                done = true
                onOk(v)
            }
        }
        // The positive button trims the input; the negative button passes an empty string.
        val dialog = AlertDialog.Builder(ctx, R.style.AppDialog).setTitle(title).setView(et)
            .setPositiveButton("") { _, _ -> finish(et.text.toString().trim()) }
            .setNegativeButton("") { _, _ -> finish("") }
            .create()
        // Focus is requested only after the dialog is shown.
        dialog.setOnShowListener { et.requestFocus() }
        dialog.setOnCancelListener { finish("") }
        dialog.show()
    }

    /** 逐个翻译模块给的绘制命令，不碰排版。*/
    private fun drawOps(canvas: Canvas, ops: List<UiOp>) {
        // The when has no else: ops of any other type are skipped.
        for (op in ops) when (op) {
            is Ink.Rect -> {
                pFill.color = op.color
                // r > 0 draws a rounded rect with equal x/y radii; otherwise a plain rect.
                if (op.r > 0) { ovalRect.set(op.x, op.y, op.x + op.w, op.y + op.h); canvas.drawRoundRect(ovalRect, op.r, op.r, pFill) }
                else canvas.drawRect(op.x, op.y, op.x + op.w, op.y + op.h, pFill)
            }
            is Ink.Oval -> { pFill.color = op.color; ovalRect.set(op.cx - op.rx, op.cy - op.ry, op.cx + op.rx, op.cy + op.ry); canvas.drawOval(ovalRect, pFill) }
            is Ink.Line -> {
                pStroke.color = op.color; pStroke.strokeWidth = op.w
                // cap 1 means round ends; any other value gives butt ends.
                pStroke.strokeCap = if (op.cap == 1) Paint.Cap.ROUND else Paint.Cap.BUTT
                canvas.drawLine(op.x1, op.y1, op.x2, op.y2, pStroke)
            }
            is Ink.Poly -> {
                val p = op.pts
                // Needs at least 3 points (6 floats). A trailing odd float is ignored: with 7
                // floats, points (0,1), (2,3), (4,5) are used.
                if (p.size >= 6) { path.reset(); path.moveTo(p[0], p[1]); var i = 2; while (i + 1 < p.size) { path.lineTo(p[i], p[i + 1]); i += 2 }; path.close(); pFill.color = op.color; canvas.drawPath(path, pFill) }
            }
            is Ink.Frame -> { pStroke.color = op.color; pStroke.strokeWidth = op.sw; ovalRect.set(op.x, op.y, op.x + op.w, op.y + op.h); canvas.drawRoundRect(ovalRect, op.r, op.r, pStroke) }
            is Ink.Grad -> { ensureGrad(op.h, op.from, op.to); canvas.drawRect(op.x, op.y, op.x + op.w, op.y + op.h, pGrad) }
            is Ink.Clip -> { val s = canvas.save(); canvas.clipRect(op.x, op.y, op.x + op.w, op.y + op.h); drawOps(canvas, op.ops); canvas.restoreToCount(s) }
            is UiText -> drawText(canvas, op)
        }
    }

    /** 字：锚点 0=基线起点铺，其余=块心(按行数竖向居中)；多行按 maxLines 拆。*/
    private fun drawText(canvas: Canvas, t: UiText) {
        // Empty text draws nothing and leaves the paint untouched.
        if (t.text.isEmpty()) return
        pText.color = t.color
        pText.textSize = t.size
        pText.typeface = if (t.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        pText.textAlign = when (t.align) { 1 -> Paint.Align.CENTER; 2 -> Paint.Align.RIGHT; else -> Paint.Align.LEFT }
        // Alpha is applied after color, because setting the color resets alpha.
        pText.alpha = t.alpha
        // maxW <= 0 draws the text as is; maxLines > 1 wraps; otherwise it is cut to one line.
        val lines = when {
            t.maxW <= 0f -> listOf(t.text)
            t.maxLines > 1 -> wrap(t.text, t.maxW, t.bold, t.maxLines)
            else -> listOf(fit(t.text, pText, t.maxW))
        }
        if (t.anchor == 0) {
            // Anchor 0 draws only the first line, at the baseline point.
            canvas.drawText(lines[0], t.x, t.y, pText)
        } else {
            // 块心：整块竖向居中，基线下移 0.36*size
            val lh = t.size * 1.18f
            // With size 20 and 3 lines, lh = 23.6 and topBase = y − 23.6 + 7.2. Baselines fall at
            // y−16.4, y+7.2 and y+30.8.
            val topBase = t.y - ((lines.size - 1) * lh) / 2f + t.size * 0.36f
            for ((i, s) in lines.withIndex()) canvas.drawText(s, t.x, topBase + i * lh, pText)
        }
        // Reset so the shared paint carries no leftover alpha.
        pText.alpha = 255
    }

    private fun ensureGrad(h: Float, from: Int, to: Int) {
        val key = "$h|$from|$to"
        // The shader is rebuilt only when height or colors change; repeated identical gradients
        // reuse it.
        if (pGrad.shader != null && gradKey == key) return
        gradKey = key
        pGrad.shader = LinearGradient(0f, 0f, 0f, h, intArrayOf(from, to), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
    }

    /** 单行放不下时从尾部截短。*/
    private fun fit(s: String, paint: Paint, maxW: Float): String {
        // Drops one char at a time from the end until the prefix fits. If even one char is too
        // wide, the result is empty.
        if (s.isEmpty() || paint.measureText(s) <= maxW) return s
        var n = s.length - 1
        while (n > 0 && paint.measureText(s.substring(0, n) + "") > maxW) n--
        return if (n <= 0) "" else s.substring(0, n) + ""
    }

    /** 按宽度逐字折行，最多 maxLines 行。*/
    private fun wrap(text: String, maxW: Float, bold: Boolean, maxLines: Int): List<String> {
        // Measures with pText's current textSize, so it relies on drawText having set the size
        // first.
        pText.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val out = ArrayList<String>(maxLines)
        var buf = StringBuilder()
        for (ch in text) {
            buf.append(ch)
            // Greedy per-character wrap. A char that overflows closes the current line and starts
            // the next. Once maxLines lines exist, the rest is dropped.
            if (pText.measureText(buf.toString()) > maxW) {
                buf.deleteCharAt(buf.length - 1)
                if (buf.isNotEmpty()) out.add(buf.toString())
                buf = StringBuilder().append(ch)
                if (out.size >= maxLines) { buf = StringBuilder(); break }
            }
        }
        if (out.size < maxLines && buf.isNotEmpty()) out.add(buf.toString())
        // Always returns at least one line, so drawText can read lines[0].
        if (out.isEmpty()) out.add("")
        return out
    }

    // —— 触摸/确认框 ——

    /** 是否点在模块排版的确认按钮矩形 (x, y, w, h) 内。*/
    private fun confirmHit(x: Float, y: Float): Boolean {
        // False before any layout, when the UI layer throws, or when fewer than 4 numbers come
        // back. Edges count as hits.
        val u = ui ?: return false
        val last = lastAsk ?: return false
        val r = try { u.confirmRect(last) } catch (_: Throwable) { return false }
        if (r.size < 4) return false
        val left = r[0]; val top = r[1]; val bw = r[2]; val bh = r[3]
        return x in left..(left + bw) && y in top..(top + bh)
    }

    private fun prefs(): SharedPreferences = context.getSharedPreferences("", Context.MODE_PRIVATE)

    /** 点中的行号（整表下标）；没点中返回 -1。行矩形为 (left, top, right, bottom)。*/
    private fun rowAt(x: Float, y: Float): Int {
        // Lays out afresh, so the hit test uses the current page. rowRects is flat, 4 floats per
        // row. With first 9 and i 2, the result is row 11.
        val a = api ?: return -1
        val lf = layoutNow(a) ?: return -1
        val frame = lf.frame
        for (i in 0 until frame.rowCount) {
            val r = frame.rowRects
            val left = r[i * 4]
            val top = r[i * 4 + 1]
            val right = r[i * 4 + 2]
            val bottom = r[i * 4 + 3]
            if (x >= left && x <= right && y >= top && y <= bottom) return lf.first + i
        }
        return -1
    }

    /** 记下最后一句（画面上淡出用）并转给 onSay。*/
    private fun say(s: String) {
        // Empty replies are dropped, so they neither reset the fade nor reach onSay.
        if (s.isEmpty()) return
        lastSay = s
        lastSayAt = SystemClock.uptimeMillis()
        onSay?.invoke(s)
    }

    private fun startTick() {
        // Posts only when no tick is pending and AppSettings.isReaderOff() is true.
        if (!ticking && AppSettings.isReaderOff()) {
            ticking = true
            postDelayed(tick, 500)
        }
    }

    private fun stepBy(delta: Int) {
        val a = api ?: return
        say(a.step(delta))
        invalidate()
    }

    private fun stopTick() {
        ticking = false
        removeCallbacks(tick)
    }

    /**
     * Empty when no module is open.
     */
    fun describe(): String = api?.hereText() ?: ""

    fun dumpState(): String = api?.dumpState() ?: "\u6843\u56ed\u6e05\u57ce\u672a\u542f\u52a8"

    fun isRemote(): Boolean = api is TaoyuanSyncClient

    override fun onAttachedToWindow() { super.onAttachedToWindow(); startTick() }

    /** 返回键：模块没打开时提示并放行，否则交给模块后退。*/
    fun onBackKey(): Boolean {
        // Returning false lets the caller handle back when no module or no rows exist.
        val a = api
        if (a == null || a.rowCount() <= 0) {
            say("\u6843\u56ed\u6e05\u57ce\u6ca1\u80fd\u6253\u5f00\uff0c\u5148\u9000\u51fa\u53bb\u3002")
            return false
        }
        say(a.back())
        invalidate()
        return true
    }

    override fun onDetachedFromWindow() { stopTick(); super.onDetachedFromWindow() }

    /**
     * Nothing is drawn before begin() or while the UI layer cannot load; layout runs on every
     * draw.
     */
    override fun onDraw(canvas: Canvas) {
        val a = api ?: return
        val lf = layoutNow(a) ?: return
        drawOps(canvas, lf.frame.ops)
    }

    override fun onKeyDown(k: Int, e: KeyEvent?): Boolean {
        // Without a module, keys are not consumed and super is not called.
        val a = api ?: return false
        when (k) {
            KeyEvent.KEYCODE_DPAD_UP -> { stepBy(-1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { stepBy(+1); return true }
            KeyEvent.KEYCODE_DPAD_LEFT -> { say(a.page(-1)); invalidate(); return true }
            // DPAD_RIGHT and PAGE_DOWN both go to the next page.
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_PAGE_DOWN -> { say(a.page(+1)); invalidate(); return true }
            // Tab speaks the location text without redrawing.
            KeyEvent.KEYCODE_TAB -> { say(a.hereText()); return true }
            KeyEvent.KEYCODE_BACK -> return onBackKey()
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> { say(a.act()); invalidate(); return true }
        }
        // 数字 1..9 直接选当前页的第 N 行
        if (k in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_9) {
            val f = a.rowIndex()
            // Key 1 is the first row of the focused page. With focus 12 and key 3: 9 + 2 = 11.
            // Out-of-range rows fall through to super.
            val n = (if (f < 0) 0 else (f / 9) * 9) + k - KeyEvent.KEYCODE_1
            if (n in 0 until a.rowCount()) { a.tap(n); say(a.focusText()); invalidate(); return true }
        }
        return super.onKeyDown(k, e)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Clearing touchRow on each new press makes the first touch of that press always report.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) touchRow = -1
        // Every touch is consumed, whatever the panel does with it.
        gesture.onTouchEvent(event)
        return true
    }

    /** 按标签（全等或包含）找当前页的行矩形，找不到返回 null。*/
    fun rowRectForDebug(label: String): FloatArray? {
        val a = api ?: return null
        val lf = layoutNow(a) ?: return null
        // The first label that is equal, or contains a non-empty label, wins; an empty label
        // matches only an empty row label.
        val i = lf.labels.indexOfFirst { it == label || (label.isNotEmpty() && it.contains(label)) }
        // The index is checked against the frame's row count, which may be smaller than the label
        // list.
        if (i < 0 || i >= lf.frame.rowCount) return null
        val r = lf.frame.rowRects
        return floatArrayOf(r[i * 4], r[i * 4 + 1], r[i * 4 + 2], r[i * 4 + 3])
    }

    /** 社交数据灌进模块。*/
    fun social(tsv: String) { if (tsv.isBlank()) return; api?.socialLoad(tsv) }

    /** 社交结果交给模块，有回话就转给 onSay。*/
    fun socialResult(tsv: String) {
        // Null or empty replies are not forwarded.
        val msg = api?.socialResult(tsv)
        if (!msg.isNullOrEmpty()) onSay?.invoke(msg.toString())
    }

    /** 一次排版的结果：帧、本页首行下标、本页各行标签。*/
    class Laid(val frame: UiFrame, val first: Int, val labels: List<String>)

    companion object {
        /**
         * Full display for 2000 ms plus 600 ms of fade; the line is gone after 2600 ms.
         */
        private const val SAY_MS = 2000L
        private const val SAY_FADE_MS = 600L
        /**
         * Prefix of the per-uid save key in prefs.
         */
        private const val KEY_SAVE = "save:"
    }
}
