/*
 * Robolectric tests for the screen that either renders a receipt to an image or shares a base64
 * image. A content provider registered under the MediaStore authority backs each insert with a
 * file in the cache directory, so the image the activity saves can be read back and decoded;
 * FullMedia refuses inserts to simulate a store that cannot save. renderReceipt passes a receipt
 * built from JSON together with header, price and file-name extras, then waits for the activity to
 * finish so its result can be checked. The base64 path first requests storage permission, and the
 * tests answer that request before checking the share chooser.
 */
package com.w38s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.link.TransactionDetails;

import belanja.kuota.id.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import testutil.AppTest;

/**
 * Native graphics gives the rendered views and the decoded bitmaps real pixel sizes to compare.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest extends AppTest {

    /** Stands in for the system's MediaStore: each inserted image is a file in the cache dir. */
    public static class MediaStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new uri is the insert uri plus the display name, and its last segment names the
            // cache file, so inserting the same name twice reuses one file.
            Uri image = Uri.withAppendedPath(uri, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            File file = new File(getContext().getCacheDir(), image.getLastPathSegment());
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // Each supplier opens a new stream on every call, so the activity can write through
            // one while read() later reopens the same file twice.
            resolver.registerOutputStreamSupplier(image, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    // The supplier cannot throw a checked exception, so a failure to open the file
                    // becomes an assertion failure.
                    throw new AssertionError(e);
                }
            });
            resolver.registerInputStreamSupplier(image, () -> {
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            });
            return image;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a PNG image.
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A MediaStore that takes no new image. */
    public static class FullMedia extends MediaStandIn {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null uri from insert is how this provider makes the save fail.
            return null;
        }
    }

    @Before
    public void setUpMedia() {
        // Installed before every test; the cannot-be-saved test registers FullMedia on the same
        // authority afterwards.
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * The first stream only checks the four leading bytes against the PNG header, so a wrong
     * format fails clearly. A new stream is opened for decoding because the first one has already
     * been partly consumed.
     */
    private Bitmap read(String uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private ShareActivity renderReceipt() throws Exception {
        // The second item's value is the {HARGA} placeholder, which the screen is expected to
        // replace with the "harga" extra; the serial number is empty.
        TransactionDetails receipt = TransactionDetails.fromJson(new JSONObject("{\"date\":\"2026-12-01 10:00\","
                + "\"title\":\"Telkomsel 10.000\",\"subtitle\":\"sukses\",\"items\":[[\"Nomor\",\"0812\"],[\"Harga\",\"{HARGA}\"]],"
                + "\"serial_number\":\"\",\"serial_number_label\":\"SN\",\"message\":\"Terima kasih\"}"));
        // The asserted result uri ends with the name given in "file_name".
        Intent intent = new Intent(context, ShareActivity.class).putExtra("header", "Toko Budi").putExtra("footer", "")
                .putExtra("file_name", "transaction-7.png").putExtra("harga", "Rp12.000").putExtra("data", receipt);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The activity finishes itself once the image is saved, so waiting for finishing means the
        // result is already set.
        waitUntil(activity::isFinishing);
        return activity;
    }

    @Test
    public void receiptModeReturnsTheReceiptAsPng() throws Exception {
        ShareActivity activity = renderReceipt();

        // the price item shows the price given for {HARGA}
        ViewGroup body = activity.findViewById(R.id.body);
        // Child 1 of the body is the price item, the second row of the receipt.
        assertEquals("Rp12.000", ((TextView) body.getChildAt(1).findViewById(R.id.text2)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String uri = shadowOf(activity).getResultIntent().getStringExtra("image_uri");
        assertTrue(uri.endsWith("transaction-7.png"));
        Bitmap image = read(uri);
        View content = activity.findViewById(R.id.content);
        // The image matches the content view's width and height, so exactly that view was
        // captured.
        assertEquals(content.getWidth(), image.getWidth());
        assertEquals(content.getHeight(), image.getHeight());
    }

    @Test
    public void aReceiptThatCannotBeSavedIsReportedAsCancelled() throws Exception {
        Robolectric.setupContentProvider(FullMedia.class, MediaStore.AUTHORITY);
        ShareActivity activity = renderReceipt();
        // A cancelled result still carries an intent, but without "image_uri".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("image_uri"));
    }

    private ShareActivity shareBase64() {
        // A 4 by 3 bitmap gives distinct sizes to compare after the base64 round trip.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent(context, ShareActivity.class)
                .putExtra("base64img", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // storage is not granted yet: the screen asks for it first
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Consumes the first queued launch, so later checks only see what follows the permission
        // answer.
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    @Test
    public void base64ImageIsSharedOnceStorageIsGranted() throws Exception {
        ShareActivity activity = shareBase64();
        // Request code 1 matches the request that shareBase64 asserted.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Bitmap shared = read(send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(4, shared.getWidth());
        assertEquals(3, shared.getHeight());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedStorageSharesNothing() {
        ShareActivity activity = shareBase64();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        // Without storage nothing is shared, but the screen still finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
