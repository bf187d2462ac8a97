/*
 * Holds the status and path of one crest-image pick as shared state: start launches
 * CrestPickerActivity and marks picking, the caller polls status and path, CrestPickerActivity
 * writes the outcome through finish, and reset returns to idle.
 */
package com.braletra.mobile.bg;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Polled bridge for picking a crest image through CrestPickerActivity.
 * Status: 0 idle, 1 picking, 2 ready (path set), 3 cancelled or failed, 4 too large, 5 not an image.
 */
public final class BraletraCrestPicker {

    static final String TAG = "BraletraCrestPicker";

    static final int MAX_BYTES = 1024 * 1024;

    static volatile int status;
    static volatile String path = "";

    private BraletraCrestPicker() {}

    public static boolean start(Activity activity) {
        // A second start while a pick is in progress is refused.
        if (activity == null || status == 1) return false;
        status = 1;
        path = "";

        BraletraActivity.holdFor(activity);
        try {
            activity.startActivity(new Intent(activity, CrestPickerActivity.class));
            return true;
        } catch (RuntimeException e) {
            // The hold is released here because the picker never opened, so no later resume would
            // be sure to clear it.
            BraletraActivity.release(activity);
            Log.w(TAG, "start: " + e);
            status = 3;
            return false;
        }
    }

    public static int status() {
        return status;
    }

    public static String path() {
        return path;
    }

    public static void reset() {
        // A pick in progress is not reset, so its result can still land.
        if (status != 1) {
            status = 0;
            path = "";
        }
    }

    static void finish(int result, String picked) {
        // path is written before status, so a poller that reads status 2 and then path sees the
        // finished path.
        path = picked == null ? "" : picked;
        status = result;
    }
}
