/*
 * Keeps one shared list that starts empty; it is volatile, so a reassignment made on one thread is
 * seen by others.
 */
package com.torrato.ddz;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class CachedList {
    public static volatile List list = CollectionsKt.emptyList();
}
