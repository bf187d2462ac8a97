/*
 * Runs the system content picker once, then turns the chosen image into a PNG in the cache
 * directory and reports the outcome through BraletraCrestPicker.finish before closing itself.
 * onCreate launches the picker, and onSaveInstanceState keeps the asked flag so a recreated
 * instance does not launch it a second time. onActivityResult reads the file with a size cap
 * through readLimited, decodes and re-encodes it through toPng, and maps each outcome to a status
 * code. Every path that closes the activity reports a status first, so a poller never stays stuck
 * at picking.
 */
package com.braletra.mobile.bg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Trampoline that runs the system image picker and hands the result to BraletraCrestPicker as a
 * cached PNG.
 */
public final class CrestPickerActivity extends Activity {

    static final String TAG = "CrestPicker";
    /**
     * Request code checked in onActivityResult, so results for any other request are ignored.
     */
    static final int REQUEST = 7041;
    static final int MAX_SIDE = 1024;

    boolean asked;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restored from the saved state, so a recreated instance, such as one rebuilt while the
        // picker is open, sees that the picker was already launched and only waits for the result.
        if (saved != null) {
            asked = saved.getBoolean("asked");
        }
        // Only ask once, also across recreation.
        if (asked) {
            return;
        }
        asked = true;
        try {
            Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
            picker.setType("image/*");
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(picker, REQUEST);
        } catch (RuntimeException e) {
            // Starting the picker throws when no app handles the intent; that is reported as
            // status 3 and the activity closes without a result.
            Log.w(TAG, "chooser: " + e);
            BraletraCrestPicker.finish(3, null);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("asked", asked);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQUEST) return;

        // Status stays 3 when the user cancels, the result is not OK or no URI came back; 4 means
        // the file passed MAX_BYTES, 5 means it could not be decoded, and 2 means out holds the
        // PNG path.
        int status = 3;
        String out = null;
        try {
            Uri picked = result == RESULT_OK && data != null ? data.getData() : null;
            if (picked != null) {
                byte[] raw = readLimited(picked);
                if (raw == null) {
                    status = 4;
                } else {
                    out = toPng(raw);
                    status = out == null ? 5 : 2;
                }
            }
        } catch (Throwable t) {
            // Any failure counts as a failed pick.
            Log.w(TAG, "pick: " + t);
            status = 3;
            out = null;
        }
        BraletraCrestPicker.finish(status, out);
        finish();
    }

    /** Reads the chosen file, returning null once it grows past BraletraCrestPicker.MAX_BYTES. */
    byte[] readLimited(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalStateException("no stream");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] scratch = new byte[16 * 1024];
            int n;
            while ((n = in.read(scratch)) > 0) {
                out.write(scratch, 0, n);
                // The size is checked after each chunk, so reading stops as soon as the total
                // passes MAX_BYTES and at most one chunk beyond the limit is buffered.
                if (out.size() > BraletraCrestPicker.MAX_BYTES) return null;
            }
            return out.toByteArray();
        }
    }

    String toPng(byte[] raw) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        // With inJustDecodeBounds only the header is read; a non-positive width or height means
        // the bytes are not a decodable image, which the caller reports as status 5.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        // Downsample by powers of two so the longer side stays below 2 * MAX_SIDE.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
        // For a 5000 by 3000 image the loop sees 5000/2=2500 and 5000/4=1250, both at least 1024,
        // then stops at 5000/8=625, so sample is 4 and the bitmap decodes at about 1250 by 750.
        BitmapFactory.Options image = new BitmapFactory.Options();
        image.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, image);
        if (bitmap == null) return null;

        // The fixed file name means each pick overwrites the previous one, and the returned path
        // stays valid only until the next pick or until the system clears the cache.
        File png = new File(getCacheDir(), "crest_pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bitmap.recycle();
        return png.getAbsolutePath();
    }
}
