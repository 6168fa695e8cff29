/*
 * Debug hooks for navigation, text input, page, prompt and chat updates, and readouts returned as
 * strings or float arrays.
 */
package com.torrato.ddz;

public interface DebugBridge {
    float[] debugFocusPoint();

    int debugGoto(String page);

    boolean debugOpenPage(String kind);

    boolean debugSetBackdrop(int num, String idStr);

    boolean debugTypeText(String text);

    boolean debugBgmTitle(String data);

    boolean debugAddChat(String arg);

    String debugDump();

    float[] debugRowRect(String rowname);

    String debugRing();

    boolean debugUpdatePage(int page, String text);

    boolean debugUpdatePrompt(int idstr, boolean say);
}
