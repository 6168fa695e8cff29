package com.torrato.ddz

import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class MenuStackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    var contentRect: RectF
    var label: String
    var focusedIndex: Int
    var lastPage: DisplayPage
    val controller: MenuController
    val itemRects: ArrayList<RectF>
    val itemIndices: ArrayList<Int>
    val paint: Paint
    var description: String
    val scrollPosition: Float

    companion object {
        /** 判断这次滚动手势是否按“跟手滚”处理，并记录原因。 */
        @JvmStatic
        fun acceptsDragScroll(view: MenuStackView, fingers: Int): Boolean {
            // This check must come before reading view.f.
            if (!view.hasPage) {
                DebugLog.log("滚动 | 不作数：这一页还没建出来")
                return false
            }
            val page = view.f
            val kind = page.kind
            var handled = false
            val message: String
            if (kind != PageKind.LIST) {
                message = "滚动 | 不作数：这页不是列表（kind=$kind），走按格移动"
            } else if (!view.canScroll(page)) {
                message = "滚动 | 不作数：这一页一屏就装下了，没什么可滚的"
            } else if (view.calcScrollOffset(page) <= 0f) {
                message = "滚动 | 不作数：内容还没一屏长（maxScroll=0），走按格移动 / 边界音"
            } else {
                // Drag scrolling applies only to a two-finger gesture, or to any finger count when
                // the screen reader is off. When it does not apply, the method returns before
                // logging, so there is no log line for that case.
                handled = fingers == 2 || AccessibilityState.isScreenReaderOff()
                if (!handled) return false
                message = "滚动 | 跟手滚：指=$fingers " +
                    (if (AccessibilityState.isScreenReaderOff()) "（关读屏）" else "")
            }
            DebugLog.log(message)
            return handled
        }

        /** 条目数量描述：有歌或自动播放时报歌曲数，否则报条目总数。 */
        @JvmStatic
        fun describeCount(page: DisplayPage): String {
            val songs = page.items.count { it.depth > 0 }
            // With autoPlay on, the song count is reported even when it is 0. Example: 5 items, 3
            // with depth > 0, gives "，共 3 首歌".
            if (!page.autoPlay && songs <= 0) {
                return "，共 ${page.items.size} 项"
            }
            return "，共 $songs 首歌"
        }

        /** 拼出位置与尺寸描述；没有位置时返回空串。 */
        @JvmStatic
        fun describeBounds(base: String, bounds: Pair<Float, Float>?, rect: RectF): String {
            if (bounds == null) return ""
            // toInt truncates toward zero, so 12.9 becomes 12.
            val l = bounds.first.toInt()
            val t = bounds.second.toInt()
            val w = rect.width().toInt()
            val h = rect.height().toInt()
            return " [$base@$l,$t 尺寸${w}x$h]"
        }

        @JvmStatic
        fun currentPage(view: MenuStackView): DisplayPage = view.f

        /** 列表页上落在条目范围内的索引；非列表页为空。 */
        @JvmStatic
        fun validIndices(view: MenuStackView): List<Int> {
            if (view.f.kind != PageKind.LIST) return emptyList()
            // Indices outside the item list are dropped. Example: 4 items and indices [-1, 2, 4]
            // give [2].
            return view.itemIndices.filter { idx ->
                idx >= 0 && idx < view.f.items.size
            }
        }
    }
}
