/*
 * Singleton of millisecond timing constants; as compile-time constants they are inlined into
 * callers, so any change needs those callers recompiled.
 */
package com.torrato.ddz;

/**
 * 计时参数。单位：毫秒。
 */
public final class JBCfg {
    public static final int HEARTBEAT_MS = 3000;
    public static final int HOST_SILENT_MS = 45000;
    public static final int LEAD_MS = 3200;
    public static final int LIMIT_MS = 240000;
    public static final int REPORT_MS = 280;
    public static final JBCfg INSTANCE = new JBCfg();
    private JBCfg() {}
}
