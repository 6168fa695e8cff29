/*
 * Adapts one object to many interfaces: the integer kind chosen at construction decides what
 * target holds, and each method casts target to the type it needs, so calling a method on an
 * instance of another kind fails at that cast with ClassCastException. The reader gesture methods
 * switch on kind and drive a number keypad, menu screen, room view, background opacity panel,
 * table view, text pad or volume panel. Other methods forward buffers and parameters to a
 * MediaCodec, finish preparing a MergedPeriod, cache or build objects for a serializer, and turn
 * Matroska element callbacks into MkvParser state. integerElement, startMasterElement and
 * binaryElement share the parser's fields across calls, so a master element has to start before
 * the children that assert they are inside it.
 */
@file:Suppress("UNCHECKED_CAST")

package app.core

import android.media.AudioAttributes
import android.media.MediaCodec
import android.os.Bundle
import android.os.SystemClock
import base.Checks
import base.Platform
import codec.CryptoData
import codec.CryptoSetup
import com.torrato.ddz.AppSettings
import com.torrato.ddz.AudioUtils
import com.torrato.ddz.BackgroundMusicPlayer
import com.torrato.ddz.BackgroundOpacityView
import com.torrato.ddz.BgmList
import com.torrato.ddz.DeferredTask
import com.torrato.ddz.Feedback
import com.torrato.ddz.FlagsBuilder
import com.torrato.ddz.GameLog
import com.torrato.ddz.InputFieldItem
import com.torrato.ddz.MenuScreen
import com.torrato.ddz.NumberKeypadView
import com.torrato.ddz.PadKey
import com.torrato.ddz.PageType
import com.torrato.ddz.ReaderGestureHandler
import com.torrato.ddz.RoomItems
import com.torrato.ddz.RoomView
import com.torrato.ddz.ScrollDirection
import com.torrato.ddz.SettingItem
import com.torrato.ddz.StringUtils
import com.torrato.ddz.TableView
import com.torrato.ddz.TextPad
import com.torrato.ddz.TextPayload
import com.torrato.ddz.TrackPos
import com.torrato.ddz.VolumeChannel
import com.torrato.ddz.VolumeSliderPanel
import common.AudioApi29
import common.AudioApi32
import common.AudioAttrs
import common.ColorCodes
import common.MimeKinds
import common.ParseFailure
import common.SchemeIds
import common.TrackBundle
import common.TrackFormat
import connection.ConnectionStore
import construct.InstanceFactory
import drm.DrmEvents
import drm.DrmFailure
import ebml.ElementHandler
import ebml.GrowableLongs
import extract.ByteInput
import extract.EncryptionInfo
import json.JsonConfigException
import kotlinx.serialization.descriptors.SerialDescriptor
import merge.BoundedQueue
import merge.MergedPeriod
import mkv.MkvParser
import mkv.MkvTrack
import period.Loadable
import period.PeriodCallback
import period.TrackGroupList
import pool.ObjectPool
import route.NetRoute
import schema.SchemaBlock
import schema.SchemaKey
import seek.UnseekableMap
import session.SessionHandle
import store.IntStore
import tasks.TaskScheduler
import threads.DaemonThreadFactory
import util.Helpers
import video.FrameListener
import video.VideoRendererState
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Arrays
import java.util.Collections
import java.util.EnumSet
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Only one role is live per instance; the methods of the other roles either do nothing or fail
 * when they cast target.
 */
