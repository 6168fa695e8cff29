package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.gov.nist.core.mu3bd_2
import android.view.View
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import util.StringConcat

/**
 * The paints are fields shared by every draw method. Colour, style and size set in one draw carry
 * over to the next unless that method sets them again.
 */
class MenuPanel(context: Context) : View(context) {

    val density = resources.displayMetrics.density
    val defaultDuration = 100f
    val fastDuration = 70f

    val bitmapPaint2 = Paint(Paint.ANTI_ALIAS_FLAG)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val clipPath = Path()
    val bounds3 = Rect()
    val heroLogo = lazy { com.torrato.ddz.SkinStore.loadLogoVectorDrawable(context) }

    lateinit var animator: com.torrato.ddz.GestureHandler
    lateinit var fillPaint: Paint
    lateinit var accentPaint: Paint
    lateinit var pageStarts: IntArray
    lateinit var pages: ArrayList<Any>


    var currentPage2: GameColors? = null
    var viewWidth: Float = 0f
    var enabled2: Boolean = false
    var lockedTitle: String? = null
    var animating3 = false

    var animating = false

    @JvmField
    var enabled = false

    var title: String? = null





    fun drawItem2(canvas: Canvas, item: MenuItem, rect: RectF, active: Boolean) {
        val thumbRect = getThumbRect(rect)
        val inputRect = computeInputRect(rect)
        val switchRect = switchRect(rect)
        val fillPaint = fillPaint
        val strokePaint = strokePaint
        val textPaint = textPaint
        val density = density
        if (switchRect != null) {
            val tag = item.tag ?: ""
            val right = 10f * density
            fillPaint.color = if (Ui.dark()) 0x14FFFFFF else 0xFFF3F6FA.toInt()
            fillPaint.style = Paint.Style.FILL
            canvas.drawRoundRect(switchRect, right, right, fillPaint)
            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = Ui.line()
            strokePaint.strokeWidth = 1f * density
            canvas.drawRoundRect(switchRect, right, right, strokePaint)
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = if (item.hint) Ui.text() else Ui.faint()
            textPaint.textSize = 12f * density
            canvas.drawText(tag, switchRect.centerX(), StringUtils.textWidthOffset(textPaint, 0.36f, switchRect.centerY()), textPaint)
            if (item.hint) {
                strokePaint.color = if (SkinStore.isDark()) 0xFF12161C.toInt() else 0xFFFFFFFF.toInt()
                strokePaint.strokeWidth = 1.8f * density
                canvas.drawRoundRect(switchRect, right, right, strokePaint)
            }
        }
        val dotSize = inputRect.height() / 2f
        fillPaint.color = when {
            active -> Ui.goldFill()
            Ui.dark() -> 0x14FFFFFF
            else -> 0xFFF3F6FA.toInt()
        }
        canvas.drawRoundRect(inputRect, dotSize, dotSize, fillPaint)
        strokePaint.color = if (active) {
            if (SkinStore.isDark()) 0xFF12161C.toInt() else 0xFFFFFFFF.toInt()
        } else {
            Ui.line()
        }
        strokePaint.strokeWidth = (if (active) 2f else 1f) * density
        canvas.drawRoundRect(inputRect, dotSize, dotSize, strokePaint)
        val sendYOffset = item.visible
        val sendColor = if (sendYOffset) Ui.ink() else Ui.inkOff()
        // The send button is drawn only while enabled2 is false.
        if (!enabled2) {
            if (active) {
                Ui.round(canvas, thumbRect, thumbRect.height() / 2f / density, fillPaint, Ui.pressFill())
            }
            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = sendColor
            strokePaint.strokeWidth = (if (active) 2f else 1.4f) * density
            canvas.drawRoundRect(thumbRect, thumbRect.height() / 2f, thumbRect.height() / 2f, strokePaint)
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = sendColor
            textPaint.textSize = 14f * density
            canvas.drawText(item.sendLabel, thumbRect.centerX(), StringUtils.textWidthOffset(textPaint, 0.36f, thumbRect.centerY()), textPaint)
        }
        // In hint mode the gold fill is drawn over the input box already painted above, hiding the
        // label and showing a fixed prompt instead.
        if (item.hint) {
            fillPaint.color = Ui.goldFill()
            fillPaint.style = Paint.Style.FILL
            canvas.drawRoundRect(inputRect, dotSize, dotSize, fillPaint)
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = Ui.text()
            textPaint.textSize = 14f * density
            canvas.drawText("按住 说话", inputRect.centerX(), StringUtils.textWidthOffset(textPaint, 0.36f, inputRect.centerY()), textPaint)
        } else {
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Typeface.DEFAULT
            textPaint.color = if (sendYOffset) Ui.text() else Ui.faint()
            textPaint.textSize = calcLineHeight() * 0.82f
            val availableWidth = inputRect.width() - 26f * density
            // The 26dp allowance covers the 16dp left inset plus right padding. Text that does not
            // fit is wrapped rather than clipped.
            if (textPaint.measureText(item.label) <= availableWidth) {
                canvas.drawText(item.label, inputRect.left + 16f * density, StringUtils.textWidthOffset(textPaint, 0.36f, inputRect.centerY()), textPaint)
            } else {
                val measureFn = { s: String -> this.textPaint.measureText(s) }
                val lines = AudioUtils.wrapTextLines(item.label, availableWidth, availableWidth, measureFn)
                val lineHeight = textPaint.textSize * 1.25f
                // This raises the first baseline by half the extra lines so the block stays
                // centred. For example, 3 lines at lineHeight 25 start 25 px above the single-line
                // baseline.
                var startY = StringUtils.textWidthOffset(textPaint, 0.36f, inputRect.centerY()) - (lines.size - 1) * lineHeight / 2f
                lines.forEach { line ->
                    canvas.drawText(line, inputRect.left + 16f * density, startY, textPaint)
                    startY += lineHeight
                }
            }
        }
    }

