/*
 * A Runnable with three behaviors selected by mode, all working on one shared RtcClient and
 * rescheduling themselves. Mode 0 is a periodic idle guard: while gain is applied and the client
 * has no rid, it switches an audio mode stuck at 3 back to normal and reposts every
 * connectTimeoutMs. Mode 1 polls every 120 ms after leaving a room and restores audio once enough
 * time and silence have passed, or drops the pending restore if a room is joined again. Any other
 * mode waits until activeWindowMs has passed since idleSinceMillis and then unmutes the
 * microphone.
 */
package com.torrato.ddz;

import android.media.AudioManager;
import android.os.SystemClock;

import kotlin.Unit;
import kotlin.ranges.RangesKt;

public final class VoiceMonitorTask implements Runnable {
    public final int mode;
    public final RtcClient session;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                RtcClient session = this.session;
                if (session.gainApplied) {
                    Throwable ef = null;
                    try {
                        // The guard only acts outside a room and before routeReleaseDeadline. Each
                        // hand-back pushes that deadline 30 s ahead, so the guard stays armed
                        // while the mode keeps getting switched back and lapses 30 s after the
                        // last hand-back.
                        if (session.getCurrentRid().length() <= 0 && SystemClock.uptimeMillis() <= session.routeReleaseDeadline) {
                            AudioManager am = null;
                            Object systemService = session.getContext().getSystemService("audio");
                            if (systemService instanceof AudioManager) {
                                am = (AudioManager) systemService;
                            }
                            if (am != null) {
                                // Still in communication mode while outside any room
                                if (am.getMode() == 3) {
                                    // Each step has its own try block, so a failure clearing the
                                    // device or turning off the speaker still lets the mode reset
                                    // below run.
                                    try {
                                        am.clearCommunicationDevice();
                                        Unit unit = Unit.INSTANCE;
                                    } catch (Throwable throwable) {
                                        ErrorReporter.Catching.wrap(throwable);
                                    }
                                    try {
                                        if (am.isSpeakerphoneOn()) {
                                            am.setSpeakerphoneOn(false);
                                        }
                                        Unit unit = Unit.INSTANCE;
                                    } catch (Throwable throwable) {
                                        ErrorReporter.Catching.wrap(throwable);
                                    }
                                    // 0 is AudioManager.MODE_NORMAL.
                                    am.setMode(0);
                                    session.routeReleaseDeadline = SystemClock.uptimeMillis() + 30000L;
                                    // released limits the log to one line per stuck episode. It is
                                    // cleared whenever the mode is not 3 or the guard's conditions
                                    // fail, so the next episode logs again.
                                    if (!session.released) {
                                        session.released = true;
                                        Logger.INSTANCE.flow("实时语音 | 不在房间却卡在通话档 → 已交还给正常模式（读屏/音乐恢复宽频）｜输出正在重选（此刻读数＝"
                                                + RtcClient.getAudioRouteName(am)
                                                + "，拨回正常后系统会重新选路）");
                                    }
                                } else {
                                    session.released = false;
                                }
                            }
                        } else {
                            session.released = false;
                        }
                    } catch (Throwable throwable) {
                        ef = throwable;
                    }
                    if (ef != null) {
                        session.log("实时语音 | 空闲看守失效（不影响出声）：" + ef);
                    }
                }
                // gainApplied is read again after the work, so the loop ends as soon as gain is no
                // longer applied.
                if (this.session.gainApplied) {
                    RtcClient voiceChatManager = this.session;
                    voiceChatManager.eventHandler.postDelayed(this, voiceChatManager.connectTimeoutMs);
                }
                return;
            }
            case 1: {
                // A null quietWindowState means no restore is pending, and the task ends without
                // reposting.
                AudioChannelState channel = this.session.quietWindowState;
                if (channel != null) {
                    long now = SystemClock.uptimeMillis();
                    AudioTrackManager t2 = Haptics.feedback;
                    boolean speakerLost = t2 != null ? t2.isUnavailable() : false;
                    // 0 = keep waiting, 1 = hand the audio path back, 2 = back in a room
                    int action = 0;
                    // Being back in a room is checked first and overrides both the unavailable
                    // check and the timers.
                    if (this.session.getCurrentRid().length() > 0 || this.session.room != null || !this.session.connections.isEmpty()) {
                        action = 2;
                    } else if (speakerLost) {
                        // While Haptics.feedback reports unavailable, the quiet start is reset, so
                        // the 600 ms quiet count starts over once it is available again.
                        channel.endNanos = 0L;
                    } else {
                        if (channel.endNanos <= 0L) {
                            channel.endNanos = now;
                        }
                        // Two limits must both be met: 1500 ms since startNanos and 600 ms of
                        // quiet. Example: start 1000, quiet since 1100; at now = 2500 both hold
                        // (1500 and 1400), so the restore begins.
                        if (RangesKt.coerceAtLeast(now - channel.startNanos, 0L) >= 1500L) {
                            long quietSince = channel.endNanos;
                            if ((quietSince <= 0L ? 0L : RangesKt.coerceAtLeast(now - quietSince, 0L)) >= 600L) {
                                action = 1;
                            }
                        }
                    }
                    if (action != 1) {
                        if (action != 2) {
                            // Action 0 keeps waiting; action 2 clears the state and stops polling.
                            this.session.delayHandler.postDelayed(this, 120L);
                        } else {
                            RtcClient voiceChatManager = this.session;
                            voiceChatManager.quietWindowState = null;
                            voiceChatManager.log("实时语音 | 音频通路不交还了：人又进房间了（省掉一次来回切）");
                        }
                    } else {
                        RtcClient voiceChatManager = this.session;
                        // The state is cleared before restoring, so any later run of this task
                        // finds null and stops.
                        voiceChatManager.quietWindowState = null;
                        long quietSince = channel.endNanos;
                        long quietMs = quietSince <= 0L ? 0L : RangesKt.coerceAtLeast(now - quietSince, 0L);
                        long leftMs = RangesKt.coerceAtLeast(now - channel.startNanos, 0L);
                        voiceChatManager.log(new StringBuilder("实时语音 | 已经安静 ").append(quietMs).append("ms、退房 ")
                                .append(leftMs)
                                .append("ms，现在交还音频通路（没有声音在放，不打断读屏）")
                                .toString());
                        this.session.restoreAudio();
                        RtcClient voiceChatManager2 = this.session;
                        // After the restore, a LiveVoiceTask with mode 4 is posted on the main
                        // handler 420 ms later.
                        voiceChatManager2.mainHandler.postDelayed(new LiveVoiceTask(voiceChatManager2, 4), 420L);
                    }
                }
                return;
            }
            default: {
                // idleSinceMillis is read again on every run, so if it moves forward the wait
                // grows. Example: window 3000 ms, idle 1200 ms, so the next check comes 2000 ms
                // later, including a 200 ms margin.
                long idle = SystemClock.uptimeMillis() - this.session.idleSinceMillis;
                RtcClient voiceChatManager = this.session;
                long activeWindowMs = voiceChatManager.activeWindowMs;
                if (idle < activeWindowMs) {
                    voiceChatManager.delayHandler2.postDelayed(this, activeWindowMs - idle + 200L);
                } else {
                    // Once the window has fully passed, the scheduled flag is cleared and the
                    // microphone is unmuted.
                    voiceChatManager.bluetoothCheckScheduled = false;
                    this.session.setMicMuted(false);
                }
                return;
            }
        }
    }

    public VoiceMonitorTask(RtcClient voiceChatManager, int n) {
        this.mode = n;
        this.session = voiceChatManager;
    }
}
