package com.torrato.ddz

import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.BaseInputConnection
import kotlin.jvm.internal.Ref

/** Tracks the field's text: on each change it stores the new text under
 *  [key] (when set) and hands the old and new text to
 *  MainActivity.speakTypedDelta, flagging edits that are still composing. */
class TypedTextWatcher(private val state: Ref.ObjectRef<String>,
                       private val key: String?, private val activity: MainActivity,
                       private val announce: Boolean) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // A null Editable counts as empty text.
        val t = s?.toString().orEmpty()
        // Repeated callbacks with the same text neither store nor announce anything.
        if (t == state.element) return
        // The old text is captured before it is overwritten, so the delta compares old with new.
        val prev = state.element
        state.element = t
        if (key != null) TextPrefs.put(key, t)
        // This is false when s is null.
        val composing = s != null && BaseInputConnection.getComposingSpanStart(s) >= 0
        activity.speakTypedDelta(prev, t, announce, composing)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
