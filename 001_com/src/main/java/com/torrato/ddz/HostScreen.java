package com.torrato.ddz;

import java.util.List;

/**
 * What the table module needs from the host screen.
 */
public interface HostScreen {
    Phase hostPhase();

    /**
     * typingOpen and typingDismiss match MenuScreen's signatures, so one class implementing both
     * screens satisfies each with a single method.
     */
    boolean typingOpen();

    boolean hostChatOpen();

    List hostChatLines();

    String hostChatText();

    /** Speak lines. */
    void hostAnnounce(List line, boolean interrupt);

    /** Per-event sfx player. */
    void hostSfx(String name, float gain);

    /** Pass. */
    void hostPass();

    /** Submit a bid. */
    void hostBid(int code);

    /** Hint. */
    void hostHint();

    /** Auto-play toggle. */
    void hostToggleAuto();

    /** Current auto state. */
    boolean hostIsAuto();

    /** Countdown left, in seconds. */
    int hostLeftSeconds();

    /** Seat's account id. */
    String hostSeatUid(int seat);

    /** Seat's voice. */
    VoiceId hostVoiceOf(int seat);

    /** Back to the table. */
    void hostBackToTable();

    /** Toggle the realtime-voice switch. */
    void hostToggleRealtimeVoice();

    /** Current realtime-voice switch state. */
    boolean hostRealtimeVoiceOn();

    /** Current engine. */
    GameSession hostEngine();

    /** Prewarm voice lines. */
    void hostPrewarm(List ids);

    HintPhrases hostAnnouncer();

    void hostPlay(List codes);

    void hostChatFocusInput();

    void hostChatSend();

    void hostChatDismiss();

    boolean typingDismiss();

    void hostRoomChat();

    void hostVoiceEmote();
}
