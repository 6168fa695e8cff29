/*
 * Static wrappers, each around a single Android API call: audio playback capture setup, foreground
 * service start, codec performance points, navigation bar contrast and a trace counter. Each takes
 * its target as a parameter and keeps no state.
 */
package com.torrato.ddz;

import android.app.Notification;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.MediaCodecInfo;
import android.media.projection.MediaProjection;
import android.os.Trace;
import android.view.Window;

public abstract class MediaHelper {
    public static void noopThree() {}

    public static void noopFour() {}

    /**
     * Turns off the contrast scrim the system may draw behind the navigation bar in this window.
     */
    public static void disableNavBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    /**
     * Starts a capture configuration bound to the given MediaProjection; the add and with methods
     * below attach usages to it.
     */
    public static AudioPlaybackCaptureConfiguration.Builder createCaptureBuilder(MediaProjection projection) {
        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }

    /**
     * Usage 1 is AudioAttributes.USAGE_MEDIA. addGameUsage uses 14 (USAGE_GAME) and
     * addUnknownUsage uses 0 (USAGE_UNKNOWN).
     */
    public static void addMediaUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        builder.addMatchingUsage(1);
    }

    public static void addGameUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        builder.addMatchingUsage(14);
    }

    public static void addUnknownUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        builder.addMatchingUsage(0);
    }

    /**
     * Uses notification id 3041 with service type 1, FOREGROUND_SERVICE_TYPE_DATA_SYNC.
     * startForegroundWithType keeps the same id but lets the caller choose the type.
     */
    public static void startForegroundDefault(KeepAlive ka, Notification notification) {
        ka.startForeground(3041, notification, 1);
    }

    public static void startForegroundWithType(KeepAlive ka, Notification notification, int type) {
        ka.startForeground(3041, notification, type);
    }

    /**
     * Notification id 2101 with type 32, FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION.
     */
    public static void startSysCapForeground(SysCapSvc svc, Notification notification) {
        svc.startForeground(2101, notification, 32);
    }

    /**
     * 1280 by 720 pixels at 60 frames per second.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint create720pPoint() {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int framerate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, framerate);
    }

    /**
     * Same usages as the add methods above, but these return the builder so calls can be chained.
     */
    public static AudioPlaybackCaptureConfiguration.Builder withMediaUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        return builder.addMatchingUsage(1);
    }

    public static AudioPlaybackCaptureConfiguration.Builder withGameUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        return builder.addMatchingUsage(14);
    }

    public static AudioPlaybackCaptureConfiguration.Builder withUnknownUsage(AudioPlaybackCaptureConfiguration.Builder builder) {
        return builder.addMatchingUsage(0);
    }

    /**
     * Publishes value under the counter name RenderWindow in system traces.
     */
    public static void traceRenderWindow(long value) {
        Trace.setCounter("RenderWindow", value);
    }
}
