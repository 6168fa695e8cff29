/*
 * Bundles several unrelated roles in one object: a MediaCodec facade, a reflective instance
 * factory, an extractor chooser, a timed-cue lookup, a tokenizer that skips blank lines, a sink
 * wrapper that re-wraps type-3 tracks, and a single-track sample writer. Every role reuses the
 * three public Object fields and casts them on each access. A method therefore works only when the
 * fields hold that role's objects, set either by the matching constructor or by direct assignment;
 * otherwise the cast throws ClassCastException.
 */
package com.torrato.ddz;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;

/** 多用途适配器：三个字段的含义取决于所用的构造器。 */
public final class CodecAdapter implements reflection.InstanceFactory, extractor.ExtractorSink, codec.DecodedTrack, text.CueTimeline, payload.SectionReader {
    /**
     * Main object of the active role: the codec, allocator, extractor factory, cue list, parked
     * token, downstream sink or current Format.
     */
    public Object delegate;
    /**
     * Holds the pre-21 output buffers, the Type used in error text, the StreamInput, the event
     * times, the queued lines, the per-id wrapper cache, or the open TrackSink.
     */
    public Object state;
    /**
     * Holds the pre-21 input buffers, the Class to instantiate, the chosen extractor, the cue
     * start/end pairs, the BufferedReader, the ParserFactory, or the TimestampShifter.
     */
    public Object source;

    @Override
    public final void flush() {
        ((MediaCodec) this.delegate).flush();
    }

    @Override
    public final ByteBuffer getInputBuffer(int i) {
        // From API 21 the codec returns the buffer by index. Below that, the index selects from
        // the array in source, which must already be set.
        if (MediaUtils.ApiLevels.sdkInt >= 21) {
            return ((MediaCodec) this.delegate).getInputBuffer(i);
        }
        return ((ByteBuffer[]) this.source)[i];
    }

    @Override
    public final ByteBuffer getOutputBuffer(int i) {
        if (MediaUtils.ApiLevels.sdkInt >= 21) {
            return ((MediaCodec) this.delegate).getOutputBuffer(i);
        }
        // Below API 21 the array in state is used instead; dequeueOutputBufferIndex replaces it
        // whenever the codec reports changed output buffers.
        return ((ByteBuffer[]) this.state)[i];
    }

    @Override
    public final MediaFormat getOutputFormat() {
        return ((MediaCodec) this.delegate).getOutputFormat();
    }

    @Override
    public final void queueSecureInputBuffer(int index, crypto.CryptoData cryptoData, long presentationTime, int flags) {
        // The framework CryptoInfo inside cryptoData is passed through as is, with the buffer
        // offset fixed at 0.
        MediaCodec.CryptoInfo cryptoInfo = cryptoData.frameworkInfo;
        ((MediaCodec) this.delegate).queueSecureInputBuffer(index, 0, cryptoInfo, presentationTime, flags);
    }

    public final long getPendingPosition() {
        extractor.StreamInput input = (extractor.StreamInput) this.state;
        // Returns the position reached in the input built by openExtractor, or -1 before any input
        // exists.
        if (input != null) {
            return input.position;
        }
        return -1L;
    }

    @Override
    public final Object construct() {
        try {
            // Any exception from the allocator is rethrown as a RuntimeException naming the Type
            // held in state.
            return ((reflection.Allocator) this.delegate).newInstance((Class) this.source);
        } catch (Exception e) {
            throw new RuntimeException("Unable to invoke no-args constructor for " + ((Type) this.state) + ". Registering an InstanceCreator with Gson for this type may fix this problem.", e);
        }
    }

    @Override
    public final void releaseOutputBuffer(int index, long renderTime) {
        ((MediaCodec) this.delegate).releaseOutputBuffer(index, renderTime);
    }

    @Override
    public final void setVideoScalingMode(int mode) {
        ((MediaCodec) this.delegate).setVideoScalingMode(mode);
    }

    @Override
    public final void release() {
        MediaCodec mediaCodec = (MediaCodec) this.delegate;
        // With the arrays dropped, pre-21 buffer lookups after release fail instead of handing out
        // stale buffers.
        this.source = null;
        this.state = null;
        try {
            // API 30–32 上先 stop 再 release
            int sdk = MediaUtils.ApiLevels.sdkInt;
            if (sdk >= 30 && sdk < 33) {
                mediaCodec.stop();
            }
        } finally {
            // Runs in finally, so the codec is released even when stop throws; that exception
            // still propagates.
            mediaCodec.release();
        }
    }

