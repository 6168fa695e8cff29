package com.torrato.ddz;

import java.security.MessageDigest;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * R8's outlined runtime helpers. report/record/ackDuplicate/Catching are the failure value of a
 * lowered runCatching (kotlin.Result's Failure, which Outcome/ResultUtils callers test for);
 * launchNamed is kotlin.concurrent.thread, CoroutineLauncher.launch is kotlinx' launch with its
 * defaults, checksumOf the P2P music manifest's segment hash.
 */
public final class ErrorReporter {
    private ErrorReporter() {}

    /** The failure value of a caught throwable (what runCatching keeps). */
    public static Object report(Throwable t) {
        return ResultKt.createFailure(t);
    }

    public static Object record(Throwable t) {
        return ResultKt.createFailure(t);
    }

    public static Object ackDuplicate(Throwable t) {
        return ResultKt.createFailure(t);
    }

    public static final class Catching {
        private Catching() {}

        public static Object wrap(Throwable t) {
            return ResultKt.createFailure(t);
        }

        public static Object report(Throwable t) {
            return ResultKt.createFailure(t);
        }
    }

    /**
     * kotlin.concurrent.thread(isDaemon = true, name = name, block = block), started at once. The
     * mask is the `$default` mask of that call (21: start, class loader and priority defaulted).
     */
    public static Thread launchNamed(String name, Function0<?> block, int mask) {
        return ThreadsKt.thread(true, true, null, name, -1, () -> {
            block.invoke();
            return Unit.INSTANCE;
        });
    }

    /** The manifest's 16-character segment hash: the first 16 hex digits of the SHA-256. */
    public static String checksumOf(byte[] bytes) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder sb = new StringBuilder(16);
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i] & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static final class CoroutineLauncher {
        private CoroutineLauncher() {}

        /** launch(scope, context, start, block) with null meaning the default (mask 3: context and start). */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static Job launch(CoroutineScope scope, CoroutineContext context, CoroutineStart start,
                                 Function2 block, int mask) {
            return BuildersKt.launch(scope,
                    context != null ? context : EmptyCoroutineContext.INSTANCE,
                    start != null ? start : CoroutineStart.DEFAULT,
                    block);
        }
    }
}
