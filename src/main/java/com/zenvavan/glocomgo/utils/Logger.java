/*
 * Sends every log call to logcat, to a timestamped file, or to both, as the BuildConfig flags
 * choose. All level methods go through log, and dL slices long text before that. File writes are
 * serialized on the class lock, and each one opens, appends to and closes the file.
 */
package com.zenvavan.glocomgo.utils;

import android.util.Log;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.BuildConfig;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide log. BuildConfig picks the outputs: logcat (LOGCAT_LOG, and CRASHLYTICS_LOG, whose crash
 * log is mirrored to logcat as there is no crash reporter in this build) and a file in the app's
 * files dir (FILE_LOG). Safe to call from any thread.
 */
public class Logger {

    /**
     * Chunk size used by dL, in characters.
     */
    private static final int MAX_LOGCAT_LENGTH = 4000;

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    /**
     * Long messages, e.g. whole server replies: logcat cuts lines at about 4 KB, so the message is
     * written in chunks of that size.
     */
    public static void dL(String tag, String msg) {
        // An empty message logs nothing; 9000 characters give chunks 0-3999, 4000-7999 and
        // 8000-8999.
        for (int i = 0; i < msg.length(); i += MAX_LOGCAT_LENGTH) {
            log(Log.DEBUG, tag, msg.substring(i, Math.min(msg.length(), i + MAX_LOGCAT_LENGTH)));
        }
    }

    private static void log(int priority, String tag, String msg) {
        if (BuildConfig.LOGCAT_LOG || BuildConfig.CRASHLYTICS_LOG) {
            // String.valueOf keeps a null msg from reaching Log.println, which rejects null.
            Log.println(priority, tag, String.valueOf(msg));
        }
        // App.app is null until the application object is set up, so log calls made before that
        // skip the file.
        if (BuildConfig.FILE_LOG && App.app != null) {
            writeToFile(tag, msg);
        }
    }

    /**
     * synchronized so lines from different threads don't interleave in the file; the date format
     * is built per call because SimpleDateFormat is not thread-safe.
     */
    private static synchronized void writeToFile(String tag, String msg) {
        try (FileWriter writer = new FileWriter(App.app.getFilesDir() + "/log.txt", true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // Uses plain Log, not Logger, so a failing file write can't call back into
            // writeToFile.
            Log.w("Logger", "can't write log file: " + e);
        }
    }
}
