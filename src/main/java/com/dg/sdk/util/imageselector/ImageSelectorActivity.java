/*
 * Lets the player pick one image through the system picker, crops it to its centre square when
 * asked, saves it as a PNG file and returns that file's path in the "select_result" list. A
 * cancelled or unreadable pick returns RESULT_CANCELED with no data.
 */
package com.dg.sdk.util.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageSelectorActivity extends Activity {
    /**
     * Boolean extra read by save; when absent, no crop is made.
     */
    public static final String EXTRA_CROP = "crop";
    public static final String SELECT_RESULT = "select_result";
    private static final int PICK_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: a recreated activity, which has saved state, waits for the
        // pending picker result instead of opening a second picker.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, PICK_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        // A cancel, missing data or a failed save all leave path null and end as RESULT_CANCELED.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            path = save(data);
        }
        if (path == null) {
            setResult(RESULT_CANCELED);
        } else {
            ArrayList<String> result = new ArrayList<>();
            result.add(path);
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(SELECT_RESULT, result));
        }
        // Finishes on every result, so the activity lives for one pick only.
        finish();
    }

    private String save(Intent data) {
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for bytes that are not a decodable image.
            if (bitmap == null) {
                return null;
            }
            if (getIntent().getBooleanExtra(EXTRA_CROP, false)) {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                // Takes the centred square: a 400x300 image gives side 300 and origin (50, 0).
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            }
            // Named by the current millisecond in the app's cache dir; PNG is lossless, so the
            // quality of 100 has no effect.
            File file = new File(getCacheDir(), "IMG_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any read, decode or write error is printed and treated as no pick.
            e.printStackTrace();
            return null;
        }
    }
}
