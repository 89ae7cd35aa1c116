/*
 * Downloads an update package with HTTP GET on the IntentService worker thread and writes it to
 * <update dir>/<version>.apk. It reports progress, completion or failure through the
 * ResultReceiver passed in the start intent. downloadUpdate packs the receiver, the URL and the
 * version as extras, and onHandleIntent unpacks them. IntentService handles queued intents one at
 * a time, so two downloads never write at the same time.
 */
package com.zenvavan.glocomgo.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import com.zenvavan.glocomgo.ui.UpdateActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloadService extends IntentService {

    private static final String TAG = UpdateDownloadService.class.getSimpleName();
    
    private static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
    
    private static final String EXTRA_URL = "EXTRA_URL";

    private static final String EXTRA_VERSION = "EXTRA_VERSION";

    /**
     * Static entry point. The receiver is parcelled into the intent so that results can reach the
     * caller from the service.
     */
    public static void downloadUpdate(Context context, ResultReceiver resultReceiver, String downloadUrl, String version) {
        Intent intent = new Intent(context, UpdateDownloadService.class);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.putExtra(EXTRA_URL, downloadUrl);
        intent.putExtra(EXTRA_VERSION, version);
        context.startService(intent);
    }

    public UpdateDownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        String downloadUrl = intent.getStringExtra(EXTRA_URL);
        String version = intent.getStringExtra(EXTRA_VERSION);

        Logger.d(TAG, "downloadUrl=" + downloadUrl + " version=" + version);

        File outputFile = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            // This is -1 when the server sends no length. The percentage then comes out negative,
            // is never above oldPercentComplete, and no progress is sent before the final result.
            int contentLength = urlConnection.getContentLength();
            Logger.d(TAG, "contentLength=" + contentLength);

            File dir = new File(Utils.getUpdateFileDir());

            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();

            // version comes from the intent as given. The canonical-path check below rejects names
            // such as "../x" that would resolve outside dir.
            outputFile = new File(dir, version + ".apk");
            String dirPath = dir.getCanonicalPath();
            // The trailing separator stops a sibling such as ".../updates2/x.apk" from passing a
            // prefix test against ".../updates".
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            if (!outputFile.getCanonicalPath().startsWith(dirPath)) {
                throw new IOException("Update file outside of update directory: " + version);
            }

            fos = new FileOutputStream(outputFile);
            InputStream is = urlConnection.getInputStream();

            byte[] buffer = new byte[1024*4];
            int bytesRead;
            int oldPercentComplete = 0;
            // A double keeps the division fractional. Example: with contentLength 2,000,000 and
            // full 4096-byte reads, 20,480 bytes give 1.024, which is 1%, the first update sent.
            double bytesReadTotal = 0;
            while ((bytesRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
                bytesReadTotal += bytesRead;
                int percentComplete = (int) (bytesReadTotal / contentLength * 100f);
                // Result code 100 reports progress, only when the percentage grows
                if ( percentComplete > oldPercentComplete) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("progress", percentComplete);
                    resultReceiver.send(UpdateActivity.RESULT_RECEIVER_PROGRESS_UPDATE, bundle);
                    oldPercentComplete = percentComplete;
                }
            }

            // The output is closed before the result is sent, so the file is fully written when
            // the receiver is told it is done.
            fos.close();
            is.close();

            // Result code 200 reports a finished download
            resultReceiver.send(UpdateActivity.RESULT_RECEIVER_DONE, null);

        } catch (Exception e) {
            // Every failure lands here, including bad URLs, I/O errors and the directory check.
            e.printStackTrace();
            // A partial file would show as ready to install, so it is removed
            if (fos != null) {
                // fos is set only after outputFile, so outputFile is non-null here.
                outputFile.delete();
            }
            // Result code 500 reports a failed download
            resultReceiver.send(UpdateActivity.RESULT_RECEIVER_FAILED, null);
        }
    }

}
