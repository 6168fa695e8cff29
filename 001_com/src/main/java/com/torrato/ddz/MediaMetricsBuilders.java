/*
 * Static one-call helpers around Android platform builders: they create TrackChangeEvent and
 * NetworkEvent builders, set individual track-change fields, ask a NetworkRequest builder to
 * include networks of other uids, and set the user-action requirement on install session
 * parameters. Only the two factory methods return anything, so callers keep the builder, fill it
 * through these helpers and build it themselves. These classes and setters were added in API 31,
 * so callers must run on that level or later.
 */
package com.torrato.ddz;

import android.content.pm.PackageInstaller;
import android.media.metrics.NetworkEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.NetworkRequest;

public abstract class MediaMetricsBuilders {
    public static void withOtherUidNetworks(NetworkRequest.Builder builder) {
        builder.setIncludeOtherUidNetworks(true);
    }

    /**
     * n is the track type that the TrackChangeEvent.Builder constructor requires.
     */
    public static TrackChangeEvent.Builder newTrackChangeBuilder(int n) {
        return new TrackChangeEvent.Builder(n);
    }

    public static void withUserActionNotRequired(PackageInstaller.SessionParams sessionParams) {
        // 2 is PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED.
        sessionParams.setRequireUserAction(2);
    }

    public static void withTrackStateActive(TrackChangeEvent.Builder builder) {
        // 1 is TrackChangeEvent.TRACK_STATE_ON.
        builder.setTrackState(1);
    }

    public static void withTrackStateInactive(TrackChangeEvent.Builder builder) {
        // 0 is TrackChangeEvent.TRACK_STATE_OFF.
        builder.setTrackState(0);
    }

    public static void withBitrate(TrackChangeEvent.Builder builder, int n) {
        builder.setBitrate(n);
    }

    public static void withChannelCount(TrackChangeEvent.Builder builder, int n) {
        builder.setChannelCount(n);
    }

    public static void withCodecName(TrackChangeEvent.Builder builder, String string) {
        builder.setCodecName(string);
    }

    public static void withContainerMimeType(TrackChangeEvent.Builder builder, String string) {
        builder.setContainerMimeType(string);
    }

    public static void withHeight(TrackChangeEvent.Builder builder, int n) {
        builder.setHeight(n);
    }

    public static void withLanguageRegion(TrackChangeEvent.Builder builder, String string) {
        builder.setLanguageRegion(string);
    }

    public static void withSampleMimeType(TrackChangeEvent.Builder builder, String string) {
        builder.setSampleMimeType(string);
    }

    public static void withTrackChangeReason(TrackChangeEvent.Builder builder, int n) {
        builder.setTrackChangeReason(n);
    }

    public static void withVideoFrameRate(TrackChangeEvent.Builder builder, float f) {
        builder.setVideoFrameRate(f);
    }

    public static void withWidth(TrackChangeEvent.Builder builder, int n) {
        builder.setWidth(n);
    }

    public static NetworkEvent.Builder newNetworkEventBuilder() {
        return new NetworkEvent.Builder();
    }

}
