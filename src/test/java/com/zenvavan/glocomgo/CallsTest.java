/*
 * End-to-end call tests: each signs in with SIP, then drives the PBX process through console
 * commands (autoanswer, answer, ring, hangup). It checks both the lines the PBX prints and what
 * the app shows: call screens, toasts, dialogs, notifications, audio state and recents rows. The
 * app's extension is 1001, as the PBX's "INVITE 1001->…" lines show, and other extensions ring it
 * with "ring <from> 1001". Because the PBX process outlives each test, the @After puts back the
 * auto-answer setting that several tests turn off.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.ActiveCallsFragment;
import com.zenvavan.glocomgo.ui.phone.call.CallInfoDialogFragment;
import com.zenvavan.glocomgo.ui.phone.call.CallKeypadActivity;
import com.zenvavan.glocomgo.ui.phone.call.CallStatsActivity;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.TransferActivity;
import com.zenvavan.glocomgo.ui.phone.call.transfer.SupervisedCallTransferActivity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J19-J25: calls through the SIP stack to the PBX stand-in's other phones; call states and call-log rows. */
public class CallsTest extends PhoneTest {

    /**
     * JUnit runs this before AppTest.stopApp, so the PBX setting is restored while the app is
     * still up.
     */
    @After
    public void autoAnswer() throws Exception {
        pbx("autoanswer 1000");
    }

    @Test
    public void dialledExtensionRingsConnectsAndHangsUp() throws Exception {
        MainActivity main = signInWithSip();
        // With auto-answer off, the call keeps ringing until the test answers it from the console.
        pbx("autoanswer off");
        dial(main, "1002");
        OngoingCallActivity call = follow(main, OngoingCallActivity.class);
        waitForPbx("INVITE 1001->1002");
        // Before the answer, the timer field shows the ringing text instead of a time.
        waitFor("ringing", () -> timer(call).equals(call.getString(R.string.ringing)));
        assertFalse(connected(call));
        pbx("answer 1002");
        waitFor("the answer", () -> connected(call));
        // After connecting, it shows two digits, a colon and two digits, for example 00:03.
        assertTrue(timer(call).matches("\\d\\d:\\d\\d"));
        click(call, R.id.fragment_ongoing_call_hangup);
        waitForPbx("BYE 1001->1002");
        // isFinishing turns true as soon as the activity asks to finish, before it is destroyed.
        waitFor("the call screen to close", call::isFinishing);
    }

