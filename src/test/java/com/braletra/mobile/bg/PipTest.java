/*
 * Tests BraletraActivity's picture-in-picture handling: arming with an aspect ratio, the
 * leave-hint path for older Android versions, hold and release, and the inPip flag. Robolectric
 * drops the params an activity hands the system, so Recording, a subclass, keeps every params
 * object pushed, the thread that pushed it and the params used to enter. setUp resets the static
 * flags and the stored 16 by 9 size before each test, and switches on the feature that supported
 * checks.
 */
package com.braletra.mobile.bg;

import static android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.util.Rational;

import com.braletra.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PipTest {

    /** Records what BraletraActivity hands the system, which Robolectric drops. */
    public static class Recording extends BraletraActivity {
        /**
         * Every params object passed to setPictureInPictureParams, oldest first; last() reads the
         * newest.
         */
        final List<PictureInPictureParams> pushed = new ArrayList<>();
        /**
         * Lets a test check that arm's push ran on the main thread.
         */
        Thread pushedOn;
        PictureInPictureParams entered;

        @Override
        public void setPictureInPictureParams(PictureInPictureParams params) {
            pushed.add(params);
            pushedOn = Thread.currentThread();
        }

        @Override
        public boolean enterPictureInPictureMode(PictureInPictureParams params) {
            entered = params;
            // Still calls through so Robolectric's own state, such as isInMultiWindowMode, follows
            // the entry.
            return super.enterPictureInPictureMode(params);
        }
    }

    Context app;
    ActivityController<Recording> controller;
    Recording activity;

    @Before
    public void setUp() {
        // These fields are static, so values from an earlier test would change what arm and the
        // leave hint do.
        BraletraActivity.armed = false;
        BraletraActivity.hold = false;
        BraletraActivity.width = 16;
        BraletraActivity.height = 9;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_PICTURE_IN_PICTURE, true);
        controller = Robolectric.buildActivity(Recording.class).setup();
        activity = controller.get();
    }

    /**
     * Throws if nothing has been pushed yet, so callers check only after a push.
     */
    PictureInPictureParams last() {
        return activity.pushed.get(activity.pushed.size() - 1);
    }

    @Test
    public void launcherIntentStartsBraletraActivityWithNameAndIcon() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(BraletraActivity.class.getName(), launch.getComponent().getClassName());
        BraletraActivity.hold = true;
        BraletraActivity started = Robolectric.buildActivity(BraletraActivity.class, launch)
                .setup().get();
        // setup ran onResume, which is expected to clear the hold set just before.
        assertFalse("onResume ran", BraletraActivity.hold);
        assertEquals("Braletra Mobile", started.getString(R.string.app_name));
        assertEquals(R.mipmap.app_icon, started.getApplicationInfo().icon);
        assertNotNull(started.getDrawable(R.mipmap.app_icon));
    }

    @Test
    public void supportedOnlyForBraletraActivityWithTheFeature() {
        // supported needs both a BraletraActivity and the feature; a plain Activity or a missing
        // feature gives false.
        assertTrue(BraletraActivity.supported(activity));
        assertFalse(BraletraActivity.supported(
                Robolectric.buildActivity(Activity.class).create().get()));
        shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_PICTURE_IN_PICTURE, false);
        assertFalse(BraletraActivity.supported(activity));
    }

    @Test
    public void armPushesClampedRatioOnUiThread() throws Exception {
        // arm is called from another thread; nothing is pushed until the main looper runs, showing
        // that arm posts its work to the UI thread.
        Thread game = new Thread(() -> BraletraActivity.arm(activity, true, 32, 9));
        game.start();
        game.join();
        assertTrue(activity.pushed.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), activity.pushedOn);
        assertTrue(last().isAutoEnterEnabled());
        // 32 by 9 is about 3.56, above the 2.39 upper bound, so the expected ratio is clamped to
        // 239/100; 1 by 3 falls below the lower bound and gives 100/239.
        assertEquals(new Rational(239, 100), last().getAspectRatio());

        BraletraActivity.arm(activity, true, 1, 3);
        assertEquals(new Rational(100, 239), last().getAspectRatio());
        BraletraActivity.arm(activity, true, 21, 9);
        assertEquals(new Rational(21, 9), last().getAspectRatio());
        // Disarming turns auto-enter off, and the test expects the 21 by 9 ratio to stay although
        // 0 by 5 was passed.
        BraletraActivity.arm(activity, false, 0, 5);
        assertFalse(last().isAutoEnterEnabled());
        assertEquals(new Rational(21, 9), last().getAspectRatio());
    }

    @Test
    public void leaveHintEntersBelowAndroid12WhenArmedAndAllowed() {
        // SDK_INT is forced to 30 to take the path below Android 12, and the finally block sets it
        // back so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            // userLeaving delivers the leave hint; nothing is entered while unarmed, nor while the
            // picture-in-picture app op is set to ignored.
            controller.userLeaving();
            assertNull("not armed", activity.entered);
            BraletraActivity.armed = true;
            AppOpsManager ops = app.getSystemService(AppOpsManager.class);
            shadowOf(ops).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(),
                    app.getPackageName(), AppOpsManager.MODE_IGNORED);
            controller.userLeaving();
            assertNull("switched off by the user", activity.entered);
            shadowOf(ops).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(),
                    app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            controller.userLeaving();
            assertFalse(activity.entered.isAutoEnterEnabled());
            // Once allowed, the entry uses params with auto-enter off and sets entering, which the
            // test expects isInMultiWindowMode to report.
            assertTrue(activity.entering);
            assertTrue(activity.isInMultiWindowMode());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void pipStateFollowsModeChangesAndDestroy() {
        activity.entering = true;
        assertTrue(activity.isInMultiWindowMode());
        activity.enterPictureInPictureMode(BraletraActivity.params(false));
        // The mode change sets inPip and clears entering, while the window still reports
        // multi-window from being in picture-in-picture.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(BraletraActivity.inPip);
        assertFalse(activity.entering);
        assertTrue(activity.isInMultiWindowMode());
        controller.pause().stop().destroy();
        // Destroying the activity is expected to clear the static inPip flag.
        assertFalse(BraletraActivity.inPip);
    }

    @Test
    public void holdKeepsAutoEnterOffUntilResumeOrRelease() {
        BraletraActivity.arm(activity, true, 16, 9);
        BraletraActivity.holdFor(activity);
        // holdFor pushes auto-enter off while the armed state stays, and resuming pushes it back
        // on.
        assertFalse(last().isAutoEnterEnabled());
        controller.pause().resume();
        assertTrue(last().isAutoEnterEnabled());

        BraletraActivity.holdFor(activity);
        BraletraActivity.release(activity);
        assertTrue(last().isAutoEnterEnabled());
        int pushes = activity.pushed.size();
        BraletraActivity.release(activity);
        // A second release finds nothing held and pushes nothing, so the count is unchanged.
        assertEquals(pushes, activity.pushed.size());
    }
}
