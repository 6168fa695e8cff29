/*
 * Acts only after an edit. It saves the text under the scoped "发给房间" key, redraws the table, and
 * speaks the difference when the text changed.
 */
package com.torrato.ddz

import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.BaseInputConnection
import kotlin.jvm.internal.Ref

class InputTextWatcher(
    val activity: MainActivity,
    val lastText: Ref.ObjectRef<String>,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val current = s?.toString() ?: ""
        TextPrefs.put(TextPrefs.scopedTitle(TextPrefs.instance, "发给房间"), current)
        activity.table.invalidate()
        // Unchanged text causes no speech. lastText is updated before speakTypedDelta runs, and
        // the last flag is true while an IME composing span exists.
        if (current != lastText.element) {
            val prev = lastText.element
            lastText.element = current
            activity.speakTypedDelta(
                prev, current, false,
                s != null && BaseInputConnection.getComposingSpanStart(s) >= 0
            )
        }
    }
}
