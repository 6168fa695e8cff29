/*
 * Three distinct stateless instances; code can tell them apart only by identity.
 */
package com.torrato.ddz;

public final class ModeOption extends AppHelpersKt {
	public static final ModeOption PRIMARY = new ModeOption();
    public static final ModeOption SECONDARY = new ModeOption();
	public static final ModeOption FALLBACK = new ModeOption();
}
