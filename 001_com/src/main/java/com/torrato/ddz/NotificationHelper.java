/*
 * Static wrappers that create notification channels and builders and adjust channel settings. They
 * also register broadcast receivers with an export flag, build vibration waveforms, mark an
 * install session as user-initiated and load dex code from a buffer. The fixed channel ids are
 * install_go, install_result, ddz-online and syscap, and the music channel takes a caller-chosen
 * id. A builder's channel id must match a created channel for its notification to appear.
 */
package com.torrato.ddz;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.VibrationEffect;
import android.widget.EditText;

import dalvik.system.InMemoryDexClassLoader;

import java.nio.ByteBuffer;

public abstract class NotificationHelper {
    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void noopOne() {}

    public static void noopTwo() {}

    /**
     * A null sound with null attributes makes the channel silent.
     */
    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /**
     * 8 is View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, so this field and anything under it
     * are left out of autofill.
     */
    public static void setAutofillExcluded(EditText editText) {
        editText.setImportantForAutofill(8);
    }

    /**
     * Must match the id that installGoChannel creates.
     */
    public static void setInstallChannel(Notification.Builder builder) {
        builder.setChannelId("install_go");
    }

    /**
     * 4 is PackageManager.INSTALL_REASON_USER.
     */
    public static void setUserInstallReason(PackageInstaller.SessionParams params) {
        params.setInstallReason(4);
    }

    /**
     * Defines classes from the dex bytes in buffer, asking parent first, as in the standard
     * ClassLoader delegation model.
     */
    public static InMemoryDexClassLoader createInMemoryLoader(ByteBuffer buffer, ClassLoader parent) {
        return new InMemoryDexClassLoader(buffer, parent);
    }

    /**
     * A repeat index of -1 plays the waveform once with no looping.
     */
    public static VibrationEffect createVibration(long[] waveform) {
        return VibrationEffect.createWaveform(waveform, -1);
    }

    /**
     * Importance 2 is IMPORTANCE_LOW, which makes no sound. The user-visible name means background
     * music.
     */
    public static NotificationChannel createMusicChannel(String id) {
        return new NotificationChannel(id, "背景音乐", 2);
    }

    public static VibrationEffect createAmplitudeVibration(long[] timings, int[] amplitudes) {
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }

    public static Notification.Builder createBuilder(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }

    /**
     * Flag 4 is Context.RECEIVER_NOT_EXPORTED, so other apps cannot send broadcasts to this
     * receiver.
     */
    public static void registerPrivateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, 4);
    }

    /**
     * User-facing text for the channel that keeps the app online in the background.
     */
    public static void setBackgroundDescription(NotificationChannel channel) {
        channel.setDescription("让软件在后台也能收到房间消息和好友申请");
    }

    public static void setBgmChannelDescription(NotificationChannel channel) {
        channel.setDescription("房间里正在播的背景音乐，可以在这里控制上一首、暂停和下一首");
    }

    public static void setDownloadDescription(NotificationChannel channel) {
        channel.setDescription("新版本下载好了，从这里点一下继续安装");
    }

    public static void setUpdateDescription(NotificationChannel channel) {
        channel.setDescription("新版本没装上时说一声，点一下能回到软件");
    }

    /**
     * Flag 2 is Context.RECEIVER_EXPORTED, which, unlike registerPrivateReceiver, lets other apps
     * send to this receiver.
     */
    public static void registerActivityReceiver(Activity activity, ViewIntentReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, 2);
    }

    /**
     * Importance 4 is IMPORTANCE_HIGH, which can show as a heads-up notification; installGoChannel
     * uses the same level.
     */
    public static NotificationChannel installResultChannel() {
        return new NotificationChannel("install_result", "更新结果", 4);
    }

    public static Notification.Builder installResultBuilder(Context context) {
        return new Notification.Builder(context, "install_result");
    }

    public static Notification.Builder onlineStatusBuilder(Context context) {
        return new Notification.Builder(context, "ddz-online");
    }

    public static NotificationChannel onlineStatusChannel() {
        return new NotificationChannel("ddz-online", "后台保持在线", 2);
    }

    public static NotificationChannel installGoChannel() {
        return new NotificationChannel("install_go", "继续安装", 4);
    }

    public static NotificationChannel systemAudioChannel() {
        return new NotificationChannel("syscap", "系统声音共享", 2);
    }

    public static Notification.Builder systemAudioBuilder(Context context) {
        return new Notification.Builder(context, "syscap");
    }
}
