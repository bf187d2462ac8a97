/*
 * Tests BraletraCrestPicker's pick flow end to end: start launches CrestPickerActivity, which asks
 * the system picker for content, and the answer it receives becomes a status and a cached PNG
 * path. pick plays the user's side of that picker and returns the status left behind.
 */
package com.braletra.mobile.bg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class CrestPickerTest {

    BraletraActivity host;

    @Before
    public void setUp() {
        // status is static, so it is cleared before each test.
        BraletraCrestPicker.status = 0;
        host = Robolectric.buildActivity(BraletraActivity.class).setup().get();
    }

    /** Starts a pick and answers the system picker as the user would: with the file, or cancel. */
    int pick(File chosen) {
        assertTrue(BraletraCrestPicker.start(host));
        // A second start while a pick is still open must be refused.
        assertFalse("second start while picking", BraletraCrestPicker.start(host));
        // Robolectric only records the host's started intent, so the picker activity is built from
        // it here.
        CrestPickerActivity picker = Robolectric.buildActivity(CrestPickerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        if (chosen == null) {
            shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(chosen)));
        }
        // The picker is expected to finish after any answer, cancel included.
        assertTrue(picker.isFinishing());
        return BraletraCrestPicker.status();
    }

    File file(byte[] bytes) throws Exception {
        File f = File.createTempFile("crest", ".bin");
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void pickGivesCachedPngOrTheFailureStatus() throws Exception {
        File jpeg = File.createTempFile("crest", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A 40 by 30 JPEG is expected to give status 2 and be re-encoded as a PNG at
        // crest_pick.png in the cache directory, keeping its width.
        assertEquals(2, pick(jpeg));
        File png = new File(BraletraCrestPicker.path());
        assertEquals(new File(host.getCacheDir(), "crest_pick.png"), png);
        byte[] written = Files.readAllBytes(png.toPath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(written, 0, written.length, bounds);
        assertEquals("image/png", bounds.outMimeType);
        assertEquals(40, bounds.outWidth);
        BraletraCrestPicker.reset();
        assertEquals(0, BraletraCrestPicker.status());
        assertEquals("", BraletraCrestPicker.path());

        // These picks run without reset, so a finished pick of any status does not block the next
        // start; one byte over MAX_BYTES gives 4, bytes that do not decode give 5, and a cancel
        // gives 3.
        assertEquals(4, pick(file(new byte[BraletraCrestPicker.MAX_BYTES + 1])));
        assertEquals(5, pick(file("not an image".getBytes())));
        assertEquals(3, pick(null));
    }
}
