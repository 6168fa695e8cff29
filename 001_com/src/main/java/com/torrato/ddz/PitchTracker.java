/*
 * Buffers 16-bit samples and builds output by windowed overlap-add. The start of each new frame is
 * chosen by searching around the nominal position for the best match to the samples that followed
 * the previous frame. process() reads and updates samples, pos, template, lastMatch and accum,
 * adds finished frames to the caller's list and trims input it no longer needs; concatShorts can
 * join those frames. frameLen, hop, frameSize, searchRadius, window and accum are not set here, so
 * they must be sized before process runs.
 */
package com.torrato.ddz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import kotlin.collections.ArraysKt;

public final class PitchTracker {
    /**
     * Shared zero-length result returned for an empty list, so callers must not write into it.
     */
    public static final short[] EMPTY = new short[0];
    /**
     * Samples per analysis frame; window and accum must each hold at least this many entries.
     */
    public int frameLen;
    /**
     * Largest shift, in samples either way, tried when aligning a frame to the template.
     */
    public int searchRadius;
    /**
     * How far pos moves through the input per frame; output grows by frameSize per frame, so hop
     * against frameSize sets the stretch.
     */
    public int hop;
    public int pos;
    /**
     * False until the first frame is added, so the first frame only primes accum and emits
     * nothing.
     */
    public boolean hasOutput;
    public int channels;
    /**
     * Samples emitted per frame, length of the template, and the amount accum shifts after each
     * emit.
     */
    public int frameSize;
    public final float rate;
    public float[] window;
    /**
     * Pending input; pos and lastMatch are indexes into it and are rebased whenever its front is
     * trimmed.
     */
    public short[] samples;
    public float[] accum;
    public float[] template;
    /**
     * -1 until a frame has been placed, then the chosen start of the latest frame.
     */
    public int lastMatch;

    public static short[] concatShorts(ArrayList<short[]> xs) {
        if (xs.isEmpty()) {
            return EMPTY;
        }
        if (xs.size() == 1) {
            // A single-element list returns that same array, not a copy, so writing to the result
            // changes the input.
            return xs.get(0);
        }
        int total = 0;
        Iterator<short[]> it = xs.iterator();
        while (it.hasNext()) {
            int len = it.next().length;
            total += len;
        }
        short[] out = new short[total];
        int off = 0;
        Iterator<short[]> it2 = xs.iterator();
        while (it2.hasNext()) {
            short[] part = it2.next();
            ArraysKt.copyInto(part, out, off, 0, part.length);
            off += part.length;
        }
        return out;
    }

    public static short[] toShorts(float[] f, int len) {
        short[] out = new short[len];
        for (int i = 0; i < len; i++) {
            float v = f[i];
            // Clamps to the 16-bit range and then truncates toward zero, e.g. 40000.0 gives 32767
            // and -1.7 gives -1; NaN fails both tests and casts to 0.
            out[i] = v >= 32767.0f ? Short.MAX_VALUE : v <= -32768.0f ? Short.MIN_VALUE : (short) v;
        }
        return out;
    }

