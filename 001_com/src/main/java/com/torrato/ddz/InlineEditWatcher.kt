/*
 * Watches an inline edit field and acts once per real text change: it saves the text under the
 * key, asks the activity to refresh its rows and passes the old and new text to speech. lastText
 * is a shared reference holding the last text seen, so repeated callbacks with identical text are
 * dropped.
 */
package com.torrato.ddz

import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.BaseInputConnection
import kotlin.jvm.internal.Ref

class InlineEditWatcher(
    @JvmField val lastText: Ref.ObjectRef<String>,
    @JvmField val key: String?,
    @JvmField val activity: MainActivity,
    @JvmField val speakOnChange: Boolean,
    @JvmField val syncFlag: Ref.BooleanRef
) : TextWatcher {

    override fun afterTextChanged(editable: Editable?) {
        // Runs on every callback, before the duplicate check, so the sync step also sees changes
        // that are ignored below.
        MainActivity.`startInlineEdit$syncSend`(activity, syncFlag)
        val text = editable?.toString() ?: ""
        // Example: if lastText holds "ab" and the field still reads "ab", the method returns here
        // and nothing is stored or spoken twice.
        if (text == lastText.element) {
            return
        }
        val previous = lastText.element
        lastText.element = text
        // With a null key nothing is saved or refreshed, and the change is only spoken.
        if (key != null) {
            TextPrefs.put(key, text)
        }
        if (key != null) {
            activity.scheduleRowRefresh()
        }
        // True while the input method is still composing text.
        val composing = editable != null && BaseInputConnection.getComposingSpanStart(editable) >= 0
        activity.speakTypedDelta(previous, text, speakOnChange, composing)
    }

    override fun beforeTextChanged(charSequence: CharSequence?, n: Int, n2: Int, n3: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, n: Int, n2: Int, n3: Int) {
    }
}
