/*
 * Process-wide settings kept in volatile statics. pendingList starts as Kotlin's immutable empty
 * list, so assign a new list rather than adding to it.
 */
package com.torrato.ddz;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class AppConfig {
        public static volatile boolean debugEnabled;
        public static volatile String label = "";
        public static volatile int maxLevel = 100;
        public static volatile List pendingList = CollectionsKt.emptyList();
}