    fun selectItemByText(text: String): Int {
        val index = indexOfText(text)
        // An unknown text returns -1 and leaves the selection unchanged. A match is selected
        // without animation.
        if (index < 0) return -1
        selectItem(index, false)
        return index
    }

    fun moveSelection(delta: Int, animate: Boolean): Boolean {
        val belt = getColors()
        // Cluster jumping applies only to non-empty LIST pages with no pending id; everything else
        // uses plain focus movement.
        if (belt.kind != PageType.LIST || belt.items.isEmpty() || belt.pendingId >= 0) {
            return moveFocus(delta, animate)
        }
        val start = getRowValue(belt.selectedIndex, belt)
        // The range covers only the current page, and is clamped to the visible item count so a
        // short last page does not index past the items.
        val end = Math.min(countVisibleItems(belt), pageEndIndex(belt.selectedIndex, belt))
        // Groups of item indices on this page; moving jumps from one group to the next.
        val clusters = if (end <= start) listOf<List<Int>>()
        else {
            val icons = (start until end).map { belt.items[it].style == BillType.ICON }
            val lobbies = (start until end).map { belt.items[it].style == BillType.LOBBY }
            val galleries = (start until end).map { belt.items[it].style == BillType.GALLERY }
            CacheStore.groupFlags(icons, lobbies, galleries).map { group ->
                group.map { it.toInt() + start }
            }
        }
        if (clusters.isEmpty()) return moveFocus(delta, animate)
        // Only the first cluster with more than one item decides the move, and it returns at once.
        // Single-item clusters are skipped, and if every cluster is a single item the move falls
        // through to moveFocus.
        for (cluster in clusters) {
            if (cluster.size <= 1) continue
            val currentCluster = clusters.indexOfFirst { it.contains(belt.index) }.takeIf { it >= 0 } ?: -1
            // The target is the first index of the next cluster, or the last index of the previous
            // one. At either end, or when the current index sits in no cluster, target is null and
            // moveFocus handles the move.
            val target = if (currentCluster >= 0) {
                if (delta > 0) {
                    clusters.getOrNull(currentCluster + 1)?.first()
                } else {
                    clusters.getOrNull(currentCluster - 1)?.last()
                }
            } else null
            return if (target != null) selectItem(target, animate) else moveFocus(delta, animate)
        }
        return moveFocus(delta, animate)
    }

