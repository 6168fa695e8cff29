/*
 * Draws a seam over the children at MainActivity's swapSeamX during a swipe between screens.
 */
package com.torrato.ddz

import android.graphics.Canvas
import android.widget.FrameLayout

// 在子视图之上绘制滑动切换时两屏之间的接缝
internal class SwapSeamLayout(private val activity: MainActivity) : FrameLayout(activity) {
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val x = activity.swapSeamX
        // The seam is drawn only when x lies strictly inside the view, so 0 means no seam.
        if (x > 0f && x < width) {
            // The seam width is 26 dp converted to pixels.
            val w = resources.displayMetrics.density * 26f
            val gradient = SeamRenderer.gradientBitmap
            SeamRenderer.draw(
                canvas, x, w, height.toFloat(),
                if (ThemeConfig.isWhiteSkin()) 0x40 else 0x4E
            )
        }
    }
}
