/*
 * Computes the live value shown beside a menu item, or fires a vibration sample, depending on the
 * kind number fixed for each instance. Each companion instance is bound to one kind, so callers
 * treat these singletons as zero-argument functions and call them whenever the menu is drawn
 * again. Many kinds read Prefs, Catalog, SearchState or the cached update-key info. Kinds 16 to 22
 * return PermRow states. Kinds 23 to 27 act instead of returning text and yield Unit. The
 * vibration demo keeps demoRunnables across calls, so starting it again cancels any steps still
 * queued.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import android.os.Build
import android.os.Environment
import kotlin.jvm.internal.Lambda

/** 菜单各项的实时取值，以及几种震动反馈和它们的试听。 */
class MenuText(arity: Int, @JvmField val kind: Int) : Lambda<Any?>(arity), () -> Any? {

    override fun invoke(): Any? {
        // off is the shared text for both timer kinds, 1 and 4, when the timer is disabled.
        val off = "已关闭"
        return when (kind) {
            // An empty last query falls back to the not-searched-yet text, so this row is never
            // blank.
            0 -> SearchState.lastQuery.ifEmpty { "还没搜过" }
            1 -> if (Prefs.timerOn()) "${Prefs.timerSeconds()} 秒" else off
            2 -> "${Prefs.targetScore()} 分"
            3 -> Unit
            4 -> if (Prefs.timerOn()) "${Prefs.timerSeconds()} 秒" else off
            5 -> Catalog.describe(Catalog.current())
            6 -> "${Prefs.targetScore()} 分"
            7 -> {
                val categories = listOf(
                    SpeechCategory.KEY, SpeechCategory.NAV, SpeechCategory.HINT,
                    SpeechCategory.ROOM, SpeechCategory.MSG,
                )
                // Counts the categories that are switched off. With 0 closed it reports all five
                // open, with all 5 closed it reports all closed, and with 2 closed it reports 关了 2
                // 类.
                val closed = categories.count { !Prefs.isCategoryOn(it) }
                when (closed) {
                    0 -> "五类全开"
                    categories.size -> "全部关闭"
                    else -> "关了 $closed 类"
                }
            }
            8 -> Catalog.summarize(Catalog.selection)
            9 -> {
                // With no cached key info, the row falls back to the last saved server answer, or
                // to the never-asked text when that answer is blank. Otherwise the flags are
                // checked in the order enabled, hasUpdate, isAboveBaseCode.
                val info = UpdateSignatureVerifier.cachedPubKeyInfo
                if (info == null) {
                    if (Prefs.lastUpdateAnswer().isBlank()) "还没问过"
                    else "上次问到 " + Prefs.lastUpdateAnswer()
                } else if (!info.enabled) {
                    "服务器关掉了更新检查"
                } else if (!info.hasUpdate) {
                    "服务器上还没有发布版本"
                } else if (info.isAboveBaseCode) {
                    "有新版本 ${info.latest}"
                } else {
                    "已经是最新版"
                }
            }
            // Clamped, so a stored 130 shows as 100% and -5 shows as 0%.
            10 -> "${Prefs.levelPercent().coerceIn(0, 100)}%"
            11 -> {
                // 有“所有文件访问”权限时直接存到内部存储根目录，否则放进“下载”
                var fullAccess = true
                // Below API 30 fullAccess stays true and the root folder is shown. From 30 on, a
                // check that throws counts as no access.
                if (Build.VERSION.SDK_INT >= 30) {
                    fullAccess = runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
                }
                if (fullAccess) "内部存储/1a听见畅玩" else "内部存储/下载/1a听见畅玩"
            }
            12 -> Prefs.displayName()
            // Gives an empty string when no server is configured.
            13 -> Prefs.server()?.baseUrl() ?: ""
            14 -> Prefs.authToken()
            15 -> "ddz-android/2.405"
            16 -> PermRow.NA
            17 -> PermRow.NA
            18 -> PermRow.NA
            19 -> PermRow.ON
            20 -> PermRow.NA
            // There is no SDK check here. Any throw from the call is caught and shown as OFF.
            21 -> if (runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)) PermRow.ON else PermRow.OFF
            22 -> PermRow.NA
            23 -> {
                // Kinds 23 to 26 each play one vibration pattern and return Unit. The demo in kind
                // 27 posts these same instances.
                Haptics.step()
                Unit
            }
            24 -> {
                Haptics.edge()
                Unit
            }
            25 -> {
                Haptics.pickUp()
                Unit
            }
            26 -> {
                Haptics.fail()
                Unit
            }
            27 -> {
                // With vibration switched off in settings, only the hint to turn it on is spoken
                // and nothing vibrates.
                if (!Prefs.vibrationOn()) {
                    Haptics.speaker?.speak(mu3bd_2.lineToSpeak("震动反馈现在是关的，先双击“震动反馈”把它打开。"), true)
                } else {
                    // A null from Haptics.vibrator(), a device without a vibrator, or any throw
                    // all count as no motor.
                    val hasMotor = runCatching {
                        val vibrator = Haptics.vibrator()
                        vibrator != null && vibrator.hasVibrator()
                    }.getOrDefault(false)
                    if (hasMotor) {
                        Haptics.speaker?.speak(mu3bd_2.lineToSpeak("依次是：走一格、到头了、拿起牌、出错。"), true)
                        // Cancels steps from an earlier demo that are still waiting on the
                        // handler, so two runs never interleave.
                        for (runnable in demoRunnables) {
                            demoHandler.removeCallbacks(runnable)
                        }
                        // 说明播完后依次试一遍四种震动，每种间隔 420ms
                        demoRunnables = listOf(hapticStep, hapticEdge, hapticPickUp, hapticError).mapIndexed { i, effect ->
                            val runnable = Runnable { effect() }
                            // Delays come out as 2600, 3020, 3440 and 3860 ms for step, edge,
                            // pick-up and error, which leaves time for the spoken list to play
                            // first.
                            demoHandler.postDelayed(runnable, i * 420L + 2600L)
                            runnable
                        }
                    } else {
                        Haptics.speaker?.speak(mu3bd_2.lineToSpeak("这台设备没有震动马达，这项用不上。"), true)
                    }
                }
                Unit
            }
            28 -> Prefs.roomName()
            else -> Prefs.voiceName()
        }
    }

    companion object {
        /** The pending steps of the vibration demo (kind 27), cancelled when it is started again. */
        private var demoRunnables: List<Runnable> = emptyList()
        /**
         * Read through a getter, so each use fetches Haptics.mainHandler at that moment.
         */
        private val demoHandler get() = Haptics.mainHandler

        /**
         * Each instance is fixed to the kind number that selects its branch in invoke. Kind 29,
         * like any kind not listed there, reads the voice name.
         */
        @JvmField val lastSearchText = MenuText(0, 0)
        @JvmField val timerSummary = MenuText(0, 1)
        @JvmField val scoreSummary = MenuText(0, 2)
        @JvmField val noAction = MenuText(0, 3)
        @JvmField val timerValue = MenuText(0, 4)
        @JvmField val sourceText = MenuText(0, 5)
        @JvmField val scoreValue = MenuText(0, 6)
        @JvmField val categoriesText = MenuText(0, 7)
        @JvmField val selectionText = MenuText(0, 8)
        @JvmField val updateStatusText = MenuText(0, 9)
        @JvmField val percentText = MenuText(0, 10)
        @JvmField val saveFolderText = MenuText(0, 11)
        @JvmField val displayNameText = MenuText(0, 12)
        @JvmField val serverText = MenuText(0, 13)
        @JvmField val tokenText = MenuText(0, 14)
        @JvmField val userAgentText = MenuText(0, 15)
        @JvmField val naRow1 = MenuText(0, 16)
        @JvmField val naRow2 = MenuText(0, 17)
        @JvmField val naRow3 = MenuText(0, 18)
        @JvmField val onRow = MenuText(0, 19)
        @JvmField val naRow4 = MenuText(0, 20)
        @JvmField val storageRow = MenuText(0, 21)
        @JvmField val naRow5 = MenuText(0, 22)
        @JvmField val hapticStep = MenuText(0, 23)
        @JvmField val hapticEdge = MenuText(0, 24)
        @JvmField val hapticPickUp = MenuText(0, 25)
        @JvmField val hapticError = MenuText(0, 26)
        @JvmField val hapticDemo = MenuText(0, 27)
        @JvmField val roomNameText = MenuText(0, 28)
        @JvmField val voiceNameText = MenuText(0, 29)
    }
}
