/*
 * Routes one touch gesture on a MenuStackView either to its long-press item callbacks or to its
 * hold sink. The choice is recorded in controller.dragMode so that move and end follow the same
 * route. begin must come first in a gesture, because move and end do nothing while dragMode is 0.
 */
package com.torrato.ddz;

import kotlin.jvm.functions.Function1;

// controller.dragMode: 0 = idle, 1 = long-pressed item is being dragged, 2 = gesture forwarded to the hold sink.
public final class GestureHandler implements TouchGestureListener {
        /**
         * Shared controller whose dragMode, onLongPress and onSelect this handler reads and
         * writes.
         */
        public final MenuStackView controller;

        public GestureHandler(MenuStackView menuStackView) {
                this.controller = menuStackView;
        }

        @Override // com.torrato.ddz.TouchGestureListener
        public final boolean begin(float x, float y, int itemId) {
                MenuStackView controller = this.controller;
                // A long-pressed item wins over the hold sink; the sink is asked only when no item
                // claims the gesture.
                if (MenuStackView.onLongPressItem(controller, itemId)) {
                        controller.dragMode = 1;
                        return true;
                }
                TouchGestureListener holdSink = controller.getHoldSink();
                if (holdSink != null) {
                        if (holdSink.begin(x, y, itemId)) {
                                controller.dragMode = 2;
                                return true;
                        }
                        // When neither claims the gesture, dragMode keeps its previous value and
                        // false is returned.
                        return false;
                }
                return false;
        }

        @Override // com.torrato.ddz.TouchGestureListener
        public final void move(float x) {
                MenuStackView controller = this.controller;
                int mode = controller.dragMode;
                if (mode == 1) {
                        Function1 function1 = controller.onLongPress;
                        if (function1 != null) {
                                // x is boxed to Float because the callback is a raw Function1.
                                function1.invoke(Float.valueOf(x));
                        }
                        return;
                }
                if (mode == 2) {
                        TouchGestureListener holdSink = controller.getHoldSink();
                        if (holdSink != null) {
                                holdSink.move(x);
                        }
                }
        }

        @Override // com.torrato.ddz.TouchGestureListener
        public final void end(boolean wasCanceled) {
                MenuStackView controller = this.controller;
                int mode = controller.dragMode;
                if (mode != 1) {
                        if (mode == 2) {
                                // Mode drops back to 0 before the sink hears about the end, even
                                // if the sink is now null.
                                controller.dragMode = 0;
                                TouchGestureListener holdSink = controller.getHoldSink();
                                if (holdSink != null) {
                                        holdSink.end(wasCanceled);
                                }
                        }
                        return;
                }
                // Both callbacks are cleared before onSelect runs, so a callback installed from
                // inside onSelect for a new gesture is not wiped by this reset.
                controller.dragMode = 0;
                Function1 function1 = controller.onSelect;
                controller.onSelect = null;
                controller.onLongPress = null;
                if (function1 != null) {
                        function1.invoke(Boolean.valueOf(wasCanceled));
                }
        }
}
