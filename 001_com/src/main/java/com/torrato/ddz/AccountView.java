package com.torrato.ddz;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Everything the account module needs from the host screen.
 */
public interface AccountView {
    /** The live menu stack, so the module can push/refresh pages. */
    MenuStackView acctMenu();

    /** Replace-speak a line. */
    void acctSpeak(String text);

    /** Per-event sfx. */
    void acctSfx(String name);

    /** Speak a list of lines. */
    void acctSay(List lines, boolean interrupt);

    /** Go to a settings layer with focus moved to an entry. */
    void acctTeleport(String layerName, String targetLabel);

    /** Pick an avatar. */
    void acctPickAvatar();

    /** Drop the current avatar. */
    void acctClearAvatar();

    /** Current account summary line. */
    String acctHomeSummary();

    /** Refresh the account root page. */
    void acctHome(boolean back);

    /** Begin talking; returns whether it started. */
    boolean acctTalkBegin();

    /** Talk gesture movement. */
    void acctTalkMove(float dx);

    /** End talking. */
    void acctTalkEnd(boolean cancel);

    /** Shared text entry. */
    void acctText(String title, String label, String value, InputKind kind, String fmtKey,
                  String preview, Function1<?, ?> onSubmit);

    /** Shared digit entry. */
    void acctDigits(String title, String prompt, String preview, int max, String fmtKey,
                    Function1<?, ?> onSubmit);

    /** Opens the system voice settings. */
    void acctOpenVoiceSettings();

    /**
     * Reports how an auth step ended. ok is the outcome, and backDest is passed through exactly as
     * the caller gave it.
     */
    void acctAfterAuth(boolean ok, String backDest);
}
