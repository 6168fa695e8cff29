/*
 * Nested table keyed by SpeakerMode; each inner map gives negative float offsets for other modes.
 * TTS lists BGM, SFX and VOICE, VOICE lists BGM and SFX, SFX lists BGM, and BGM lists none.
 */
package com.torrato.ddz;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class VolumeLevels {
    /**
     * The outer and inner maps are read-only, and looking up a mode missing from an inner map
     * returns null.
     */
    public static final Map LEVELS = MapsKt.mapOf(
        TuplesKt.to(SpeakerMode.TTS, MapsKt.mapOf(
            TuplesKt.to(SpeakerMode.BGM, -18.0f),
            TuplesKt.to(SpeakerMode.SFX, -8.0f),
            TuplesKt.to(SpeakerMode.VOICE, -3.0f)
        )),
        TuplesKt.to(SpeakerMode.VOICE, MapsKt.mapOf(
            TuplesKt.to(SpeakerMode.BGM, -12.0f),
            TuplesKt.to(SpeakerMode.SFX, -4.0f)
        )),
        TuplesKt.to(SpeakerMode.SFX, MapsKt.mapOf(
            TuplesKt.to(SpeakerMode.BGM, -6.0f)
        )),
        TuplesKt.to(SpeakerMode.BGM, MapsKt.emptyMap())
    );
}
