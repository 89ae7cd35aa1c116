/*
 * Shows an available app update and takes the user through checking for it, downloading it and
 * installing it. onCreate reads the stored link and version from the default shared preferences.
 * When the activity is launched with the check action, it posts a check request on EventBus, and
 * the CheckUpdateResponse handler rereads those preferences and rebuilds the screen. The action
 * button's role follows from the version and the downloaded file: check, download after a storage
 * permission check, or install. Downloads run through UpdateDownloadService, which reports back
 * through UpdateResultReceiver, and the menu schedules reminders or records an ignored version.
 */
package com.zenvavan.glocomgo.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.BuildConfig;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.service.CheckUpdateResponse;
import com.zenvavan.glocomgo.service.UpdateDownloadService;
import com.zenvavan.glocomgo.service.UpdateReminderService;
import com.zenvavan.glocomgo.sip.utils.Base64;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateActivity extends AppCompatActivity {
    private static final String ACTION_CHECK_FOR_UPDATES = "ACTION_CHECK_FOR_UPDATES";
    private static final String TAG = UpdateActivity.class.getSimpleName();

    /**
     * Result codes the download service sends to resultReceiver; onReceiveResult compares them
     * exactly, so any other code is only logged.
     */
    public static final int RESULT_RECEIVER_PROGRESS_UPDATE = 100;
    public static final int RESULT_RECEIVER_DONE = 200;
    public static final int RESULT_RECEIVER_FAILED = 500;

    /**
     * The Handler is built while the activity is created on the main thread, so download callbacks
     * run there and can touch the dialog and button.
     */
    private ResultReceiver resultReceiver = new UpdateResultReceiver();

    private Button actionButton;
    private ProgressDialog progressDialog;
    /**
     * Cached copies of UPDATE_LINK and UPDATE_VERSION, empty when nothing is stored; refreshed in
     * onCreate and again whenever a check response arrives.
     */
    private String link, version;
    private SharedPreferences preferences;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Starts this screen with the check action, so onCreate begins a check at once instead of only
     * showing the stored status.
     */
    public static void checkForUpdates(final Context context) {
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.setAction(ACTION_CHECK_FOR_UPDATES);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        actionButton = findViewById(R.id.activity_update_action);
        swipeRefresh = findViewById(R.id.activity_update_swipe_refresh);
        // The pull gesture is disabled; the layout only serves as a busy indicator, switched on
        // when a check is posted and off in onEvent.
        swipeRefresh.setEnabled(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        link = preferences.getString("UPDATE_LINK", "");
        version = preferences.getString("UPDATE_VERSION", "");
        showUpdateStatus();

        // Registering before the check is posted lets the CheckUpdateResponse reach onEvent; the
        // matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only the check action triggers a request; when offline, just a toast is shown and the
        // spinner is never started, since no response would come to stop it.
        if (!TextUtils.isEmpty(action) && action.equals(ACTION_CHECK_FOR_UPDATES)) {
            if (App.app.isConnected()) {
                EventBus.getDefault().post(ACTION_CHECK_FOR_UPDATES);
                Utils.setSwipeLayoutRefreshing(swipeRefresh, true);
            } else {
                Toast.makeText(this, R.string.network_disconnected, Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to every view
        // of this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reminder items pass the number of weeks to wait; the home item closes the screen.
        switch (item.getItemId()) {
            case R.id.menu_activity_update_remind_1_week:
                setReminder(1);
                return true;
            case R.id.menu_activity_update_remind_2_week:
                setReminder(2);
                return true;
            case R.id.menu_activity_update_ignore_version:
                setIgnoreVersion();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setReminder(final int weeks) {
        // Adds whole weeks to the current time, so weeks = 2 schedules the reminder fourteen days
        // from now.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_YEAR, weeks);

        //create pending intent
        Intent updateIntent = UpdateReminderService.getReminderIntent(this);
        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code; the code
        // comes from the current time, so separate taps usually get separate alarms.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() / 1000, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Get the AlarmManager service
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so the reminder activity opens
        // once the device is awake after that moment.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        // The flag only records that a reminder exists; the alarm itself is held by AlarmManager.
        preferences.edit().putBoolean("UPDATE_REMINDER_SET", true).apply();
    }

    private void setIgnoreVersion() {
        // Stores the version currently offered, which is an empty string if no update version is
        // known.
        preferences.edit().putString("UPDATE_IGNORE_VERSION", version).apply();
    }

    private void showUpdateStatus() {
        // The changelog is stored Base64-encoded; it is decoded as UTF-8 only when non-empty, and
        // a decoding error is just printed.
        String encodedRemoteVersionsHtml = preferences.getString("UPDATE_CHANGELOG", "");
        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.d(TAG, "onPageFinished");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                UpdateActivity.this.startActivity(intent);
                return true;
            }
        };
        String changelog = getString(R.string.changelog);
        if (!encodedRemoteVersionsHtml.isEmpty()) {
            try {
                byte[] decodedHtml = Base64.decode(encodedRemoteVersionsHtml);
                String html = new String(decodedHtml, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The page head inlines the CSS from the raw resource rather than linking a stylesheet.
        String htmlStringStart = "<html><head>" + loadCss() + "</head><body>";
    }

    /**
     * readLine strips line endings, so the lines are joined with no separator; on a read error the
     * text read so far is returned.
     */
    private String loadCss() {
        InputStream css = getResources().openRawResource(R.raw.css);
        StringBuilder sb = new StringBuilder();
        BufferedReader buffReader = new BufferedReader(new InputStreamReader(css));
        String buff;

        try {
            while ((buff = buffReader.readLine()) != null) {
                sb.append(buff);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so that returning from the installer or the permission screen shows
        // the current file state.
        updateActionButton();
    }

    private void updateActionButton() {
        Logger.d(TAG, "version=" + version);
        // An empty version, or one equal to the build's version code plus ".0.0" (code 57 gives
        // "57.0.0"), means nothing newer is offered, so the button offers a new check.
        if (version.isEmpty() || version.equals(String.valueOf(BuildConfig.VERSION_CODE) + ".0.0"))  {
            actionButton.setText(R.string.check_for_updates);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(ACTION_CHECK_FOR_UPDATES);
                    Utils.setSwipeLayoutRefreshing(swipeRefresh, true);
                }
            });

        } else {
            actionButton.setEnabled(true);
            // The file path is derived from the version string, and its content URI uses the
            // package name plus ".provider" as the FileProvider authority.
            final File file = new File(Utils.getUpdateFilePath(version));
            final Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            // An existing regular file is installed; a directory at that path is deleted so the
            // download can write the file there.
            if (file.exists() && !file.isDirectory()) {
                actionButton.setText(R.string.install_update);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // From API 24 the installer gets a content URI with a read grant;
                            // older versions get a plain file URI with the APK MIME type.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Logger.d(TAG, "Build version " + Build.VERSION.SDK_INT + " greater or equal than 24, trying ACTION_INSTALL_PACKAGE");
                                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                intent.setData(fileUri);
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            } else {
                                Logger.d(TAG, "Build version" + Build.VERSION.SDK_INT + " less than 24, trying ACTION_VIEW");
                                Uri uri = Uri.fromFile(file);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            }


                        } catch (Exception ex) {
                            Logger.w(TAG, ex.getMessage());
                        }

                    }
                });
            } else {
                if (file.exists() && file.isDirectory()) {
                    file.delete();
                }
                actionButton.setText(R.string.download_and_install_udpate);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Writing the download needs external storage access; without it the
                        // permission flow runs first, and a grant resumes the download in
                        // onRequestPermissionsResult.
                        final boolean storageGranted = Permissions.isGranted(UpdateActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        Logger.d(TAG, "Storage granted: " + storageGranted);
                        if (storageGranted) {
                            initiateUpdate();
                        } else {
                            requestPermissions();
                        }

                    }
                });
            }
        }
    }

    private void requestPermissions() {
        // The explanation dialog appears only when the system asks for one; otherwise the request
        // goes out directly with code 104.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            showPermissionRationale(getString(R.string.rationale_external_storage_, getString(R.string.app_name)));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              104);
        }
    }

    private void showPermissionRationale(String rationale) {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.permission_needed)
                .setMessage(rationale)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request the permission. The result will be received in onRequestPermissionResult().
                        ActivityCompat.requestPermissions(UpdateActivity.this,
                                                          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          104);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.d(TAG, "onRequestPermissionsResult");
        // Only code 104 is handled; a denial or an empty result array does nothing, and the user
        // must tap the button again.
        if (requestCode == 104) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initiateUpdate();
            }
        }
    }

    private void initiateUpdate() {
        // Disabling the button prevents a second download while one is running; updateActionButton
        // enables it again when the service reports done or failure.
        actionButton.setEnabled(false);
        showDownloadProgressDialog();
        UpdateDownloadService.downloadUpdate(this, resultReceiver, link, version);
    }

    private void showDownloadProgressDialog() {
        // The dialog cannot be dismissed by the user and runs from 0 to 100; a null number format
        // hides the "n/100" text and leaves only the percentage.
        progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setTitle(R.string.downloading_update);
        progressDialog.setMessage(getString(R.string.downloading_update));
        progressDialog.show();
    }

    private void cancelProgressDialog() {
        // Requires showDownloadProgressDialog to have run first, which initiateUpdate always does
        // before starting the service.
        progressDialog.cancel();
    }

    private class UpdateResultReceiver extends ResultReceiver {

        public UpdateResultReceiver() {
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            Logger.d(TAG, "UpdateResultReceiver onReceiveResult resultCode=" + resultCode);
            if (resultCode == RESULT_RECEIVER_PROGRESS_UPDATE) {
                // The service puts a 0 to 100 value under the "progress" key.
                int progress = resultData.getInt("progress");
                progressDialog.setProgress(progress);
            }

            // The file now exists, so updateActionButton rebinds the button to install, and a
            // simulated click 200 ms later opens the installer without another tap.
            if (resultCode == RESULT_RECEIVER_DONE) {
                cancelProgressDialog();
                actionButton.setEnabled(true);
                actionButton.setText(R.string.install_update);
                updateActionButton();
                actionButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actionButton.performClick();
                    }
                }, 200);

            }

            // On failure the dialog is closed and the button is rebuilt; a file that was never
            // written leaves it in download mode for a retry.
            if (resultCode == RESULT_RECEIVER_FAILED) {
                cancelProgressDialog();
                updateActionButton();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so it can update the spinner, the toasts and the views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CheckUpdateResponse response) {
        Utils.setSwipeLayoutRefreshing(swipeRefresh, false);
        // The preferences are reread here rather than taken from the response, so link and version
        // match what the check stored.
        link = preferences.getString("UPDATE_LINK", "");
        version = preferences.getString("UPDATE_VERSION", "");
        // Code 0 means a new version is available; any other code shows the not-available message,
        // and the status and button are rebuilt in both cases.
        if (response.getCode() == 0) {
            Toast.makeText(this, R.string.new_version_available, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.update_not_available, Toast.LENGTH_SHORT).show();
        }
        showUpdateStatus();
        updateActionButton();

    }
}
