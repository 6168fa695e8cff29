/*
 * Raises a volume for kind 0 and lowers it for other kinds through getter and setter. If the step
 * would not change the value, it plays the border sound and edge haptic and announces the limit.
 * Otherwise it sets the value, runs onDone, redraws the menu's volume section and announces the
 * new level.
 */
package com.torrato.ddz

import kotlin.math.roundToInt

class VolumeStepAction(
    private val getter: () -> Float,
    private val tag: String,
    private val setter: (Float) -> Unit,
    private val onDone: () -> Unit,
    private val callback: MenuStackView,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        val callback = callback
        val onDone = onDone
        val setter = setter
        val tag = tag
        val getter = getter
        // Example of lowering: 0.74 becomes step 7 and then 0.6, which is set. Because 2.5 is
        // first clamped to 2, it goes down to 1.9. At 0 the new value equals the current one, so
        // the minimum is reported.
        when (kind) {
            // A value from nextRateStep no more than 0.0001 above the current one counts as no
            // change, and that is how the maximum is detected.
            0 -> { val current = getter(); val next = AppSettings.nextRateStep(current); if (next <= current + 0.0001f) { Haptics.feedback?.let { it.playSound("border") }; Haptics.playEdge(); Haptics.feedback?.let { it.enqueueBroadcast(listOf(TextPayload(tag + "已经最大声了。")), true) } } else { setter(next); onDone(); GameSettingsMenu.showVolumeSection(callback); Haptics.feedback?.let { it.playSound("ok") }; Haptics.feedback?.let { it.enqueueBroadcast(listOf(TextPayload(tag + AppSettings.toRateLabel(next) + "。")), true) } } }
            // Volume is stepped in tenths within 0..2
            else -> { val current = getter(); val step = if (current.isNaN() || current.isInfinite()) 0 else (current.coerceIn(0.0f, 2.0f) * 10f).roundToInt().coerceIn(0, 20); val newStep = (step - 1).coerceAtLeast(0); val newValue = newStep / 10f; if (newValue >= current - 0.0001f) { Haptics.feedback?.let { it.playSound("border") }; Haptics.playEdge(); Haptics.feedback?.let { it.enqueueBroadcast(listOf(TextPayload(tag + "已经是最小声了。")), true) } } else { setter(newValue); onDone(); GameSettingsMenu.showVolumeSection(callback); Haptics.feedback?.let { it.playSound("cd") }; Haptics.feedback?.let { it.enqueueBroadcast(listOf(TextPayload(tag + AppSettings.toRateLabel(newValue) + "。")), true) } } }
        }
    }
}