    @Override
    public final void releaseOutputBuffer(int index, boolean render) {
        ((MediaCodec) this.delegate).releaseOutputBuffer(index, render);
    }

    @Override
    public final void setParameters(Bundle bundle) {
        ((MediaCodec) this.delegate).setParameters(bundle);
    }

    @Override
    public final void setOnFrameRenderedListener(render.FrameRenderedListener listener, Handler handler) {
        codec.FrameListenerBridge bridge = new codec.FrameListenerBridge(this, listener, 1);
        ((MediaCodec) this.delegate).setOnFrameRenderedListener(bridge, handler);
    }

    @Override
    public final int getEventTimeCount() {
        return ((long[]) this.state).length;
    }

    public final String nextToken() throws IOException {
        // hasNextToken parks the token in delegate. It is handed out once and then cleared, so the
        // next call fetches a new one.
        if (!hasNextToken()) {
            throw new NoSuchElementException();
        }
        String token = (String) this.delegate;
        this.delegate = null;
        return token;
    }

    @Override
    public final int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo) {
        int index;
        do {
            // Timeout 0 makes the call return at once. -3 is
            // MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: below API 21 the new array is stored in
            // state, and on every level the loop retries. Callers therefore never get -3, but can
            // still get other negative codes.
            index = ((MediaCodec) this.delegate).dequeueOutputBuffer(bufferInfo, 0L);
            if (index == -3 && MediaUtils.ApiLevels.sdkInt < 21) {
                this.state = ((MediaCodec) this.delegate).getOutputBuffers();
            }
        } while (index == -3);
        return index;
    }

    @Override
    public final int getNextEventTimeIndex(long timeUs) {
        long[] times = (long[]) this.state;
        int index = MediaUtils.ApiLevels.searchCeil(times, timeUs, false);
        // An index equal to the array length means no event time qualifies, and that is reported
        // as -1.
        if (index < times.length) {
            return index;
        }
        return -1;
    }

    @Override
    public final List getCues(long timeUs) {
        ArrayList cues = new ArrayList();
        ArrayList unpositioned = new ArrayList();
        int n = 0;
        // Cue i spans source[2i] inclusive to source[2i+1] exclusive. With source {0, 1000, 500,
        // 2000}, timeUs 800 selects cues 0 and 1, while timeUs 1000 selects only cue 1.
        for (int index = 0; index < ((List) this.delegate).size(); index++) {
            int start = index * 2;
            long[] times = (long[]) this.source;
            if (times[start] <= timeUs && timeUs < times[start + 1]) {
                timing.TimedCue timedCue = (timing.TimedCue) ((List) this.delegate).get(index);
                caption.CaptionCue cue = timedCue.cue;
                // A line of -Float.MAX_VALUE marks a cue with no line set. Such cues are set aside
                // here; the rest are returned unchanged.
                if (cue.line == -3.4028235E38f) {
                    unpositioned.add(timedCue);
                } else {
                    cues.add(cue);
                }
            }
        }
        // 未设行位置的字幕排序后依次放到 -1、-2… 行
        Collections.sort(unpositioned, new sorting.IndexedComparator(9));
        while (n < unpositioned.size()) {
            caption.CaptionCue cue = ((timing.TimedCue) unpositioned.get(n)).cue;
            CharSequence charSequence = cue.text;
            // n = 0 gives line -1, n = 1 gives -2, and so on; every other attribute is copied into
            // the new cue.
            float line = (-1) - n;
            int verticalType = cue.verticalType;
            float shearDegrees = cue.shearDegrees;
            cues.add(new caption.CaptionCue(charSequence, cue.textAlignment, cue.multiRowAlignment, cue.bitmap, line, 1, cue.lineAnchor, cue.position, cue.positionAnchor, cue.textSizeType, cue.textSize, cue.size, cue.bitmapHeight, cue.windowColorSet, cue.windowColor, verticalType, shearDegrees));
            n++;
        }
        return cues;
    }

    @Override
    public final int dequeueInputBufferIndex() {
        return ((MediaCodec) this.delegate).dequeueInputBuffer(0L);
    }

    @Override
    public final void queueInputBuffer(int index, int size, long presentationTime, int flags) {
        ((MediaCodec) this.delegate).queueInputBuffer(index, 0, size, presentationTime, flags);
    }

    @Override
    public final void endTracks() {
        ((extractor.ExtractorSink) this.delegate).endTracks();
    }

    public final void openExtractor(datasource.DataReader dataReader, Uri uri, Map headers, long position, long length, extractor.ExtractorSink output) throws IOException {
        // A new StreamInput is built and stored on every call, so getPendingPosition follows it
        // even when the extractor is reused.
        extractor.StreamInput input = new extractor.StreamInput(dataReader, position, length);
        this.state = input;
        // Once chosen, the extractor is kept: later calls skip sniffing and also skip init, so
        // output is bound on the first successful open only.
        if (((extractor.StreamExtractor) this.source) != null) {
            return;
        }
        extractor.StreamExtractor[] extractors = ((extractor.ExtractorFactory) this.delegate).createExtractors(uri, headers);
        int count = extractors.length;
        collect.CueHolder emptyHolder = collect.CueGroup.EMPTY_HOLDER;
        collect.CollectionsUtil.checkNonnegative(count, "expectedSize");
        collect.ListBuilder failures = new collect.ListBuilder(count);
        if (extractors.length == 1) {
            this.source = extractors[0];
        } else {
            // 逐个试探，取第一个认得该流的解析器
            for (extractor.StreamExtractor candidate : extractors) {
                try {
                    if (candidate.sniff(input)) {
                        this.source = candidate;
                        break;
                    }
                    // A candidate that declines adds its underlying() value to failures; one that
                    // hits end of stream adds nothing.
                    failures.add(candidate.underlying());
                } catch (EOFException e) {
                    // 流提前读完：换下一个
                } finally {
                    // After each attempt, either an extractor has been chosen or the position is
                    // still the start. peekPosition goes back to 0 so the next candidate sniffs
                    // from the start.
                    MediaUtils.Assertions.checkState(((extractor.StreamExtractor) this.source) != null || input.position == position);
                    input.peekPosition = 0;
                }
            }
            // When no candidate matched, every extractor is listed, joined with ", ", and
            // UnreadableStreamException is thrown before init can run.
            if (((extractor.StreamExtractor) this.source) == null) {
                strings.ListJoiner joiner = new strings.ListJoiner(", ");
                Iterator iterator = collect.CollectionsUtil.transform(collect.CueGroup.asList(extractors), new functions.Mapper(3)).iterator();
                StringBuilder sb = new StringBuilder();
                joiner.appendTo(sb, iterator);
                String message = "None of the available extractors (" + sb.toString() + ") could read the stream.";
                uri.getClass();
                collect.EmptyCues failureList = failures.build();
                errors.UnreadableStreamException exception = new errors.UnreadableStreamException(message, null, false, 1);
                collect.CueGroup.seal(failureList);
                throw exception;
            }
        }
        ((extractor.StreamExtractor) this.source).init(output);
    }

    @Override
    public final void seekMap(extractor.SeekIndex seekIndex) {
        ((extractor.ExtractorSink) this.delegate).seekMap(seekIndex);
    }

    @Override
    public final long getEventTime(int index) {
        MediaUtils.Assertions.checkArgument(index >= 0);
        long[] times = (long[]) this.state;
        MediaUtils.Assertions.checkArgument(index < times.length);
        return times[index];
    }

    @Override
    public final boolean registerBufferListener(codec.BufferListener listener) {
        return false;
    }

    @Override
    public final void init(MediaUtils.TimestampShifter shifter, extractor.ExtractorSink output, payload.TrackIdGenerator idGenerator) {
        // prepare and nextId must run before trackId is read. The type-5 sink goes into state and
        // receives the Format from delegate at once, and the shifter is kept for consume.
        this.source = shifter;
        idGenerator.prepare();
        idGenerator.nextId();
        extractor.TrackSink trackSink = output.track(idGenerator.trackId, 5);
        this.state = trackSink;
        trackSink.format((TrackTypes.Format) this.delegate);
    }

    public final boolean hasNextToken() throws IOException {
        String line;
        // Supply order is the parked token, then queued lines from state untrimmed, then reader
        // lines trimmed with blank ones skipped. For example, reader lines "  ", "", " ab " yield
        // just "ab".
        if (((String) this.delegate) != null) {
            return true;
        }
        Queue queue = (Queue) this.state;
        if (!queue.isEmpty()) {
            this.delegate = (String) queue.poll();
            return true;
        }
        while (true) {
            String rawLine = ((BufferedReader) this.source).readLine();
            // Assigned before the null check, so at end of stream delegate ends up null and no
            // stale token survives.
            this.delegate = rawLine;
            if (rawLine == null) {
                return false;
            }
            line = rawLine.trim();
            this.delegate = line;
            if (!line.isEmpty()) {
                return true;
            }
        }
    }

    @Override
    public final extractor.TrackSink track(int id, int type) {
        extractor.ExtractorSink output = (extractor.ExtractorSink) this.delegate;
        if (type != 3) {
            return output.track(id, type);
        }
        // 类型 3 的轨道包一层转码输出，按 id 缓存
        SparseArray sparseArray = (SparseArray) this.state;
        // Wrappers are cached per id, so repeat calls reuse one wrapper rather than opening a
        // second downstream track.
        text.TranscodingTrackSink existing = (text.TranscodingTrackSink) sparseArray.get(id);
        if (existing != null) {
            return existing;
        }
        text.TranscodingTrackSink created = new text.TranscodingTrackSink(output.track(id, type), (text.ParserFactory) this.source);
        sparseArray.put(id, created);
        return created;
    }

    @Override
    public final void consume(MediaUtils.ByteReader reader) {
        // Requires init to have run, since the shifter comes from there.
        MediaUtils.Assertions.checkNotNull((MediaUtils.TimestampShifter) this.source);
        int sdk = MediaUtils.ApiLevels.sdkInt;
        MediaUtils.TimestampShifter shifter = (MediaUtils.TimestampShifter) this.source;
        long timestamp;
        synchronized (shifter) {
            long lastRaw = shifter.lastRawTimestamp;
            // With a recorded raw timestamp, the sample time is raw plus offset, e.g. 1000 + 500 =
            // 1500; otherwise the first-sample timestamp is used. The lock reads both fields
            // together.
            if (lastRaw != -9223372036854775807L) {
                timestamp = lastRaw + shifter.offset;
            } else {
                timestamp = shifter.firstSampleTimestamp();
            }
        }
        long offset = ((MediaUtils.TimestampShifter) this.source).getOffset();
        // If either value equals -9223372036854775807, nothing is written and the reader is left
        // unread.
        if (timestamp == -9223372036854775807L || offset == -9223372036854775807L) {
            return;
        }
        // A new Format is built and sent only when the offset has changed; keeping it in delegate
        // makes the next comparison use it.
        if (offset != ((TrackTypes.Format) this.delegate).subsampleOffset) {
            TrackTypes.FormatBuilder builder = ((TrackTypes.Format) this.delegate).buildUpon();
            builder.subsampleOffset = offset;
            TrackTypes.Format format = new TrackTypes.Format(builder);
            this.delegate = format;
            ((extractor.TrackSink) this.state).format(format);
        }
        // All remaining bytes form one sample at the computed time, with flags 1 and offset 0.
        int bytes = reader.bytesLeft();
        ((extractor.TrackSink) this.state).sampleData(bytes, reader);
        ((extractor.TrackSink) this.state).sampleMetadata(timestamp, 1, bytes, 0, null);
    }

    @Override
    public final void setOutputSurface(Surface surface) {
        ((MediaCodec) this.delegate).setOutputSurface(surface);
    }

    /**
     * Leaves all fields null; the codec and allocator roles rely on the public fields being
     * assigned directly.
     */
    public CodecAdapter() {
    }

    public CodecAdapter(String mimeType) {
        TrackTypes.FormatBuilder builder = new TrackTypes.FormatBuilder();
        builder.mimeType = TrackTypes.TrackTypeMapper.normalize(mimeType);
        this.delegate = new TrackTypes.Format(builder);
    }

    public CodecAdapter(ArrayDeque extraLines, BufferedReader reader) {
        this.state = extraLines;
        this.source = reader;
    }

    public CodecAdapter(extractor.ExtractorSink output, text.ParserFactory parserFactory) {
        this.delegate = output;
        this.source = parserFactory;
        // Starts an empty cache of wrapped type-3 sinks, keyed by track id.
        this.state = new SparseArray<>();
    }
}
