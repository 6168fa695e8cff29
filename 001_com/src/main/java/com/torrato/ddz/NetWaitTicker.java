package com.torrato.ddz;

import kotlin.ranges.RangesKt;

/** 房主等远端座位行动时每 4 秒重推一次快照；次数到上限则替该座位判超时。 */
public final class NetWaitTicker implements Runnable {
    /** 排期时的 gen；与当前 gen 不一致即停止。 */
    public final int generation;
    public final MainActivity activity;

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        // gen 不匹配/已停止/非联机/非房主 → 不再续命。
        boolean flowRunning = this.generation == activity.gen && activity.getRunning() && activity.getNetGame() && activity.getNetHostSide();
        if (!(flowRunning)) return;
        GameSession engine = activity.engine;
        if (engine.phase() == Phase.SETTLED) return;
        if (!(activity.isRemoteSeat(engine.currentSeat()))) return;
        // This counts pushes for the current wait and is compared against the cap below.
        activity.setNetWaitN(activity.getNetWaitN() + 1);
        // Retry cap is (timeout + 20) seconds split into 4-second pushes, never below 3. For
        // example, a 30 s timeout gives 50000 / 4000 = 12 attempts (integer division), and 0 s
        // gives 5.
        long maxAttempts = RangesKt.coerceAtLeast(((((long) (activity.effectiveTimeoutSec() + 20)) * ((long) 1000)) / ((long) 4000)), ((long) 3));
        if ((((long) activity.getNetWaitN())) >= maxAttempts) {
            activity.hostForceRemoteTimeout(activity.engine.currentSeat());
            return;
        }
        Logger.INSTANCE.flow((((("联机 | 重推快照：还在等 " + activity.engine.seatLabel(activity.engine.currentSeat())) + "（第 ") + activity.getNetWaitN()) + "/" + maxAttempts) + " 次）");
        activity.netSnap();
        // The ticker reposts itself under netTurn's token, so the next turn's netTurn removes it
        // (an untokened repost ran on beside the next wait's ticker and doubled its count).
        activity.getHandler().postAtTime(this, RoomNet.INSTANCE, android.os.SystemClock.uptimeMillis() + 4000);
    }

    public NetWaitTicker(final int generation, final MainActivity activity) {
        this.generation = generation;
        this.activity = activity;
    }
}
