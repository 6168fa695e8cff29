package com.torrato.ddz;

import android.view.View;

import java.util.List;

/**
 * What the menu module needs from the host screen.
 */
public interface MenuScreen {
    View menuBackdropView();

    /**
     * Same signatures as in HostScreen, so one host method serves both interfaces.
     */
    boolean typingOpen();

    boolean typingDismiss();

    boolean menuPopupOverDark();

    void menuPopupClosed();

    void menuPageChanged();

    /** Speak lines. */
    void menuAnnounce(List line, boolean interrupt);

    /** Per-event sfx player. */
    void menuSfx(String name);

    /** Leave the root layer. */
    void menuBack();

    boolean menuCanBack();

    /** Stop speaking. */
    void menuStopSpeak();

    /** Prewarm voice lines. */
    void menuPrewarm(List textIds);

    void menuMore();

    void menuSettled(String id);

    void onReaderToggled();
}
