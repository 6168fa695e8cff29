/*
 * Routes IME editor actions from text fields to one of four MainActivity handlers, chosen by the
 * index given at construction, and returns whether that handler consumed the action.
 */
package com.torrato.ddz;

import android.view.KeyEvent;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int index;
    public final Object owner;

    public EditorActionHandler(int index, Object owner) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Indexes 0 to 2 need owner to be a MainActivity; any other index needs a ResultHandler3,
        // and a wrong owner type makes the cast throw ClassCastException.
        switch (this.index) {
            case 0:
                return MainActivity.placeTableChatEdit2((MainActivity) this.owner, textView, actionId, event);
            case 1:
                return MainActivity.handleEditorKey((MainActivity) this.owner, textView, actionId, event);
            case 2:
                return MainActivity.startInlineEdit3((MainActivity) this.owner, textView, actionId, event);
            default:
                return MainActivity.onInputKey((ResultHandler3) ((Function1) this.owner), textView, actionId, event);
        }
    }
}
