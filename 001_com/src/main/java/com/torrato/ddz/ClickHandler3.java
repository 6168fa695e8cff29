/*
 * Routes a view click by kind: kind 0 passes target as a MainActivity, with the clicked view, to
 * addInlineSendButton, while any other kind passes target as an InputHandler to showInput; a
 * mismatched target fails with ClassCastException on click.
 */
package com.torrato.ddz;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class ClickHandler3 implements android.view.View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler3(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                MainActivity.addInlineSendButton(activity, view);
                return;
            }

            default: {
                InputHandler action = (InputHandler) (Function1) target;
                MainActivity.showInput(action, view);
                return;
            }
        }
    }
}
