/*
 * Callback that routes one asynchronous string result to the activity and view, chosen by kind: 0
 * is a reply that is shown and spoken, 1 is a social feed, and any other value is an inbox. A
 * failed or null result does nothing, and taoyuanOn is checked when the result arrives.
 */
package com.torrato.ddz

class TaoyuanMessageHandler(private val activity: MainActivity, private val view: TaoyuanView, private val kind: Int) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        when (kind) {
            0 -> {
                val reply = result.getOrNull() ?: return
                if (reply.isNotEmpty() && activity.taoyuanOn) {
                    // Only speaks what the view reports as shown, so an empty return keeps speech
                    // silent.
                    val shown = view.resumeFrom(reply)
                    if (shown.isNotEmpty()) activity.speak(shown)
                }
            }
            1 -> {
                val feed = result.getOrNull() ?: return
                if (activity.taoyuanOn) view.social(feed)
            }
            else -> {
                val mail = result.getOrNull() ?: return
                if (activity.taoyuanOn && mail.isNotEmpty()) view.inbox(mail)
            }
        }
    }
}