    fun rowHeight(index: Int): Float {
        val item = getColors().items.getOrNull(index)
        // Hidden items use a fixed 58dp row. Other items, and any out-of-range index, use the
        // standard row height.
        val rowBase = if (item != null && item.hidden) 58f else Ui.rowH(AppSettings.isFlagEnabled())
        return rowBase * density
    }

    fun wrapLines(colors: GameColors): List<String> {
        val paragraphs = colors.paragraphs
        val width = if (viewWidth > 0f) viewWidth else resources.displayMetrics.widthPixels.toFloat()
        val maxTextWidth = width - 48f * density
        val topPadding = getTopPadding()
        val textPaint = textPaint
        textPaint.textSize = topPadding
        textPaint.typeface = Typeface.DEFAULT
        // Lines per flushed chunk are at least 6. For example, computeWidth 620 with topPadding 20
        // gives 620 / (20 * 1.55) = 20 lines.
        val maxLines = Math.max(6, (computeWidth(colors) / (topPadding * 1.55f)).toInt())
        val result = ArrayList<String>()
        val current = StringBuilder()
        val count = Ref.IntRef()

        for (paragraphStr in paragraphs) {
            for (line in paragraphStr.split("\n")) {
                // An empty source line still counts as one line toward maxLines.
                if (line.isEmpty()) {
                    current.append("\n")
                    count.element++
                } else {
                    var sb = StringBuilder()
                    var width = 0f
                    for (i in line.indices) {
                        val charWidth = textPaint.measureText(line, i, i + 1)
                        // Wrapping is per character. The sb.length check keeps at least one
                        // character on each line, so a glyph wider than maxTextWidth does not loop
                        // forever.
                        if (sb.length > 0 && width + charWidth > maxTextWidth) {
                            current.append(sb)
                            current.append("\n")
                            count.element++
                            sb = StringBuilder()
                            if (count.element >= maxLines) {
                                flushParagraph(current, result, count)
                            }
                            width = 0f
                        }
                        sb.append(line[i])
                        width += charWidth
                    }
                    if (sb.length > 0) {
                        current.append(sb)
                        current.append("\n")
                        count.element++
                    }
                    if (count.element >= maxLines) {
                        flushParagraph(current, result, count)
                    }
                }
            }
        }
        flushParagraph(current, result, count)
        // Callers always get at least one entry, even when there are no paragraphs.
        return if (result.isEmpty()) listOf("") else result
    }






