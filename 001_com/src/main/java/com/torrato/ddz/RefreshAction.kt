/*
 * Both kinds first go back one menu level. Kind 0 then announces the refresh and reloads the chat
 * history; any other kind scrolls back instead.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

class RefreshAction(
    private val layout: MenuStackView, private val service: AccountView, private val kind: Int
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                layout.goBack(true)
                service.acctSay(listOf(TextPayload("正在刷新。")), true)
                DebugPages.loadChatHistory(service)
            }
            else -> {
                layout.goBack(true)
                DebugPages.scrollBack(service)
            }
        }
    }
}
