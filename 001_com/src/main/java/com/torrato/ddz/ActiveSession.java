/*
 * Holds a callback and a volatile running flag for one session.
 */
package com.torrato.ddz;

import kotlin.jvm.functions.Function2;

public final class ActiveSession {
        public Function2 callback;
        public volatile boolean running;
}