    @Test
    public void unknownNumberEndsWithTheCallError() throws Exception {
        MainActivity main = signInWithSip();
        pbx("autoanswer off");
        dial(main, "5555");
        OngoingCallActivity call = follow(main, OngoingCallActivity.class);
        waitForPbx("INVITE 1001->5555");
        waitFor("calling", () -> timer(call).equals(call.getString(R.string.calling)));
        // Answering for 5555 ends the call with a 404, which the app shows both as a toast and as
        // a dialog.
        pbx("answer 5555");
        waitFor("the call to end", call::isFinishing);
        assertEquals("NOT FOUND (404)", ShadowToast.getTextOfLatestToast());
        // The dialog puts the reason phrase and the code into call_error_, while the toast shows
        // the phrase in upper case, as in "NOT FOUND (404)".
        assertEquals(call.getString(R.string.call_error_, "Not Found", 404),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Call states: a call the other phone declines while ringing ends with the decline, not as a normal end. */
    @Test
    public void callDeclinedWhileRingingEndsWithTheDecline() throws Exception {
        MainActivity main = signInWithSip();
        pbx("autoanswer off");
        dial(main, "1002");
        OngoingCallActivity call = follow(main, OngoingCallActivity.class);
        waitFor("ringing", () -> timer(call).equals(call.getString(R.string.ringing)));
        // Hanging up the callee before it answers ends the call with 603, not with a normal BYE.
        pbx("hangup 1002");
        waitFor("the call to end", call::isFinishing);
        assertEquals("DECLINED (603)", ShadowToast.getTextOfLatestToast());
        assertEquals(call.getString(R.string.call_error_, "Decline", 603),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void callbackSettingAsksThePbxToCallBack() {
        MainActivity main = signInWithSip();
        // Written straight to the preferences; the next dial reads it.
        App.app.prefs.edit().putBoolean("useCallbackAlways", true).apply();
        dial(main, "1002");
        // The call screen finishes at once because no SIP call is placed; a callback request goes
        // to the PBX instead.
        assertTrue(follow(main, OngoingCallActivity.class).isFinishing());
        assertEquals(main.getString(R.string.callback_requested), ShadowToast.getTextOfLatestToast());
        waitForPbx("callback ");
        // Searches every line logged so far in the JVM.
        assertFalse(pbxLog.toString().contains("INVITE 1001->1002"));
    }

    /** A callback asked for in an app opened without network fails with the callback dialog. */
    @Test
    public void callbackWithoutNetworkShowsItFailed() {
        signIn(EMAIL, PASSWORD);
        App.app.prefs.edit().putBoolean("useCallbackAlways", true).apply();
        // Reopened offline after signing in, so the account already exists.
        MainActivity main = reopenWithoutNetwork();
        dial(main, "1002");
        assertTrue(follow(main, OngoingCallActivity.class).isFinishing());
        // The dialog text doubles as the assertion's failure message.
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.callback_failed)));
    }

    /** J20: rows for an outgoing and a missed call, the missed-call notification, calling back from a row. */
    @Test
    public void recentCallsListOutgoingAndMissedAndCallBack() throws Exception {
        MainActivity main = signInWithSip();
        // Auto-answer is on here, so the outgoing call connects by itself.
        dial(main, "1002");
        OngoingCallActivity call = follow(main, OngoingCallActivity.class);
        waitFor("the answer", () -> connected(call));
        click(call, R.id.fragment_ongoing_call_hangup);
        waitFor("the call screen to close", call::isFinishing);

        pbx("ring 2003 1001");
        waitForPbx("ring 2003->1001");
        // A count of 1 shows the app has the incoming call before the caller hangs up, which makes
        // it a missed call.
        waitFor("the incoming call", () -> App.app.pwService.getCallsCount() == 1);
        pbx("hangup 2003");
        waitFor("the missed-call notification", () -> notification(R.string.missed_call, "Hugo Brenner") != null);
        waitFor("the rows", () -> recents(main).contains("Hugo Brenner"));
        String rows = recents(main);
        // Each row reads as name, newline, then number, a middle dot and the call kind, as texts()
        // joins them.
        assertTrue(rows, rows.contains("Tomas Berg\n1002 · " + main.getString(R.string.recent_call_outgoing)));
        assertTrue(rows, rows.contains("Hugo Brenner\n2003 · " + main.getString(R.string.recent_call_missed)));

        RecyclerView list = main.findViewById(R.id.fragment_phone_main_recents);
        // Only rows laid out as children of the RecyclerView are searched; the missed call's row
        // is the one clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith("Hugo Brenner")) {
                list.getChildAt(i).performClick();
            }
        }
        OngoingCallActivity back = follow(main, OngoingCallActivity.class);
        waitForPbx("INVITE 1001->2003");
        waitFor("the answer", () -> connected(back));
        click(back, R.id.fragment_ongoing_call_hangup);
        waitForPbx("BYE 1001->2003");
    }

    /** J21: the incoming call's notification and screen; silence, answer; the caller hangs up. */
    @Test
    public void incomingCallIsSilencedAndAnsweredOnItsScreen() throws Exception {
        shadowOf(App.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MainActivity main = signInWithSip();
        pbx("ring 2001 1001");
        IncomingCallActivity incoming = started(IncomingCallActivity.class);
        waitFor("the caller", () -> texts(incoming.getWindow().getDecorView()).contains("Jonas Keller"));
        // The incoming-call notification carries exactly two action buttons.
        assertEquals(2, notification(R.string.ongoing_call, "Jonas Keller").actions.length);
        AudioManager audio = (AudioManager) App.app.getSystemService(Context.AUDIO_SERVICE);
        // Ringing takes audio focus on the ring stream, and no focus has been abandoned yet.
        assertEquals(AudioManager.STREAM_RING, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        // Volume down while ringing gives up the audio focus but leaves the incoming screen open.
        incoming.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertFalse(incoming.isFinishing());

        click(incoming, R.id.activity_incoming_call_answer);
        OngoingCallActivity call = started(OngoingCallActivity.class);
        waitForPbx("event_call_connected");
        waitFor("the answer", () -> connected(call));
        pbx("hangup 2001");
        waitFor("the call screen to close", call::isFinishing);
        // Only after the PBX has logged the end can the row be expected.
        waitForPbx("event_call_finished");
        // An answered call the caller ends is logged as incoming.
        waitFor("the row", () -> recents(main).contains("Jonas Keller\n2001 · " + main.getString(R.string.recent_call_incoming)));
    }

    /** J21: a second caller who gives up leaves the first call ringing. */
    @Test
    public void firstCallRingsOnWhenASecondCallerGivesUp() throws Exception {
        signInWithSip();
        Vibrator vibrator = (Vibrator) App.app.getSystemService(Context.VIBRATOR_SERVICE);
        pbx("ring 2001 1001");
        // Vibration is the sign of ringing that this test can watch.
        waitFor("the first call to ring", () -> shadowOf(vibrator).isVibrating());
        pbx("ring 2003 1001");
        // Two calls are present; ending the second must not cancel the first call's vibration.
        waitFor("the second call", () -> App.app.pwService.getCallsCount() == 2);
        pbx("hangup 2003");
        waitFor("the second call to end", () -> App.app.pwService.getCallsCount() == 1);
        // Gives a late cancel time to happen before the check.
        idle(200);
        assertFalse("the first call stopped ringing", shadowOf(vibrator).isCancelled());
    }

    /** J21: decline and answer from the notification's buttons. */
    @Test
    public void notificationButtonsDeclineAndAnswer() throws Exception {
        shadowOf(App.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MainActivity main = signInWithSip();
        pbx("ring 2001 1001");
        waitFor("the notification", () -> notification(R.string.ongoing_call, "Jonas Keller") != null);
        // actions[1] declines: the call count drops to 0 and, as the end of the test shows, no row
        // is written.
        notification(R.string.ongoing_call, "Jonas Keller").actions[1].actionIntent.send();
        waitFor("the call to end", () -> App.app.pwService.getCallsCount() == 0);
        waitForPbx("event_call_finished");

        pbx("ring 2003 1001");
        waitFor("the notification", () -> notification(R.string.ongoing_call, "Hugo Brenner") != null);
        // actions[0] answers and opens the call screen.
        notification(R.string.ongoing_call, "Hugo Brenner").actions[0].actionIntent.send();
        OngoingCallActivity call = started(OngoingCallActivity.class);
        waitForPbx("event_call_connected");
        waitFor("the answer", () -> connected(call));
        // A declined call writes no row; the answered one is incoming.
        click(call, R.id.fragment_ongoing_call_hangup);
        waitFor("the call screen to close", call::isFinishing);
        waitFor("the row", () -> recents(main).contains("Hugo Brenner\n2003 · " + main.getString(R.string.recent_call_incoming)));
        assertFalse(recents(main).contains("Jonas Keller"));
    }

    /** J22: mute, hold and resume, speaker, DTMF from the keypad, hang up. */
    @Test
    public void inCallControlsReachTheOtherPhone() {
        MainActivity main = signInWithSip();
        dial(main, "1002");
        OngoingCallActivity call = follow(main, OngoingCallActivity.class);
        waitFor("the answer", () -> connected(call));
        AudioManager audio = (AudioManager) App.app.getSystemService(Context.AUDIO_SERVICE);

        // Mute and speaker act on the system AudioManager, so their state can be read back from
        // it.
        click(call, R.id.fragment_ongoing_call_mute);
        assertTrue(audio.isMicrophoneMute());
        click(call, R.id.fragment_ongoing_call_speaker);
        assertTrue(audio.isSpeakerphoneOn());
        click(call, R.id.fragment_ongoing_call_hold);
        // Hold is a re-INVITE, which the PBX logs as "INVITE hold"; the button turns selected once
        // the hold is in place.
        waitForPbx("INVITE hold 1001->1002");
        waitFor("the hold", () -> call.findViewById(R.id.fragment_ongoing_call_hold).isSelected());
        // A second tap resumes the call.
        click(call, R.id.fragment_ongoing_call_hold);
        waitForPbx("INVITE resume 1001->1002");

        click(call, R.id.fragment_ongoing_call_keypad);
        CallKeypadActivity keypad = follow(call, CallKeypadActivity.class);
        // Each key is found by its label; the DTMF digits show up in the PBX log.
        key(keypad.getWindow().getDecorView(), "5").performClick();
        key(keypad.getWindow().getDecorView(), "#").performClick();
        waitForPbx("dtmf=5");
        waitForPbx("dtmf=#");
        // Only finished here; stopApp destroys it.
        keypad.finish();

        click(call, R.id.fragment_ongoing_call_hangup);
        waitForPbx("BYE 1001->1002");
        waitFor("the call screen to close", call::isFinishing);
        // Hanging up resets speaker and mute for the next call.
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse("the next call would open muted", audio.isMicrophoneMute());
    }

    /** J23: blind transfer sends REFER; supervised transfer calls the target first, then REFERs with Replaces. */
    @Test
    public void blindAndSupervisedTransfer() {
        MainActivity main = signInWithSip();
        dial(main, "1002");
        OngoingCallActivity call = follow(main, OngoingCallActivity.class);
        waitFor("the answer", () -> connected(call));
        click(call, R.id.fragment_ongoing_call_transfer);
        TransferActivity blind = follow(call, TransferActivity.class);
        type(blind, R.id.activity_transfer_number, "2001");
        // The direct button is the blind transfer: a REFER on the call with 1002 whose target is
        // 2001.
        click(blind, R.id.activity_transfer_direct);
        waitForPbx("REFER 1001->1002 to sip:2001@");
        // After the REFER, the app ends its own side of the call.
        waitFor("the transferred call to end", call::isFinishing);

        dial(main, "1002");
        OngoingCallActivity second = follow(main, OngoingCallActivity.class);
        waitFor("the answer", () -> connected(second));
        click(second, R.id.fragment_ongoing_call_transfer);
        TransferActivity transfer = follow(second, TransferActivity.class);
        type(transfer, R.id.activity_transfer_number, "2003");
        click(transfer, R.id.activity_transfer_supervised);
        SupervisedCallTransferActivity supervised = follow(transfer, SupervisedCallTransferActivity.class);
        waitForPbx("INVITE 1001->2003");
        // The complete button becomes enabled once the consult call to 2003 is answered.
        waitFor("the target to answer", () -> supervised.findViewById(R.id.activity_supervised_transfer_complete).isEnabled());
        click(supervised, R.id.activity_supervised_transfer_complete);
        // Completing sends a REFER on the original call, with 2003 as its target.
        waitForPbx("REFER 1001->1002 to sip:2003@");
        // The consult call and the original call both end.
        waitFor("both calls to end", () -> App.app.pwService.getCallsCount() == 0);
    }

    /**
     * J24: answering a second call holds the first; the switcher lists both and opens the one tapped. A transfer
     * screen left open for the first call and brought forward for the second transfers the second.
     */
    @Test
    public void answeringHoldsTheOtherCallAndTheSwitcherSwitches() throws Exception {
        shadowOf(App.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MainActivity main = signInWithSip();
        dial(main, "1002");
        OngoingCallActivity first = follow(main, OngoingCallActivity.class);
        waitFor("the answer", () -> connected(first));
        // The transfer screen is opened for the first call and stays open while the second call
        // arrives.
        click(first, R.id.fragment_ongoing_call_transfer);
        TransferActivity transfer = follow(first, TransferActivity.class);
        pbx("ring 2001 1001");
        IncomingCallActivity incoming = started(IncomingCallActivity.class);
        waitFor("the caller", () -> texts(incoming.getWindow().getDecorView()).contains("Jonas Keller"));
        click(incoming, R.id.activity_incoming_call_answer);
        // Answering the second call puts the first on hold, which the PBX logs as a hold
        // re-INVITE.
        waitForPbx("INVITE hold 1001->1002");
        OngoingCallActivity second = started(OngoingCallActivity.class);
        waitFor("the answer", () -> connected(second));

        recents(main);
        // The button opens ActiveCallsFragment as a dialog, which lists both calls.
        click(main, R.id.activity_main_calls_fab);
        View calls = ((ActiveCallsFragment) main.getSupportFragmentManager().findFragmentByTag(ActiveCallsFragment.TAG))
                .getDialog().getWindow().getDecorView();
        waitFor("both calls", () -> texts(calls).contains("Tomas Berg") && texts(calls).contains("Jonas Keller"));
        clickText(calls, "Tomas Berg");
        OngoingCallActivity shown = started(OngoingCallActivity.class);
        waitFor("the first call's screen", () -> texts(shown.getWindow().getDecorView()).contains("Tomas Berg"));

        // The launch intent asks to reorder to front: Android hands it to the open transfer screen.
        click(second, R.id.fragment_ongoing_call_transfer);
        // Taken by hand rather than through follow, because it must reach the existing transfer
        // screen instead of a new one.
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(TransferActivity.class.getName(), next.getComponent().getClassName());
        // Delivered as a new intent to the open screen, which must then act on the second call.
        controller(transfer).newIntent(next);
        type(transfer, R.id.activity_transfer_number, "2003");
        click(transfer, R.id.activity_transfer_direct);
        // The PBX names the second call 2001->1001 because 2001 called in.
        waitForPbx("REFER 2001->1001 to sip:2003@");
    }

    /** J24: a GSM call that rings during a call silences the ringer until it ends, and only that one. */
    @Test
    public void gsmCallSilencesTheRingerOnlyWhileItLasts() {
        // READ_PHONE_STATE lets the app learn of GSM calls.
        shadowOf(App.app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // Without notification policy access, the app could not switch the ringer to silent.
        shadowOf((NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        MainActivity main = signInWithSip();
        dial(main, "1002");
        OngoingCallActivity call = follow(main, OngoingCallActivity.class);
        waitFor("the answer", () -> connected(call));
        // The TelephonyManager is taken from the service's context, and setCallState on its shadow
        // drives the GSM call state.
        TelephonyManager gsm = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager audio = (AudioManager) App.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(gsm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // Runs the main-looper tasks due within 1 s, so the app's reaction to the ringing can
        // happen.
        later(1000);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        shadowOf(gsm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // Normal mode is back as soon as the GSM call goes idle, without advancing the clock.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        click(call, R.id.fragment_ongoing_call_hangup);
        waitFor("the call screen to close", call::isFinishing);

        // No SIP call is active now, so a GSM call must leave the user's vibrate mode unchanged.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        shadowOf(gsm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        shadowOf(gsm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    /** J25: call statistics and the volume dialog from the in-call menu. */
    @Test
    public void statisticsAndVolumeFromTheInCallMenu() {
        MainActivity main = signInWithSip();
        dial(main, "1002");
        OngoingCallActivity call = follow(main, OngoingCallActivity.class);
        waitFor("the answer", () -> connected(call));

        shadowOf(call).clickMenuItem(R.id.in_call_more_options);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the in-call options list opens the volume dialog.
        options.performItemClick(null, 1, 1);
        idle(100);
        SeekBar speaker = ShadowDialog.getLatestDialog().findViewById(R.id.fragment_call_volume_control_speaker);
        // The default level of 1.0 shows as 10 on the bar; progress 5 stores 0.5, so progress
        // equals the level × 10.
        assertEquals(10, speaker.getProgress());
        speaker.setProgress(5);
        assertEquals(0.5f, App.app.prefs.getFloat("SPEAKER_LEVEL", 1), 0);

        shadowOf(call).clickMenuItem(R.id.in_call_more_options);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        CallStatsActivity stats = follow(call, CallStatsActivity.class);
        // The statistics are shown in a platform-fragment dialog found by its tag.
        ListView values = stats.getFragmentManager().findFragmentByTag(CallInfoDialogFragment.TAG).getView()
                .findViewById(R.id.fragment_call_info_dialog_listView);
        // Each entry reads as label, newline, value; the state appears once the statistics have
        // loaded.
        waitFor("the statistics", () -> texts(values).contains("State\nCONFIRMED"));
        assertTrue(texts(values), texts(values).contains("Codec\nopus@48.0kHz"));
    }
}
