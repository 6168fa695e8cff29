/*
 * Blurs a captured bitmap and then applies it as the chat panel's frosted backdrop, in two passes
 * of this Runnable. The blur pass clears the panel's imageRequested and posts an apply pass to the
 * panel, and the apply pass sets the backdrop fields only while the keyboard inset is positive.
 */
package com.torrato.ddz

import android.graphics.Bitmap
import android.os.SystemClock

// 公屏的毛玻璃延后落到界面线程的那一下。
class BackdropPost private constructor(
    val mode: Int, // 0=先把原图模糊，再把结果交回界面线程，1=在界面线程收尾（值为算完的模糊底，可能没有）
    imgStorage: Bitmap?,
    imgRoom: RoomPanel,
    storageWidth: Int,
    storageHeight: Int
) : Runnable {
    constructor(imgStorage: Bitmap?, imgRoom: RoomPanel, storageWidth: Int, storageHeight: Int) :
        this(1, imgStorage, imgRoom, storageWidth, storageHeight)

    /**
     * The order of the parameters picks the mode: putting the panel first gives the blur pass,
     * which needs a non-null bitmap so that bitmap!! succeeds.
     */
    constructor(imgRoom: RoomPanel, imgStorage: Bitmap, storageWidth: Int, storageHeight: Int) :
        this(0, imgStorage, imgRoom, storageWidth, storageHeight)

    val bitmap = imgStorage
    val view = imgRoom
    val offsetX = storageWidth
    val offsetY = storageHeight
    override fun run() {
        if (mode == 0) {
            // 算模糊；算不出来就当没有底片，原图不再要了就回收
            val v = view; val src = bitmap!!
            val res = runCatching { BlurUtil.boxBlur(src) }
            val blurred = res.getOrNull()
            // The source is recycled unless the blur returned that very same object; if the blur
            // throws, blurred is null and the apply pass receives null.
            if (blurred == null || blurred !== src) src.recycle()
            v.imageRequested = false
            v.post(BackdropPost(blurred, v, offsetX, offsetY))
        } else {
            val v = view
            val g = Ui.imeInset
            val f = bitmap
            if (g <= 0f) {
                GameLog.flow("公屏磨砂 | 糊好了但键盘已收起，丢掉")
            } else if (f != null) {
                v.frostSnapshot = f
                v.scrollOffset = offsetX.toFloat()
                v.bgOffsetY = offsetY
                v.animStartTime = 0L
                v.invalidate()
            } else {
                // With no blurred image, only the animation start time is restarted and the
                // backdrop fields keep their previous values.
                v.animStartTime = SystemClock.uptimeMillis()
            }
            GameLog.flow("公屏磨砂 | 底片=" + (if (f == null) "没有（退回纯色底）" else "" + f.getWidth() + "x" + f.getHeight()))
        }
    }
}
