/*
 * Copies a picked picture, or downscales it, into a new JPEG in the app's cache dir and reports
 * that file's Uri. Both jobs are queued on one shared single-thread executor, so they never
 * overlap and run in the order they were submitted. Every outcome goes through done, which posts
 * to the main looper and calls exactly one of onDone or onError. createImageFile only makes an
 * empty target file in files/my_avatars and works on the calling thread.
 */
package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenvavan.glocomgo.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Avatar picture work. Copying and resizing run on a background thread; listeners are called on
 * the main thread with a file:// Uri.
 */
public class ImagesUtils {

    private static final String TAG = ImagesUtils.class.getSimpleName();
    /**
     * Longest side of an uploaded avatar, in pixels.
     */
    private static final int AVATAR_SIZE = 512;
    /**
     * A single worker thread, so copy and resize jobs run one after another in submission order.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so listener callbacks land on the UI thread whatever thread started
     * the job.
     */
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * Exactly one of the two methods is called per request, always on the main thread.
     */
    public interface CopyImageListener {
        void onDone(Uri imageUri);

        void onError(String errorMsg);
    }

    /**
     * Adds no methods; it is only a separate type for resizeImage callers.
     */
    public interface ResizeImageListener extends CopyImageListener {
    }

    /**
     * A new empty file for a camera photo in files/my_avatars, which the FileProvider shares.
     */
    public static File createImageFile() throws IOException {
        // The result of mkdirs is ignored; if the dir can't be made, createTempFile throws
        // IOException to the caller.
        File storageDir = new File(App.app.getFilesDir() + "/my_avatars");
        storageDir.mkdirs();
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile puts a unique part between prefix and suffix, so two photos taken in the
        // same second still get distinct names.
        return File.createTempFile(timestamp + "_photo_", ".jpg", storageDir);
    }

    /**
     * Streams the content Uri into a new cache file in 8 KB chunks. Any failure, including a null
     * stream from the resolver or a full disk, is logged and reported through onError.
     */
    public static void copyImageToTempDir(final Context context, final Uri imageUri, final CopyImageListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
                    final File copy = File.createTempFile("picked_", ".jpg", context.getCacheDir());
                    try (OutputStream out = new FileOutputStream(copy)) {
                        byte[] buffer = new byte[8192];
                        // Stops at -1 (end of stream); read never returns 0 here because the
                        // buffer is not empty.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    done(Uri.fromFile(copy), listener, null);
                } catch (Exception e) {
                    Logger.w(TAG, "copyImageToTempDir " + imageUri + ": " + e);
                    // String.valueOf turns a null exception message into the text "null", so
                    // onError never receives null.
                    done(null, listener, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * Decodes the whole image, scales it so its longer side is at most 512 px with the aspect
     * ratio kept, and writes it as a JPEG at quality 90 to a new cache file.
     */
    public static void resizeImage(final Context context, final Uri imageUri, final ResizeImageListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap;
                    try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    // decodeStream returns null for data it can't decode; throwing here routes
                    // that case through the same catch and onError path.
                    if (bitmap == null) throw new IOException("not an image");
                    // Never enlarges: a 2048x1536 photo gets scale 0.25 and becomes 512x384, while
                    // a 300x200 one keeps scale 1.
                    float scale = Math.min(1f, (float) AVATAR_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                    // Math.max(1, ...) keeps each side at least one pixel; a 5000x3 strip would
                    // otherwise round its height to 0 (3 * 0.1024).
                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                    File file = File.createTempFile("avatar_", ".jpg", context.getCacheDir());
                    try (OutputStream out = new FileOutputStream(file)) {
                        resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    done(Uri.fromFile(file), listener, null);
                } catch (Exception e) {
                    Logger.w(TAG, "resizeImage " + imageUri + ": " + e);
                    done(null, listener, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * A non-null uri means success; error is only read when uri is null.
     */
    private static void done(final Uri uri, final CopyImageListener listener, final String error) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (uri != null) listener.onDone(uri); else listener.onError(error);
            }
        });
    }
}