class FfiConverter : CodecInputQueue, ReaderGestureHandler, SessionHandle, ElementHandler,
    Grouping<Class<*>, Class<*>>, FrameListener, InstanceFactory, PeriodCallback {

    /**
     * Selects the role: the one-argument constructor builds a default target from it, and
     * construct and the reader methods branch on it. In the reader methods, kinds 2 to 7 pick
     * specific views and any other value reaches the volume-panel branch.
     */
    @JvmField
    val kind: Int

    /**
     * Holds the object every role works on; being a val it is never reassigned, but the
     * collections, parser and views it refers to are changed in place by the methods.
     */
    @JvmField
    val target: Any?

    constructor(kind: Int) {
        this.kind = kind
        // Any kind not listed gets IntStore(12). The map for 26 is the two-level cache read by get
        // and getOrPut, and the LinkedHashSet for 12 is the set that remove(route) edits.
        target = when (kind) {
            // The synchronized wrapper locks single calls only; iterating it still requires
            // holding the set's own lock.
            1 -> Collections.synchronizedSet(HashSet<Any?>())
            12 -> LinkedHashSet<Any?>()
            15 -> CopyOnWriteArrayList<Any?>()
            16 -> {
                val unit = TimeUnit.MINUTES
                // A ConnectionStore on the shared TaskScheduler, given minutes as its time unit.
                ConnectionStore(TaskScheduler.SHARED, unit)
            }
            21 -> ObjectPool(25)
            25 -> FlagsBuilder()
            26 -> ConcurrentHashMap<Any?, Any?>(16)
            28 -> BoundedQueue(5)
            else -> IntStore(12)
        }
    }

    /**
     * Wraps an existing object as is; the caller matches kind to the type later methods cast
     * target to, for example a MergedPeriod for onPrepared or an MkvParser for the element
     * callbacks.
     */
    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    constructor(attrs: AudioAttrs) {
        kind = 24
        // Content type and usage come from attrs and the flags are cleared to 0 before the
        // version-gated settings are applied.
        val builder = AudioAttributes.Builder().setContentType(attrs.contentType).setFlags(0)
            .setUsage(attrs.usage)
        val sdk = Platform.SDK
        // Capture policy needs SDK 29 and spatialization SDK 32, so each wrapper runs only when
        // Platform.SDK reaches its level; on older devices the attributes are built without those
        // settings.
        if (sdk >= 29) {
            AudioApi29.setCapturePolicy(builder, 1)
        }
        if (sdk >= 32) {
            AudioApi32.setSpatialization(builder, 0)
        }
        target = builder.build()
    }

    constructor(threadFactory: DaemonThreadFactory) {
        kind = 23
        // No core threads and no upper bound: the SynchronousQueue stores no tasks, so each submit
        // hands off to an idle thread or starts a new one, idle threads end after 60 seconds, and
        // an unused pool shrinks to zero threads.
        target = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue(), threadFactory)
    }

    constructor(block: SchemaBlock) {
        kind = 17
        target = block
    }

    /**
     * Does nothing, like start, shutdown and waitUntilIdle; queueInput and queueSecureInput go
     * straight to the codec, so there is nothing held here to flush.
     */
    override fun flush() {}

    /**
     * Forwards to MediaCodec.queueSecureInputBuffer at offset 0, passing crypto.info as the crypto
     * description; target must be the MediaCodec.
     */
    override fun queueSecureInput(index: Int, crypto: CryptoData, timeUs: Long, flags: Int) {
        val info = crypto.info
        (target as MediaCodec).queueSecureInputBuffer(index, 0, info, timeUs, flags)
    }

    /**
     * Identity key: each class is grouped under itself, so grouping the classes from
     * sourceIterator gives one group per distinct class.
     */
    override fun keyOf(element: Class<*>): Class<*> {
        return element
    }

    /**
     * Runs once per prepared child; the decrement counts children still pending, and only the call
     * that brings pendingCount to 0 builds the merged groups. With three children the first two
     * calls see 2 and 1 and return early, and the third sees 0 and continues.
     */
    fun onPrepared() {
        val period = target as MergedPeriod
        if (--period.pendingCount > 0) {
            return
        }
        // Two passes: the first sums group counts to size the array, the second copies groups in
        // child order. Children with 2 and 3 groups give an array of 5, the first child's groups
        // at 0 and 1 and the second's at 2 to 4.
        var total = 0
        for (child in period.children) {
            child.assertPrepared()
            total += child.trackGroups.length
        }
        val groups = arrayOfNulls<TrackBundle>(total)
        var index = 0
        for (child in period.children) {
            child.assertPrepared()
            val count = child.trackGroups.length
            var j = 0
            while (j < count) {
                child.assertPrepared()
                groups[index] = child.trackGroups.get(j)
                j++
                index++
            }
        }
        // trackGroups is set before the callback fires, so the callback can read the merged list
        // from the period it is given.
        period.trackGroups = TrackGroupList(groups)
        period.callback.onPrepared(period)
    }

    /**
     * Kind 10 calls a stored no-argument Constructor; any other kind treats target as a generic
     * type and returns an empty EnumSet of its single type argument.
     */
    override fun construct(): Any? {
        when (kind) {
            10 -> {
                val constructor = target as Constructor<*>
                try {
                    // Errors thrown by the constructor body arrive wrapped in
                    // InvocationTargetException, so its targetException is passed on as the cause;
                    // InstantiationException, such as for an abstract class, keeps its own
                    // exception, and an access failure is raised as AssertionError instead.
                    return constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke $constructor with no args", e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException("Failed to invoke $constructor with no args", e.targetException)
                } catch (e: IllegalAccessException) {
                    throw AssertionError(e)
                }
            }
            else -> {
                val type = target as Type
                // A raw EnumSet carries no element type, and a wildcard or type variable argument
                // is not a Class, so both are rejected with the same message. For
                // EnumSet<TimeUnit> the argument is TimeUnit::class.java and the result is an
                // empty set of that enum.
                if (type !is ParameterizedType) {
                    throw JsonConfigException("Invalid EnumSet type: $type")
                }
                val elementType = type.actualTypeArguments[0]
                if (elementType !is Class<*>) {
                    throw JsonConfigException("Invalid EnumSet type: $type")
                }
                // The enum class is only known at runtime; the type argument is erased.
                return EnumSet.noneOf(elementType as Class<TimeUnit>)
            }
        }
    }

    override fun onFirstFrameRendered() {
        val renderer = target as VideoRendererState
        // Checks.notNull runs before the handler test, so a missing output surface fails even when
        // no listener handler is set.
        Checks.notNull(renderer.outputSurface)
        val surface = renderer.outputSurface
        val events = renderer.events
        val handler = events.handler
        if (handler != null) {
            // The time is read here rather than inside the posted task, so listeners get the
            // moment of rendering, not of delivery; when events has no handler nothing is posted,
            // but firstFrameRendered is still set.
            val elapsedRealtime = SystemClock.elapsedRealtime()
            handler.post(DeferredTask(events, surface, elapsedRealtime, 1))
        }
        renderer.firstFrameRendered = true
    }

    /**
     * Returns the value stored under descriptor and then key, or computes defaultValue, stores it
     * and returns it. Because a null from get counts as a miss, any absent entry leads to a new
     * computation. The per-descriptor map is created on first use with capacity 2.
     */
    fun getOrPut(descriptor: SerialDescriptor, key: SchemaKey, defaultValue: () -> Any): Any {
        val cached = get(descriptor, key)
        if (cached != null) {
            return cached
        }
        val value = defaultValue()
        val cache = target as ConcurrentHashMap<Any?, Any?>
        var inner = cache[descriptor]
        if (inner == null) {
            inner = ConcurrentHashMap<Any?, Any?>(2)
            cache[descriptor] = inner
        }
        (inner as MutableMap<Any?, Any?>)[key] = value
        return value
    }

    /**
     * A missing or non-image MIME type gives capabilities(0, 0, 0, 0). Image types map to an index
     * and the SDK gate chooses between a first argument of 4 and 1: AVIF needs SDK 34, HEIC and
     * HEIF need 26, JPEG, WebP, BMP and PNG need no check, and other image types get 1. For
     * example image/heic on SDK 25 maps to 1, fails the gate and falls through to capabilities(1,
     * 0, 0, 0).
     */
    fun formatSupport(format: TrackFormat): Int {
        val mimeType = format.sampleMimeType
        if (mimeType != null && MimeKinds.isImage(mimeType)) {
            val sdk = Platform.SDK
            val imageType = when (mimeType) {
                "image/avif" -> 0
                "image/heic" -> 1
                "image/heif" -> 2
                "image/jpeg" -> 3
                "image/webp" -> 4
                "image/bmp" -> 5
                "image/png" -> 6
                else -> -1
            }
            when (imageType) {
                0 -> if (sdk >= 34) {
                    return Helpers.capabilities(4, 0, 0, 0)
                }
                1, 2 -> if (sdk >= 26) {
                    return Helpers.capabilities(4, 0, 0, 0)
                }
                3, 4, 5, 6 -> return Helpers.capabilities(4, 0, 0, 0)
            }
            return Helpers.capabilities(1, 0, 0, 0)
        }
        return Helpers.capabilities(0, 0, 0, 0)
    }

    /**
     * Adds flag to the FlagsBuilder only when condition holds, so callers can pass several
     * conditional flags without their own if.
     */
    fun addIf(flag: Int, condition: Boolean) {
        val builder = target as FlagsBuilder
        if (condition) {
            builder.add(flag)
        }
    }

    /**
     * Handles the activate gesture for the view chosen by kind and returns whether it acted; kind
     * 3 returns false without doing anything, and every other kind acts and returns true.
     */
    override fun readerActivate(f: Float, f1: Float): Boolean {
        return when (kind) {
            2 -> {
                // The focus event for focusIndex goes out before pressKey, and the key at that
                // index is cast to SettingItem, so the keypad's keys list has to hold SettingItem
                // entries.
                Feedback.instance.resetState()
                val keypad = target as NumberKeypadView
                keypad.sendFocusEvent(keypad.focusIndex)
                val focus = keypad.focusIndex
                keypad.pressKey(keypad.keys[focus] as SettingItem)
                true
            }
            3 -> false
            4 -> {
                Feedback.instance.resetState()
                val view = target as RoomView
                val item = view.focusItem
                // readerTouch sets focusItem and lastAnnounceTime while exploring; if that
                // happened under 2500 ms ago, focus jumps to that item first so the action applies
                // to it. A touch at 1000 ms and activation at 3000 ms qualify; activation at 4000
                // ms does not, and the existing focus is used.
                if (item != null && SystemClock.uptimeMillis() - view.lastAnnounceTime < 2500L) {
                    view.setFocus(item)
                    GameLog.instance.network("房间", "双击：按刚才按住听过的那一格（" + RoomView.itemKey(item) + "）")
                }
                // focusItem is cleared on both paths, so an item explored earlier cannot be picked
                // up by a later activation.
                view.focusItem = null
                view.performAction()
                true
            }
            5 -> {
                val panel = target as BackgroundOpacityView
                // focusIndex 1 is the close control and hides the panel; 0 is the slider, where
                // activation restores the value 38.
                if (panel.focusIndex == 1) {
                    panel.hide(false)
                } else {
                    // When the value is already 38 nothing changes and only the boundary sound and
                    // message play. Announcements in both branches are skipped while
                    // AppSettings.isAnimOn() is true, but the settings log line after a change is
                    // written either way.
                    if (38 == AppSettings.getBgTransparency()) {
                        if (!AppSettings.isAnimOn()) {
                            BackgroundOpacityView.announceText("border")
                            Feedback.instance.playBack()
                            BackgroundOpacityView.sendMessages(listOf(TextPayload(Helpers.join("已经是默认的",
                                Helpers.withSuffix(38.coerceIn(0, 100), "%"), "了。"))))
                        }
                    } else {
                        panel.setValue(38)
                        if (!AppSettings.isAnimOn()) {
                            BackgroundOpacityView.announceText("ok")
                            BackgroundOpacityView.sendMessages(listOf(TextPayload(Helpers.join("回到默认，背景透明度",
                                Helpers.withSuffix(38.coerceIn(0, 100), "%"), "。"))))
                        }
                        android.gov.nist.core.mu3bd_2.flowLog2("设置 | 背景透明度恢复默认 ",
                            Helpers.withSuffix(38.coerceIn(0, 100), "%"), GameLog.instance)
                    }
                }
                true
            }
            6 -> {
                val table = target as TableView
                // Removing pendingTap before forwarding keeps the queued single-tap handling from
                // running as well as the double tap.
                table.removeCallbacks(table.pendingTap)
                GameLog.instance.network("牌桌", "双击 1指（统一分发）")
                table.onDoubleTap(f, f1)
                true
            }
            7 -> {
                Feedback.instance.resetState()
                val pad = target as TextPad
                pad.sendFocusEvent(pad.focusIndex)
                // Same flow as kind 2, but the key comes from the pad's current layout, so
                // focusIndex indexes whichever layout is showing.
                pad.pressKey(pad.currentLayout().keys[pad.focusIndex] as PadKey)
                true
            }
            else -> {
                val panel = target as VolumeSliderPanel
                val current = panel.focusIndex
                val items = panel.items
                // focusIndex equal to items.size is the close control, so activating there hides
                // the panel instead of resetting a channel.
                if (current >= items.size) {
                    panel.hide(false)
                } else {
                    val item = items[current]
                    val bgm = VolumeChannel.BGM
                    // The music channel's default is the current song's percent scaled to 0..1, so
                    // a song stored at 40 gives 0.4; every other channel defaults to 1.0.
                    val defVal = if (item == bgm) {
                        BgmList.getPercent(BackgroundMusicPlayer.getCurrentSongId(), 0) / 100.0f
                    } else {
                        1.0f
                    }
                    // A 0.0001 tolerance replaces == for floats, so a slider reading 0.39999998
                    // still counts as already at 0.4.
                    val atDefault = Math.abs(defVal - VolumeSliderPanel.getTrackRect(item)) < 0.0001f
                    val label = item.label
                    if (atDefault) {
                        if (!AppSettings.isAnimOn()) {
                            VolumeSliderPanel.announceText("border")
                            Feedback.instance.playBack()
                            val text = if (item == bgm) {
                                "已经是跟着房间同步走了。"
                            } else {
                                Helpers.join("已经是", AudioUtils.formatPercent(defVal), "。")
                            }
                            VolumeSliderPanel.announce(listOf(TextPayload(StringUtils.concat(label, text))))
                        }
                    } else {
                        // The default is applied and the panel runs ensureSentenceEnd and
                        // invalidate before anything is announced; the log line is written whether
                        // or not announcements are on.
                        VolumeSliderPanel.applyValue(item, defVal)
                        panel.ensureSentenceEnd()
                        panel.invalidate()
                        if (!AppSettings.isAnimOn()) {
                            VolumeSliderPanel.announceText("ok")
                            val percent: String
                            val prefix: String
                            // Both branches format the same value; only the spoken prefix differs
                            // between the music channel and the other channels.
                            if (item == bgm) {
                                percent = AudioUtils.formatPercent(defVal)
                                prefix = "已经跟着房间同步走了，现在是"
                            } else {
                                percent = AudioUtils.formatPercent(defVal)
                                prefix = "恢复到"
                            }
                            val text = Helpers.concat(prefix, percent)
                            VolumeSliderPanel.announce(listOf(TextPayload(StringUtils.concat(label, text))))
                        }
                        android.gov.nist.core.mu3bd_2.flowLog4("音量面板 | 双击「", label,
                            "」恢复到 ", AudioUtils.formatPercent(defVal), GameLog.instance)
                    }
                }
                true
            }
        }
    }

    /**
     * Handles the end of browsing at f, f1: kinds 2, 5, 7 and the default branch do what
     * readerRead does at that point, kind 3 activates the menu's focused item after the touch
     * sound, and kind 4 only leaves browsing mode.
     */
    override fun readerBrowseFinish(f: Float, f1: Float): Boolean {
        return when (kind) {
            2 -> {
                readerRead(f, f1)
                true
            }
            3 -> {
                Feedback.instance.playTouch()
                MenuScreen.activateFocused(target as MenuScreen)
                true
            }
            4 -> {
                (target as RoomView).setBrowsing(false)
                true
            }
            5 -> {
                readerRead(f, f1)
                true
            }
            6 -> throw NullPointerException()
            7 -> {
                readerRead(f, f1)
                true
            }
            else -> {
                readerRead(f, f1)
                true
            }
        }
    }

    /**
     * Moves focus one step in direction dir, switching on its ordinal; the result comes from the
     * view's move call, or for kind 5 and the volume panel from whether focus could move.
     */
    override fun readerBrowseStep(dir: ScrollDirection): Boolean {
        return when (kind) {
            2 -> {
                val keypad = target as NumberKeypadView
                // Ordinals 0 and 1 move one cell and 2 and 3 move a full row of columns cells:
                // with 3 columns and focus at 4, ordinal 3 targets 7 and ordinal 2 targets 1.
                when (dir.ordinal) {
                    0 -> keypad.moveSelection(-1, true)
                    1 -> keypad.moveSelection(1, true)
                    2 -> keypad.moveSelection(-keypad.columns, true)
                    3 -> keypad.moveSelection(keypad.columns, true)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            3 -> {
                val screen = target as MenuScreen
                // On non-text pages the ordinals move between items or rows; on text pages with no
                // lines they scroll a page, and otherwise they move one line.
                when (dir.ordinal) {
                    0 -> {
                        if (MenuScreen.pageOf(screen).type != PageType.TEXT) {
                            return screen.moveItem(-1, true)
                        }
                        if (MenuScreen.linesOf(screen).isEmpty()) {
                            return screen.scrollPage(-1, true)
                        }
                    }
                    1 -> return if (MenuScreen.pageOf(screen).type == PageType.TEXT) {
                        if (MenuScreen.linesOf(screen).isEmpty()) screen.scrollPage(1, true) else screen.moveLine(1, true)
                    } else {
                        screen.moveItem(1, true)
                    }
                    2 -> {
                        if (MenuScreen.pageOf(screen).type != PageType.TEXT) {
                            return screen.moveRow(-1, true)
                        }
                        if (MenuScreen.linesOf(screen).isEmpty()) {
                            return screen.scrollPage(-1, true)
                        }
                    }
                    3 -> {
                        if (MenuScreen.pageOf(screen).type != PageType.TEXT) {
                            return screen.moveRow(1, true)
                        }
                        if (MenuScreen.linesOf(screen).isEmpty()) {
                            return screen.scrollPage(1, true)
                        }
                        return screen.moveLine(1, true)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                // Reached only for ordinals 0 and 2 on a text page that has lines, both of which
                // step back one line.
                screen.moveLine(-1, true)
            }
            4 -> {
                val view = target as RoomView
                when (dir.ordinal) {
                    0 -> view.moveColumn(-1, true)
                    1 -> view.moveColumn(1, true)
                    2 -> view.moveRow(-1, true)
                    3 -> view.moveRow(1, true)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            5 -> {
                val view = target as BackgroundOpacityView
                when (dir.ordinal) {
                    0 -> {
                        // Focus has two positions, 0 for the slider and 1 for close; a step past
                        // either end returns false and changes nothing, and ordinals other than 0
                        // and 1 return false.
                        if (view.focusIndex <= 0) {
                            return false
                        }
                        view.focusIndex = 0
                        view.focusChanged = true
                        view.invalidate()
                    }
                    1 -> {
                        if (view.focusIndex >= 1) {
                            return false
                        }
                        view.focusIndex = 1
                        view.focusChanged = true
                        view.invalidate()
                    }
                    else -> return false
                }
                // The focus sound plays only after an actual change, because the edge cases have
                // already returned.
                view.playFocusSound()
                true
            }
            6 -> false
            7 -> {
                val pad = target as TextPad
                when (dir.ordinal) {
                    0 -> pad.moveColumn(-1, true)
                    1 -> pad.moveColumn(1, true)
                    2 -> pad.moveRow(-1, true)
                    3 -> pad.moveRow(1, true)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            else -> {
                val panel = target as VolumeSliderPanel
                // Only ordinals 0 and 1 move; the range check accepts 0 through items.size, so
                // with 3 items index 3 is reachable while 4 and -1 return false.
                val index = when (dir.ordinal) {
                    0 -> panel.focusIndex - 1
                    1 -> panel.focusIndex + 1
                    else -> return false
                }
                // index == items.size is the close button
                if (index >= 0 && index <= panel.items.size) {
                    panel.focusIndex = index
                    panel.focusChanged = true
                    panel.invalidate()
                    panel.ensureSentenceEnd()
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Down gesture: grid views move one row down, the menu follows the same text-page rule as
     * browsing, the opacity panel adjusts by -step, the table gets a one-finger DOWN swipe at f,
     * f1 and the volume panel calls adjustFocused with false; true is returned once the branch
     * finishes.
     */
    override fun readerDown(f: Float, f1: Float): Boolean {
        when (kind) {
            2 -> {
                val keypad = target as NumberKeypadView
                keypad.moveSelection(keypad.columns, false)
            }
            3 -> {
                val screen = target as MenuScreen
                if (MenuScreen.pageOf(screen).type == PageType.TEXT) {
                    if (MenuScreen.linesOf(screen).isEmpty()) {
                        screen.scrollPage(1, false)
                    } else {
                        screen.moveLine(1, false)
                    }
                } else {
                    screen.moveRow(1, false)
                }
            }
            4 -> (target as RoomView).moveRow(1, false)
            5 -> {
                val view = target as BackgroundOpacityView
                BackgroundOpacityView.adjustValue(view, -view.step)
            }
            6 -> (target as TableView).onSwipe(ScrollDirection.DOWN, 1, f, f1)
            7 -> (target as TextPad).moveRow(1, false)
            else -> VolumeSliderPanel.adjustFocused(target as VolumeSliderPanel, false)
        }
        return true
    }

    /**
     * Next gesture: each view steps forward by one; the opacity panel clamps to 0..1 yet still
     * replays the sound and speech, so from index 1 it stays on the close control and announces it
     * again.
     */
    override fun readerNext(f: Float, f1: Float): Boolean {
        when (kind) {
            2 -> (target as NumberKeypadView).moveSelection(1, false)
            3 -> {
                val screen = target as MenuScreen
                if (MenuScreen.pageOf(screen).type == PageType.TEXT) {
                    if (MenuScreen.linesOf(screen).isEmpty()) {
                        screen.scrollPage(1, false)
                    } else {
                        screen.moveLine(1, false)
                    }
                } else {
                    screen.moveItem(1, false)
                }
            }
            4 -> (target as RoomView).moveColumn(1, false)
            5 -> {
                val view = target as BackgroundOpacityView
                view.focusIndex = (view.focusIndex + 1).coerceIn(0, 1)
                view.focusChanged = true
                view.invalidate()
                view.playFocusSound()
                view.speakFocused()
            }
            6 -> (target as TableView).onSwipe(ScrollDirection.RIGHT, 1, f, f1)
            7 -> (target as TextPad).moveColumn(1, false)
            else -> VolumeSliderPanel.moveFocus(target as VolumeSliderPanel, 1)
        }
        return true
    }

    /**
     * Previous gesture; for the menu, a page with a non-blank header and an offset at or before
     * the start announces the header with the focus sound instead of moving, so stepping back from
     * the top reads the header.
     */
    override fun readerPrev(f: Float, f1: Float): Boolean {
        when (kind) {
            2 -> (target as NumberKeypadView).moveSelection(-1, false)
            3 -> {
                val screen = target as MenuScreen
                if (MenuScreen.pageOf(screen).hasHeader && !MenuScreen.pageOf(screen).header.isBlank()
                    && MenuScreen.pageOf(screen).offset <= 0
                ) {
                    val host = screen.host
                    host.menuSfx("focus")
                    host.menuAnnounce(listOf(TextPayload(MenuScreen.pageOf(screen).header)), true)
                } else if (MenuScreen.pageOf(screen).type == PageType.TEXT) {
                    if (MenuScreen.linesOf(screen).isEmpty()) {
                        screen.scrollPage(-1, false)
                    } else {
                        screen.moveLine(-1, false)
                    }
                } else {
                    screen.moveItem(-1, false)
                }
            }
            4 -> (target as RoomView).moveColumn(-1, false)
            5 -> {
                val view = target as BackgroundOpacityView
                view.focusIndex = (view.focusIndex - 1).coerceIn(0, 1)
                view.focusChanged = true
                view.invalidate()
                view.playFocusSound()
                view.speakFocused()
            }
            6 -> (target as TableView).onSwipe(ScrollDirection.LEFT, 1, f, f1)
            7 -> (target as TextPad).moveColumn(-1, false)
            else -> VolumeSliderPanel.moveFocus(target as VolumeSliderPanel, -1)
        }
        return true
    }

    /**
     * Tap at f, f1: kinds 2 and 7 play the touch sound and activate, kind 4 handles typing and
     * repeat taps, kind 6 forwards the tap, kinds 5 and default only speak the focused control,
     * and kind 3 returns false without acting.
     */
    override fun readerRead(f: Float, f1: Float): Boolean {
        return when (kind) {
            2 -> {
                Feedback.instance.playTouch()
                val keypad = target as NumberKeypadView
                keypad.focusAt(f, f1, false, true)
                keypad.activateFocused()
                true
            }
            3 -> false
            4 -> {
                val feedback = Feedback.instance
                feedback.playTouch()
                val view = target as RoomView
                val typing = view.host.isTyping()
                val host = view.host
                // While the host is typing, a tap on the input field is consumed with no action,
                // and a tap elsewhere first tries dismissTyping; only when that returns false does
                // it go on as a normal tap.
                if (typing) {
                    if (view.itemAt(f, f1) is InputFieldItem) {
                        return true
                    }
                    if (host.callback.dismissTyping()) {
                        GameLog.instance.network("房间", "轻点输入框外的空白 -> 收起输入框")
                        return true
                    }
                }
                val item = view.itemAt(f, f1)
                val key = RoomView.itemKey(item)
                // A tap within 1500 ms of readerTouch on the same item key focuses that item
                // instead of touching it, and RoomItems.EMPTY never qualifies. Touch at 1000 ms on
                // key K, tap at 2000 ms on K: focus moves and the focus sound plays; tap at 3000
                // ms: touchAt runs.
                if (SystemClock.uptimeMillis() - view.lastAnnounceTime < 1500L && key == view.lastTouchedKey
                    && item != RoomItems.EMPTY
                ) {
                    // lastTouchedKey is cleared on both paths, so the next tap cannot match the
                    // same recorded key again.
                    view.lastTouchedKey = ""
                    view.setFocus(item)
                    host.playSfx("focus")
                    feedback.playTouch()
                } else {
                    view.lastTouchedKey = ""
                    view.touchAt(f, f1, true)
                }
                true
            }
            5 -> {
                (target as BackgroundOpacityView).speakFocused()
                true
            }
            6 -> {
                (target as TableView).onTap(f, f1)
                true
            }
            7 -> {
                Feedback.instance.playTouch()
                (target as TextPad).activateFocused()
                true
            }
            else -> {
                (target as VolumeSliderPanel).speakFocused()
                true
            }
        }
    }

    /**
     * Touch exploration at f, f1. When AppSettings.isTouchEnabled() is false nothing moves, though
     * kinds 2, 4 and 7 still play the touch sound; kinds 3 and 6 return false and all other kinds
     * return true whether or not anything changed.
     */
    override fun readerTouch(f: Float, f1: Float, z: Boolean): Boolean {
        // -1 means no control was hit; kind 5 and the default branch set it to the touched
        // control's index.
        var index = -1
        return when (kind) {
            2 -> {
                Feedback.instance.playTouch()
                if (AppSettings.isTouchEnabled()) {
                    (target as NumberKeypadView).touchAt(f, f1, !z)
                }
                true
            }
            3 -> false
            4 -> {
                Feedback.instance.playTouch()
                if (AppSettings.isTouchEnabled()) {
                    val view = target as RoomView
                    // With z set the room acts on the touch directly; otherwise it records the
                    // key, time and item under the finger and announces them, and readerRead and
                    // readerActivate later compare against these.
                    if (z) {
                        view.touchAt(f, f1, false)
                    } else {
                        view.lastTouchedKey = RoomView.itemKey(view.itemAt(f, f1))
                        view.lastAnnounceTime = SystemClock.uptimeMillis()
                        view.focusItem = view.itemAt(f, f1)
                        view.announceAt(f, f1)
                    }
                }
                true
            }
            5 -> {
                if (AppSettings.isTouchEnabled()) {
                    val view = target as BackgroundOpacityView
                    // The close rectangle is tested before the slider, so a point inside both
                    // counts as close.
                    if (view.closeRect.contains(f, f1)) {
                        index = 1
                    } else if (view.isOnSlider(f, f1)) {
                        index = 0
                    }
                    // With z set, focus changes only when the hit control differs from the current
                    // one, so a repeat on the same control stays silent; with z clear the hit
                    // control is re-focused and spoken even if already focused.
                    if (index >= 0 && (!z || index != view.focusIndex)) {
                        view.focusIndex = index
                        view.invalidate()
                        view.playFocusSound()
                        view.speakFocused()
                    }
                }
                true
            }
            6 -> false
            7 -> {
                Feedback.instance.playTouch()
                if (AppSettings.isTouchEnabled()) {
                    (target as TextPad).touchAt(f, f1, !z)
                }
                true
            }
            else -> {
                if (AppSettings.isTouchEnabled()) {
                    val panel = target as VolumeSliderPanel
                    // The close control uses index items.size, the same numbering readerBrowseStep
                    // uses.
                    if (panel.closeRect.contains(f, f1)) {
                        index = panel.items.size
                    } else {
                        // Nearest-match search on x only: with centres at 100 and 200 and slop 30,
                        // a touch at 185 is 85 and 15 away, picks index 1, and 15 <= 30 accepts
                        // it. At 150 both are 50 away, the strict < keeps index 0, and 50 > 30
                        // rejects it, leaving focus unchanged.
                        val tracks = panel.tracks
                        val slop = panel.touchSlop
                        if (!tracks.isEmpty()) {
                            val size = tracks.size
                            var best = Float.MAX_VALUE
                            var bestIndex = -1
                            // nearest track by horizontal distance
                            for (i in 0 until size) {
                                val distance = Math.abs(f - (tracks[i] as TrackPos).centerX)
                                if (distance < best) {
                                    bestIndex = i
                                    best = distance
                                }
                            }
                            if (best <= slop) {
                                index = bestIndex
                            }
                        }
                    }
                    if (index >= 0 && (!z || index != panel.focusIndex)) {
                        panel.focusIndex = index
                        panel.invalidate()
                        panel.ensureSentenceEnd()
                        panel.speakFocused()
                    }
                }
                true
            }
        }
    }

    /**
     * Up gesture, mirroring readerDown: grid views move one row up, the opacity panel adjusts by
     * +step, the table gets a one-finger UP swipe and the volume panel calls adjustFocused with
     * true.
     */
    override fun readerUp(f: Float, f1: Float): Boolean {
        when (kind) {
            2 -> {
                val keypad = target as NumberKeypadView
                keypad.moveSelection(-keypad.columns, false)
            }
            3 -> {
                val screen = target as MenuScreen
                if (MenuScreen.pageOf(screen).type == PageType.TEXT) {
                    if (MenuScreen.linesOf(screen).isEmpty()) {
                        screen.scrollPage(-1, false)
                    } else {
                        screen.moveLine(-1, false)
                    }
                } else {
                    screen.moveRow(-1, false)
                }
            }
            4 -> (target as RoomView).moveRow(-1, false)
            5 -> {
                val view = target as BackgroundOpacityView
                BackgroundOpacityView.adjustValue(view, view.step)
            }
            6 -> (target as TableView).onSwipe(ScrollDirection.UP, 1, f, f1)
            7 -> (target as TextPad).moveRow(-1, false)
            else -> VolumeSliderPanel.adjustFocused(target as VolumeSliderPanel, true)
        }
        return true
    }

    /**
     * Passes the bundle straight to MediaCodec.setParameters.
     */
    override fun setParameters(bundle: Bundle) {
        (target as MediaCodec).setParameters(bundle)
    }

    /**
     * target must be iterable over classes; these are the elements that keyOf groups.
     */
    override fun sourceIterator(): Iterator<Class<*>> {
        return (target as Iterable<Class<*>>).iterator()
    }

    override fun start() {}

    /**
     * Returns the fixed state 1; nothing in this class changes it.
     */
    fun getState(): Int {
        return 1
    }

    /**
     * Applies one integer element to the parser, chosen by element id. Track fields call
     * assertInTrackEntry first and so need a track started by startMasterElement; cue fields call
     * assertInCues. Times pass through scaleTimecodeToUs and depend on the timecodeScale stored by
     * its own element. Ids that allow only some values throw ParseFailure for any other.
     */
    fun integerElement(id: Int, value: Long) {
        val parser = target as MkvParser
        // Two ids are tested before the table: 20529 accepts only 0 and 20530 accepts only 1, as
        // their error messages state.
        if (id != 20529) {
            if (id != 20530) {
                when (id) {
                    131 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.type = value.toInt()
                    }
                    136 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.flagDefault = value == 1L
                    }
                    155 -> parser.blockDurationUs = parser.scaleTimecodeToUs(value)
                    159 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.channelCount = value.toInt()
                    }
                    176 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.width = value.toInt()
                    }
                    179 -> {
                        parser.assertInCues(id)
                        parser.cueTimesUs.add(parser.scaleTimecodeToUs(value))
                    }
                    186 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.height = value.toInt()
                    }
                    215 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.number = value.toInt()
                    }
                    231 -> parser.clusterTimecodeUs = parser.scaleTimecodeToUs(value)
                    238 -> parser.blockAdditionalId = value.toInt()
                    // Only the first cluster position per cue point is stored; startMasterElement
                    // clears seenClusterPosition for id 187, so each reset admits one position.
                    241 -> if (!parser.seenClusterPosition) {
                        parser.assertInCues(id)
                        parser.cueClusterPositions.add(value)
                        parser.seenClusterPosition = true
                    }
                    // The element's presence alone sets the flag; its value is ignored.
                    251 -> parser.blockHasReferenceBlock = true
                    16871 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.blockAddIdType = value.toInt()
                    }
                    16980 -> if (value != 3L) {
                        throw ParseFailure.malformed("ContentCompAlgo $value not supported", null)
                    }
                    // Values 1 and 2 pass; 0, 3 and anything higher throw.
                    17029 -> if (value < 1L || value > 2L) {
                        throw ParseFailure.malformed("DocTypeReadVersion $value not supported", null)
                    }
                    17143 -> if (value != 1L) {
                        throw ParseFailure.malformed("EBMLReadVersion $value not supported", null)
                    }
                    18401 -> if (value != 5L) {
                        throw ParseFailure.malformed("ContentEncAlgo $value not supported", null)
                    }
                    18408 -> if (value != 1L) {
                        throw ParseFailure.malformed("AESSettingsCipherMode $value not supported", null)
                    }
                    // Seek positions are relative to the segment content, so
                    // segmentContentPosition is added: content starting at 59 and a value of 1000
                    // give 1059. The segment start has to be recorded first for the sum to use a
                    // real position.
                    21420 -> parser.seekEntryPosition = value + parser.segmentContentPosition
                    21432 -> {
                        val mode = value.toInt()
                        parser.assertInTrackEntry(id)
                        // Stored codes are remapped: 0 stays 0, 1 becomes 2, 3 becomes 1 and 15
                        // becomes 3; any other value leaves the -1 set when the track began.
                        when (mode) {
                            0 -> parser.currentTrack.stereoMode = 0
                            1 -> parser.currentTrack.stereoMode = 2
                            3 -> parser.currentTrack.stereoMode = 1
                            15 -> parser.currentTrack.stereoMode = 3
                        }
                    }
                    21680 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.displayWidth = value.toInt()
                    }
                    21682 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.displayUnit = value.toInt()
                    }
                    21690 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.displayHeight = value.toInt()
                    }
                    21930 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.flagForced = value == 1L
                    }
                    21938 -> {
                        parser.assertInTrackEntry(id)
                        val track = parser.currentTrack
                        // Also marks the track as having colour info, as the colour-space id here
                        // and the colour master in startMasterElement do.
                        track.hasColorInfo = true
                        track.bitsPerChannel = value.toInt()
                    }
                    21998 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.maxBlockAdditionId = value.toInt()
                    }
                    22186 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.codecDelayNs = value
                    }
                    22203 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.seekPreRollNs = value
                    }
                    25188 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.audioBitDepth = value.toInt()
                    }
                    30114 -> parser.discardPadding = value
                    30321 -> {
                        parser.assertInTrackEntry(id)
                        // Only 0 to 3 are stored; other values leave projectionType at its
                        // starting -1.
                        when (value.toInt()) {
                            0 -> parser.currentTrack.projectionType = 0
                            1 -> parser.currentTrack.projectionType = 1
                            2 -> parser.currentTrack.projectionType = 2
                            3 -> parser.currentTrack.projectionType = 3
                        }
                    }
                    2352003 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.defaultSampleDurationNs = value.toInt()
                    }
                    // Stored for scaleTimecodeToUs; any time scaled before this element arrives
                    // uses whatever scale the parser held then.
                    2807729 -> parser.timecodeScale = value
                    21945 -> {
                        parser.assertInTrackEntry(id)
                        when (value.toInt()) {
                            // Values 1 and 2 are swapped on storage; any other value keeps -1.
                            1 -> parser.currentTrack.colorRange = 2
                            2 -> parser.currentTrack.colorRange = 1
                        }
                    }
                    21946 -> {
                        parser.assertInTrackEntry(id)
                        val transfer = ColorCodes.toColorTransfer(value.toInt())
                        // ColorCodes returns -1 for codes it does not map, and those leave
                        // colorTransfer unchanged.
                        if (transfer != -1) {
                            parser.currentTrack.colorTransfer = transfer
                        }
                    }
                    21947 -> {
                        parser.assertInTrackEntry(id)
                        // hasColorInfo is set even when the space code is not mapped and
                        // colorSpace stays as it was.
                        parser.currentTrack.hasColorInfo = true
                        val space = ColorCodes.toColorSpace(value.toInt())
                        if (space != -1) {
                            parser.currentTrack.colorSpace = space
                        }
                    }
                    21948 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.maxContentLuminance = value.toInt()
                    }
                    21949 -> {
                        parser.assertInTrackEntry(id)
                        parser.currentTrack.maxFrameAverageLuminance = value.toInt()
                    }
                }
            } else if (value != 1L) {
                throw ParseFailure.malformed("ContentEncodingScope $value not supported", null)
            }
        } else if (value != 0L) {
            throw ParseFailure.malformed("ContentEncodingOrder $value not supported", null)
        }
    }

    /**
     * Handles the start of a master element, mostly resetting the parser state its children fill
     * in; parser.output has to be set before any master element starts.
     */
    fun startMasterElement(contentPosition: Long, id: Int, contentSize: Long) {
        val parser = target as MkvParser
        Checks.notNull(parser.output)
        when (id) {
            160 -> {
                // Clears per-block values so the previous block's reference flag and padding do
                // not carry over.
                parser.blockHasReferenceBlock = false
                parser.discardPadding = 0L
            }
            174 -> {
                // Starts a new current track; -1 and -1.0f mark fields the file has not yet given,
                // while 1000 and 200 are the luminance defaults, with 1 channel, sampleRate 8000,
                // flagDefault true and language eng.
                val track = MkvTrack()
                track.width = -1
                track.height = -1
                track.bitsPerChannel = -1
                track.displayWidth = -1
                track.displayHeight = -1
                track.displayUnit = 0
                track.projectionType = -1
                track.projectionPoseYaw = 0.0f
                track.projectionPosePitch = 0.0f
                track.projectionPoseRoll = 0.0f
                track.projectionData = null
                track.stereoMode = -1
                track.hasColorInfo = false
                track.colorSpace = -1
                track.colorTransfer = -1
                track.colorRange = -1
                track.maxContentLuminance = 1000
                track.maxFrameAverageLuminance = 200
                track.primaryRChromaticityX = -1.0f
                track.primaryRChromaticityY = -1.0f
                track.primaryGChromaticityX = -1.0f
                track.primaryGChromaticityY = -1.0f
                track.primaryBChromaticityX = -1.0f
                track.primaryBChromaticityY = -1.0f
                track.whitePointChromaticityX = -1.0f
                track.whitePointChromaticityY = -1.0f
                track.maxMasteringLuminance = -1.0f
                track.minMasteringLuminance = -1.0f
                track.channelCount = 1
                track.audioBitDepth = -1
                track.sampleRate = 8000
                track.codecDelayNs = 0L
                track.seekPreRollNs = 0L
                track.flagDefault = true
                track.language = "eng"
                parser.currentTrack = track
            }
            // Lets the next cluster position in this cue point be recorded.
            187 -> parser.seenClusterPosition = false
            19899 -> {
                // -1 marks both seek-entry fields unset until the entry's children supply them.
                parser.seekEntryId = -1
                parser.seekEntryPosition = -1L
            }
            20533 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.hasContentEncryption = true
            }
            21968 -> {
                parser.assertInTrackEntry(id)
                parser.currentTrack.hasColorInfo = true
            }
            408125543 -> {
                // Only one segment is accepted: -1 means none recorded yet, a start at a different
                // content position throws, and a repeat at the same position passes.
                val knownPosition = parser.segmentContentPosition
                if (knownPosition != -1L && knownPosition != contentPosition) {
                    throw ParseFailure.malformed("Multiple Segment elements not supported", null)
                }
                parser.segmentContentPosition = contentPosition
                parser.segmentContentSize = contentSize
            }
            475249515 -> {
                // Fresh growable arrays with capacity 4 replace any earlier cue data.
                parser.cueTimesUs = GrowableLongs(4)
                parser.cueClusterPositions = GrowableLongs(4)
            }
            // The seek map is decided once: if seeking for cues is enabled and their position is
            // known, seekForCues is raised and no map is sent yet; otherwise an UnseekableMap with
            // the current duration is sent and sentSeekMap keeps this branch from running again.
            524531317 -> if (!parser.sentSeekMap) {
                if (parser.seekForCuesEnabled && parser.cuesContentPosition != -1L) {
                    parser.seekForCues = true
                } else {
                    parser.output.setSeekMap(UnseekableMap(parser.durationUs))
                    parser.sentSeekMap = true
                }
            }
        }
    }

    /**
     * Returns false for every MIME type; acquire and release do nothing, getSchemeUuid returns the
     * nil id and getCryptoConfig returns null.
     */
    fun requiresSecureDecoder(mimeType: String): Boolean {
        return false
    }

    /**
     * Reports the drop through updateDroppedCounts(0, 1) on the renderer state held in target.
     */
    override fun onFrameDropped() {
        (target as VideoRendererState).updateDroppedCounts(0, 1)
    }

    fun acquire(events: DrmEvents?) {}

    /**
     * The error is whatever target holds, so target must be a DrmFailure or null for this role.
     */
    fun getError(): DrmFailure? {
        return target as DrmFailure?
    }

    fun getSchemeUuid(): UUID {
        return SchemeIds.NIL
    }

    /**
     * Forwards to MediaCodec.queueInputBuffer at offset 0, so the data starts at the beginning of
     * the buffer at index.
     */
    override fun queueInput(index: Int, size: Int, timeUs: Long, flags: Int) {
        (target as MediaCodec).queueInputBuffer(index, 0, size, timeUs, flags)
    }

    /**
     * Raises the request again with the merged period as the source, so the callback sees the
     * period rather than the child that asked.
     */
    override fun onContinueLoadingRequested(source: Loadable) {
        val period = target as MergedPeriod
        period.callback.onContinueLoadingRequested(period)
    }

    fun release(events: DrmEvents?) {}

    fun getCryptoConfig(): CryptoSetup? {
        return null
    }

    /**
     * Handles a binary element of contentSize bytes from input. Ids 161 and 163 carry block data
     * and step through parser.blockState: 0 before the track number is read, 1 after it, 2 once
     * the header and lace sizes are parsed. Other ids read their payload into track or seek fields
     * or skip it, and an unlisted id throws ParseFailure.
     */
    fun binaryElement(id: Int, contentSize: Int, input: ByteInput) {
        val parser = target as MkvParser
        val tracks = parser.tracks
        // Scratch index just past the 3-byte header and the lace-count byte; lace sizes are read
        // from here on.
        var offset = 4
        if (id != 161 && id != 163) {
            when (id) {
                165 -> if (parser.blockState == 2) {
                    // Handled only once a block header is parsed; the data is kept when
                    // blockAdditionalId is 4 and the track's codec is V_VP9, and skipped
                    // otherwise.
                    val track = tracks.get(parser.blockTrackNumber) as MkvTrack?
                    if (parser.blockAdditionalId == 4 && "V_VP9" == track!!.codecId) {
                        val additional = parser.blockAdditionalData
                        additional.reset(contentSize)
                        input.readFully(additional.data, 0, contentSize, false)
                    } else {
                        input.skipFully(contentSize)
                    }
                }
                16877 -> {
                    parser.assertInTrackEntry(id)
                    val track = parser.currentTrack
                    val addIdType = track.blockAddIdType
                    // Only these two blockAddIdType values store the payload as
                    // dolbyVisionConfigBytes; any other type skips the bytes.
                    if (addIdType != 1685485123 && addIdType != 1685480259) {
                        input.skipFully(contentSize)
                    } else {
                        val bytes = ByteArray(contentSize)
                        track.dolbyVisionConfigBytes = bytes
                        input.readFully(bytes, 0, contentSize, false)
                    }
                }
                16981 -> {
                    parser.assertInTrackEntry(id)
                    val bytes = ByteArray(contentSize)
                    parser.currentTrack.sampleStrippedBytes = bytes
                    input.readFully(bytes, 0, contentSize, false)
                }
                18402 -> {
                    // The bytes are read before the track check and set on the current track as
                    // EncryptionInfo(1, 0, 0, bytes).
                    val bytes = ByteArray(contentSize)
                    input.readFully(bytes, 0, contentSize, false)
                    parser.assertInTrackEntry(id)
                    parser.currentTrack.cryptoData = EncryptionInfo(1, 0, 0, bytes)
                }
                21419 -> {
                    // A seek id fits in 4 bytes; it is written right-aligned into zeroed scratch
                    // and read big-endian, so 2 bytes 0x12 0x34 become 0x00001234, and a size of 0
                    // yields 0.
                    if (contentSize < 0 || contentSize > 4) {
                        throw ParseFailure.malformed("Invalid SeekID size: $contentSize", null)
                    }
                    val idBytes = parser.seekEntryIdBytes
                    Arrays.fill(idBytes.data, 0.toByte())
                    input.readFully(idBytes.data, 4 - contentSize, contentSize, false)
                    idBytes.setPosition(0)
                    parser.seekEntryId = idBytes.readUnsignedInt().toInt()
                }
                25506 -> {
                    parser.assertInTrackEntry(id)
                    val bytes = ByteArray(contentSize)
                    parser.currentTrack.codecPrivate = bytes
                    input.readFully(bytes, 0, contentSize, false)
                }
                30322 -> {
                    parser.assertInTrackEntry(id)
                    val bytes = ByteArray(contentSize)
                    parser.currentTrack.projectionData = bytes
                    input.readFully(bytes, 0, contentSize, false)
                }
                else -> throw ParseFailure.malformed("Unexpected id: $id", null)
            }
            return
        }
        val scratch = parser.scratch
        // State 0 reads the track number varint of at most 8 bytes, keeps its length for the size
        // arithmetic, resets blockDurationUs and the scratch buffer, and moves to state 1.
        if (parser.blockState == 0) {
            val reader = parser.varintReader
            parser.blockTrackNumber = reader.readUnsignedVarint(input, false, true, 8).toInt()
            parser.blockTrackNumberLength = reader.lastLength
            parser.blockDurationUs = -9223372036854775807L
            parser.blockState = 1
            scratch.reset(0)
        }
        // A track number with no matching track skips the rest of the block at the end and returns
        // to state 0.
        val track = tracks.get(parser.blockTrackNumber) as MkvTrack?
        if (track != null) {
            // The track's output has to exist before samples are written; a null here throws.
            track.output!!
            if (parser.blockState == 1) {
                // Header: bytes 0 and 1 hold the timecode relative to the cluster, and byte 2
                // holds the flags.
                parser.readScratch(input, 3)
                // Lacing is bits 1 and 2 of the flags byte: 0x00 gives 0 (none), 0x02 gives 1
                // (Xiph), 0x04 gives 2 (fixed) and 0x06 gives 3 (EBML).
                val lacing = (scratch.data[2].toInt() and 6) shr 1
                if (lacing == 0) {
                    parser.blockSampleCount = 1
                    var sizes = parser.blockSampleSizes
                    if (sizes == null) {
                        sizes = IntArray(1)
                    } else if (sizes.size < 1) {
                        sizes = IntArray(Math.max(sizes.size * 2, 1))
                    }
                    parser.blockSampleSizes = sizes
                    // Without lacing the single sample fills the block: contentSize 100 with a
                    // 1-byte track number gives 100 - 1 - 3 = 96.
                    sizes[0] = contentSize - parser.blockTrackNumberLength - 3
                } else {
                    parser.readScratch(input, 4)
                    // Byte 3 stores the count minus one, so 0 means one sample and 255 means 256.
                    val count = (scratch.data[3].toInt() and 0xff) + 1
                    parser.blockSampleCount = count
                    // The sizes array is reused and only grown, to the larger of twice its length
                    // and count, so a 3-entry array asked to hold 5 becomes 6.
                    var sizes = parser.blockSampleSizes
                    if (sizes == null) {
                        sizes = IntArray(count)
                    } else if (sizes.size < count) {
                        sizes = IntArray(Math.max(sizes.size * 2, count))
                    }
                    parser.blockSampleSizes = sizes
                    if (lacing != 2) {
                        if (lacing == 1) {
                            // Xiph lacing: each size is a run of 255s ended by a smaller byte
                            var sampleIndex = 0
                            var total = 0
                            var last = 0
                            while (true) {
                                last = parser.blockSampleCount - 1
                                if (sampleIndex >= last) {
                                    break
                                }
                                parser.blockSampleSizes[sampleIndex] = 0
                                while (true) {
                                    val next = offset + 1
                                    parser.readScratch(input, next)
                                    // Each byte read extends scratch by one and adds to the
                                    // current size: bytes 255 then 10 give 265, and the 10 ends
                                    // that size.
                                    val part = scratch.data[offset].toInt() and 0xff
                                    parser.blockSampleSizes[sampleIndex] += part
                                    val sum = parser.blockSampleSizes[sampleIndex]
                                    if (part != 255) {
                                        total += sum
                                        sampleIndex++
                                        offset = next
                                        break
                                    }
                                    offset = next
                                }
                            }
                            // The last size is what remains after the track number, the header and
                            // lace bytes counted by offset, and the earlier sizes.
                            parser.blockSampleSizes[last] = contentSize - parser.blockTrackNumberLength - offset - total
                        } else {
                            if (lacing != 3) {
                                throw ParseFailure.malformed("Unexpected lacing value: $lacing", null)
                            }
                            // EBML lacing: first size is a varint, the rest are signed deltas
                            var sampleIndex = 0
                            var total = 0
                            var last = 0
                            while (true) {
                                last = parser.blockSampleCount - 1
                                if (sampleIndex >= last) {
                                    break
                                }
                                parser.blockSampleSizes[sampleIndex] = 0
                                var next = offset + 1
                                parser.readScratch(input, next)
                                // A zero first byte has no length marker, so it is rejected.
                                if (scratch.data[offset].toInt() == 0) {
                                    throw ParseFailure.malformed("No valid varint length mask found", null)
                                }
                                var bit = 0
                                var size = 0L
                                while (true) {
                                    if (bit >= 8) {
                                        size = 0L
                                        offset = next
                                        break
                                    }
                                    // The first set bit's position gives the count of extra bytes:
                                    // a first byte 0x40 has bit 1 set, so one more byte follows,
                                    // and the marker bit is masked off the value.
                                    val mask = 1 shl (7 - bit)
                                    if ((scratch.data[offset].toInt() and mask) == 0) {
                                        bit++
                                        continue
                                    }
                                    val end = next + bit
                                    parser.readScratch(input, end)
                                    size = (scratch.data[offset].toInt() and 0xff and mask.inv()).toLong()
                                    while (next < end) {
                                        size = (size shl 8) or (scratch.data[next].toInt() and 0xff).toLong()
                                        next++
                                    }
                                    // Sizes after the first are signed differences stored with a
                                    // bias of 2^(7*bit+6) - 1: a one-byte 0x81 gives 1 - 63 = -62,
                                    // so after a previous size of 500 this sample is 438.
                                    if (sampleIndex > 0) {
                                        size -= (1L shl (bit * 7 + 6)) - 1L
                                    }
                                    offset = end
                                    break
                                }
                                // The decoded difference has to fit in an Int before it is added
                                // to the previous size.
                                if (size < -2147483648L || size > 2147483647L) {
                                    throw ParseFailure.malformed("EBML lacing sample size out of range.", null)
                                }
                                var sampleSize = size.toInt()
                                val blockSizes = parser.blockSampleSizes
                                if (sampleIndex != 0) {
                                    sampleSize += blockSizes[sampleIndex - 1]
                                }
                                blockSizes[sampleIndex] = sampleSize
                                total += sampleSize
                                sampleIndex++
                            }
                            parser.blockSampleSizes[last] = contentSize - parser.blockTrackNumberLength - offset - total
                        }
                    } else {
                        // fixed-size lacing
                        val remaining = contentSize - parser.blockTrackNumberLength - 4
                        val sampleCount = parser.blockSampleCount
                        // Every sample gets an equal share by integer division: 90 bytes over 3
                        // samples gives 30 each.
                        Arrays.fill(sizes, 0, sampleCount, remaining / sampleCount)
                    }
                }
                val data = scratch.data
                // The timecode is a signed 16-bit value because byte 0 keeps its sign through
                // toInt: 0xFF 0xFE gives -2, placing the block before its cluster time.
                val high = data[0].toInt() shl 8
                val timecode = (data[1].toInt() and 0xff) or high
                val clusterTimecode = parser.clusterTimecodeUs
                parser.blockTimeUs = parser.scaleTimecodeToUs(timecode.toLong()) + clusterTimecode
                // Flag 1 is set when track.type is 2, or for id 163 when the top bit of the flags
                // byte is set; otherwise the block's samples get 0.
                parser.blockFlags =
                    if (track.type != 2 && (id != 163 || (scratch.data[2].toInt() and 0x80) != 128)) 0 else 1
                parser.blockState = 2
                parser.blockSampleIndex = 0
            }
            // For 163 each sample is written and committed now at blockTimeUs plus its index times
            // defaultSampleDurationNs, divided by 1000 to get microseconds: at 20,000,000 ns the
            // sample at index 2 lands 40,000 us after the block time. The state then returns to 0.
            if (id == 163) {
                while (true) {
                    val sampleIndex = parser.blockSampleIndex
                    if (sampleIndex >= parser.blockSampleCount) {
                        break
                    }
                    val written = parser.writeSampleData(input, track, parser.blockSampleSizes[sampleIndex], false)
                    val timeUs = parser.blockTimeUs
                    parser.commitSample(track, parser.blockSampleIndex * track.defaultSampleDurationNs / 1000 + timeUs,
                        parser.blockFlags, written, 0)
                    parser.blockSampleIndex++
                }
                parser.blockState = 0
                return
            }
            // For 161 the samples are written with the last argument true and the returned sizes
            // replace the parsed ones; nothing is committed here and blockState stays 2.
            while (true) {
                val sampleIndex = parser.blockSampleIndex
                if (sampleIndex >= parser.blockSampleCount) {
                    return
                }
                val sizes = parser.blockSampleSizes
                sizes[sampleIndex] = parser.writeSampleData(input, track, sizes[sampleIndex], true)
                parser.blockSampleIndex++
            }
        }
        // contentSize includes the track-number bytes already read in state 0, so only the
        // remainder is skipped.
        input.skipFully(contentSize - parser.blockTrackNumberLength)
        parser.blockState = 0
    }

    override fun shutdown() {}

    fun playsClearWithoutKeys(): Boolean {
        return false
    }

    /**
     * A missing descriptor or key gives null; target must be the map built for kind 26.
     */
    fun get(descriptor: SerialDescriptor, key: SchemaKey): Any? {
        val map = (target as ConcurrentHashMap<Any?, Any?>)[descriptor] as Map<Any?, Any?>?
        return map?.get(key)
    }

    override fun waitUntilIdle() {}

    /**
     * Locks on this FfiConverter so removals from the LinkedHashSet, which has no locking of its
     * own, do not interleave; any other code changing the set has to take the same lock.
     */
    @Synchronized
    fun remove(route: NetRoute) {
        (target as LinkedHashSet<NetRoute>).remove(route)
    }
}
