/*
 * Carries out one speech-settings menu action, chosen by its numeric code. Most codes only reopen
 * a page through FilePickerController or close the picker. The rest change a setting in
 * AppSettings, make the shared Feedback.tts reload it, redraw the speech settings menu and then
 * speak what changed. Codes that use the engine return early and do nothing when Feedback.tts is
 * null. Rate, pitch and playback speed-up each move one place along a fixed list and wrap back to
 * the start.
 */
package com.torrato.ddz

import kotlin.math.abs

class VoiceSettingsAction(
    private val settings: MenuPanel,
    private val action: Int
) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> {
                val tts = Feedback.tts ?: return
                // A failure to list voices counts as an empty list, so the user hears the hint to
                // switch voice library instead of the call throwing.
                val voices = runCatching { tts.listVoices() }.getOrElse { emptyList() }
                if (voices.isEmpty()) {
                    tts.playSound("error")
                    tts.speakPages(
                        listOf(Utterance("当前这个语音库里没有可选音色。可以回到“语音库”，换一个语音库试试。")),
                        true
                    )
                } else {
                    settings.showPage("选择音色", FilePickerController.buildVoiceItems(settings, voices))
                }
            }
            1 -> FilePickerController.showSpeechSettingsMenu(settings)
            2 -> {
                val tts = Feedback.tts ?: return
                // 语速在档位表中轮到下一档，找不到当前档时从第一档开始
                val rateNow = ErrorText.normalizeRate(AppSettings.getRate())
                // Rates are floats, so the current rate is matched within 0.01 rather than by
                // exact equality.
                val index = ErrorText.speechRates.indexOfFirst { abs(it - rateNow) < 0.01f }
                // Moves to the next rate, wrapping through seven entries: index 6 gives 7 % 7 = 0,
                // the first entry. A rate not on the table yields entry 0.
                val next = ErrorText.speechRates[(if (index >= 0) index + 1 else 0) % 7]
                AppSettings.setRate(next)
                // The engine is reloaded before the menu is redrawn and before getEffectiveRate is
                // read, so both reflect the new rate.
                tts.reloadSettings()
                tts.logRateStatus()
                FilePickerController.showSpeechSettingsMenu(settings)
                val effective = AppSettings.getEffectiveRate()
                val effectiveText = "%.1f".format(effective)
                val rateText = "语速${AppSettings.rateLabel(AppSettings.getRate())}，在这个语音库上实际是 $effectiveText 倍。"
                val autoNote =
                    if (AppSettings.getRate() >= 1.99f) "这已经是它能到的最快了。"
                    else if (AppSettings.getWsolaMode() == "auto") "再往上调一格会更快。"
                    else "想让它在最快的基础上再快，去「读屏播放加速」里加。"
                tts.speakPages(
                    listOf(
                        Utterance(rateText + "已经为你当前这个语音库单独记住。"),
                        Utterance(autoNote)
                    ),
                    true
                )
            }
            3 -> FilePickerController.showSpeechSettingsMenu(settings)
            4 -> {
                val tts = Feedback.tts ?: return
                // The scoped rateCal flag is cleared before measuring. Calibration starts 2400 ms
                // after the notice is queued, and it reopens the speech settings menu when it
                // calls back.
                AppSettings.sp.edit()
                    .putBoolean(AppSettings.scopedKey("rateCal"), false).apply()
                tts.speakPages(listOf(Utterance("现在测一下语速，要十几秒，这期间不会出声。")), true)
                tts.mainHandler.postDelayed(
                    { tts.calibrateRate(null) { FilePickerController.showSpeechSettingsMenu(settings) } },
                    2400
                )
            }
            5 -> FilePickerController.showSpeechSettingsMenu(settings)
            6 -> {
                val tts = Feedback.tts ?: return
                // The options run auto, then off, then one formatted entry per rate step, so the
                // step after the last one wraps back to auto.
                val options = buildList {
                    add("auto"); add("off")
                    addAll(AppSettings.rateSteps.map { AppSettings.formatRate(it) })
                }
                val mode = AppSettings.getWsolaMode()
                val current = when {
                    mode == "auto" -> "auto"
                    mode == "off" -> "off"
                    else -> AppSettings.formatRate(AppSettings.getWsolaSpeed())
                }
                // If the stored speed formats to no listed entry, indexOf gives -1, and (-1 + 1) %
                // size picks index 0, which is auto.
                val index = options.indexOf(current)
                val next = options[(index + 1) % options.size]
                when (next) {
                    "auto" -> AppSettings.setWsolaMode("auto")
                    "off" -> AppSettings.setWsolaMode("off")
                    else -> {
                        AppSettings.setWsolaMode("manual")
                        // The manual speed is read back from the option text with toFloat, so each
                        // formatted step must parse as a number.
                        AppSettings.setWsolaSpeed(next.toFloat())
                    }
                }
                FilePickerController.showSpeechSettingsMenu(settings)
                val ratio = AppSettings.getScaleFactor()
                val message =
                    when (next) {
                        "auto" -> "读屏播放加速改为自动。语速那一格调到多少就是多少倍，两倍就是这个语音库的最快速度。"
                        "off" -> "读屏播放加速已关闭。播报完全按语速那一格来，不再额外加速。"
                        else -> {
                            val speed = next.toFloat()
                            // Ratio and speed are clamped before they are multiplied, and the
                            // product is capped at 8. Ratio 3 with speed 2 gives 6. Ratio 10
                            // becomes 8, and with speed 1.5 the product of 12 is capped to 8. An
                            // infinite or NaN value falls back to 3 for the ratio and 1 for the
                            // speed.
                            val r = if (ratio.isInfinite() || ratio.isNaN()) 3f else ratio.coerceIn(1.2f, 8f)
                            val s = if (speed.isInfinite() || speed.isNaN()) 1f else speed.coerceIn(1f, 2f)
                            val total = (r * s).coerceAtMost(8f)
                            "读屏播放加速：在这个语音库最快速度的基础上再乘 ${AppSettings.spellRate(speed)}，" +
                                    "合计约 ${"%.1f".format(total)} 倍。"
                        }
                    }
                tts.speakPages(listOf(Utterance(message)), true)
            }
            7 -> FilePickerController.showSpeechSettingsMenu(settings)
            8 -> {
                val tts = Feedback.tts ?: return
                val steps = AppSettings.tempoSteps
                val pitchNow = AppSettings.getPitch()
                val idx = steps.indexOfFirst { abs(it - pitchNow) < 0.01f }
                // Pitch steps through six entries of tempoSteps: index 5 wraps to 0, and a pitch
                // that matches no entry moves to index 2.
                val newVal = steps[(if (idx >= 0) idx + 1 else 2) % 6]
                // The pitch is written directly to the shared preferences under the scoped pitch
                // key, and the next line reloads it into the engine.
                AppSettings.sp.edit().putFloat(AppSettings.scopedKey("pitch"), newVal).apply()
                tts.reloadSettings()
                tts.logRateStatus()
                FilePickerController.showSpeechSettingsMenu(settings)
                tts.speakPages(
                    listOf(
                        Utterance("音高${AppSettings.formatRateText(AppSettings.getPitch())}，" + "也为你当前这个语音库单独记住。"),
                        Utterance("音高高一点更清亮，低一点更沉稳。")
                    ),
                    true
                )
            }
            9 -> settings.pickerShow(false)
            10 -> FilePickerController.showVoicePicker(settings)
            11 -> FilePickerController.showVoicePicker(settings)
            12 -> settings.pickerShow(false)
            13 -> {
                // Codes 13 and 14 both give an active recording session a callback that ignores
                // its two arguments and set its running flag before closing the picker; the two
                // codes differ only in the line they speak.
                val session = AudioUtils.recordSession
                if (session != null) {
                    session.callback = { _: Any?, _: Any? -> }
                    session.running = true
                }
                settings.pickerShow(false)
                Feedback.tts?.speakPages(listOf(Utterance("这一段丢掉了。")), false)
            }
            14 -> {
                val session = AudioUtils.recordSession
                if (session != null) {
                    session.callback = { _: Any?, _: Any? -> }
                    session.running = true
                }
                settings.pickerShow(false)
                Feedback.tts?.speakPages(listOf(Utterance("这一段丢掉了，没换音色。")), false)
            }
            15 -> settings.pickerShow(false)
            16 -> settings.pickerShow(false)
            17 -> FilePickerController.showMyVoicePage(settings)
            18 -> {
                val tts = Feedback.tts ?: return
                val context = Feedback.context ?: return
                tts.playSound("ok")
                tts.speakPages(
                    listOf(
                        Utterance("开始下载语音引擎，大约二十九兆，请稍等。"),
                        Utterance("下的时候可以继续用手机，别关网络就行。")
                    ),
                    true
                )
                // The download runs on its own thread, and the spoken lines are queued before it
                // starts.
                Thread(EngineDownloadTask(context, tts, settings, 1)).start()
            }
            19 -> FilePickerController.showMyVoicePage(settings)
            20 -> FilePickerController.showVoiceLibMenuPage(settings)
            21 -> FilePickerController.showVoiceLibMenuPage(settings)
            22 -> FilePickerController.showVoiceLibMenuPage(settings)
            // Code 23 opens the TTS settings without speaking; every code not listed above first
            // speaks a hint and then opens the same settings.
            23 -> FilePickerController.openTtsSettings(settings)
            else -> {
                Feedback.tts?.speakPages(listOf(Utterance("正在打开软件的语音设置。改完按返回键回到这一页。")), true)
                FilePickerController.openTtsSettings(settings)
            }
        }
    }
}
