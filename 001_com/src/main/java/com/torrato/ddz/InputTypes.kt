package com.torrato.ddz

/**
 * MainActivity's result callbacks, one class switched on [kind]:
 * 0 the input bar's text (发送 and the Enter key hand it here; EditorActionHandler 3, ClickHandler),
 * 5 a room setting saved (AdminMenuLambda; the server's line is spoken).
 */
class ResultHandler3(@JvmField val kind: Int, @JvmField val activity: MainActivity) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val a = activity
        when (kind) {
            0 -> {
                // A blank box sends nothing and stays open.
                if ((p1 as String).isBlank()) {
                    a.speaker.playSound("error")
                    a.speak("还没写字。")
                } else a.finishInputBar(true)
            }
            else -> {
                val r = p1 as Result<*>
                val line = r.getOrNull() as? String
                if (line != null) {
                    a.menuSfx("enter")
                    a.speak(line)
                } else {
                    a.speaker.playSound("GiveError")
                    Haptics.playError()
                    a.speak("没改成：" + AccessibilityHelper.describe(r.exceptionOrNull()))
                }
            }
        }
    }
}

/** The input bar's 取消 button (ClickHandler3): hands [close] false, the bar closes and keeps the draft. */
class InputHandler(@JvmField val close: (Any?) -> Unit) : (Any?) -> Unit {
    override fun invoke(p1: Any?) = close(p1)
}

/** The drafts of text entries by page title (kept in TextPrefs): get gives the key of a title, clear drops it. */
internal object InputDrafts {
    fun get(title: String): String = TextPrefs.scopedTitle(title)

    fun clear(key: String) = TextPrefs.clear(key)
}
