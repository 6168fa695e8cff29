/*
 * A one-argument callback whose job is fixed by mode at construction, and the argument's expected
 * type depends on that mode, so a mismatched argument fails its cast.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

// Mode 0 sets the menu's model, mode 1 scrolls it, any other mode toggles vibration.
class MenuActionLambda3(
    @JvmField val menu: MenuStackView,
    @JvmField val mode: Int
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        when (mode) {
            0 -> {
                val card = o as BaseModel
                menu.setModel(card)
                return Unit
            }
            1 -> {
                val n = (o as Number).toInt()
                // Returns tryScroll's result, while the other modes return Unit.
                return menu.tryScroll(n)
            }
        }
        // Saves the preference and redraws the feedback section first, then plays a turn pulse
        // only when vibration was just switched on.
        val checked = o as Boolean
        android.gov.nist.core.mu3bd_2.putBooleanPref(AppSettings.sp, "vibrate", checked)
        GameSettingsMenu.showFeedbackSection(menu)
        if (checked) {
            Haptics.playTurn()
        }
        return Unit
    }
}
