package com.torrato.ddz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.accessibility.AccessibilityNodeProvider
import android.view.animation.PathInterpolator

class MenuStackView(context: Context, private val host: ChatHost) : View(context) {

    private var cacheBitmap: Bitmap? = null
    private var scrollOffset = 0f
    var inlineSendHidden = false
    private var cachedPage: GameColors? = null
    var holdSink: HoldSink? = null
    var popupLockBlocked: (() -> Unit)? = null
    private var drawCanvas: Canvas? = null
    private var cachedPage2: GameColors? = null
    private var cacheBitmap2: Bitmap? = null
    var popupLock: String? = null
    private var activePage: GameColors? = null

    //栈
    private val pages = ArrayList<GameColors>()
    private val fullScreenPages = ArrayList<Any>()
    private val pendingActions = ArrayList<Any>()

    private val animDuration2 = 420L
    private val pushDuration = 220.0f
    private val popDuration = 320.0f
    private val transitions = ArrayList<Any>()

    private val density = resources.displayMetrics.density

    /**
     * Counts only the pages stack, not activePage or fullScreenPages.
     */
    val depth: Int get() = pages.size

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val tmpRect = Rect()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isSubpixelText = true }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val scratchPath = Path()
    private val clipPath = Path()
    private val heroLogoLazy = lazy(MenuStackSupplier(this, 8))
    private val heroLogo: Drawable? get() = heroLogoLazy.value as Drawable?

    private val clipPath2 = Path()
    private val clickHandler = TouchGestureDetector(
        this,
        GameMode.READER,
        onSingleTapConfirmed = SingleTapAction.INSTANCE,
        onDoubleTap = MenuStackGesture(this, 0),
        onStartCollapse = MenuStackSupplier(this, 7),
        onStartReveal = MenuStackTouch(this, 1),
        onMidPoint = MenuStackPointer(this, 0),
        onEndTransition = MenuStackGesture(this, 1),
        onRaiseStart = MenuStackPointer(this, 1),
        onFlingX = MenuStackPointer(this, 2)
    )

    init {
        isFocusable = true
        // Lets the view take focus while in touch mode, not only after key input.
        isFocusableInTouchMode = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        Ui.setDensity(density)
    }

    /**
     * The accessibility provider is built on first request, not in the constructor.
     */
    private val a11yLazy = lazy(MenuStackSupplier(this, 0))

    private val a11y: AccessibilityNodeProvider? get() = a11yLazy.value as AccessibilityNodeProvider?

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider? = a11y

    private var hintText = ""

    private val stackHelper = MenuStackHelper(this)

    private val pendingTask = MenuTasks.Runner(3, this)

    companion object {
        private val EMPTY_PAGE = GameColors(PageType.LIST, "", emptyList())

    }

    // 优先用激活页，否则取栈顶，栈空时用空页
    private val currentOrDefault: GameColors get() = activePage ?: pages.lastOrNull() ?: EMPTY_PAGE

    /**
     * Int.MIN_VALUE lies outside any valid index.
     */
    private var focusIndex = Int.MIN_VALUE

    private val scratchInt = intArrayOf(0)

    private val fraction = 0.33f

    private val focusShown: Boolean get() = !world.armCharge()

    private val hasPage: Boolean get() = pages.isNotEmpty()

    private var currentTheme = ""

    private var displayMode = 1

    private val openDuration = 380.0f
    private val closeDuration = 200.0f
    private val fadeDuration = 150.0f

    /**
     * Control points (0.2, 0) and (0, 1) give a fast start that slows into the end.
     */
    private val decelerateInterpolator = PathInterpolator(0.2f, 0.0f, 0.0f, 1.0f)
    /**
     * Control points (0.25, 0.1) and (0.25, 1) give a gentle ease in and out.
     */
    private val easeInterpolator = PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f)

    private var cachedWidth = -1

    private var cachedHeight = -1

    private val filterPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val settleDuration = 500.0f
    private val focusPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokeWidthDp = 2.2f

    override fun invalidate() {
        super.invalidate()
        // Every redraw request also refreshes the content description, so accessibility text stays
        // in step with what is drawn.
        updateContentDescription()
    }

    //卸载时释放 bitmap 内存
    override fun onDetachedFromWindow() {
        // Each recycle is guarded separately, so a failure on the first bitmap is only logged and
        // the second is still released and super still runs.
        try {
            cacheBitmap?.recycle()
        } catch (e: Throwable) {
            LogManager.searchField(e)
        }
        cacheBitmap = null
        try {
            cacheBitmap2?.recycle()
        } catch (e: Throwable) {
            LogManager.searchField(e)
        }
        cacheBitmap2 = null
        drawCanvas = null
        // -1 matches no real view size, so any later comparison against a measured width or height
        // fails after reattach.
        cachedWidth = -1
        cachedHeight = -1
        // Cached pages are dropped together with the bitmaps.
        cachedPage = null
        cachedPage2 = null
        super.onDetachedFromWindow()
    }
}
