/*
 * Static entry points that keep shared state for a foreground service and act for the app:
 * starting, updating and stopping the service, switching voice mode and the volume keys, checking
 * and requesting notification and battery-optimization status, and posting alert notifications.
 * The volatile fields are written here and read by BraletraService, while update and voice reach
 * the running service directly through BraletraService.running. A pending stop press is handed
 * over through stopMacroPressed one press at a time. Work that touches the activity's window or
 * starts a screen is posted to the UI thread.
 */
package com.braletra.mobile.bg;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static bridge for the foreground service, volume keys, battery settings and alerts.
 */
public final class BraletraBackground {

    static final String TAG = "BraletraBackground";
    static final String ALERT_CHANNEL = "braletra_alerts";
    /**
     * Fixed notification id, so each new alert replaces the previous one instead of stacking.
     */
    static final int ALERT_ID = 7102;

    // Read by BraletraService.
    static volatile String title = "Braletra Mobile";
    static volatile String text = "";
    static volatile String stopLabel = "Stop macro";
    static volatile String channelName = "Braletra running";
    static volatile boolean active;
    static volatile boolean voice;
    static volatile boolean macro;

    // Sentinel meaning no volume control stream has been saved.
    static int volumeStreamBefore = -Integer.MAX_VALUE;

    // Set when the stop action is pressed; consumed by takeStopMacro().
    static final AtomicBoolean stopMacroPressed = new AtomicBoolean();

    private BraletraBackground() {}

    public static boolean start(Context context, String title, String text, String stopLabel,
                                String channelName, boolean macroOn) {
        set(title, text, stopLabel, macroOn);
        // An empty service channel name keeps the current one.
        if (channelName != null && channelName.length() > 0)
            BraletraBackground.channelName = channelName;
        // Set before starting so the service sees the run as requested when it begins; reset below
        // if the start is refused.
        active = true;
        try {
            // This throws when the system refuses the foreground service start, and the failure is
            // returned as false.
            context.startForegroundService(new Intent(context, BraletraService.class));
            return true;
        } catch (RuntimeException e) {
            active = false;
            Log.w(TAG, "start: " + e);
            return false;
        }
    }

    public static void update(String title, String text, String stopLabel, boolean macroOn) {
        set(title, text, stopLabel, macroOn);
        BraletraService live = BraletraService.running;
        // Only a running service is refreshed; otherwise the new texts are just stored and read
        // when the service next starts.
        if (live != null) live.refresh();
    }

    public static void stop(Context context) {
        // Cleared before stopService, so both flags read as stopped even when stopService throws.
        active = false;
        macro = false;
        try {
            context.stopService(new Intent(context, BraletraService.class));
        } catch (RuntimeException e) {
            Log.w(TAG, "stop: " + e);
        }
    }

    /**
     * Turns voice mode on or off and, on the UI thread, redirects or restores the activity's
     * volume control stream.
     */
    public static void voice(final Activity activity, final boolean on) {
        voice = on;
        BraletraService live = BraletraService.running;
        // The service is told first; with a null activity only the flag and the service change,
        // and the volume keys are left alone.
        if (live != null) live.voiceChanged();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (on) {
                        // The current stream is saved only when nothing is saved yet, so turning
                        // voice on twice does not overwrite the saved stream with the redirected
                        // one.
                        if (volumeStreamBefore == -Integer.MAX_VALUE)
                            volumeStreamBefore =
                                    activity.getVolumeControlStream();
                        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                    } else if (volumeStreamBefore != -Integer.MAX_VALUE) {
                        // The saved stream is restored once and the slot marked empty again;
                        // turning voice off with nothing saved leaves the stream unchanged.
                        activity.setVolumeControlStream(volumeStreamBefore);
                        volumeStreamBefore = -Integer.MAX_VALUE;
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "volume keys: " + e);
                }
            }
        });
    }

    /** Returns whether a stop press is pending, and clears it. */
    public static boolean takeStopMacro() {
        // getAndSet reads and clears in one atomic step, so each press is reported to exactly one
        // caller even when polls overlap.
        return stopMacroPressed.getAndSet(false);
    }

    public static boolean isRunning() {
        return BraletraService.running != null;
    }

    /** Needs the runtime permission on Android 13+ and notifications enabled for the app. */
    public static boolean notificationsAllowed(Context context) {
        // Below API 33 there is no runtime notification permission, so only the app-level switch
        // counts; a missing NotificationManager counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return nm == null || nm.areNotificationsEnabled();
    }

    public static boolean ignoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as exempt.
        return pm == null
                || pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Asks on the UI thread to be exempted from battery optimizations, with picture-in-picture
     * held meanwhile. Falls back to the general settings list if the direct request fails.
     */
    public static boolean askIgnoreBatteryOptimizations(final Activity activity) {
        if (activity == null) return false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // holdFor stops auto picture-in-picture while the settings screen covers the app;
                // BraletraActivity.onResume clears the hold once the app is back in front.
                BraletraActivity.holdFor(activity);
                try {
                    Intent intent = new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (RuntimeException e) {
                    Log.w(TAG, "battery question: " + e);
                    try {
                        // When the direct request cannot be started, the general settings list
                        // opens instead so the user can change the setting by hand.
                        activity.startActivity(new Intent(
                                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    } catch (RuntimeException e2) {
                        Log.w(TAG, "battery list: " + e2);
                    }
                }
            }
        });
        // True only means the request was posted when an activity was given, not that the user
        // granted the exemption; ignoringBatteryOptimizations tells the actual state.
        return true;
    }

    /** Posts a game alert as a system notification; tapping it opens the app. */
    public static boolean alert(Context context, String title, String text, String channelName) {
        try {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null || !notificationsAllowed(context)) return false;
            // The channel is created only once, so channelName names it on the first alert and is
            // ignored afterwards.
            if (nm.getNotificationChannel(ALERT_CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(ALERT_CHANNEL,
                        (channelName != null && channelName.length() > 0)
                                ? channelName : "Game alerts",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                nm.createNotificationChannel(channel);
            }

            // Looks up a drawable by name at run time; getIdentifier returns 0 when no such
            // resource exists, and the app icon is used instead.
            int note = context.getResources().getIdentifier("braletra_note", "drawable",
                    context.getPackageName());
            if (note == 0) note = context.getApplicationInfo().icon;

            Notification.Builder b = new Notification.Builder(context, ALERT_CHANNEL)
                    .setSmallIcon(note)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);

            Intent open = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (open != null) {
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Request code 2 with FLAG_UPDATE_CURRENT makes every alert reuse the same
                // PendingIntent, updated with the newest intent; an explicit mutability flag is
                // required from Android 12.
                b.setContentIntent(PendingIntent.getActivity(context, 2, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }

            nm.notify(ALERT_ID, b.build());
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "alert: " + e);
            return false;
        }
    }

    static void set(String title, String text, String stopLabel, boolean macroOn) {
        // Null or empty title and stop label keep the previous values, while text ignores only
        // null, so an empty string clears it; macro is always overwritten.
        if (title != null && title.length() > 0) BraletraBackground.title = title;
        if (text != null) BraletraBackground.text = text;
        if (stopLabel != null && stopLabel.length() > 0) BraletraBackground.stopLabel = stopLabel;
        macro = macroOn;
    }
}
