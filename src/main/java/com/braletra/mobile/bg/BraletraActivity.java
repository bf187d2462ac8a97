/*
 * Extends the Unity host activity with picture-in-picture control driven by static state shared
 * with the rest of the app. arm sets whether the activity may shrink into a small window and with
 * which aspect ratio; holdFor and release pause that while another activity is in front, and
 * onResume ends any hold. On Android 12 and later apply pushes auto-enter params to the system on
 * the UI thread, while on older versions onUserLeaveHint enters the mode directly. The entering
 * flag and inPip track the transition and the current mode.
 */
package com.braletra.mobile.bg;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.util.Rational;

import com.unity3d.player.UnityPlayerGameActivity;

/**
 * The host Activity: UnityPlayerGameActivity plus Picture-in-Picture control.
 */
public class BraletraActivity extends UnityPlayerGameActivity {

    static final String TAG = "BraletraPip";
    // Android rejects aspect ratios outside [1/2.39, 2.39]; ratio() clamps to that range.
    static final float MAX_RATIO = 2.39f;

    /**
     * Static and volatile because the static bridge methods write them from whatever thread calls
     * them, and they are read when params are built; every instance shares them.
     */
    static volatile boolean armed;
    static volatile boolean hold;
    static volatile int width = 16;
    static volatile int height = 9;

    /** Mirrors onPictureInPictureModeChanged. */
    public static volatile boolean inPip;

    /**
     * True from just before enterPictureInPictureMode until the mode change, a resume or a stop,
     * so isInMultiWindowMode already reports true during the transition.
     */
    boolean entering;

    public static boolean supported(Activity activity) {
        // Only this activity class carries the params logic, so any other activity counts as
        // unsupported even when the device has the feature.
        if (!(activity instanceof BraletraActivity)) return false;
        try {
            return activity.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        } catch (RuntimeException e) {
            Log.w(TAG, "supported: " + e);
            return false;
        }
    }

    public static void arm(final Activity activity, boolean on, int w, int h) {
        armed = on;
        // Non-positive sizes keep the previous ratio, so arm can switch on or off without
        // resending the size.
        if (w > 0 && h > 0) {
            width = w;
            height = h;
        }
        apply(activity);
    }

    /**
     * Suppresses auto-enter while another activity is in front, without touching `armed`.
     * Cleared by release() or the next onResume().
     */
    static void holdFor(Activity activity) {
        hold = true;
        apply(activity);
    }

    static void release(Activity activity) {
        if (!hold) return;
        hold = false;
        apply(activity);
    }

    static void apply(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        if (!(activity instanceof BraletraActivity) || !supported(activity)) return;
        // auto is computed on the calling thread, so the posted Runnable uses the flags as they
        // were at the time of the call.
        final boolean auto = armed && !hold;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.setPictureInPictureParams(params(auto));
                } catch (RuntimeException e) {
                    Log.w(TAG, "params: " + e);
                }
            }
        });
    }

    static PictureInPictureParams params(boolean auto) {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(ratio(width, height));
        // Auto-enter is set only where the API exists; below Android 12 params(false) feeds the
        // manual enter call instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(auto);
        return b.build();
    }

    static Rational ratio(int w, int h) {
        // For example 21 by 9 gives about 2.33 and passes through unchanged, 32 by 9 gives about
        // 3.56 and is clamped to 239/100, and 1 by 3 gives about 0.33, below 1/2.39, and becomes
        // 100/239.
        if (w <= 0 || h <= 0) return new Rational(16, 9);
        float a = (float) w / h;
        if (a > MAX_RATIO) return new Rational(239, 100);
        if (a < 1f / MAX_RATIO) return new Rational(100, 239);
        return new Rational(w, h);
    }

    /** Whether the user still allows picture-in-picture for this app. */
    static boolean allowed(Context context) {
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // A missing service or an exception counts as allowed, so only an explicit non-allowed
            // mode blocks entering.
            if (ops == null) return true;
            return ops.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Below Android 12 there is no auto-enter, so picture-in-picture is entered here. */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;   // handled by auto-enter
        // Skips when not armed, held for another activity, already in the mode, unsupported, or
        // switched off by the user for this app.
        if (!armed || hold || isInPictureInPictureMode()
                || !supported(this) || !allowed(this)) return;
        // Set before the call so isInMultiWindowMode is true while entering; afterwards it keeps
        // the call's result, which is false if the system refused.
        entering = true;
        try {
            entering = enterPictureInPictureMode(params(false));
        } catch (RuntimeException e) {
            entering = false;
            Log.w(TAG, "enter: " + e);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean on, Configuration config) {
        super.onPictureInPictureModeChanged(on, config);
        inPip = on;
        entering = false;
        Log.i(TAG, on ? "small window on" : "small window off");
    }

    @Override
    public boolean isInMultiWindowMode() {
        return super.isInMultiWindowMode() || entering || isInPictureInPictureMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the foreground ends any hold, so auto-enter returns after the picker or
        // settings screen closes even if release was never called.
        entering = false;
        if (hold) {
            hold = false;
            apply(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        entering = false;
    }

    @Override
    protected void onDestroy() {
        // Cleared before super so the shared flag does not stay true after this instance is gone.
        inPip = false;
        super.onDestroy();
    }
}
