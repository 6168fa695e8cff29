/*
 * Each run handles one kind and then reposts itself on the owner's main handler, so a single
 * instance keeps recurring. Kind 0 is the exception: it stops once its pending item is sent or
 * when nothing is pending. Kind 1 repeats every cacheTtlMs, kind 2 every 30000 ms, and the checks
 * every timeoutCheckTime.
 */
package com.torrato.ddz;

import android.os.SystemClock;

/** 按 kind 分派的定时任务：0 派发延后的播报，1 周期预热，2 每 30 秒起一次后台任务，其余为看门狗巡检。 */
public final class WatchdogTask implements Runnable {
    public final int kind;
    public final AudioTrackManager owner;

    @Override
    public final void run() {
        switch (kind) {
            case 0: { // 未到时刻则 40ms 后再查；到时取出并派发
                PlaybackListener audioConfig = owner.audioConfig;
                // When nothing is pending in audioConfig there is no repost, so this poll ends
                // until it is scheduled again.
                if (audioConfig == null) break;
                if (SystemClock.uptimeMillis() < owner.lastEventMs) {
                    owner.mainHandler.postDelayed(this, 40L);
                } else {
                    // audioConfig is cleared before enqueueing, so a later run finds null and
                    // stops instead of sending the same item twice.
                    owner.audioConfig = null;
                    AudioTrackManager.enqueueBroadcast(owner, audioConfig.items, audioConfig.clear, audioConfig.force, audioConfig.onBegin, null, 16);
                }
                break;
            }
            case 1: 
            // 预热后按 cacheTtlMs 重新排期
                AudioTrackManager.speakWarmup(owner, false);
                owner.mainHandler.postDelayed(this, owner.cacheTtlMs);
                break;
            case 2: 
            // 任务在后台线程执行，每 30 秒重排一次
            {
                // Each run starts a new thread. The repost does not wait for it, so a slow job can
                // overlap the next one.
                new Thread(new MultiTaskRunnable(24, this, owner)).start();
                owner.mainHandler.postDelayed(this, 30000L);
                break;
            }
            default: {
                final AudioTrackManager ownerRef = owner;
                long now = SystemClock.uptimeMillis();
                try {
                    AudioTrackManager.checkEngineStall(ownerRef, now);
                    AudioTrackManager.checkEngine(ownerRef, now);
                    // 逐声道检查是否卡住
                    for (Lane ch : (Lane[]) ownerRef.channelList.getValue()) {
                        AudioTrackManager.checkChannelStall(ownerRef, ch, now);
                    }
                } catch (Throwable t) {
                    // 本趟巡检抛了异常：记一笔，下一趟照常排期。
                    try {
                        Logger.INSTANCE.error(("看门狗 | 巡这一趟抛了 " + t.getClass().getSimpleName() + "：" + t.getMessage()) + "（下一趟照常）");
                    } catch (Throwable logError) {
                        // If logging itself throws, the next check is still posted before
                        // rethrowing, so one bad run never ends the watchdog cycle.
                        ownerRef.mainHandler.postDelayed(this, ownerRef.timeoutCheckTime);
                        throw logError;
                    }
                }
                ownerRef.mainHandler.postDelayed(this, ownerRef.timeoutCheckTime);
                break;
            }
        }
    }

    public WatchdogTask(final int kind, final AudioTrackManager owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
