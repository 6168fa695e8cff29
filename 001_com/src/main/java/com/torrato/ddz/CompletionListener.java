package com.torrato.ddz;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Player listener that only acts when tb receives state 3. Every other callback does nothing.
 */
public final class CompletionListener implements u3c1u3b5.u3b3_2 {
    public final BackgroundMusicPlayer musicPlayer;
    public final Function0 onDone;

    /**
     * onDone may be null, in which case it is skipped.
     */
    public CompletionListener(ActionDispatchFunction function0, BackgroundMusicPlayer musicPlayer) {
        this.onDone = function0;
        this.musicPlayer = musicPlayer;
    }

    @Override
    public final void iу(int i) {
    }

    @Override
    public final void oκj(float f) {
    }

    @Override
    public final void pβη(u3c1u3b5.u43au3bf_2 tracks) {
    }

    @Override
    public final void pϳχ(boolean z) {
    }

    @Override
    public final void ta(u3c1u3b5.au3c3_2 playbackError) {
    }

    @Override
    public final void tb(int i) {
        // Only state 3 triggers detaching and the done callback. All other states are ignored.
        if (i == 3) {
            BackgroundMusicPlayer bgmPlayer = musicPlayer;
            try {
                // Detach this listener from the player's listener set.
                u3bfu43a.u3b5c_2 audioStream = bgmPlayer.player;
                audioStream.ь();
                u445u131.u3c2u3f2_2 session = audioStream.ьуχ;
                session.βιп();
                CopyOnWriteArraySet listeners = session.γ;
                // Iterating a CopyOnWriteArraySet walks a snapshot, so removing entries inside the
                // loop cannot throw ConcurrentModificationException.
                for (u445u131.po_2 entry : (CopyOnWriteArraySet<u445u131.po_2>) listeners) {
                    if (entry.iу.equals(this)) {
                        u445u131.u3c2 tracker = session.іx;
                        // γ is set before removal. If іx was set, it is cleared before the tracker
                        // receives the entry's handle, so that hand-off happens once per entry.
                        entry.γ = true;
                        if (entry.іx) {
                            entry.іx = false;
                            u3c1u3b5.oh_2 handle = entry.рη.рη();
                            tracker.рη(entry.iу, handle);
                        }
                        listeners.remove(entry);
                    }
                }
                Unit unit = Unit.INSTANCE;
            } catch (Throwable e) {
                u43au3b3.u43au3b3_2.υγ(e);
            }
            Function0 onDone = this.onDone;
            if (onDone != null) {
                onDone.invoke();
            }
        }
    }

    @Override
    public final void αμ(u3f3.u251j_2 videoSize) {
    }

    @Override
    public final void βιп(u3c1u3b5.vv_2 metadata) {
    }

    @Override
    public final void βаμ(int i, boolean z) {
    }

    @Override
    public final void βсς(u3c1u3b5.tv_2 commands) {
    }

    @Override
    public final void γ(u3c1u3b5.u3b2 mediaMetadata) {
    }

    @Override
    public final void ε(u3c1u3b5.an_2 playlistMetadata) {
    }

    @Override
    public final void η(u3c1u3b5.u251_2 events) {
    }

    @Override
    public final void ηmс(int i, int i2) {
    }

    @Override
    public final void κсһ(int i, boolean z) {
    }

    @Override
    public final void υγ(u3c1u3b5.u3f3u4bb_2 timeline, int i) {
    }

    @Override
    public final void еϳк(List list) {
    }

    @Override
    public final void мιо(boolean z) {
    }

    @Override
    public final void рη(u3c1u3b5.au3c3_2 playbackError) {
    }

    @Override
    public final void рς(u3c1u3b5.mu3c5_2 mediaItem) {
    }

    @Override
    public final void ьуχ(int i, u3c1u3b5.u443_2 previous, u3c1u3b5.u443_2 next) {
    }

    @Override
    public final void іx(int i) {
    }

    @Override
    public final void ѵт(boolean z) {
    }
}
