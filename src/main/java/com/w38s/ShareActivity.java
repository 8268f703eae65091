/*
 * Saves bitmaps as PNG files and runs in one of two modes chosen by the intent. With a "base64img"
 * extra it decodes that image, saves it and opens a share chooser for its Uri. On Android 6 and
 * later it first asks for storage write permission if that is not held, and
 * onRequestPermissionsResult then continues or closes. Without that extra it fills a receipt
 * layout from a TransactionDetails object and string extras. After layout it draws that layout
 * into a bitmap, saves it under the given file name and returns the Uri string as the activity
 * result. saveBitmap serves both modes and returns null when it gets no Uri.
 */
package com.w38s;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.link.AppSession;
import app.link.TransactionDetails;

import belanja.kuota.id.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import r8.ImageDecoder;
import app.util.MessageBar;

public class ShareActivity extends Activity {

    /**
     * Receipt data, along with the header, price, footer and file name strings, all come from
     * intent extras and are used only in receipt mode.
     */
    TransactionDetails details;
    String header, price, footer, fileName;
    boolean printLogo;

    // Android 10+ saves through MediaStore; older versions write to external storage directly.
    private Uri saveBitmap(String displayName, Bitmap bmp) {
        // Stays null on each failure path, and callers treat a null return as "not saved".
        Uri imageUri = null;
        ContentResolver resolver;
        FileOutputStream stream = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver = getContentResolver();

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // Places the image in a subfolder named after the package inside the shared Pictures
            // directory.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getPackageName());

            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            try {
                if (imageUri != null) {
                    stream = (FileOutputStream) resolver.openOutputStream(imageUri);

                    if (stream != null) {
                        // PNG is lossless, so the quality argument of 100 has no effect on the
                        // output.
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.flush();
                        stream.close();
                    }
                }
            } catch (IOException e) {
                // The entry holds no image: it is removed and no Uri is returned.
                resolver.delete(imageUri, null, null);
                imageUri = null;
            }
        } else {
            // The folder path matches the Q+ layout in spirit: external storage root plus package
            // name. mkdir creates only this last level.
            File baseDirectory = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName());
            File imageFile = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/" +displayName);

            if (!baseDirectory.exists()) {
                // If the folder cannot be created, the method shows an error message and returns
                // null before any file is opened.
                if (!baseDirectory.mkdir()) {
                    MessageBar.make(getApplicationContext(), "Gagal membuat direktori.", Toast.LENGTH_SHORT, MessageBar.ERROR).show();

                    return null;
                }
            }

            // An existing file with the same name is removed first, so the new image replaces it.
            if (imageFile.exists()) {
                imageFile.delete();
            }

            try {
                stream = new FileOutputStream(imageFile);
                // This branch returns the saved file's content Uri from the app's FileProvider.
                imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
            } catch (IOException e) {
            }
        }

        if (stream != null && imageUri != null) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

            try {
                stream.flush();
                stream.close();
            } catch (IOException e) {
            }
        }

        return imageUri;
    }

    private void shareImage() {
        // The base64 extra becomes bytes and then a Bitmap. The file name includes the current
        // time in milliseconds, so each share writes a new file.
        byte[] data = Base64.decode(getIntent().getStringExtra("base64img"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets the app that receives the share read the content Uri passed in EXTRA_STREAM.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.putExtra(Intent.EXTRA_STREAM, saveBitmap("share-image-" + System.currentTimeMillis() + ".png", bitmap));

        startActivity(Intent.createChooser(intent, getString(R.string.share)));
        // The chooser runs as its own activity, so this one closes right after starting it, fading
        // out through onBackPressed.
        onBackPressed();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Every back here fades out. That includes the calls from shareImage and from a denied
        // permission.
        super.onBackPressed();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Share mode returns early, so the receipt extras are never read in that mode.
        if (getIntent().hasExtra("base64img")) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            setContentView(R.layout.loading_layout);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime permission checks exist only from Android 6. On older versions
                // shareImage runs at once.
                if (AppSession.getInstance(this).hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage();
                } else {
                    // Request code 1 is the one onRequestPermissionsResult matches.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } else {
                shareImage();
            }

            return;
        }

        header = getIntent().getStringExtra("header");
        footer = getIntent().getStringExtra("footer");
        fileName = getIntent().getStringExtra("file_name");
        price = getIntent().getStringExtra("harga");
        printLogo = getIntent().getBooleanExtra("print_logo", false);
        details = (TransactionDetails) getIntent().getSerializableExtra("data");

        setContentView(R.layout.transaction_details_share);

        AppSession s = AppSession.getInstance(this);

        ImageView imageView = findViewById(R.id.logo);

        // The logo is shown only when the preference is on and a logo bitmap exists. Its corners
        // are rounded with radius 20.
        if (s.getPrefs().getBoolean("print_use_logo", false)) {
            Bitmap logo = s.getLogo(2);

            if (logo != null) {
                imageView.setImageBitmap(ImageDecoder.roundCorners(logo, 20));
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.header)).setText(header);
        ((TextView) findViewById(R.id.date)).setText(details.getDate());
        ((TextView) findViewById(R.id.title)).setText(details.getTitle());

        if (details.getSubtitle() != null && !details.getSubtitle().isEmpty()) {
            ((TextView) findViewById(R.id.subtitle)).setText(details.getSubtitle());
        } else {
            findViewById(R.id.subtitle).setVisibility(View.GONE);
        }

        LinearLayout body = findViewById(R.id.body);

        // Each item is a two-element array: a label and a value. In the value, "{HARGA}" is
        // replaced by the price extra; with price "10.000", "Rp {HARGA}" becomes "Rp 10.000".
        for (int i = 0; i < details.getItems().size(); i++) {
            View v = View.inflate(this, R.layout.share_list, null);

            ((TextView) v.findViewById(R.id.text)).setText(details.getItems().get(i)[0]);
            ((TextView) v.findViewById(R.id.text2)).setText(details.getItems().get(i)[1].replace("{HARGA}", price));

            body.addView(v);
        }

        // With no serial number, the label's parent layout is hidden instead of the label alone.
        if (!details.getSerialNumber().isEmpty()) {
            ((TextView) findViewById(R.id.serialNumberLabel)).setText(details.getSerialNumberLabel());
            ((TextView) findViewById(R.id.sn)).setText(details.getSerialNumber());
        } else {
            ((LinearLayout) findViewById(R.id.serialNumberLabel).getParent()).setVisibility(View.GONE);
        }

        if (!footer.isEmpty()) {
            ((TextView) findViewById(R.id.footer)).setText(footer);
        } else {
            findViewById(R.id.footer).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.message)).setText(details.getMessage());

        LinearLayout layout = findViewById(R.id.content);

        // Posting delays the capture until the layout has been measured, so getWidth and getHeight
        // give the receipt's real size.
        layout.post(() -> {
            layout.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Draws the whole view tree of the receipt onto the bitmap through the canvas.
            layout.draw(canvas);
            layout.setDrawingCacheEnabled(false);

            Intent returnIntent = new Intent();
            Uri imageUri = saveBitmap(fileName, bitmap);
            // An image that could not be saved is reported as a cancelled result.
            if (imageUri != null) returnIntent.putExtra("image_uri", imageUri.toString());
            setResult(imageUri != null ? RESULT_OK : RESULT_CANCELED,returnIntent);
            finish();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 is handled; results for any other code are ignored.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial, and the activity closes without sharing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage();

                    return;
                }

                onBackPressed();
                finish();

                break;
        }
    }
}