    fun drawBubble(canvas: Canvas, item: MenuItem, rect: RectF, highlighted: Boolean) {
        val isMine = item.style == BillType.BUBBLE_ME
        val fillPaint = fillPaint
        val d = density
        if (highlighted) {
            fillPaint.color = SkinStore.resolveColor("#1A2230")
            val r = 12f * d
            canvas.drawRoundRect(rect, r, r, fillPaint)
        }

        val textPaint = textPaint
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.DEFAULT

        // pick text: bubbleText if non-blank else label
        val pickedText = if (item.bubbleText.isNotBlank()) item.bubbleText else item.label
        val voiceExtra = if (item.weight > 0f) 15f * d else 0f
        val maxLen = rect.width() * 0.76f
        val horizPad = 26f * d
        // Example: rect width 400 px at density 2 gives maxLen 304, horizontal pad 52 and voice
        // space 30, leaving 222 px for text.
        val maxContentWidth = maxLen - horizPad - voiceExtra

        var minFontSize = calcLineHeight() * 0.86f
        textPaint.textSize = minFontSize
        // The text is first wrapped at 0.86 of the line height. If it needs more than one line, it
        // is wrapped again at 0.72, so multi-line bubbles use the smaller size.
        var lines = splitTextToWidth(pickedText, maxContentWidth)
        if (lines.size > 1) {
            minFontSize = calcLineHeight() * 0.72f
            textPaint.textSize = minFontSize
            lines = splitTextToWidth(pickedText, maxContentWidth)
        }

        var maxLineWidth = 0f
        lines.forEach { l ->
            maxLineWidth = Math.max(maxLineWidth, textPaint.measureText(l))
        }
        val bubbleWidth = Math.min(maxLineWidth, maxContentWidth) + horizPad + voiceExtra
        val lineSpacing = textPaint.textSize * 1.32f
        // A single-line bubble is 10dp shorter than the row. A multi-line bubble grows with its
        // lines but never exceeds the row height minus 2dp.
        val bubbleHeight = if (lines.size <= 1) rect.height() - 10f * d else Math.min(rect.height() - 2f * d, lines.size * lineSpacing + 14f * d)
        // The sender's own bubbles are right-aligned; all others start at the left edge.
        val left = if (isMine) rect.right - bubbleWidth else rect.left
        val top = rect.centerY() - bubbleHeight / 2f
        val bubbleRect = RectF(left, top, left + bubbleWidth, top + bubbleHeight)

        fillPaint.color = when {
            isMine && SkinStore.isWhiteSkin() -> 0xFF95EC69.toInt()
            isMine -> SkinStore.resolveColor("#95EC69")
            highlighted -> SkinStore.resolveColor("#3A4A61")
            else -> SkinStore.resolveColor("#2A3441")
        }
        val cornerR = 11f * d
        canvas.drawRoundRect(bubbleRect, cornerR, cornerR, fillPaint)

        if (highlighted && !isMine) {
            strokePaint.color = SkinStore.resolveColor("#7FD1FF")
            strokePaint.strokeWidth = 1.6f * d
            canvas.drawRoundRect(bubbleRect, cornerR, cornerR, strokePaint)
        }

        textPaint.color = when {
            isMine && SkinStore.isWhiteSkin() -> 0xFF101418.toInt()
            isMine -> SkinStore.resolveColor("#101418")
            else -> SkinStore.getBackgroundColor()
        }

        // The voice icon sits in the voiceExtra space reserved before the text, which is why the
        // text x is shifted by voiceExtra.
        if (item.weight > 0f) {
            val voiceLeft = bubbleRect.left + cornerR
            val voiceCenterY = bubbleRect.centerY()
            val voiceColor = textPaint.color
            val barWidth = minFontSize * 0.62f
            val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG)
            wavePaint.style = Paint.Style.FILL
            wavePaint.color = voiceColor
            val wavePath = Path()
            wavePath.moveTo(voiceLeft, voiceCenterY - minFontSize * 0.2f)
            wavePath.lineTo(voiceLeft + barWidth * 0.32f, voiceCenterY - minFontSize * 0.2f)
            wavePath.lineTo(voiceLeft + barWidth * 0.64f, voiceCenterY - minFontSize * 0.42f)
            wavePath.lineTo(voiceLeft + barWidth * 0.64f, voiceCenterY + minFontSize * 0.42f)
            wavePath.lineTo(voiceLeft + barWidth * 0.32f, voiceCenterY + minFontSize * 0.2f)
            wavePath.lineTo(voiceLeft, voiceCenterY + minFontSize * 0.2f)
            wavePath.close()
            canvas.drawPath(wavePath, wavePaint)
            wavePaint.style = Paint.Style.STROKE
            wavePaint.strokeWidth = 1.3f * d
            wavePaint.strokeCap = Paint.Cap.ROUND
            val arcLeft = voiceLeft + barWidth * 0.7f
            val arcRadius = minFontSize * 0.26f
            canvas.drawArc(RectF(arcLeft, voiceCenterY - arcRadius, arcLeft + minFontSize * 0.4f, voiceCenterY + arcRadius), -52f, 104f, false, wavePaint)
            canvas.drawArc(RectF(arcLeft, bubbleRect.centerY() - minFontSize * 0.42f, arcLeft + barWidth, bubbleRect.centerY() + minFontSize * 0.42f), -52f, 104f, false, wavePaint)
        }

        // This centres the block of lines on the bubble. The 0.72 factor moves from a line's top
        // to its baseline.
        var textY = bubbleRect.centerY() - lines.size * lineSpacing / 2f + lineSpacing * 0.72f
        for (line in lines) {
            canvas.drawText(line, bubbleRect.left + voiceExtra + 13f * d, textY, textPaint)
            textY += lineSpacing
        }

