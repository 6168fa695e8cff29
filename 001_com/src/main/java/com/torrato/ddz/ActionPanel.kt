/*
 * Turns the MotionEvents fed to onTouchEvent into tap, swipe, long-press, browse, drag, edge-back
 * and multi-finger tap results, sent through cb or the GestureHooks callbacks. ACTION_DOWN resets
 * the per-gesture fields, picks a starting state from where the touch landed and posts the hold
 * and start-up timeouts on the view. ACTION_MOVE updates position, travel and pointer count and
 * moves the state on. ACTION_UP settles the gesture by state and finishes with resetGestureState.
 * Before that switch, every event also runs through the two-finger segment tracker in
 * multiTouchTracker; when it reports taps, the rest of the handling is skipped. Pending taps and
 * timeouts are Runnables posted on the view, so later events can cancel them.
 */
package com.torrato.ddz

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/** The other name callers use for the detector. */
typealias TouchGestureDetector = ActionPanel

/** The delayed single tap (fires ScaleParams unless a second tap comes). */
typealias DelayedTapTask = CallbackRunnable2

/** The delayed two-finger double tap (fires unless a third tap comes). */
typealias DoubleTapTask = ScheduledCallbackRunnable

/** Screen edge a touch started on. */
enum class EdgeSide { NONE, LEFT, RIGHT }

/** How a move from an edge reads: an inward back slide, an ordinary move, or not clear yet. */
enum class EdgeMove { BACK, OTHER, UNDECIDED }

/**
 * 可复用触摸手势面板：识别单指/多指滑动、轻点、长按、连续滚动、边缘内滑返回与双指多击，
 * 结果通过 [cb] 派发。
 */
