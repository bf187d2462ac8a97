/*
 * Exercises BraletraBackground's static calls together with BraletraService under Robolectric,
 * checking the ongoing notification, the stop-macro handoff, voice mode, the notification and
 * battery checks and one-off alerts. Robolectric only records service starts, stops and sent
 * intents, so the tests feed each recorded intent back into a ServiceController and destroy the
 * service themselves, which is what runs onStartCommand and onDestroy. The state under test lives
 * in static fields on BraletraBackground, BraletraService and BraletraActivity, so setUp puts each
 * of them back before every test and the tests can run in any order.
 */
package com.braletra.mobile.bg;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    Application app;
    NotificationManager nm;

    @Before
    public void setUp() {
        // Each field set here is static and outlives a test, so a value left behind by an earlier
        // test would change what start, update and the service read next.
        BraletraBackground.title = "Braletra Mobile";
        BraletraBackground.text = "";
        BraletraBackground.stopLabel = "Stop macro";
        BraletraBackground.active = false;
        BraletraBackground.voice = false;
        BraletraBackground.macro = false;
        BraletraBackground.volumeStreamBefore = -Integer.MAX_VALUE;
        BraletraBackground.stopMacroPressed.set(false);
        BraletraService.running = null;
        BraletraActivity.hold = false;
        app = RuntimeEnvironment.getApplication();
        // The permission is granted up front because notificationsAllowed and alert both depend on
        // it; tests that need a refusal deny it again.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        nm = app.getSystemService(NotificationManager.class);
    }

    /** Plays Android: builds the service from the intent that start() sent. */
    ServiceController<BraletraService> begin(String title, boolean macroOn) {
        // begin: start must report true before its recorded intent is used; the fifth argument
        // becomes the channel name foreground creates, and macroOn decides whether build adds the
        // stop action.
        assertTrue(BraletraBackground.start(app, title, "2 left", "Halt", "Raid runs", macroOn));
        Intent sent = shadowOf(app).getNextStartedService();
        // create sets BraletraService.running, and startCommand runs onStartCommand, which reaches
        // foreground only because start left BraletraBackground.active true.
        return Robolectric.buildService(BraletraService.class, sent).create().startCommand(0, 1);
    }

    Notification shown(ServiceController<BraletraService> service) {
        // shown reads the notification handed to startForeground, so it sees exactly what
        // foreground built rather than the manager's later copy.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    @Test
    public void startRunsServiceInForegroundOrReportsRefusal() {
        ServiceController<BraletraService> service = begin("Raid", false);
        assertTrue(BraletraBackground.isRunning());
        Notification n = shown(service);
        assertEquals("Raid", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 left", n.extras.getString(Notification.EXTRA_TEXT));
        // setOngoing(true) in build is what sets FLAG_ONGOING_EVENT.
        assertNotEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Raid runs", nm.getNotificationChannel(n.getChannelId()).getName());
        // macroOn was false, so build added no action and actions stays null.
        assertNull(n.actions);
        service.destroy();

        // This wrapper makes startForegroundService throw IllegalStateException; the test expects
        // start to turn that into false and leave active off instead of letting the exception
        // escape.
        ContextWrapper refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed");
            }
        };
        assertFalse(BraletraBackground.start(refusing, "Raid", "", "", "", false));
        assertFalse(BraletraBackground.active);
    }

    @Test
    public void updateRepostsRunningNotificationOrStoresTexts() {
        // With no service running, the test expects the stored title and stop label to stay as
        // setUp left them after an empty title and a null label.
        BraletraBackground.update("", "", null, false);
        assertEquals("Braletra Mobile", BraletraBackground.title);
        assertEquals("", BraletraBackground.text);
        assertEquals("Stop macro", BraletraBackground.stopLabel);

        begin("Raid", false);
        BraletraBackground.update("Boss", "phase 2", "End", true);
        // update reaches the live service through refresh, which reposts under NOTIFICATION_ID, so
        // the manager's copy holds the new texts; macro true brings the action back with the label
        // "End".
        Notification n = shadowOf(nm).getNotification(BraletraService.NOTIFICATION_ID);
        assertEquals("Boss", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("phase 2", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("End", n.actions[0].title);
    }

    @Test
    public void stopMacroPressIsReportedOnce() throws Exception {
        ServiceController<BraletraService> service = begin("Raid", true);
        Notification.Action stop = shown(service).actions[0];
        assertEquals("Halt", stop.title);
        // Sending the action's PendingIntent only records a service start; feeding that intent
        // back with startId 2 runs the ACTION_STOP_MACRO branch of onStartCommand, which sets
        // stopMacroPressed and returns.
        stop.actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The first take reports the press and the second reports nothing, so one press is handed
        // over once; macro stays true because the service only records the press.
        assertTrue(BraletraBackground.takeStopMacro());
        assertFalse(BraletraBackground.takeStopMacro());
        assertTrue(BraletraBackground.macro);
    }

    @Test
    public void stopEndsRunAndALateStartStopsItself() {
        ServiceController<BraletraService> service = begin("Raid", true);
        BraletraBackground.stop(app);
        // stop is expected to call stopService for BraletraService; Robolectric records that
        // without destroying anything, so the test destroys it and onDestroy clears running.
        assertEquals(BraletraService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(BraletraBackground.isRunning());
        assertFalse(BraletraBackground.macro);

        // This service's intent carries no stop action, so onStartCommand reaches the active
        // check, finds it false after stop, and calls stopSelf instead of entering the foreground.
        BraletraService late = Robolectric.buildService(BraletraService.class).create()
                .startCommand(0, 1).get();
        assertTrue(shadowOf(late).isStoppedBySelf());
    }

    @Test
    public void voiceTellsServiceAndMovesVolumeKeysOnce() {
        ServiceController<BraletraService> service = begin("Raid", false);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        game.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // voice(true) is called twice on purpose: if the second call saved the current stream,
        // already USE_DEFAULT_STREAM_TYPE, voice(false) would restore that instead of
        // STREAM_MUSIC.
        BraletraBackground.voice(game, true);
        BraletraBackground.voice(game, true);
        // voice reaches voiceChanged, whose foreground call ORs in the microphone type only while
        // BraletraBackground.voice is true.
        assertNotEquals(0, service.get().getForegroundServiceType() & FOREGROUND_SERVICE_TYPE_MICROPHONE);
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, game.getVolumeControlStream());
        BraletraBackground.voice(game, false);
        assertEquals(0, service.get().getForegroundServiceType() & FOREGROUND_SERVICE_TYPE_MICROPHONE);
        assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
        // After the stream moves to STREAM_RING, a second voice(false) must leave it alone, so a
        // stream is restored only on a switch from on to off.
        game.setVolumeControlStream(AudioManager.STREAM_RING);
        BraletraBackground.voice(game, false);
        assertEquals(AudioManager.STREAM_RING, game.getVolumeControlStream());
    }

    @Test
    public void notificationsNeedPermissionAndSwitch() {
        // notificationsAllowed needs both the app's notification switch and the POST_NOTIFICATIONS
        // permission; turning off either one alone makes it false.
        assertTrue(BraletraBackground.notificationsAllowed(app));
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(BraletraBackground.notificationsAllowed(app));
        shadowOf(nm).setNotificationsEnabled(true);
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        assertFalse(BraletraBackground.notificationsAllowed(app));
    }

    @Test
    public void batteryExemptionIsThePowerManagersAnswer() {
        assertFalse(BraletraBackground.ignoringBatteryOptimizations(app));
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(BraletraBackground.ignoringBatteryOptimizations(app));
    }

    @Test
    public void batteryRequestOpensScreenAndHoldsPip() {
        // A null activity is refused; with a real one the request screen is started for this
        // package and BraletraActivity.hold is set.
        assertFalse(BraletraBackground.askIgnoreBatteryOptimizations(null));
        ActivityController<BraletraActivity> host =
                Robolectric.buildActivity(BraletraActivity.class).setup();
        assertTrue(BraletraBackground.askIgnoreBatteryOptimizations(host.get()));
        Intent asked = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:com.braletra.mobile", asked.getDataString());
        assertTrue(BraletraActivity.hold);

        // Where the request screen is missing, the settings list opens instead.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes Robolectric resolve only the activities it was told about,
        // so the request screen no longer resolves and only this settings entry matches.
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "BatteryList";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
        BraletraBackground.askIgnoreBatteryOptimizations(host.get());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(host.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void alertReplacesTheLastAndOpensTheApp() {
        assertTrue(BraletraBackground.alert(app, "Attack", "Base hit", "Raids"));
        // Both alerts use ALERT_ID, so the second replaces the first and the manager holds one
        // notification; the test expects the channel to keep the name "Raids" although the second
        // call passed "Other".
        assertTrue(BraletraBackground.alert(app, "Attack 2", "Wall down", "Other"));
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(BraletraBackground.ALERT_ID);
        assertEquals("Attack 2", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Raids", nm.getNotificationChannel(n.getChannelId()).getName());
        assertEquals(BraletraActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Without POST_NOTIFICATIONS, alert reports false.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        assertFalse(BraletraBackground.alert(app, "Attack 3", "", "Raids"));
    }
}