        val speaker = item.getLabel()
        if (speaker.isNotBlank()) {
            textPaint.typeface = Typeface.DEFAULT
            textPaint.color = SkinStore.resolveColor("#6E7E92")
            textPaint.textSize = cornerR
            textPaint.textAlign = if (isMine) Paint.Align.LEFT else Paint.Align.RIGHT
            // The speaker label goes on the side opposite the bubble, aligned toward the row edge.
            val speakerX = if (isMine) rect.left + 2f * d else rect.right - 2f * d
            canvas.drawText(speaker, speakerX, StringUtils.textWidthOffset(textPaint, 0.36f, bubbleRect.centerY()), textPaint)
        }
    }

    fun buildMessages(): List<TextMessage> {
        val colors = getColors()
        if (colors.kind != PageType.LIST) {
            val title2 = if (colors.pages.size > 1) {
                "${colors.title}，共${colors.pages.size}页。"
            } else {
                StringUtils.concat2(colors.title, "。")
            }
            val list = ArrayList<TextMessage>()
            mu3bd_2.ɑ(title2, list)
            // Only the first page's text is included; the page count appears in the title.
            val paragraph = if (colors.pages.size >= 1) colors.pages[0] else ""
            mu3bd_2.ɑ(paragraph, list)
            if (!colors.closeLabel.isBlank()) {
                val closeMsg = StringConcat.concat3("下面有一个", colors.closeLabel, "按钮。")
                list.add(TextMessage(closeMsg))
            }
            return list
        }

        val selectedItem = colors.items.getOrNull(colors.index)
        return when {
            colors.locked -> listOf(TextMessage(StringUtils.concat2(colors.title, "，已打开。")))
            colors.bannerVisible -> {
                // The greeting with the account name is spoken only once per view, since animating
                // is never reset here. Later calls announce just the title.
                if (!animating) {
                    animating = true
                    // An empty nickname falls back to the user name; if both are blank, the
                    // greeting has no name.
                    val nick = AppSettings.getAccountNick().ifBlank { AppSettings.getAccountUser() }.trim()
                    val nameMsg = if (nick.isBlank()) "欢迎你。" else StringConcat.concat3("欢迎你，", nick, "。")
                    listOf(TextMessage(nameMsg))
                } else {
                    listOf(TextMessage(StringUtils.concat2(colors.title, "。")))
                }
            }
            colors.title == "房间大厅" -> listOf(TextMessage(StringUtils.concat2(colors.title, "。")))
            else -> {
                // The preference defaults to true. When it is off, only the selected item is
                // described, with a fixed message for an empty page.
                if (!AppSettings.sp.getBoolean("titleEnter", true)) {
                    val itemDesc = selectedItem?.let { describeItem(it) } ?: "这一页没有内容。"
                    return mu3bd_2.βаμ(itemDesc)
                }
                // Clamped to 1 so a page with no computed starts is still announced as one page.
                val pageCount = Math.max(1, computePageStarts(colors).size)
                val announcement = StringBuilder()
                if (colors.focusable) {
                    announcement.append("听见畅玩。")
                }
                announcement.append(colors.title)
                announcement.append(describeCount(colors))
                if (colors.collapsed && colors.bannerSpoken.isNotBlank()) {
                    announcement.append("，").append(colors.bannerSpoken)
                }
                if (pageCount > 1) {
                    // selectedIndex is treated as the zero-based page, so it is spoken as +1.
                    announcement.append("，第").append(colors.selectedIndex + 1).append("页，共").append(pageCount).append("页")
                }
                announcement.append("。")
                if (selectedItem == null) {
                    listOf(TextMessage(StringUtils.concat2(announcement.toString(), "暂无内容。")))
                } else {
                    val msg1 = TextMessage(announcement.toString())
                    val msg2 = TextMessage(describeItem(selectedItem))
                    listOf(msg1, msg2)
                }
            }
        }
    }

    /**
     * pages is lateinit, so calling this before it is assigned throws.
     */
    fun hasPending(): Boolean = pages.isNotEmpty() && getColors().collapsed

}
