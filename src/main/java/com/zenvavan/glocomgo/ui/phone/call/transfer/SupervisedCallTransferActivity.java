/*
 * Runs a supervised transfer as its own screen. onCreate places the consultation call and keeps
 * its id in destinationCallId, which is carried through saved state so a recreated screen does not
 * dial again. Call state callbacks for that id then update the status text and enable the transfer
 * button on CONFIRMED. Every exit goes through resumeSourceCall, which re-invites the source call
 * and finishes, except a successful transferCall, which finishes with RESULT_OK instead.
 */
package com.zenvavan.glocomgo.ui.phone.call.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.utils.Logger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.pjsip.call.CallInfo;
import org.pjsip.call.InvState;
import org.pjsip.utils.PjSipException;

/**
 * Supervised transfer: calls the number while the source call is held, and once that call is
 * answered hands the source call over to it. Returns RESULT_OK when the transfer was made.
 * Cancelling, or the number not answering, ends the consultation call and resumes the source call.
 */
public class SupervisedCallTransferActivity extends AppCompatActivity implements PwService.CallStateListener, View.OnClickListener {

    public static final String TAG = SupervisedCallTransferActivity.class.getSimpleName();
    private static final String EXTRA_SOURCE_CALL_ID = "EXTRA_SOURCE_CALL_ID";
    private static final String EXTRA_DESTINATION_CALL_ID = "EXTRA_DESTINATION_CALL_ID";
    private static final String EXTRA_NUMBER = "EXTRA_NUMBER";
    private static final String EXTRA_NAME = "EXTRA_NAME";

    /**
     * -1 means no call. sourceCallId is read from the intent on every creation; destinationCallId
     * comes from makeCall or from the saved state.
     */
    private int sourceCallId = -1;
    private int destinationCallId = -1;
    private TextView status;
    private View transfer;

    /**
     * number is what gets dialled; name is only for display and may be empty.
     */
    public static Intent getTransferCallIntent(Context context, int sourceCallId, String number, String name) {
        Intent intent = new Intent(context, SupervisedCallTransferActivity.class);
        intent.putExtra(EXTRA_SOURCE_CALL_ID, sourceCallId);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_NAME, name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervised_transfer);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.supervised_transfer);

        String number = getIntent().getStringExtra(EXTRA_NUMBER);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        sourceCallId = getIntent().getIntExtra(EXTRA_SOURCE_CALL_ID, -1);

        ((TextView) findViewById(R.id.activity_supervised_transfer_name)).setText(TextUtils.isEmpty(name) ? number : name);
        status = findViewById(R.id.activity_supervised_transfer_status);
        transfer = findViewById(R.id.activity_supervised_transfer_complete);
        transfer.setOnClickListener(this);
        // Stays disabled until onCallStateChanged sees CONFIRMED for the consultation call, so the
        // transfer cannot be started while that call is still ringing or connecting.
        transfer.setEnabled(false);
        findViewById(R.id.activity_supervised_transfer_cancel).setOnClickListener(this);
        status.setText(R.string.calling);

        // Registered before the restore branch returns, so a recreated screen keeps receiving
        // updates for the call it restored.
        App.app.pwService.registerCallStateListener(this);
        if (savedInstanceState != null) {
            // After recreation the existing consultation call is reused rather than dialled again.
            destinationCallId = savedInstanceState.getInt(EXTRA_DESTINATION_CALL_ID, -1);
            return;
        }
        // Placing the call puts the source call on hold.
        try {
            destinationCallId = App.app.pwService.makeCall(number);
        } catch (PjSipException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            // With no consultation call to wait for, the source call is resumed and the screen
            // closes at once.
            resumeSourceCall();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_DESTINATION_CALL_ID, destinationCallId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service reference may already be gone at teardown, hence the null check.
        if (App.app.pwService != null) {
            App.app.pwService.unregisterCallStateListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow takes the same cancel path as Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never just closes the screen. It always hangs up the
        // consultation call and resumes the source call first.
        cancelTransfer();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_supervised_transfer_complete) {
            Logger.d(TAG, "transfer " + sourceCallId + " to " + destinationCallId);
            try {
                // On failure the toast is shown and the screen stays open, so the user can try
                // again or cancel.
                App.app.pwService.transferCall(sourceCallId, destinationCallId);
                setResult(Activity.RESULT_OK);
                finish();
            } catch (PjSipException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            // Any other click is the cancel button.
            cancelTransfer();
        }
    }

    private void cancelTransfer() {
        try {
            // A hangup failure is only printed, so the source call is still resumed afterwards.
            App.app.pwService.hangupCall(destinationCallId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        resumeSourceCall();
    }

    private void resumeSourceCall() {
        try {
            App.app.pwService.reinviteCall(sourceCallId);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
        // finish runs even if the re-invite fails, so this method always ends the screen.
        finish();
    }

    @Override
    public void onCallStateChanged(CallInfo callInfo) {
        // The isFinishing check stops a second resume. After cancelTransfer has hung up and
        // finished, the consultation call's DISCONNECTED event is ignored instead of re-inviting
        // the source call again. Events for any other call id are ignored too.
        if (callInfo.getId() != destinationCallId || isFinishing()) {
            return;
        }
        // States not listed here leave the current status text unchanged.
        switch (callInfo.getInvState()) {
            case InvState.EARLY:
                status.setText(R.string.ringing);
                break;
            case InvState.CONNECTING:
                status.setText(R.string.connecting);
                break;
            case InvState.CONFIRMED:
                status.setText(R.string.active);
                transfer.setEnabled(true);
                break;
            case InvState.DISCONNECTED:
                Toast.makeText(this, R.string.disconnected, Toast.LENGTH_SHORT).show();
                // The callee hung up or never answered, so control returns to the source call.
                resumeSourceCall();
                break;
        }
    }
}
