package com.zenvavan.glocomgo.ui.phone.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.CallUIContactInfo;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.call.InvState;
import org.pjsip.utils.PjSipException;

/**
 * Screen for one ringing call, identified by EXTRA_CALL_ID. Call data and the buttons are set up
 * only after PwService is bound.
 */
public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener, PwService.CallStateListener{

    private static final String TAG = IncomingCallActivity.class.getSimpleName();
    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    public static final String EXTRA_HANDSET_ONHOOK = "EXTRA_HANDSET_ONHOOK";

    View answer, hangup;
    ContactIconView avatar;
    TextView name, numberTextView;
    App app;

    boolean ringerSilenced = false;
    private int callId = -1;

    private PwService pwService;
    private IncomingCallActivity.PwServiceConnection pwServiceConnection;

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the screen show over the lock screen and switch the display on, so the call can be
        // answered without unlocking first.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.zenvavan.glocomgo.onIncomingCall");
        wakeLock.setReferenceCounted(false);

        app = (App) getApplicationContext();
        Intent intent = getIntent();

        // Stays -1 when the extra is missing. The lookup in handlePwServiceConnected then decides
        // whether the screen stays open.
        callId = intent.getIntExtra(EXTRA_CALL_ID, -1);

        setContentView(R.layout.activity_incoming_call);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        answer = findViewById(R.id.activity_incoming_call_answer);
        hangup = findViewById(R.id.activity_incoming_call_reject);

        name = findViewById(R.id.activity_incoming_call_caller);
        numberTextView = findViewById(R.id.activity_incoming_call_number);

        avatar = findViewById(R.id.activity_incoming_call_avatar);
        pwServiceConnection = new IncomingCallActivity.PwServiceConnection();
        // BIND_AUTO_CREATE creates the service if it is not running. Everything that uses
        // pwService waits for onServiceConnected.
        bindService(new Intent(this, PwService.class), pwServiceConnection, Context.BIND_AUTO_CREATE);
        // Paired with the unregister in onDestroy. Registering twice would throw, so keep it out
        // of the other lifecycle callbacks.
        EventBus.getDefault().register(this);

        // If the permission is refused, onRequestPermissionsResult rejects the call.
        if (!Permissions.isGranted(this, Manifest.permission.RECORD_AUDIO)) {
            requestPermissions();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * The listener is registered before the lookup so that a state change right after the lookup
     * still reaches onCallStateChanged.
     */
    private void handlePwServiceConnected() {
        Logger.d(TAG, "handlePwServiceConnected");
        pwService.registerCallStateListener(this);
        try {
            CallInfo ci = pwService.getCallInfo(callId);
            // The call may already be gone by the time the binding completes. State 6 is treated
            // the same as a missing call.
            if (ci == null || ci.getInvState() == InvState.DISCONNECTED) {
                finish();
                return;
            } else {
                // Full ringtone only when this is the only call and no GSM call is active.
                // Otherwise a tone plays so an ongoing conversation is not drowned out.
                if (pwService.getCallsCount() == 1 && !pwService.hasGsmCallActive()) {
                    MediaManager.getInstance(IncomingCallActivity.this).startRing("");
                } else {
                    MediaManager.getInstance(IncomingCallActivity.this).playInCallTone(1);
                }
                initializeUi(ci);
            }
        } catch (PjSipException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // Must come after initializeUi. performClick on the answer button does nothing until its
        // click listener is set.
        handleIntent(getIntent());
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "onNewIntent");
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Logger.d(TAG, "handleIntent");
        // Only the presence of the extra matters. handsetOffHook stores false, and that still
        // answers.
        if (intent.hasExtra(EXTRA_HANDSET_ONHOOK)) {
            answer.performClick();
        }
    }

    void initializeUi(CallInfo callInfo) {
        Logger.d(TAG, "initializeUi");
        CallUIContactInfo contactInfo = new CallUIContactInfo(callInfo);
        name.setText(contactInfo.getName());
        numberTextView.setText(contactInfo.getNumber());
        avatar.setLetter(contactInfo.getName());

        // Objects.equals is null-safe. The number line is hidden when both values are equal,
        // including when both are null.
        if (Objects.equals(contactInfo.getName(), contactInfo.getNumber()))
            numberTextView.setVisibility(View.GONE);

        if (contactInfo.getAvatar() != null) {
            avatar.clear();
            avatar.setUri(contactInfo.getAvatar());
        }

        // Listeners are attached last, so the buttons do nothing until call info has loaded.
        answer.setOnClickListener(this);
        hangup.setOnClickListener(this);
    }

    @Override protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        // Ringing stops however the screen ends.
        MediaManager.getInstance(IncomingCallActivity.this).stopRingAndUnfocus();
        // pwService is null if the service never connected or was disconnected. In that case there
        // is no listener to remove and no binding to release.
        if (pwService != null) {
            pwService.unregisterCallStateListener(this);
            unbindService(pwServiceConnection);
        }
    }

    @Override
    public void onClick(View v) {
        // Any button silences the ringer before acting.
        MediaManager.getInstance(IncomingCallActivity.this).stopRingAndUnfocus();
        if (v.getId() == R.id.activity_incoming_call_answer) {
            // Ignored until the service is bound.
            if (pwService == null) {
                return;
            }
            // Answering is blocked while a GSM call is active.
            if (pwService.hasGsmCallActive()) {
                Toast.makeText(IncomingCallActivity.this, R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
                return;
            }
            App.app.acquireWakeLocks();
            try {
                PwService.start(this);
                pwService.answerCall(callId);
                startActivity(OngoingCallActivity.showOngoingCall(this, callId));
                finish();
            } catch (PjSipException e) {
                e.printStackTrace();
                new AlertDialog.Builder(IncomingCallActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(getResources().getString(R.string.error_answering_call) + e.getMessage())
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MediaManager.getInstance(IncomingCallActivity.this).stopRingAndUnfocus();
                                finish();
                            }
                        })
                        .show();
            }
        }
        if (v.getId() == R.id.activity_incoming_call_reject) {
            try {
                pwService.hangupCall(callId);
                finish();
            } catch (PjSipException e) {
                e.printStackTrace();
                new AlertDialog.Builder(IncomingCallActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(getString(R.string.error_hanging_up_, e.getMessage()))
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MediaManager.getInstance(IncomingCallActivity.this).stopRingAndUnfocus();
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.d(TAG, "onKeyDown: ");
        switch (keyCode) {
            // Volume down silences the ringer. Volume up is consumed so it has no effect while
            // this screen is showing.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                MediaManager.getInstance(getBaseContext()).stopRingAndUnfocus();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onCallStateChanged(CallInfo callInfo) {
        Logger.d(TAG, "onCallStateChanged " + callInfo);
        // Every call's state changes arrive here. Only the one for callId is handled.
        if (callId != callInfo.getId()) {
            return;
        }
        if (pwService == null) {
            finish();
            return;
        }
        int state = callInfo.getInvState();
        if (state == InvState.CONFIRMED || state == InvState.DISCONNECTED) {
            MediaManager.getInstance(IncomingCallActivity.this).stopRingAndUnfocus();
            // The guard keeps finish from running again when the activity is already closing.
            if (!isFinishing())
                finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String bluetoothEvent) {
        Logger.d(TAG, "onEvent " + bluetoothEvent);
        if (bluetoothEvent.equals("CALL_STATE_IDLE")) {
        } else if (bluetoothEvent.equals("CALL_STATE_RINGING")) {
            MediaManager.getInstance(IncomingCallActivity.this).stopRingAndUnfocus();
        } else if (bluetoothEvent.equals("CALL_STATE_OFFHOOK")) {
        }
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.d(TAG, "onRequestPermissionsResult");
        // An empty result array, which happens when the request is cancelled, counts as a refusal
        // and rejects the call.
        if (requestCode == 101 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            hangup.performClick();
        }
    }

    private class PwServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.d(TAG, "onServiceConnected " + className.getClassName());
            pwService = ((PwService.PwServiceBinder) service).getService();
            handlePwServiceConnected();
        }

        /**
         * Without the service the call cannot be answered or rejected, so the screen closes.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.d(TAG, "onServiceDisconnected " + className.getClassName());
            pwService = null;
            finish();
        }
    }

    public static Intent showIncomingCall(final Context context, final int callId) {
        final Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId);
        // NEW_TASK allows launching from a non-Activity context. SINGLE_TOP sends a repeat launch
        // to onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent handsetOffHook(final Activity activity,  int callId) {
        final Intent intent = new Intent(activity, IncomingCallActivity.class);

        // REORDER_TO_FRONT brings an existing instance forward. The extra then arrives through
        // onNewIntent and triggers the auto-answer.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(IncomingCallActivity.EXTRA_HANDSET_ONHOOK, false);
        intent.putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId);

        return intent;
    }
}