class ActionPanel(
    val view: View,
    public val kind: GestureMode,
    /** 滑动触发阈值（px）；为 null 时按 density 与 [kind] 计算。 */
    public val thresholdProvider: (() -> Number)? = null,
    /** 是否允许双指上滑切麦克风。 */
    public val swipeBackEnabled: Boolean = false,
    public val longPressMs: () -> Number,
    public val cb: (GestureEvent) -> Unit,
    public val holdOf: () -> TouchGestureListener? = { null },
    public val edgeHandler: ((Any?, Any?, Any?, Any?) -> Any?)? = null,
    public val edgeEndHandler: ((Any?, Any?, Any?, Any?) -> Any?)? = null,
    /** 重复滑动结束时回调当前坐标。 */
    public val multiTapCallback: ((Float, Float) -> Unit)? = null,
    /** 按手指数判断是否进入连续滚动。 */
    public val dragPredicate: ((Int) -> Boolean)? = null,
    /** 连续滚动中的位移回调（位移, 手指数）。 */
    public val dragCallback: ((Float, Int) -> Unit)? = null,
    /** 连续滚动结束回调（速度, 手指数）。 */
    public val pinchCallback: ((Float, Int) -> Unit)? = null,
    public val snappyExplore: () -> Boolean = { kind == GestureMode.READER },
) {
    // Raised on POINTER_DOWN and on MOVE while three or more fingers are down, and cleared on down
    // and reset; the pinch test compares the current span against this peak.
    var pinchMaxSpan = 0f             // 三指以上两两最大距离的峰值
    // Position at the last swipe dispatch, or at the last re-arm of the repeat timeout; after a
    // swipe, movement re-posts swipeTimeoutRunnable only once it is more than touchSlop from this
    // anchor.
    var swipeAnchorX = 0f
    var downUptime = 0L
    var cornerFired = false
    var longPressFired = false
    // While true, movement after a swipe no longer re-arms swipeTimeoutRunnable; dispatchSwipe and
    // reset clear it, and other code reaches it through the swipeMoved alias.
    var swipeRepeatStopped = false
    var lastX = 0f
    var downY = 0f
    // Wall-clock time of the last recorded tap, used to match a following tap within 300 ms; 0
    // means there is nothing to match.
    var lastTapTime = 0L
    var curX = 0f
    var curY = 0f
    // Count behind finishMultiTap: multiTapCallback fires only when this is above zero and
    // repeatDirection is set.
    var repeatCount = 0
    var moveStartUptime = 0L          // 首次移出触摸容差的时刻
    var travelDistance = 0f           // 累计路程
    var swipeDirection: SwipeDirection? = null
    var edgeStartNotified = false
    var dragLastTime = 0L
    // Wall-clock time of ACTION_DOWN, compared with lastTapTime in the same clock; the uptime
    // fields use SystemClock instead and are never mixed with it.
    var downTime = 0L
    // Set once per gesture, when movement first exceeds touchSlop on either axis; it then picks
    // which axis is compared against the swipe threshold.
    var axisLock = 0                  // 0 未锁定，1 横向，2 纵向
    var downX = 0f
    var gestureConsumed = false       // 本手势是否已派发事件
    var pendingTap: DelayedTapTask? = null
    var lastMoveUptime = 0L
    var dragVelocity = 0f
    var lastTapPointers = 0
    // Uptime of the last browse movement; a gap of more than 130 ms since it starts a new segment.
    var segmentTime = 0L
    var lastTapX = 0f
    var swipeAnchorY = 0f
    var segmentStartY = 0f
    var lastTapY = 0f
    var twoFingerSwipedUp = false
    // True when this press began within 300 ms and 100 dp of an earlier one-finger tap; exposed
    // read-only as readerTapLatched.
    var doubleTapCandidate = false
    var edgeBackFired = false
    var pendingDoubleTap: DoubleTapTask? = null
    // Whether announceBrowse has already sent a BrowseEvent in this gesture; the event carries the
    // previous value so a repeat reading can be told apart.
    var browseAnnounced = false
    var pinchCancelled = false        // 手指距离曾大幅缩小 → 判定捏合
    var lastY = 0f
    // Set when a browse reading fires and cleared when a new segment starts after a pause; a set
    // value on lift stops a swipe from being read out of the last segment.
    var browseStill = false
    var dragLastY = 0f
    var segmentStartX = 0f
    var repeatDirection: SwipeDirection? = null
    var gestureStartUptime = 0L
    var segmentTravel = 0f
    var gestureState = GestureState.IDLE
    // Raised on MOVE and POINTER_DOWN and never lowered during a gesture, so lifting one of two
    // fingers still leaves it at 2.
    var maxPointerCount = 1           // 本手势见过的最多手指数
    val cornerRunnable = GestureTimeoutTask(this, 0)
    // Delay before swipeTimeoutRunnable runs after a swipe or after a re-arm by continued
    // movement.
    private val swipeTimeoutMs = 420L
    val tapTimeoutMs = 160L
    val swipeTimeoutRunnable = GestureTimeoutTask(this, 1)
    val multiTapRunnable = GestureTimeoutTask(this, 2)
    // Built from pixel values through dpToPx, so the view's resources are read when the panel is
    // constructed.
    val multiTouchTracker = TapGestureDetector(dpToPx(28f), dpToPx(96f))
    // How long a pending single tap (one or two fingers) waits for a second tap before it runs.
    private val tapWindowMs = 220L
    // How long a two-finger double tap waits for a third tap before it runs.
    private val doubleTapTimeoutMs = 200L
    val holdRunnable = GestureTimeoutTask(this, 3)
    val snappyExploreRunnable = GestureTimeoutTask(this, 4)
    val dropHyperTask = GestureTimeoutTask(this, 5)

    // ---- the names GestureTimeoutTask and the tap tasks use for the fields above ----
    var maxPointers: Int
        get() = maxPointerCount
        set(v) { maxPointerCount = v }
    // Despite the name, this reads and writes swipeRepeatStopped.
    var swipeMoved: Boolean
        get() = swipeRepeatStopped
        set(v) { swipeRepeatStopped = v }
    var pendingDirection: SwipeDirection?
        get() = repeatDirection
        set(v) { repeatDirection = v }
    var tapCount: Int
        get() = repeatCount
        set(v) { repeatCount = v }
    var holdTriggered: Boolean
        get() = longPressFired
        set(v) { longPressFired = v }
    var topRightPressed: Boolean
        get() = cornerFired
        set(v) { cornerFired = v }
    val topRightRunnable: GestureTimeoutTask get() = cornerRunnable
    /** A tap just before this press: tap-then-hold reads as a long press. */
    val readerTapLatched: Boolean get() = doubleTapCandidate
    // Stores the finger count of the last recorded tap (0 means none), not a state code.
    var tapState: Int
        get() = lastTapPointers
        set(v) { lastTapPointers = v }
    val callback: (GestureEvent) -> Unit get() = cb
    val holdProvider: () -> TouchGestureListener? get() = holdOf
    var pendingTapRunnable: DelayedTapTask?
        get() = pendingTap
        set(v) { pendingTap = v }
    var tripleTapRunnable: DoubleTapTask?
        get() = pendingDoubleTap
        set(v) { pendingDoubleTap = v }
    // Only delegates, so every guard in announceBrowse still applies.
    fun triggerReadPrompt() = announceBrowse()

    companion object {
        /** Edge strip a touch at [x] starts on: 24 dp at each side. */
        @JvmStatic
        fun edgeOf(x: Float, width: Float, density: Float): EdgeSide {
            // With density 3 the strip is 72 px, so on a 1080 px wide view x ≤ 72 is LEFT and x ≥
            // 1008 is RIGHT.
            val strip = 24f * density
            return when {
                // An unmeasured view (width 0) or a point left of the view never counts as an
                // edge.
                width <= 0f || x < 0f -> EdgeSide.NONE
                x <= strip -> EdgeSide.LEFT
                x >= width - strip -> EdgeSide.RIGHT
                else -> EdgeSide.NONE
            }
        }

        /** How far the finger went from the edge towards the middle (negative = outwards). */
        @JvmStatic
        fun inwardDistance(edge: EdgeSide, startX: Float, x: Float): Float = when (edge) {
            EdgeSide.LEFT -> x - startX
            EdgeSide.RIGHT -> startX - x
            EdgeSide.NONE -> 0f
        }

        /**
         * A move from an edge is a back slide when it runs inwards clearly more than up or down,
         * an ordinary move when it runs outwards or mostly vertically, and undecided in between.
         */
        @JvmStatic
        fun classifyEdgeMove(startX: Float, x: Float, startY: Float, y: Float, width: Float, density: Float): EdgeMove {
            val edge = edgeOf(startX, width, density)
            // A start outside both strips is always an ordinary move, so callers need not check
            // the edge first.
            if (edge == EdgeSide.NONE) return EdgeMove.OTHER
            val inward = inwardDistance(edge, startX, x)
            val vertical = abs(y - startY)
            return when {
                // Inward 60 px with vertical 30 gives 60 ≥ 45, so BACK; inward 60 with vertical 50
                // gives neither rule (60 < 75 and 50 < 90), so UNDECIDED; inward −5 gives OTHER.
                inward > 0f && inward >= vertical * 1.5f -> EdgeMove.BACK
                inward <= 0f || vertical >= abs(inward) * 1.5f -> EdgeMove.OTHER
                else -> EdgeMove.UNDECIDED
            }
        }

        /** 所有手指两两之间的最大距离。 */
        @JvmStatic
        fun maxPointerSpan(event: MotionEvent): Float {
            // Checks every pair once, so the cost grows with the square of the count; zero or one
            // pointer gives 0.
            val pointerCount = event.pointerCount
            var span = 0f
            for (i in 0 until pointerCount) {
                for (j in i + 1 until pointerCount) {
                    val d = hypot(event.getX(i) - event.getX(j), event.getY(i) - event.getY(j))
                    if (d > span) {
                        span = d
                    }
                }
            }
            return span
        }
    }

    // Reads the spot under one finger during a browse: only in BROWSE, with the reader on, one
    // finger, and nothing consumed, held or pinched in this gesture.
    fun announceBrowse() {
        if (gestureState != GestureState.BROWSE) return
        if (AppSettings.isReaderOff()) return
        if (maxPointerCount != 1) return
        if (!gestureConsumed && !longPressFired && !pinchCancelled) {
            val announced = browseAnnounced
            // The flags are set before the callback, so a reading fired from a timeout and a later
            // one on lift see this one as already announced.
            browseAnnounced = true
            browseStill = true
            GameLog.log(
                String.format(
                    "\u89e6\u6478\u6d4f\u89c8 | \u505c\u5728 (%.0f,%.0f) \u8bfb%s",
                    curX, curY,
                    if (!announced) "\u8fd9\u4e00\u9879" else "\u8fd9\u4e00\u9879\uff08\u505c\u4e0b\u6765\u7684\u5730\u65b9\uff09",
                )
            )
            // The last argument is the previous browseAnnounced value, false on the first reading
            // of the gesture.
            cb(BrowseEvent(curX, curY, 1, announced))
        }
    }

    fun dispatchSwipe(direction: SwipeDirection) {
        // At most one swipe per gesture: once any event is dispatched, later threshold crossings
        // return here.
        if (gestureConsumed) return
        // Two or more fingers sliding up, with swipeBackEnabled and a mic hook set, toggles the
        // mic instead; state DEAD keeps the rest of the gesture from acting.
        if (swipeBackEnabled && maxPointerCount >= 2 && direction == SwipeDirection.UP && GestureHooks.onToggleMic != null) {
            gestureConsumed = true
            gestureState = GestureState.DEAD
            removeTimeouts()
            GameLog.log("\u624b\u52bf | \u623f\u95f4\u9875\u53cc\u6307\u4e0a\u6ed1 \u2192 \u5207\u9ea6\u514b\u98ce\uff08\u8fd9\u4e00\u52bf\u4e0d\u518d\u6d3e\u53d1\u6ed1\u52a8\uff09")
            GestureHooks.onToggleMic?.invoke()
            return
        }
        // Marks the gesture used and switches to the swipe state, where later moves only re-arm
        // the repeat timeout.
        gestureConsumed = true
        gestureState = GestureState.SWIPE
        removeTimeouts()
        swipeRepeatStopped = false
        swipeDirection = direction
        // The anchor starts at the dispatch point, so re-arming needs a further touchSlop of
        // movement from here.
        swipeAnchorX = curX
        swipeAnchorY = curY
        val density = view.resources.displayMetrics.density
        val distance = hypot(curX - downX, curY - downY)
        // Ratio of straight distance to path length, limited to 0..1; e.g. 100 px apart after 150
        // px of travel gives 0.667, logged below inverted as 1.50.
        val ratio = if (!(distance <= 0f)) (distance / max(travelDistance, distance)).coerceIn(0f, 1f) else 0f
        GameLog.log(
            String.format(
                "\u624b\u52bf | \u6ed1\u52a8 %s\uff08%d \u6307\uff0c\u6574\u52bf %.0fdp\uff0c\u8def\u7a0b\u6bd4 %.2f\uff09",
                direction.name, maxPointerCount, distance / density, 1f / ratio.coerceAtLeast(0.01f),
            )
        )
        // Sends the direction, the finger count, the current point and the down Y.
        cb(SwipeEvent(direction, maxPointerCount, curX, curY, downY))
        // Posted after removeTimeouts, so this is the only pending timeout left once a swipe
        // fires.
        view.postDelayed(swipeTimeoutRunnable, swipeTimeoutMs)
    }

    // Removes a posted single-tap task if one exists and clears the field either way.
    fun cancelPendingTap() {
        val task = pendingTap
        if (task != null) {
            view.removeCallbacks(task)
        }
        pendingTap = null
    }

    // Scales dp by the view's current density; e.g. 28 dp at density 2.5 is 70 px.
    fun dpToPx(dp: Float): Float = view.resources.displayMetrics.density * dp

    /** 轻点：读屏关闭时直接派发，否则等待可能的第二下。 */
    fun handleTap() {
        // Finger count for this tap; two-finger taps from the segment tracker do not come through
        // here.
        val pointers = maxPointerCount
        val now = System.currentTimeMillis()
        // With the reader off a one-finger tap fires at once and clears the match state, so it is
        // never held back for a second tap.
        if (AppSettings.isReaderOff() && pointers == 1) {
            lastTapTime = 0L
            lastTapPointers = 0
            GameLog.log(
                String.format(
                    "\u624b\u52bf | \u5173\u95ed\u8bfb\u5c4f\uff1a\u5355\u51fb\u76f4\u63a5\u6309\u4e0b (%.0f,%.0f)",
                    downX, downY,
                )
            )
            cb(TapEvent(downX, downY, 1))
            return
        }
        // A second tap must use the same finger count as the first, begin within 300 ms of it, and
        // lie within 100 dp on each axis.
        if (lastTapPointers == pointers) {
            val radius = dpToPx(100f)
            if (lastTapTime > 0L) {
                val interval = downTime - lastTapTime
                // E.g. at density 3 the radius is 300 px: a press 200 ms after a tap and 150 px
                // away matches; at 300 ms or later, or 301 px away, it does not.
                if (interval >= 0L && interval < 300L && abs(downX - lastTapX) < radius && abs(downY - lastTapY) < radius) {
                    cancelPendingTap()
                    lastTapTime = 0L
                    lastTapPointers = 0
                    // The matched second tap fires at once and cancels the first tap's delayed
                    // task, so only this one event is sent.
                    cb(TapEvent(downX, downY, pointers))
                    return
                }
            }
        }
        // Otherwise this becomes the first tap of a possible pair, and its task fires after
        // tapWindowMs unless a later tap or down cancels it.
        lastTapTime = now
        lastTapX = downX
        lastTapY = downY
        lastTapPointers = pointers
        cancelPendingTap()
        val task = DelayedTapTask(this, lastTapX, lastTapY, pointers)
        pendingTap = task
        view.postDelayed(task, tapWindowMs)
    }

    // Removes a posted two-finger double-tap task if one exists and clears the field either way.
    fun cancelPendingDoubleTap() {
        val task = pendingDoubleTap
        if (task != null) {
            view.removeCallbacks(task)
        }
        pendingDoubleTap = null
    }

    /** 单指从屏幕左右边缘向内滑够距离或速度时触发返回。 */
    fun tryEdgeBack(x: Float, y: Float, density: Float) {
        // Only one-finger gestures can go back, and only once per gesture; with no back hook set
        // nothing happens.
        if (maxPointerCount != 1) return
        if (edgeBackFired) return
        val onBack = GestureHooks.onBack ?: return
        // Time since the finger first left the touch slop; 0 when it never did, which turns off
        // the speed rule below.
        val elapsed = if (moveStartUptime > 0L) SystemClock.uptimeMillis() - moveStartUptime else 0L
        val startX = downX
        val startY = downY
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        val edge = edgeOf(startX, width, density)
        var side = EdgeSide.NONE
        if (edge != EdgeSide.NONE && classifyEdgeMove(startX, x, startY, y, width, density) == EdgeMove.BACK) {
            val inward = inwardDistance(edge, startX, x)
            // Uses the shorter side of the view; a height of 0 falls back to the width.
            val shortSide = if (height > 0f && height < width) height else width
            // Needs a long slide, or a shorter quick one. At density 3 on a 1080×2400 view: 96 px
            // inward always fires; 72 px fires if it took 60 ms or less (24 dp in 60 ms is 400
            // dp/s, which is at least 320).
            if (inward >= max(32f * density, shortSide * 0.08f) ||
                inward >= max(24f * density, shortSide * 0.04f) && elapsed > 0L &&
                inward / density * 1000f / elapsed >= 320f
            ) {
                side = edge
            }
        }
        if (side == EdgeSide.NONE) return
        // Firing marks the gesture consumed and clears the timeouts, so no hold, tap or swipe
        // follows the back action.
        gestureConsumed = true
        edgeBackFired = true
        removeTimeouts()
        GameLog.log(
            String.format(
                "\u624b\u52bf | \u8fb9\u7f18\u5185\u6ed1\u8fd4\u56de\uff08%s\u8fb9\uff0c\u8d77\u624b x=%.0f \u2192 %.0f\uff0c\u79fb\u52a8 %d ms / \u6309\u4e0b %d ms\uff0c\u5c4f %dx%d\uff09",
                if (side == EdgeSide.LEFT) "\u5de6" else "\u53f3",
                downX, x, elapsed, SystemClock.uptimeMillis() - downUptime, view.width, view.height,
            )
        )
        onBack()
    }

    /** 结束重复滑动；[fire] 为 true 且确有重复时回调当前坐标。 */
    fun finishMultiTap(fire: Boolean) {
        // Always cancels the pending repeat and clears the repeat state, whether or not it fires.
        view.removeCallbacks(multiTapRunnable)
        val direction = repeatDirection
        val count = repeatCount
        repeatDirection = null
        repeatCount = 0
        // The callback needs both fire set and a real repeat: a direction and a count above zero.
        if (fire && direction != null && count > 0) {
            multiTapCallback?.invoke(curX, curY)
        }
    }

    // 14 dp, with density floored at 0.1 so a zero density still gives a positive slop.
    fun touchSlop(): Float = view.resources.displayMetrics.density.coerceAtLeast(0.1f) * 14f

    // Clears the state shared between moves, but leaves edgeBackFired, cornerFired, the browse
    // flags and the down position alone; ACTION_DOWN resets those.
    fun resetGestureState() {
        gestureState = GestureState.IDLE
        gestureConsumed = false
        longPressFired = false
        axisLock = 0
        maxPointerCount = 1
        twoFingerSwipedUp = false
        swipeRepeatStopped = false
        swipeDirection = null
        pinchCancelled = false
        pinchMaxSpan = 0f
        segmentTravel = 0f
        // Also ends any swipe repeat without firing its callback.
        finishMultiTap(false)
    }

    // Covers only the five timeout tasks; pending tap and double-tap tasks and the repeat task are
    // cancelled separately.
    fun removeTimeouts() {
        view.removeCallbacks(holdRunnable)
        view.removeCallbacks(snappyExploreRunnable)
        view.removeCallbacks(dropHyperTask)
        view.removeCallbacks(swipeTimeoutRunnable)
        view.removeCallbacks(cornerRunnable)
    }

    // Stops everything pending; a gesture in HOLD is ended through holdOf with true, so that
    // consumer is told the hold ended early.
    fun cancel() {
        removeTimeouts()
        finishMultiTap(false)
        cancelPendingTap()
        cancelPendingDoubleTap()
        if (gestureState == GestureState.HOLD) {
            holdOf()?.end(true)
        }
        gestureState = GestureState.IDLE
        gestureConsumed = false
        longPressFired = false
        twoFingerSwipedUp = false
    }

    // Entry point; call it with every event of the view's touch stream in order, because state
    // carries over from DOWN to UP.
    fun onTouchEvent(ev: MotionEvent) {
        val tracker = multiTouchTracker
        // Each new gesture starts with a fresh two-finger segment tracker.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            tracker.pending = false
            tracker.tracking = false
            tracker.maxDrift = 0f
            tracker.maxSpanChange = 0f
            tracker.maxPointers = 0
            tracker.threeFingerTime = 0L
            tracker.restarted = false
        }
        val pointerCount = ev.pointerCount
        // Only pointers 0 and 1 feed the tracker; with one pointer both points are the same.
        val x = ev.getX(0)
        val y = ev.getY(0)
        val x1 = if (pointerCount >= 2) ev.getX(1) else x
        val y1 = if (pointerCount >= 2) ev.getY(1) else y
        val eventTime = ev.eventTime
        val pointerDown = ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN
        // 双指段结算：返回本段识别出的双指点击次数
        val taps: Int
        // Dropping back to a single finger closes an open two-finger segment and gets its tap
        // count.
        if (pointerCount < 2) {
            if (tracker.tracking) {
                tracker.tracking = false
                taps = tracker.finishSegment(eventTime)
            } else {
                taps = 0
            }
        } else {
            if (pointerCount > tracker.maxPointers) {
                tracker.maxPointers = pointerCount
            }
            // Records when a third finger first appeared in this segment.
            if (pointerCount >= 3 && tracker.threeFingerTime == 0L) {
                tracker.threeFingerTime = eventTime
            }
            val centerY = 0.5f * (y + y1)
            val dx = x1 - x
            val dy = y1 - y
            val centerX = (x + x1) * 0.5f
            val span = hypot(dx, dy)
            // The first event with two or more fingers opens a segment at their midpoint and
            // distance.
            if (!tracker.tracking) {
                tracker.tracking = true
                tracker.startTime = eventTime
                tracker.startX = centerX
                tracker.startY = centerY
                tracker.maxDrift = 0f
                tracker.startSpan = span
                tracker.maxSpanChange = 0f
                tracker.threeFingerTime = 0L
                tracker.restarted = false
                taps = 0
            } else if (pointerDown && pointerCount == 2) {
                taps = tracker.finishSegment(eventTime)
                tracker.tracking = true
                tracker.startTime = eventTime
                tracker.startX = centerX
                tracker.startY = centerY
                tracker.maxDrift = 0f
                tracker.startSpan = span
                tracker.maxSpanChange = 0f
                tracker.threeFingerTime = 0L
                tracker.restarted = true
            } else {
                // Otherwise the segment's peak midpoint drift and peak change in finger distance
                // are tracked.
                val drift = hypot(centerX - tracker.startX, centerY - tracker.startY)
                if (drift > tracker.maxDrift) {
                    tracker.maxDrift = drift
                }
                val spanChange = abs(hypot(dx, dy) - tracker.startSpan)
                if (spanChange > tracker.maxSpanChange) {
                    tracker.maxSpanChange = spanChange
                }
                taps = 0
            }
        }
        // Logs and clears any summary the tracker wrote while settling a segment.
        if (tracker.summary.length > 0) {
            GameLog.log("\u624b\u52bf | \u53cc\u6307\u6bb5\u7ed3\u7b97\uff1a" + tracker.summary)
            tracker.summary = ""
        }
        // Tap counts from the tracker take over the event: timeouts and single-tap matching are
        // cleared, and the gesture state is reset with no further handling.
        if (taps > 0) {
            val centerX = tracker.centroidX
            val centerY = tracker.centroidY
            removeTimeouts()
            lastTapTime = 0L
            lastTapPointers = 0
            // One tap posts a delayed two-finger tap, two taps post a delayed double tap, and
            // three or more fire a triple tap at once.
            if (taps != 1) {
                cancelPendingTap()
                if (taps != 2) {
                    cancelPendingDoubleTap()
                    GameLog.log(
                        String.format(
                            "\u624b\u52bf | \u53cc\u6307\u4e09\u51fb\uff08\u8d28\u5fc3 %.0f,%.0f\uff09",
                            centerX, centerY,
                        )
                    )
                    cb(TripleTapEvent(centerY))
                } else {
                    // Clears the field once the task has run.
                    val onFired = { pendingDoubleTap = null }
                    cancelPendingDoubleTap()
                    val task = DoubleTapTask(this, onFired, centerX, centerY)
                    pendingDoubleTap = task
                    view.postDelayed(task, doubleTapTimeoutMs)
                    GameLog.log(
                        String.format(
                            "\u624b\u52bf | \u53cc\u6307\u53cc\u51fb\uff08\u8d28\u5fc3 %.0f,%.0f\uff09\u2192 %dms \u5185\u6ca1\u6709\u7b2c\u4e09\u4e0b\u5c31\u53d1",
                            centerX, centerY, doubleTapTimeoutMs,
                        )
                    )
                }
            } else {
                cancelPendingDoubleTap()
                cancelPendingTap()
                val task = DelayedTapTask(this, centerX, centerY, 2)
                pendingTap = task
                view.postDelayed(task, tapWindowMs)
                GameLog.log(
                    String.format(
                        "\u624b\u52bf | \u53cc\u6307\u70b9\u51fb\u7b2c 1 \u4e0b\uff08\u8d28\u5fc3 %.0f,%.0f\uff09",
                        centerX, centerY,
                    )
                )
            }
            // Resets state and returns without passing the event to the action switch below.
            resetGestureState()
            return
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new press cancels pending taps; a matching second tap is handled on lift by
                // handleTap through lastTapTime.
                cancelPendingTap()
                cancelPendingDoubleTap()
                downX = ev.x
                downY = ev.y
                curX = ev.x
                curY = ev.y
                lastX = ev.x
                lastY = ev.y
                // Timing inside the gesture uses uptime, while tap matching uses wall-clock time.
                lastMoveUptime = SystemClock.uptimeMillis()
                gestureStartUptime = lastMoveUptime
                downTime = System.currentTimeMillis()
                val now = downTime
                var secondTap = false
                // Only a one-finger previous tap can make this press a second tap.
                if (lastTapPointers == 1) {
                    val radius = dpToPx(100f)
                    if (lastTapTime > 0L) {
                        val interval = now - lastTapTime
                        secondTap = interval >= 0L && interval < 300L &&
                            abs(downX - lastTapX) < radius && abs(downY - lastTapY) < radius
                    }
                }
                doubleTapCandidate = secondTap
                travelDistance = 0f
                maxPointerCount = 1
                axisLock = 0
                gestureConsumed = false
                longPressFired = false
                edgeBackFired = false
                pinchCancelled = false
                pinchMaxSpan = 0f
                twoFingerSwipedUp = false
                swipeRepeatStopped = false
                cornerFired = false
                swipeDirection = null
                segmentStartX = ev.x
                segmentStartY = ev.y
                segmentTravel = 0f
                segmentTime = lastMoveUptime
                browseAnnounced = false
                browseStill = false
                downUptime = segmentTime
                moveStartUptime = 0L
                edgeStartNotified = false
                val downXNow = ev.x
                val downYNow = ev.y
                val width = view.width
                val density = view.resources.displayMetrics.density
                // 右上角区域不算边缘
                val cornerSize = density * 60f
                // A 60 dp square in the top-right corner, 180 px at density 3, is never treated as
                // an edge.
                val inCorner = width > 0 && !(downYNow < 0f) &&
                    downXNow >= width - cornerSize && downXNow <= width && downYNow <= cornerSize
                var edge = EdgeSide.NONE
                if (!inCorner) {
                    val edgeX = ev.x
                    val viewWidth = view.width.toFloat()
                    val edgeSize = view.resources.displayMetrics.density * 24f
                    if (!(viewWidth <= 0f) && !(edgeX < 0f)) {
                        edge = if (edgeX <= edgeSize) {
                            EdgeSide.LEFT
                        } else if (edgeX >= viewWidth - edgeSize) {
                            EdgeSide.RIGHT
                        } else {
                            EdgeSide.NONE
                        }
                    }
                }
                // An edge start wins; otherwise a one-finger READER panel with the reader on and
                // no fixed threshold starts browsing, and anything else starts LIVE.
                gestureState = if (edge != EdgeSide.NONE) {
                    GestureState.EDGE
                } else if (maxPointerCount == 1 && kind == GestureMode.READER &&
                    !AppSettings.isReaderOff() && thresholdProvider == null
                ) {
                    GestureState.BROWSE
                } else {
                    GestureState.LIVE
                }
                // The hold timeout is posted for every press and is removed once the finger moves
                // past touchSlop.
                view.postDelayed(holdRunnable, longPressMs().toInt().toLong())
                // With the reader off, neither the browse timeout nor dropHyperTask is posted.
                if (!AppSettings.isReaderOff()) {
                    if (gestureState == GestureState.BROWSE) {
                        view.postDelayed(snappyExploreRunnable, 90L)
                    } else {
                        view.postDelayed(dropHyperTask, 100L)
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                curX = ev.x
                curY = ev.y
                // Any lift cancels the remaining timeouts before the gesture is settled.
                removeTimeouts()
                if (!edgeBackFired) {
                    // Settled by state unless it is an unconsumed one-finger edge gesture that
                    // moved past the slop; that case goes to tryEdgeBack instead.
                    if (gestureState != GestureState.EDGE || gestureConsumed || maxPointerCount != 1 ||
                        !(abs(ev.x - downX) > touchSlop()) && !(abs(ev.y - downY) > touchSlop())
                    ) {
                        // Dispatches on the state's position in its enum.
                        when (gestureState.ordinal) {
                            // 触摸浏览抬手：按住、滑动或停在原地
                            2 -> run browse@{
                                val density = view.resources.displayMetrics.density
                                val dx = curX - downX
                                val dy = curY - downY
                                // A lift within 14 dp of the down point counts as staying in
                                // place.
                                if (hypot(dx, dy) < density.coerceAtLeast(0.1f) * 14f) {
                                    val held = System.currentTimeMillis() - downTime
                                    // A short press of 220 ms or less is a tap.
                                    if (held <= 220L) {
                                        handleTap()
                                        return@browse
                                    }
                                    if (!browseAnnounced) {
                                        announceBrowse()
                                    }
                                    // A longer still press reads the spot and is then recorded as
                                    // a tap, so a quick second press within 300 ms and 100 dp can
                                    // match it.
                                    lastTapTime = System.currentTimeMillis()
                                    lastTapX = downX
                                    lastTapY = downY
                                    lastTapPointers = 1
                                    GameLog.log(
                                        String.format(
                                            "\u624b\u52bf | \u62ac\u624b\u7ed3\u8d26\uff1a\u6309\u4f4f %dms \u542c\u8fc7\uff0c\u4e0d\u7b97\u8f7b\u70b9\uff08\u8981\u8fdb\u8fd9\u4e00\u9879\u8bf7\u518d\u70b9\u4e00\u4e0b\uff09",
                                            held,
                                        )
                                    )
                                    return@browse
                                }
                                // Only the last segment after a pause counts as the browse swipe,
                                // and only when the finger was not resting on a reading.
                                val still = browseStill
                                val segDx = curX - segmentStartX
                                val segDy = curY - segmentStartY
                                val segTravel = segmentTravel
                                if (!still) {
                                    val minUnit = density.coerceAtLeast(0.1f)
                                    val segLen = hypot(segDx, segDy)
                                    // At density 3 the last segment must be at least 120 px
                                    // straight and its travel at most 1.75 times that: 200 px with
                                    // 300 px of travel swipes, with 400 px it does not.
                                    if (!(segLen < minUnit * 40f) && !(segTravel > segLen * 1.75f)) {
                                        GameLog.log(
                                            String.format(
                                                "\u624b\u52bf | \u62ac\u624b\u7ed3\u8d26\uff1a\u6ed1\u52a8\uff08\u6700\u540e\u4e00\u6bb5 %.0fdp\uff0c\u8def\u7a0b\u6bd4 %.2f\uff0c\u6574\u52bf %.0fdp\uff09",
                                                segLen / density,
                                                if (segLen > 0f) segmentTravel / segLen else 0f,
                                                hypot(dx, dy) / density,
                                            )
                                        )
                                        dispatchSwipe(
                                            if (abs(segDx) >= abs(segDy)) {
                                                if (segDx >= 0f) SwipeDirection.RIGHT else SwipeDirection.LEFT
                                            } else {
                                                if (segDy >= 0f) SwipeDirection.DOWN else SwipeDirection.UP
                                            }
                                        )
                                        return@browse
                                    }
                                }
                                // A move too short or too winding to swipe still reads the spot
                                // and is recorded as a tap.
                                if (!browseAnnounced) {
                                    announceBrowse()
                                }
                                lastTapTime = System.currentTimeMillis()
                                lastTapX = downX
                                lastTapY = downY
                                lastTapPointers = 1
                                GameLog.log(
                                    if (browseStill) {
                                        "\u624b\u52bf | \u62ac\u624b\u7ed3\u8d26\uff1a\u6478\uff08\u8fd9\u4e00\u6bb5\u505c\u5728\u539f\u5730\u542c\u8fc7\uff09\uff0c\u5c31\u505c\u5728\u8fd9\u513f\uff0c\u4e0d\u7ffb\u9875"
                                    } else {
                                        "\u624b\u52bf | \u62ac\u624b\u7ed3\u8d26\uff1a\u6478\uff08\u6700\u540e\u4e00\u6bb5\u4e0d\u591f\u4e00\u683c\uff09\uff0c\u4e0d\u7ffb\u9875"
                                    }
                                )
                            }
                            // Ends a swipe repeat and fires its callback if there was one.
                            3 -> finishMultiTap(true)
                            // Ends a drag with the smoothed velocity from the last move.
                            4 -> pinchCallback?.invoke(dragVelocity, maxPointerCount)
                            // Ends a hold normally, with false.
                            5 -> holdOf()?.end(false)
                            // 双指长按松手：上滑过则切麦克风，否则补发长按
                            6 -> {
                                // The flag is read and cleared before anything is dispatched.
                                val swipedUp = twoFingerSwipedUp
                                twoFingerSwipedUp = false
                                if (swipedUp) {
                                    GameLog.log("\u624b\u52bf | \u53cc\u6307\u957f\u6309\u4e0a\u6ed1\u677e\u624b \u2192 \u5207\u9ea6\u514b\u98ce")
                                    GestureHooks.onToggleMic?.invoke()
                                } else {
                                    GameLog.log("\u624b\u52bf | \u53cc\u6307\u957f\u6309\u677e\u624b\uff08\u6ca1\u4e0a\u6ed1\uff09\u2192 \u8865\u53d1\u957f\u6309")
                                    cb(LongPressEvent(downX, downY, 2))
                                }
                            }
                            // 右上角按住后松手
                            8 -> {
                                // A corner press that its timeout already handled does nothing on
                                // lift; otherwise the lift toggles the reader.
                                val fired = cornerFired
                                view.removeCallbacks(cornerRunnable)
                                if (!fired) {
                                    GameLog.log("\u624b\u52bf | \u53f3\u4e0a\u89d2\u6309\u4f4f\u540e\u6492\u624b -> \u5f00\u5173\u8bfb\u5c4f")
                                    GestureHooks.onToggleReader?.invoke()
                                }
                            }
                            // This state does nothing on lift.
                            9 -> {}
                            else -> {
                                // Other states give a tap only when the finger stayed within the
                                // slop and the tracker did not see exactly two fingers, whose taps
                                // it handles itself.
                                if (tracker.maxPointers != 2 && hypot(curX - downX, curY - downY) < touchSlop()) {
                                    handleTap()
                                }
                            }
                        }
                        // Every path through the switch resets state and returns, so the edge-back
                        // attempt below runs only for edge gestures.
                        resetGestureState()
                        return
                    }
                    // An edge gesture that slid but never fired gets one last check here with the
                    // lift point.
                    tryEdgeBack(ev.x, ev.y, view.resources.displayMetrics.density)
                }
                // Reset here covers lifts after an edge-back fired or after the edge check.
                resetGestureState()
            }

            MotionEvent.ACTION_MOVE -> {
                // Movement and travel below follow the first pointer only.
                if (ev.pointerCount > maxPointerCount) {
                    maxPointerCount = ev.pointerCount
                }
                val now = SystemClock.uptimeMillis()
                // Step length since the previous move, added to the whole-gesture travel.
                val step = hypot(ev.x - lastX, ev.y - lastY)
                curX = ev.x
                curY = ev.y
                travelDistance += step
                lastX = ev.x
                lastY = ev.y
                lastMoveUptime = now
                // 三指以上两两最大距离明显缩小 → 捏合，本手势作废
                if (!pinchCancelled && maxPointerCount >= 3) {
                    val span = maxPointerSpan(ev)
                    if (span > pinchMaxSpan) {
                        pinchMaxSpan = span
                    }
                    // With a peak of 300 px, a span of 186 px or less marks a pinch; a peak under
                    // 70 dp never does.
                    if (!(pinchMaxSpan < dpToPx(70f)) && span <= pinchMaxSpan * 0.62f) {
                        pinchCancelled = true
                        removeTimeouts()
                        cancelPendingTap()
                        cancelPendingDoubleTap()
                        GameLog.log(
                            String.format(
                                "\u624b\u52bf | \u634f\u5408\uff08\u4e24\u4e24\u6700\u5927\u8ddd\u79bb %d \u2192 %d px\uff09\uff0c\u672c\u52bf\u4e0d\u505a\u4efb\u4f55\u4e8b",
                                pinchMaxSpan.toInt(), span.toInt(),
                            )
                        )
                    }
                }
                // A pinched gesture stays dead for the rest of its events.
                if (pinchCancelled) {
                    gestureState = GestureState.DEAD
                } else if (maxPointerCount > 3) {
                    gestureState = GestureState.DEAD
                    removeTimeouts()
                } else {
                    // Moving past the slop on either axis cancels the hold and records the first
                    // time the finger left the slop.
                    if (abs(curX - downX) > touchSlop() || abs(curY - downY) > touchSlop()) {
                        view.removeCallbacks(holdRunnable)
                        if (moveStartUptime <= 0L) {
                            moveStartUptime = now
                        }
                    }
                    val ordinal = gestureState.ordinal
                    // This state ignores moves entirely.
                    if (ordinal == 0) return
                    when (ordinal) {
                        // 触摸浏览：按停顿切分路段
                        2 -> {
                            val browseNow = SystemClock.uptimeMillis()
                            // A pause of more than 130 ms between moves starts a new segment from
                            // the last point, and clears the resting flag.
                            if (browseNow - segmentTime > 130L) {
                                segmentStartX = lastX
                                segmentStartY = lastY
                                segmentTravel = 0f
                                browseStill = false
                            }
                            segmentTravel += step
                            segmentTime = browseNow
                            if (hypot(curX - downX, curY - downY) > touchSlop()) {
                                view.removeCallbacks(holdRunnable)
                            }
                            view.removeCallbacks(snappyExploreRunnable)
                            // Re-posted after every move, so the browse reading fires only after
                            // 90 ms without movement.
                            view.postDelayed(snappyExploreRunnable, 90L)
                            return
                        }
                        // 已滑动：继续移动则重新计时重复
                        3 -> {
                            // Moving more than touchSlop from the anchor restarts the 420 ms
                            // repeat timer from the new point.
                            if (!swipeRepeatStopped && (abs(curX - swipeAnchorX) > touchSlop() || abs(curY - swipeAnchorY) > touchSlop())) {
                                swipeAnchorX = curX
                                swipeAnchorY = curY
                                view.removeCallbacks(swipeTimeoutRunnable)
                                view.postDelayed(swipeTimeoutRunnable, swipeTimeoutMs)
                            }
                            return
                        }
                        // 连续滚动：平滑估计速度
                        4 -> {
                            val dragNow = SystemClock.uptimeMillis()
                            val dy = curY - dragLastY
                            // dt is at least 1 ms, so two moves in the same millisecond do not
                            // divide by zero.
                            val dt = (dragNow - dragLastTime).coerceAtLeast(1L)
                            dragLastY = curY
                            dragLastTime = dragNow
                            // Velocity in px/s, smoothed 30/70: 10 px in 16 ms is 625 px/s, which
                            // from 0 gives 187.5.
                            dragVelocity = 1000f * dy / dt * 0.3f + dragVelocity * 0.7f
                            dragCallback?.invoke(dy, maxPointerCount)
                            return
                        }
                        5 -> {
                            // Passes the total vertical offset from the down point, not the step.
                            holdOf()?.move(curY - downY)
                            return
                        }
                        6 -> {
                            // Rising 72 dp above the down point marks an upward slide for the
                            // two-finger lift check.
                            if (downY - curY >= dpToPx(72f)) {
                                twoFingerSwipedUp = true
                            }
                            return
                        }
                        // 边缘起手
                        7 -> {
                            // Once the gesture is used, edge moves do nothing more.
                            if (gestureConsumed || edgeBackFired) return
                            if (maxPointerCount == 1) {
                                val density = view.resources.displayMetrics.density
                                val absDx = abs(curX - downX)
                                val absDy = abs(curY - downY)
                                // Moves still inside the slop leave the edge gesture undecided.
                                if (absDx <= touchSlop() && absDy <= touchSlop()) {
                                    return
                                }
                                // Positions follow EdgeMove: 0 is BACK, 1 is OTHER, 2 is
                                // UNDECIDED.
                                when (classifyEdgeMove(downX, curX, downY, curY, view.width.toFloat(), density).ordinal) {
                                    0 -> {
                                        // A back slide cancels the hold, notifies the edge start
                                        // once per gesture, and tries to fire back.
                                        removeTimeouts()
                                        if (!edgeStartNotified) {
                                            edgeStartNotified = true
                                            GestureHooks.onEdgeStart?.invoke()
                                        }
                                        tryEdgeBack(curX, curY, density)
                                        return
                                    }
                                    // An ordinary move becomes a LIVE gesture and falls through to
                                    // the drag and swipe checks below on this same event.
                                    1 -> gestureState = GestureState.LIVE
                                    2 -> return
                                    else -> throw NoWhenBranchMatchedException()
                                }
                            }
                        }
                        // 右上角按住后移动
                        8 -> {
                            // Leaving the slop after a corner press kills the gesture, so neither
                            // the corner timeout nor the lift toggle runs.
                            if (!(abs(curX - downX) > touchSlop()) && !(abs(curY - downY) > touchSlop())) {
                                return
                            }
                            view.removeCallbacks(cornerRunnable)
                            gestureState = GestureState.DEAD
                            GameLog.log("\u624b\u52bf | \u53f3\u4e0a\u89d2\u6309\u4f4f\u540e\u79fb\u52a8\uff0c\u8fd9\u4e00\u52bf\u4e0d\u518d\u89e6\u53d1\u8bfb\u5c4f / \u5f15\u64ce\u7a97")
                            return
                        }
                        9 -> return
                    }
                    // States not handled above, edge moves turned LIVE, and multi-finger edge
                    // gestures reach the drag and swipe checks here.
                    val dx = curX - downX
                    val dy = curY - downY
                    if (!gestureConsumed) {
                        val predicate = dragPredicate
                        // A drag starts when the predicate accepts the finger count and the move
                        // is past the slop and mainly vertical.
                        if (predicate != null && predicate(maxPointerCount) && abs(dy) > touchSlop() && abs(dy) > abs(dx)) {
                            gestureState = GestureState.DRAG
                            gestureConsumed = true
                            removeTimeouts()
                            // Starting from downY makes the first drag move report the whole
                            // offset since the press.
                            dragLastY = downY
                            dragLastTime = SystemClock.uptimeMillis()
                            dragVelocity = 0f
                            GameLog.log(
                                String.format(
                                    "\u624b\u52bf | \u8fde\u7eed\u6eda\u52a8\uff08%d \u6307\uff09",
                                    maxPointerCount,
                                )
                            )
                            // A zero offset tells the consumer the drag has started.
                            dragCallback?.invoke(0f, maxPointerCount)
                            return
                        }
                    }
                    // The axis is chosen on the first move past the slop and then kept; a tie goes
                    // to horizontal.
                    if (axisLock == 0) {
                        if (abs(dx) <= touchSlop() && abs(dy) <= touchSlop()) {
                            return
                        }
                        axisLock = if (abs(dx) >= abs(dy)) 1 else 2
                    }
                    val provider = thresholdProvider
                    // A supplied threshold wins; otherwise at density 3 a GAME panel needs 78 px
                    // with one finger or 102 px with two, and other kinds need 120 px.
                    val threshold = if (provider != null) {
                        provider().toFloat()
                    } else {
                        val gameBase = if (maxPointerCount >= 2) 34f else 26f
                        view.resources.displayMetrics.density.coerceAtLeast(0.1f) *
                            (if (kind == GestureMode.GAME) gameBase else 40f)
                    }
                    // Only the locked axis is compared with the threshold.
                    if (!((if (axisLock == 1) abs(dx) else abs(dy)) < threshold)) {
                        // A two-finger horizontal slide on a READER panel is used up with no
                        // action.
                        if (axisLock == 1 && kind == GestureMode.READER && maxPointerCount == 2) {
                            gestureState = GestureState.DEAD
                            gestureConsumed = true
                            GameLog.log("\u624b\u52bf | \u53cc\u6307\u5de6\u53f3\u6ed1\u5df2\u505c\u7528\uff08\u8bfb\u5c4f\u9875\u9762\uff09\uff0c\u8fd9\u4e00\u52bf\u4e0d\u4ea7\u751f\u4efb\u4f55\u52a8\u4f5c")
                            return
                        }
                        // The direction follows the larger offset now, which can differ from the
                        // locked axis.
                        dispatchSwipe(
                            if (abs(dx) >= abs(dy)) {
                                if (dx >= 0f) SwipeDirection.RIGHT else SwipeDirection.LEFT
                            } else {
                                if (dy >= 0f) SwipeDirection.DOWN else SwipeDirection.UP
                            }
                        )
                    }
                }
            }

            // Drops everything pending and clears the tracker fully, including its tap count and
            // last tap time, which ACTION_DOWN leaves alone.
            MotionEvent.ACTION_CANCEL -> {
                removeTimeouts()
                finishMultiTap(false)
                cancelPendingTap()
                cancelPendingDoubleTap()
                tracker.pending = false
                tracker.tracking = false
                tracker.maxDrift = 0f
                tracker.maxSpanChange = 0f
                tracker.maxPointers = 0
                tracker.threeFingerTime = 0L
                tracker.restarted = false
                tracker.tapCount = 0
                tracker.lastTapTime = 0L
                // A hold is ended as cut short, and a drag is ended with zero velocity.
                if (gestureState == GestureState.HOLD) {
                    holdOf()?.end(true)
                }
                if (gestureState == GestureState.DRAG) {
                    pinchCallback?.invoke(0f, maxPointerCount)
                }
                resetGestureState()
            }

            // Another finger cancels pending taps and raises the finger count.
            MotionEvent.ACTION_POINTER_DOWN -> {
                cancelPendingTap()
                cancelPendingDoubleTap()
                if (ev.pointerCount > maxPointerCount) {
                    maxPointerCount = ev.pointerCount
                }
                // A new finger during a drag ends it with the current velocity and kills the
                // gesture.
                if (gestureState == GestureState.DRAG) {
                    pinchCallback?.invoke(dragVelocity, maxPointerCount)
                    gestureState = GestureState.DEAD
                } else {
                    if (maxPointerCount >= 2) {
                        view.removeCallbacks(dropHyperTask)
                        view.removeCallbacks(snappyExploreRunnable)
                        // A browse turns into a LIVE gesture measured from the current point, so
                        // the swipe threshold counts only movement made after this.
                        if (gestureState == GestureState.BROWSE) {
                            gestureState = GestureState.LIVE
                            downX = curX
                            downY = curY
                            travelDistance = 0f
                            axisLock = 0
                        }
                    }
                    // Three or more fingers seed the pinch peak before the first move.
                    if (maxPointerCount >= 3) {
                        val span = maxPointerSpan(ev)
                        if (span > pinchMaxSpan) {
                            pinchMaxSpan = span
                        }
                    }
                }
            }
        }
    }
}
