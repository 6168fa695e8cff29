/*
 * Delete action for a voice library. If inUse, it only speaks a notice, and only when
 * Haptics.feedback is non-null, then returns. Otherwise it opens a danger-styled confirm popup on
 * payload titled with extra. "删除" runs ActionLambda4(payload, holder, extra2, extra), while "算了"
 * runs SettingsAction(payload, 22). Both rows close the popup when selected.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

class TtsActionLambda(
    val inUse: Boolean,
    val payload: MenuView,
    val holder: String,
    val extra: String,
    val extra2: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // 正在使用的语音库不能删，只提示先换掉
        if (inUse) {
            Haptics.feedback?.let {
                it.enqueueBroadcast(
                    mu3bd_2.lineToSpeak("这个正用着，先去语音库换成别的，再回来删。"),
                    true
                )
            }
            return
        }
        // 删除前二次确认
        val items = ArrayList<MenuItem>()
        items.add(
            MenuItem(
                label = "删除", hint = "腾出空间，以后想用要重新下载",
                shortcut = 'D', closeOnSelect = true,
                action = ActionLambda4(payload, holder, extra2, extra)
            )
        )
        items.add(
            MenuItem(
                label = "算了", hint = "留着不删",
                shortcut = 'H', closeOnSelect = true,
                onSelect = SettingsAction(payload, 22)
            )
        )
        payload.confirmPopup(
            "删除 $extra？", items,
            note = "删掉以后想再用，得重新下载。",
            danger = true
        )
    }
}
