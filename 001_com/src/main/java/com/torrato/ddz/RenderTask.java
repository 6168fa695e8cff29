/*
 * Runnable that applies a new gain offset to BgmPlayer and reapplies the volume, but only if
 * BgmPlayer.lastSongId still equals the id captured at construction.
 */
package com.torrato.ddz;

public final class RenderTask implements Runnable {
        public final int expected;
        public final float value;

        public RenderTask(float value, int i) {
                this.expected = i;
                this.value = value;
        }

        @Override // java.lang.Runnable
        public final void run() {
                BgmPlayer bgmPlayer;
                // If lastSongId has changed since the task was created, the task does nothing, so
                // a late offset never lands on a different track.
                if (BgmPlayer.lastSongId == this.expected) {
                        BgmPlayer.gainOffset = this.value;
                        BgmPlayer.lastVolume = -1.0f;
                        bgmPlayer = BgmPlayer.INSTANCE;
                        BgmPlayer.applyVolume();
                }
        }
}
