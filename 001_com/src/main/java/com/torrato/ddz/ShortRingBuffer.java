package com.torrato.ddz;

/**
 * Interleaved sample buffer of frames * channels shorts, with its positions and flags.
 */
public final class ShortRingBuffer {

    /**
     * Holds frames * channels shorts, interleaved one per channel. For example, 480 frames * 2
     * channels = 960 shorts.
     */
    public final short[] samples;
    public final Object lock = new Object();

    public int tail;
    public int head;
    public int count;
    public long sequence;
    public long readPosition;

    public long lastFrame;
    public int frameSize;
    public boolean overrun;
    public boolean running;

    public long timestampNs;

    public ShortRingBuffer(int frames, int channels) {
        samples = new short[frames * channels];
        // Starts at -1 rather than 0, so frame 0 is never the initial value.
        lastFrame = -1L;
    }
}
