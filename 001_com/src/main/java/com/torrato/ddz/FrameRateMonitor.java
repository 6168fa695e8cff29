/*
 * Measures frame pacing from Choreographer callbacks and periodically logs frame-time and memory
 * figures. Each doFrame puts the gap since the previous frame into a 41-bin millisecond histogram
 * kept in AccessibilityHelper static fields, then reposts itself so it runs again on the next
 * frame. Once the window holds at least 240 frames and 5 s have passed since the last report, it
 * logs the median, mean, jank share and slowest bin, then memory use, peak and thread count, and
 * clears the window. While AccessibilityHelper.paused is set it returns before reposting, so the
 * loop stops until it is posted again.
 */
package com.torrato.ddz;

import android.view.Choreographer;

import java.io.File;
import java.util.Arrays;

public final class FrameRateMonitor implements Choreographer.FrameCallback {
    @Override
    public final void doFrame(long l) {
        if (AccessibilityHelper.paused) return;
        long last = AccessibilityHelper.lastFrameNanos;
        AccessibilityHelper.lastFrameNanos = l;
        long sum2 = 0L;
        int[] bins = AccessibilityHelper.histogram;
        // A lastFrameNanos of 0 means there is no previous frame, so the first callback after a
        // restart only stores its timestamp.
        if (last != 0L) {
            long elapsedMs = (l - last) / 1000000L;
            // Gaps are truncated to whole ms and capped: a 16.6 ms gap lands in bin 16, and a 55
            // ms gap shares bin 40 with every gap of 40 ms or more.
            bins[elapsedMs >= 40L ? 40 : (int) elapsedMs]++;
            AccessibilityHelper.framesInWindow++;
            AccessibilityHelper.totalFrames += 1L;
        }
        // Both limits must hold, so a report needs at least 240 frames and at least 5 s since the
        // previous report.
        if (AccessibilityHelper.framesInWindow >= 240 && l - AccessibilityHelper.lastReportNanos >= 5000000000L) {
            AccessibilityHelper.lastReportNanos = l;
            int frames = 0;
            int jank = 0;
            int max = 0;
            for (int i = 0; i < 41; ++i) {
                int count = bins[i];
                if (count == 0) continue;
                frames += count;
                sum2 = (long) i * count + sum2;
                // Frames in bin 17 or higher, which are longer than one 60 Hz interval, count as
                // jank.
                if (i >= 17) {
                    jank += count;
                }
                if (i <= max) continue;
                max = i;
            }
            // If the bins hold fewer than 120 frames, the window is cleared without a log line.
            if (frames >= 120) {
                int p50 = 0;
                int cum = 0;
                for (int j = 0; j < 41; ++j) {
                    int v = bins[j];
                    cum += v;
                    // The median is the first bin where the running count reaches half: with 300
                    // frames, the loop stops once cum reaches 150.
                    if (cum * 2 < frames) continue;
                    p50 = j;
                    break;
                }
                double avg = (double) sum2 / (double) frames;
                // Jank is kept in per mille so it can be printed with one decimal: 12 of 300 gives
                // 40, shown as "4.0%".
                int jankPermille = jank * 1000 / frames;
                Logger logger = Logger.INSTANCE;
                Object median = p50 >= 40 ? "≥40" : Integer.valueOf(p50);
                // The mean is printed with one decimal by truncation: an average of 16.87 becomes
                // 168, shown as "16.8".
                int percent = (int) (avg * 10);
                String avgText = percent / 10 + "." + percent % 10;
                int jankWhole = jankPermille / 10;
                int jankFraction = jankPermille % 10;
                Object slowest = max < 40 ? Integer.valueOf(max) : "≥40";
                long totalFrames = AccessibilityHelper.totalFrames;
                StringBuilder stringBuilder = new StringBuilder("流畅 | 中位 ");
                stringBuilder.append(median);
                stringBuilder.append("ms 平均 ");
                stringBuilder.append(avgText);
                stringBuilder.append("ms 掉帧 ");
                LogText.Pairs.appendIntPair(stringBuilder, jank, "/", frames, "（");
                LogText.Pairs.appendIntPair(stringBuilder, jankWhole, ".", jankFraction, "%） 最慢 ");
                logger.flow(stringBuilder.append(slowest).append("ms 累计 ").append(totalFrames).append(" 帧").toString());
                Runtime runtime = Runtime.getRuntime();
                // Heap figures are whole MB, rounded down; the peak only grows and is updated only
                // when a report is written.
                int usedMb = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1048576L);
                int maxMb = (int) (runtime.maxMemory() / 1048576L);
                if (usedMb > AccessibilityHelper.peakMemoryMb) {
                    AccessibilityHelper.peakMemoryMb = usedMb;
                }
                int threads = -1;
                try {
                    // Each entry under /proc/self/task is one thread of this process; if the
                    // directory can't be listed, the thread count is logged as -1.
                    String[] tasks = new File("/proc/self/task").list();
                    if (tasks != null) {
                        threads = tasks.length;
                    }
                } catch (Throwable throwable) {
                    // thread count stays unknown (-1)
                }
                Logger.INSTANCE.flow(LogText.Pairs.startIntPair("内存 | 已用 ", usedMb, "M 峰值 ",
                        AccessibilityHelper.peakMemoryMb, "M / 上限 ").append(maxMb).append("M | 线程 ").append(threads)
                        .toString());
                Arrays.fill(bins, 0);
                AccessibilityHelper.framesInWindow = 0;
            } else {
                Arrays.fill(bins, 0);
                AccessibilityHelper.framesInWindow = 0;
            }
        }
        Choreographer.getInstance().postFrameCallback(this);
    }
}
