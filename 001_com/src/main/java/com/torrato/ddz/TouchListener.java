/*
 * Touch listener that forwards each event to one of three MainActivity handlers chosen by kind,
 * passing along a payload whose type depends on the kind.
 */
package com.torrato.ddz;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import kotlin.jvm.functions.Function0;

public final class TouchListener implements View.OnTouchListener {
        public final int kind;
        public final MainActivity activity;
        public final Object payload;

        /**
         * Parameter order is activity, payload, kind; the payload's type is not checked here.
         */
        public TouchListener(MainActivity mainActivity, Object obj, int i) {
                this.kind = i;
                this.activity = mainActivity;
                this.payload = obj;
        }

        @Override // android.view.View.OnTouchListener
        public final boolean onTouch(View view, MotionEvent event) {
                // Payload casts: kind 0 needs a Function0, 1 an EditText, and anything else a
                // String. A wrong type throws ClassCastException on the first touch. The handler's
                // boolean is returned unchanged and tells Android whether the event was consumed.
                switch (this.kind) {
                        case 0:
                                return MainActivity.handleSpeakTouch(this.activity, (Function0) this.payload, view, event);
                        case 1:
                                return MainActivity.installRoomEditTouch2(this.activity, (EditText) this.payload, view, event);
                        default:
                                return MainActivity.addInlineSendButton2(this.activity, (String) this.payload, view, event);
                }
        }
}
