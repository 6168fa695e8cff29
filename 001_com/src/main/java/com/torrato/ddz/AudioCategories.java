/*
 * Holds a fixed two-entry list of audio category names, bgm and voice.
 */
package com.torrato.ddz;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class AudioCategories {
    public static final List<String> CATEGORIES = CollectionsKt.listOf("bgm", "voice");
}