    /**
     * With flush true, frames that reach past the buffered input are zero-padded and emitted; with
     * flush false, they wait for more input.
     */
    public final void process(ArrayList<short[]> out, boolean flush) {
        int sampleLength = this.samples.length;
        int pos;
        while (true) {
            pos = this.pos;
            // sampleLength is the length before any growth, so on flush the loop still stops once
            // pos passes the real input.
            if (pos >= sampleLength) {
                break;
            }
            // A frame needs frameLen samples plus room to slide by searchRadius; e.g. pos 100,
            // frameLen 512 and radius 64 need 676 samples.
            int needed = pos + this.frameLen + this.searchRadius;
            if (needed > this.samples.length) {
                if (!flush) {
                    break;
                }
                // New length is needed plus frameLen, and the added tail is zeros, so frames near
                // the end read silence.
                short[] grown = new short[this.samples.length + (needed - this.samples.length) + this.frameLen];
                ArraysKt.copyInto(this.samples, grown, 0, 0, this.samples.length);
                this.samples = grown;
            }
            int start = this.pos;
            // search within +-searchRadius for the offset that best matches the previous template
            if (this.lastMatch >= 0 && this.template.length >= this.frameSize) {
                int shift = -this.searchRadius;
                int shift2 = this.searchRadius;
                if (shift <= shift2) {
                    // Starting at -Double.MAX_VALUE means the first in-range candidate always
                    // wins.
                    double bestScore = -1.7976931348623157E308d;
                    while (true) {
                        int candidate = this.pos + shift;
                        // Candidates that would read before index 0 or past the buffer are
                        // skipped; if all are skipped, start stays at pos.
                        if (candidate >= 0 && this.frameLen + candidate <= this.samples.length) {
                            int length = this.frameSize;
                            double dot = 0.0d;
                            double norm2 = 0.0d;
                            for (int n = 0; n < length; n++) {
                                float s = this.samples[candidate + n];
                                dot += this.template[n] * s;
                                norm2 += s * s;
                            }
                            // Score is the dot product divided by the square root of the
                            // candidate's energy only, and a near-silent candidate scores -1; e.g.
                            // template [1,1] against candidate [2,2] gives 4/√8 ≈ 1.41.
                            double score = norm2 < 1.0E-6d ? -1.0d : dot / Math.sqrt(norm2);
                            // Strict greater-than keeps the earlier shift on a tie, so the most
                            // negative tied shift wins.
                            if (score > bestScore) {
                                bestScore = score;
                                start = candidate;
                            }
                        }
                        if (shift == shift2) {
                            break;
                        }
                        shift++;
                    }
                }
            }
            // windowed overlap-add into the accumulator
            int frameLen = this.frameLen;
            // The loop stops at the first index outside the buffer, so the rest of that frame adds
            // nothing to accum.
            for (int i = 0; i < frameLen; i++) {
                int src = start + i;
                if (src < 0 || src >= this.samples.length) {
                    break;
                }
                this.accum[i] = this.samples[src] * this.window[i] + this.accum[i];
            }
            // From the second frame on, the first frameSize entries are emitted and accum shifts
            // left by frameSize, with zeros filling the end. The first frame is not shifted, so
            // the second frame lands at the same offset.
            if (this.hasOutput) {
                out.add(toShorts(this.accum, this.frameSize));
                System.arraycopy(this.accum, this.frameSize, this.accum, 0, this.frameLen - this.frameSize);
                Arrays.fill(this.accum, this.frameLen - this.frameSize, this.frameLen, 0.0f);
            } else {
                this.hasOutput = true;
            }
            // Template is the frameSize samples one output step after the chosen start, so the
            // next frame is aligned to continue them; indexes outside the buffer read as zero.
            int from = start + this.frameSize;
            int size = this.frameSize;
            float[] template = new float[size];
            for (int n = 0; n < size; n++) {
                int idx = from + n;
                template[n] = (idx < 0 || idx >= this.samples.length) ? 0.0f : this.samples[idx];
            }
            this.template = template;
            this.lastMatch = start;
            // pos moves from the nominal position, not from the chosen start, so search shifts do
            // not add up across frames.
            this.pos += this.hop;
        }
        // drop samples that can no longer be reached by the search
        int drop = pos - this.searchRadius;
        if (drop > this.frameLen && drop <= this.samples.length) {
            this.samples = ArraysKt.copyOfRange(this.samples, drop, this.samples.length);
            this.pos -= drop;
            // lastMatch is rebased along with the buffer and floored at 0, while -1 stays -1 to
            // keep meaning no frame yet.
            this.lastMatch = this.lastMatch < 0 ? this.lastMatch : Math.max(0, this.lastMatch - drop);
        }
    }

    public PitchTracker(float rate) {
        this.rate = rate;
        this.window = new float[0];
        this.samples = new short[0];
        this.accum = new float[0];
        this.template = new float[0];
        this.lastMatch = -1;
    }
}
