// Stands in for CropImageActivity of the Android Image Cropper library (not served): shows the
// picture with rotate/flip buttons (when allowed) and a crop button; cropping cuts the largest
// centred part of the requested aspect ratio (or the whole picture when the ratio is not fixed),
// writes it as JPEG to the output Uri and returns RESULT_OK with that Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private static final int MAX_SIDE = 2048;
    private Bitmap bitmap;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            bitmap = decode(intent.getParcelableExtra(CropImage.EXTRA_SOURCE));
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        if (intent.getBooleanExtra(CropImage.EXTRA_ALLOW_COUNTER_ROTATION, false)) {
            addButton(buttons, "-90°", v -> transform(-90, false));
        }
        if (intent.getBooleanExtra(CropImage.EXTRA_ALLOW_ROTATION, false)) {
            addButton(buttons, "+90°", v -> transform(90, false));
        }
        if (intent.getBooleanExtra(CropImage.EXTRA_ALLOW_FLIPPING, false)) {
            addButton(buttons, "⇆", v -> transform(0, true));
        }
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_CROP_BUTTON_TITLE);
        addButton(buttons, title != null ? title : "Crop", v -> crop());
        root.addView(buttons);
        setContentView(root);
    }

    private void addButton(LinearLayout parent, CharSequence text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    private Bitmap decode(Uri source) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
            if (decoded == null) {
                throw new IllegalArgumentException("Not an image: " + source);
            }
            return decoded;
        }
    }

    private void transform(int degrees, boolean flip) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        if (flip) {
            matrix.postScale(-1, 1);
        }
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        imageView.setImageBitmap(bitmap);
    }

    private void crop() {
        Intent intent = getIntent();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
        if (intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false) && aspectX > 0 && aspectY > 0) {
            // The library lets the user place the crop window, but this stub always cuts the
            // largest centred fit. For a 4000×3000 picture at a fixed 16:9, 4000·9 = 36000 is not
            // above 3000·16 = 48000, so the height becomes 4000·9/16 = 2250 and the cut starts at
            // y = (3000 − 2250)/2 = 375.
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);
        try {
            Uri output = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT);
            if (output == null) {
                output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            }
            try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                    : getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Only the Uri goes back, as the intent's data. The library's activity puts its
            // ActivityResult under CROP_IMAGE_EXTRA_RESULT, which this stub never adds.
            setResult(RESULT_OK, new Intent().setData(output));
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception e) {
        e.printStackTrace();
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
        finish();
    }
}
