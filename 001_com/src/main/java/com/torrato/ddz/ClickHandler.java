/*
 * Turns a view click into a call to MainActivity.showInput2 with the stored action, activity,
 * callback and the clicked view.
 */
package com.torrato.ddz;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ClickHandler implements View.OnClickListener {
    public final Function0 action;
    public final MainActivity activity;
    public final Function1 callback;

    public ClickHandler(Function0 action, MainActivity activity, ResultHandler3 callback) {
        this.action = action;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The field is typed Function1, but the constructor only accepts a ResultHandler3, so this
        // cast holds.
        MainActivity.showInput2(this.action, this.activity, (ResultHandler3) this.callback, view);
    }
}
