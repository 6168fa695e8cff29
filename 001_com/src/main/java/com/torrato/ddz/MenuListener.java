/*
 * Callback interface with two methods: padSay takes a raw list and a flag, and padSfx takes a
 * string.
 */
package com.torrato.ddz;

import java.util.List;

public interface MenuListener {
    void padSay(List blockList, boolean useBeauty);

    void padSfx(String text);
}
