/*
 * The start: plays the host's part. Android opens the launcher activity, then the calls come as the
 * game's scripts make them, with the title, text and crest image from the system properties
 * braletra.title, braletra.text and braletra.image. Where Robolectric only records a request, this
 * plays Android: it builds the service from the recorded intent, presses the notification's action
 * and answers the system picker with the image's URI. Not a test; run it as the README says.
 */
package com.braletra.mobile.bg;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs as a Robolectric test only so the Android classes work; it asserts nothing and prints each
 * call with its result.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Prints one line as the call, an arrow, then the result.
     */
    static void print(String what, Object result) {
        System.out.println(what + " -> " + result);
    }

    /**
     * Summarises a notification as title, text, the name of its channel as the manager stores it,
     * and the first action's label or "none".
     */
    static String shown(Notification n, NotificationManager nm) {
        return "title=" + n.extras.getString(Notification.EXTRA_TITLE)
                + ", text=" + n.extras.getString(Notification.EXTRA_TEXT)
                + ", channel=" + nm.getNotificationChannel(n.getChannelId()).getName()
                + ", action=" + (n.actions == null ? "none" : n.actions[0].title);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // supported depends on this feature, so it is switched on before the activity is built.
        shadowOf(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // The launcher intent is resolved the way Android would, so the activity under it is the
        // one the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        BraletraActivity activity = Robolectric.buildActivity(BraletraActivity.class, launch)
                .setup().get();
        print("launch " + launch.getComponent().getClassName(), activity.getTitle());

        print("supported", BraletraActivity.supported(activity));
        // Arms with a 21 by 9 ratio and prints the armed flag and the ratio built from the stored
        // width and height.
        BraletraActivity.arm(activity, true, 21, 9);
        print("arm(true, 21, 9)", "armed " + BraletraActivity.armed + ", ratio "
                + BraletraActivity.ratio(BraletraActivity.width, BraletraActivity.height));
        print("notificationsAllowed", BraletraBackground.notificationsAllowed(app));
        // Permission starts out ungranted here, so the line before shows the refusal and this one
        // the change.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        print("notificationsAllowed, once granted", BraletraBackground.notificationsAllowed(app));
        print("ignoringBatteryOptimizations", BraletraBackground.ignoringBatteryOptimizations(app));
        // Opening the request screen is only recorded, so its data string is read back from the
        // activity.
        print("askIgnoreBatteryOptimizations",
                BraletraBackground.askIgnoreBatteryOptimizations(activity) + ", opened "
                        + shadowOf(activity).getNextStartedActivity().getDataString());

        // Unset properties fall back to these defaults.
        String title = System.getProperty("braletra.title", "Braletra Mobile");
        String text = System.getProperty("braletra.text", "");
        // macro is passed as true so the notification carries the stop action pressed below.
        print("start", BraletraBackground.start(app, title, text, "Stop macro", "Braletra running",
                true));
        // start only records the service start; building from that intent and running startCommand
        // is what calls onCreate and onStartCommand.
        ServiceController<BraletraService> service = Robolectric.buildService(
                BraletraService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        print("isRunning", BraletraBackground.isRunning());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        print("notification", shown(n, nm));
        // update reposts through the running service, so the manager's active notification shows
        // the new texts.
        BraletraBackground.update(title + " (2)", text + " (2)", "", true);
        print("update", shown(nm.getActiveNotifications()[0].getNotification(), nm));

        // n is the first notification, whose action still targets the service; the recorded start
        // is fed back as startId 2 to deliver the press.
        n.actions[0].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The first take reports the press and the second reports nothing.
        print("takeStopMacro after a press", BraletraBackground.takeStopMacro());
        print("takeStopMacro again", BraletraBackground.takeStopMacro());

        // Prints the foreground service type and volume stream after voice is switched on and then
        // off.
        BraletraBackground.voice(activity, true);
        print("voice(true)", "service type " + service.get().getForegroundServiceType()
                + ", volume stream " + activity.getVolumeControlStream());
        BraletraBackground.voice(activity, false);
        print("voice(false)", "service type " + service.get().getForegroundServiceType()
                + ", volume stream " + activity.getVolumeControlStream());

        print("alert", BraletraBackground.alert(app, title, text, "Game alerts"));
        BraletraBackground.stop(app);
        // Robolectric only records stop, so the service is destroyed here, which clears running
        // before isRunning is printed.
        service.destroy();
        print("stop, isRunning", BraletraBackground.isRunning());

        // Without braletra.image the picker is answered with a cancel, otherwise with the file's
        // URI.
        String image = System.getProperty("braletra.image");
        print("crest start", BraletraCrestPicker.start(activity));
        CrestPickerActivity picker = Robolectric.buildActivity(CrestPickerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        if (image == null) {
            shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(image))));
        }
        print("crest status", BraletraCrestPicker.status());
        print("crest path", BraletraCrestPicker.path());
    }
}
