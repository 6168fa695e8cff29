/*
 * Singleton that forwards each bid or play timeout query to a TimeoutApi, fetched again on every
 * call through CacheStore.runWithRecovery with a label and RequestKeys.timeoutApiProvider.
 */
package com.torrato.ddz;

/** 出牌/叫分超时的处理。 */
public final class TimeoutPolicy {

    public static final TimeoutPolicy INSTANCE = new TimeoutPolicy();

    private final TimeoutApi getApi() {
        return (TimeoutApi) CacheStore.runWithRecovery("超时策略", RequestKeys.timeoutApiProvider);
    }

    private TimeoutPolicy() {}

    public final TimeoutAct play(boolean mustPlay, boolean leaderMode, boolean turnIdx, boolean playerLength) {
        return getApi().play(mustPlay, leaderMode, turnIdx, playerLength);
    }

    public final TimeoutAct bid(boolean calledStrong, boolean autoOn) {
        return getApi().bid(calledStrong, autoOn);
    }
}
