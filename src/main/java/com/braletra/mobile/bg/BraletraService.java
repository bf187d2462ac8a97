/*
 * The foreground service that BraletraBackground starts, refreshes, tells and stops. It reads the
 * texts and flags from BraletraBackground's volatile fields, shows them in an ongoing notification
 * whose tap opens the app, and while macro is on adds a stop action whose press comes back here
 * and is handed over through stopMacroPressed. running is this instance while it is alive.
 */
package com.braletra.mobile.bg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the app running in the background with an ongoing notification.
 */
public final class BraletraService extends Service {

    static final String TAG = "BraletraService";
    static final String CHANNEL = "braletra_run";
    static final String ACTION_STOP_MACRO = "com.braletra.mobile.bg.STOP_MACRO";
    static final int NOTIFICATION_ID = 7101;

    /** This instance from onCreate to onDestroy; read by BraletraBackground. */
    static volatile BraletraService running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP_MACRO.equals(intent.getAction())) {
            // The press is only recorded; the game turns macro off through update.
            BraletraBackground.stopMacroPressed.set(true);
            return START_NOT_STICKY;
        }
        // Not active means stop came first or the system brought the service back on its own.
        if (!BraletraBackground.active) {
            stopSelf();
            return START_NOT_STICKY;
        }
        foreground();
        return START_NOT_STICKY;
    }

    /** Posts the notification again from the current texts. */
    void refresh() {
        try {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, build());
        } catch (RuntimeException e) {
            Log.w(TAG, "refresh: " + e);
        }
    }

    /** Enters the foreground again, with the microphone type only while voice is on. */
    void voiceChanged() {
        foreground();
    }

    void foreground() {
        try {
            // Creating an existing channel again only renames it.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, BraletraBackground.channelName,
                            NotificationManager.IMPORTANCE_LOW));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                if (BraletraBackground.voice) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                startForeground(NOTIFICATION_ID, build(), type);
            } else {
                startForeground(NOTIFICATION_ID, build());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "foreground: " + e);
        }
    }

    Notification build() {
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(BraletraBackground.title)
                .setContentText(BraletraBackground.text)
                .setOngoing(true);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 1, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (BraletraBackground.macro) {
            Intent stop = new Intent(this, BraletraService.class).setAction(ACTION_STOP_MACRO);
            b.addAction(new Notification.Action.Builder(null, BraletraBackground.stopLabel,
                    PendingIntent.getService(this, 3, stop,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        }
        return b.build();
    }

    @Override
    public void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
