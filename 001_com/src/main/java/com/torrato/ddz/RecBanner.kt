/*
 * Holds the recording state in seconds and cancelArmed, which only setRecordingState changes. Each
 * change also sets visibility, refreshes the screen-reader description and requests a redraw.
 * onDraw then paints a rounded panel, a dot or ring, and two text lines from that state. The view
 * never consumes touches, so gestures reach whatever lies beneath it.
 */
package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

/** Banner shown while a voice clip is recording: the elapsed seconds and the release/cancel hint. */
class RecBanner(context: Context) : View(context) {

    /** Seconds recorded so far, or -1 when idle. */
    var seconds = -1f
        private set
    /**
     * True when releasing would discard the clip. It switches the colors, the dot shape and both
     * texts.
     */
    private var cancelArmed = false

    /**
     * Every dp size in onDraw is multiplied by this.
     */
    private val density = resources.displayMetrics.density

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isSubpixelText = true }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    init {
        // The banner starts hidden, and the first setRecordingState call with a non-negative value
        // shows it.
        visibility = GONE
        // Screen readers hear the state through contentDescription while recording.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = null
    }

    /** Whether a recording is in progress. */
    val recording: Boolean get() = seconds >= 0f

    /** Keeps the screen-reader description in step with the current state. */
    fun updateContentDescription() {
        val secs = seconds
        // Negative seconds mean idle, so the description becomes null.
        val text: String? = if (secs < 0f) {
            null
        } else if (cancelArmed) {
            android.gov.nist.core.mu3bd_2.formatChecked(arrayOf<Any>(secs), 1,
                    "正在录音 %.0f 秒，松手就取消这一段。", "format(...)")
        } else {
            android.gov.nist.core.mu3bd_2.formatChecked(arrayOf<Any>(secs), 1,
                    "正在录音 %.0f 秒，松手发出去、往下滑取消。", "format(...)")
        }
        // An equal text is not assigned again.
        if (contentDescription != text) contentDescription = text
    }

    /**
     * Returning false lets every touch fall through to the views underneath.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = false

    /** Show or hide the banner. [secs] < 0 hides it; otherwise it shows the elapsed seconds and
     * whether releasing would keep or cancel the clip. */
    fun setRecordingState(secs: Float, cancel: Boolean) {
        if (secs < 0f) {
            // State is reset only if something was showing, so repeated hide calls do nothing.
            if (seconds >= 0f) { seconds = -1f; cancelArmed = false; visibility = GONE; updateContentDescription() }
            return
        }
        // An unchanged state with the banner already visible skips the description update and the
        // redraw.
        if (seconds == secs && cancelArmed == cancel && visibility == VISIBLE) return
        seconds = secs
        cancelArmed = cancel
        if (visibility != VISIBLE) visibility = VISIBLE
        updateContentDescription()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (seconds < 0f) return
        val w = width.toFloat()
        val h = height.toFloat()
        val d = density
        // When this flag is set, the panel height and both text sizes are larger.
        val large = AppSettings.isFlagEnabled()
        // The panel leaves 24 dp on each side. At density 2 in a 720 px view, bw is 624 and left
        // is 48.
        val bw = w - 48f * d
        val bh = (if (large) 96f else 84f) * d
        val left = (w - bw) / 2f
        // The panel's top edge sits at 36% of the view height.
        val top = h * 0.36f
        val rect = RectF(left, top, left + bw, top + bh)
        val fill = fillPaint
        fill.color = SkinStore.resolveColor(if (cancelArmed) "#4A2B12" else "#16202E")
        canvas.drawRoundRect(rect, 14f * d, 14f * d, fill)
        val edge = strokePaint
        edge.color = SkinStore.resolveColor(if (cancelArmed) "#F0A020" else "#D9534F")
        edge.strokeWidth = 2f * d
        canvas.drawRoundRect(rect, 14f * d, 14f * d, edge)
        // The dot is 26 dp in from the panel's left edge and vertically centred.
        val dotX = left + 26f * d
        val dotY = rect.top + bh / 2f
        fill.color = SkinStore.resolveColor(if (cancelArmed) "#F0A020" else "#D9534F")
        // A filled dot while recording, a ring when releasing would cancel.
        if (cancelArmed) {
            // The ring uses the stroke paint, tinted to match the fill color.
            edge.color = fill.color
            edge.strokeWidth = 3f * d
            canvas.drawCircle(dotX, dotY, 9f * d, edge)
        } else {
            canvas.drawCircle(dotX, dotY, 10f * d, fill)
        }
        val tp = textPaint
        tp.typeface = Typeface.DEFAULT_BOLD
        tp.color = SkinStore.resolveColor("#FFFFFF")
        tp.textSize = (if (large) 22f else 20f) * d
        // This line shows one decimal place, while the description uses whole seconds.
        val mainText = android.gov.nist.core.mu3bd_2.formatChecked(arrayOf<Any>(seconds), 1, "录音中 %.1f 秒", "format(...)")
        // Both lines start 20 dp right of the dot, with baselines 34 dp and 62 dp below the panel
        // top.
        canvas.drawText(mainText, dotX + 20f * d, rect.top + 34f * d, tp)
        tp.typeface = Typeface.DEFAULT
        tp.color = SkinStore.resolveColor(if (cancelArmed) "#F0A020" else "#9FD0FF")
        tp.textSize = (if (large) 16f else 14f) * d
        val sub = if (cancelArmed) "松手就取消这一段 · 滑回来接着录"
                  else "松手发出去 · 往下滑取消"
        canvas.drawText(sub, dotX + 20f * d, rect.top + 62f * d, tp)

    }

}
