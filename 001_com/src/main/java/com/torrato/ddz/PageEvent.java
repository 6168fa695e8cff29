/*
 * Immutable event that carries a single page number.
 */
package com.torrato.ddz;

public final class PageEvent extends AppHelpersKt {
        public final int page;

        public PageEvent(int i) {
                this.page = i;
        }
}
