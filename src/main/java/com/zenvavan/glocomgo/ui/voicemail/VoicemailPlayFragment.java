/*
 * Shows one voicemail, loaded by id from the local database through a cursor loader, and plays its
 * audio file from the app's files directory, asking over EventBus for the file first when it is
 * absent. onActivityCreated reads the arguments and any saved position, then starts the loader.
 * onLoadFinished fills the header, sizes the seek bar in milliseconds, draws the waveform from the
 * file's bytes and may press play itself. The play button drives a single MediaPlayer that
 * playFile rebuilds and that completion or onStop tears down, while a handler runnable polls its
 * position every 100 ms to move the seek bar, the elapsed text and the waveform. Delete, archive
 * and fetch requests are posted to EventBus, and their results come back to onEvent handlers that
 * receive only between onResume and onPause.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.ui.widgets.IconButton;
import com.zenvavan.glocomgo.utils.FormattingUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;

/**
 * Acts as its own listener for the seek bar, the clickable views, player completion and the cursor
 * loader, so every callback reads and writes the shared fields below.
 */
public class VoicemailPlayFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
    MediaPlayer.OnCompletionListener, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = VoicemailPlayFragment.class.getSimpleName();
    /**
     * Argument keys read in onActivityCreated; EXTRA_AUTO_PLAY is stored only by the
     * three-argument factory.
     */
    public static final String EXTRA_VOICEMAIL_ID = "EXTRA_VOICEMAIL_ID";
    public static final String EXTRA_AUTO_PLAY = "EXTRA_AUTO_PLAY";
    public static final String EXTRA_FOLDER = "EXTRA_FOLDER";

    /**
     * Bundle key for the playback position in milliseconds, kept across recreation.
     */
    private static final String SAVED_PROGRESS = "SAVED_PROGRESS";

    /**
     * Set from a resource boolean; it decides whether a successful delete removes only this
     * fragment or finishes the whole activity.
     */
    private boolean mLandscapeMode;

    EventBus mEventBus = EventBus.getDefault();

    /**
     * Created with the looper of the thread that constructs the fragment, and runs the position
     * poller.
     */
    Handler mHandler = new Handler();
    /**
     * One shared instance, so removeCallbacks with this same reference cancels any pending poll.
     */
    Runnable mSeekBarUpdater = new SeekBarUpdater();

    SQLiteCursorLoader mCursorLoader;

    /**
     * Null whenever no prepared player exists: before the first play, after completion, after
     * onStop, or after a failed prepare; onClick uses null to decide to build a new one.
     */
    MediaPlayer mediaPlayer;

    ContactIconView avatar;
    TextView name;
    TextView details;
    SeekBar seekBar;
    TextView duration;
    private TextView elapsedTextView;
    private IconButton playPause;
    private View speaker;

    private AudioWaveView audioWaveView;
    private View waveformWrapper;

    long mVoicemailId;
    String mName, mExtension, mFileName;
    int savedProgress;
    boolean autoPlay;
    private ProgressDialog mProgressDialog;
    String mFolder;

    /**
     * Factory that also stores the auto-play flag, which makes onLoadFinished press play as soon
     * as the row loads.
     */
    public static Fragment newInstance(long vmId, String folder, boolean autoPlay) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_VOICEMAIL_ID, vmId);
        args.putBoolean(EXTRA_AUTO_PLAY, autoPlay);
        args.putString(EXTRA_FOLDER, folder);

        Fragment fragment = new VoicemailPlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory without the auto-play key, so autoPlay keeps its default of false.
     */
    public static VoicemailPlayFragment newInstance(long vmId, String folder) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_VOICEMAIL_ID, vmId);
        args.putString(EXTRA_FOLDER, folder);

        VoicemailPlayFragment fragment = new VoicemailPlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(
            TAG, "onCreate called." + " savedInstanceState == null: " + (savedInstanceState == null));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_voicemail_play, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_voicemail_archive:
                archiveVoicemail();
                return true;
            case R.id.menu_voicemail_delete:
                deleteVoicemail();
                return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Voicemails in the "old" folder get no archive item; mFolder comes from the arguments in
        // onActivityCreated.
        if(mFolder.equals("old")) {
            menu.findItem(R.id.menu_voicemail_archive).setVisible(false);
            menu.findItem(R.id.menu_voicemail_archive).setEnabled(false);
        }
    }

    /**
     * Uses the extension and name read from the cursor, so it depends on onLoadFinished having
     * run.
     */
    private void callContact() {
        startActivity(OngoingCallActivity.makeCall(getContext(), mExtension, mName));
    }

    /**
     * Posts a one-element list for this message and shows a progress dialog;
     * onEvent(VoicemailDelete) cancels that dialog when the result arrives.
     */
    private void deleteVoicemail() {
        Logger.d(TAG, "deleteVoicemail mFileName=" + mFileName);
        List<String> list = new ArrayList<>();
        list.add(mFileName);
        mEventBus.post(new PwEvents.DeleteVoicemail(list, mFolder));
        showProgressDialog(getString(R.string.deleting_voicemail));
    }

    /**
     * A dialog that is already showing is cancelled before being replaced, so only one stays on
     * screen.
     */
    private void showProgressDialog(String message) {
        Logger.d(TAG, "showProgressDialog " + message);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }

        mProgressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * Shows no dialog; onEvent(VoicemailArchive) still calls cancelProgressDialog, which does
     * nothing unless an earlier dialog is showing.
     */
    private void archiveVoicemail() {
        Logger.d(TAG, "archiveVoicemail mFileName=" + mFileName);
        List<String> list = new ArrayList<>();
        list.add(mFileName);
        mEventBus.post(new PwEvents.ArchiveVoicemail(list, mFolder));
    }

    /**
     * Binds the views only; the seek bar and waveform listeners are attached later in
     * onLoadFinished, once the duration is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_voicemail_play_new, container, false);

        Logger.i(TAG, "onCreateVeiw called");

        avatar = v.findViewById(R.id.fragment_voicemail_play_avatar);
        name = v.findViewById(R.id.fragment_voicemail_play_name);
        details = v.findViewById(R.id.fragment_voicemail_play_details);
        seekBar = v.findViewById(R.id.fragment_voicemail_play_seekBar);
        duration = v.findViewById(R.id.fragment_voicemail_play_duration);
        elapsedTextView = v.findViewById(R.id.fragment_voicemail_play_elapsed);
        playPause = v.findViewById(R.id.fragment_voicemail_play_playBtn);
        speaker = v.findViewById(R.id.fragment_voicemail_play_speaker);
        audioWaveView = v.findViewById(R.id.wave);
        waveformWrapper = v.findViewById(R.id.fragment_voicemail_play_waveform_wrapper);

        v.findViewById(R.id.fragment_voicemail_play_call).setOnClickListener(this);
        v.findViewById(R.id.fragment_voicemail_play_transcript).setOnClickListener(this);
        v.findViewById(R.id.fragment_voicemail_play_playBtn).setOnClickListener(this);
        v.findViewById(R.id.fragment_voicemail_play_speaker).setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.i(
            TAG, "onActivityCreated savedInstanceState is null:" + (savedInstanceState == null));
        mLandscapeMode = getResources().getBoolean(R.bool.landscape);

        mVoicemailId = getArguments().getLong(EXTRA_VOICEMAIL_ID);
        mFolder = getArguments().getString(EXTRA_FOLDER);
        Logger.d(TAG, "mVoicemailId=" + mVoicemailId);
        Logger.d(TAG, "mFolder=" + mFolder);

        // Checked with containsKey because the two-argument factory never stores this key.
        if (getArguments().containsKey(EXTRA_AUTO_PLAY)) {
            autoPlay = getArguments().getBoolean(EXTRA_AUTO_PLAY);
        }

        if (savedInstanceState != null) {
            savedProgress = savedInstanceState.getInt(SAVED_PROGRESS);
        }

        LinearLayout linearLayout =
            getView().findViewById(R.id.fragment_voicemail_play_root);
        linearLayout.setClipToPadding(false);
        // Must come after mVoicemailId is read, because onCreateLoader builds its query argument
        // from that field.
        getLoaderManager().initLoader(0, null, this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Logger.i(TAG, "onViewStateResotored called");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.i(TAG, "onStart called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume called");
        // Pairs with the unregister in onPause, so download, delete and archive results delivered
        // while the fragment is paused are missed.
        mEventBus.register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.i(TAG, "onSaveInstanceState called");
        // Without a player (onStop released it) the position it kept is saved.
        outState.putInt(SAVED_PROGRESS, mediaPlayer != null ? mediaPlayer.getCurrentPosition() : savedProgress);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(TAG, "onPause called");
        mEventBus.unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.i(TAG, "onStop called");
        // The player is fully released when the fragment stops, so a later play builds a new one
        // from savedProgress. A playing one leaves its position there (onLoadFinished plays on
        // from it when the screen comes back) and the button shows play meanwhile.
        mHandler.removeCallbacks(mSeekBarUpdater);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                savedProgress = mediaPlayer.getCurrentPosition();
                playPause.setSelected(false);
                playPause.setLabel(getString(R.string.play));
            }
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.i(TAG, "onDetach called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy called");
    }

    @Override
    public void onProgressChanged(SeekBar uiSeekBar, int progress, boolean fromUser) {
        // With no player the bar is held at 0; that nested setProgress comes back with fromUser
        // false and stops, since 0 is already set.
        if (mediaPlayer == null) uiSeekBar.setProgress(0);
        else {
            if (fromUser && mediaPlayer != null) {
                // Progress is already in milliseconds because the bar's max is the duration in ms,
                // so it goes straight to seekTo.
                mediaPlayer.seekTo(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nop
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // nop
    }

    @Override
    public void onClick(View v) {
        // Toggling the speaker rebuilds the player at its current position with new audio
        // attributes, because routing is fixed when a player is created.
        if (v.getId() == R.id.fragment_voicemail_play_speaker) {
            speaker.setSelected(!speaker.isSelected());
            try {
                playFile(mediaPlayer.getCurrentPosition(), speaker.isSelected());
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while rebuilding puts the controls back in the stopped state.
                playPause.setSelected(false);
                playPause.setLabel(getString(R.string.play));
                elapsedTextView.setText("00:00");
            }
        } else if (v.getId() == R.id.fragment_voicemail_play_call) {
            callContact();
        } else if (v.getId() == R.id.fragment_voicemail_play_playBtn) {
            // Three cases: a playing player pauses, a paused one resumes, and with no player the
            // file is played if it is on disk or fetched otherwise.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPause.setSelected(false);
                playPause.setLabel(getString(R.string.play));
                mHandler.removeCallbacks(mSeekBarUpdater);
            } else if (mediaPlayer != null) {
                mediaPlayer.start();
                playPause.setSelected(true);
                playPause.setLabel(getString(R.string.pause));
                mHandler.post(mSeekBarUpdater);
            } else {

                File f = new File(getActivity().getFilesDir() + "/voicemail/" + mFolder + "/"
                    + mFileName);
                Logger.d(TAG, "voicemail file at " + f.getAbsolutePath() + " exists: " + f.exists());
                if (f.exists()) {
                    try {
                        // Starts from savedProgress, which is a restored position, the position
                        // left by onStop, or a waveform drag made while nothing was playing.
                        playFile(savedProgress, speaker.isSelected());
                        // the player holds the position from here on
                        savedProgress = 0;
                        playPause.setSelected(true);
                        playPause.setLabel(getString(R.string.pause));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.error_playing_voicemail, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The result arrives in onEvent(VoicemailFile), which presses this button
                    // again once the matching file is saved.
                    downloadFile();
                }
            }
        }
    }

    /**
     * Any existing player is released first, so at most one MediaPlayer is held. prepare() runs
     * synchronously on the calling thread, and its failure is rethrown to the caller after
     * cleanup.
     */
    private void playFile(int progress, boolean useSpeaker) throws Exception {
        if (mediaPlayer != null) {
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        File f = new File(getActivity().getFilesDir() + "/voicemail/" + mFolder + "/" + mFileName);
        Uri dataSource = null;

        // From Android N on, the file is passed as a content URI from FileProvider under the
        // authority "<package>.provider"; older versions parse the absolute path as a Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dataSource = FileProvider.getUriForFile(
                getContext(), getContext().getPackageName() + ".provider", f);
        } else {
            // uri to absolute file path
            dataSource = Uri.parse(f.getAbsolutePath());
        }

        mediaPlayer = new MediaPlayer();
        // Speaker mode uses music/media attributes, and the default uses
        // speech/voice-communication; before Lollipop the matching stream types are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes =
                new AudioAttributes.Builder()
                    .setContentType(useSpeaker ? AudioAttributes.CONTENT_TYPE_MUSIC
                        : AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(useSpeaker ? AudioAttributes.USAGE_MEDIA
                        : AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .build();
            mediaPlayer.setAudioAttributes(attributes);
        } else {
            mediaPlayer.setAudioStreamType(useSpeaker ? AudioManager.STREAM_MUSIC
                : AudioManager.STREAM_VOICE_CALL);
        }
        try {
            mediaPlayer.setDataSource(getContext(), dataSource);
            mediaPlayer.prepare(); // might take long! (for buffering, etc)
        } catch (Exception e) {
            // A file that can't be read or prepared leaves no player behind; the next tap starts over.
            mediaPlayer.release();
            mediaPlayer = null;
            throw e;
        }
        // The completion listener is what releases the player and resets the controls when the
        // message ends.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();
        // The seek is applied after start, so with progress 12000 playback jumps to 12 s right
        // after it begins; with 0 it plays from the start.
        mediaPlayer.seekTo(progress);
        // Starts the 100 ms position poll; every pause, stop and completion path removes it again.
        mHandler.post(mSeekBarUpdater);
    }

    ProgressDialog mDownloadProgress;

    /**
     * The dialog cannot be dismissed by back or outside taps, only by its Cancel button, which
     * marks the download as cancelled.
     */
    private void downloadFile() {
        Logger.d(TAG, "downloadFile");
        mDownloadProgress = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        mDownloadProgress.setMessage(getString(R.string.downloading_voicemail));
        mDownloadProgress.setCancelable(false);
        mDownloadProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadCancaled = true;
                    mDownloadProgress.dismiss();
                }
            });
        mDownloadProgress.show();
        // The fetch request is matched by file name and folder; the reply is a
        // PwEvents.VoicemailFile event.
        PwEvents.FetchVoicemailFile event = new PwEvents.FetchVoicemailFile(mFileName, mFolder);
        mEventBus.post(event);
    }

    /**
     * One-shot flag: the first VoicemailFile event after a cancel is dropped and clears it,
     * whichever file that event carries.
     */
    boolean downloadCancaled = false;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailFile event) {
        Logger.d(TAG, "onEvent VoicemailFileEvent: " + event.toString());

        // A cancelled download still writes nothing here; the event is simply ignored, and the
        // dialog was already dismissed by the Cancel button.
        if (downloadCancaled) {
            downloadCancaled = false;
            return;
        }

        if (mDownloadProgress != null && mDownloadProgress.isShowing()) {
            mDownloadProgress.dismiss();
        }

        if (event.getError() != null) {
            Toast.makeText(getContext(), event.getError(), Toast.LENGTH_SHORT).show();
        } else {
            // Only a reply for this voicemail's file triggers play; performClick reaches onClick
            // with no player and now finds the file on disk.
            if (event.getFileName().equals(mFileName)) {
                playPause.performClick();
            }
            // The waveform is redrawn from the freshly saved file, since at load time it was drawn
            // from an empty byte array.
            waveformWrapper.setVisibility(View.VISIBLE);
            File f = new File(getActivity().getFilesDir() + "/voicemail/" + mFolder + "/" + mFileName);
            audioWaveView.setRawData(fileToBytes(f));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailDelete event) {
        Logger.d(TAG, "onEvent " + event);
        cancelProgressDialog();
        if (event.success) {
            Toast.makeText(getContext(), R.string.message_deleted, Toast.LENGTH_SHORT).show();
            // In landscape the fragment sits beside other content, so only it is removed;
            // otherwise the activity exists for this message and is finished.
            if (mLandscapeMode) {
                getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(VoicemailPlayFragment.this).commit();
            }
            else {
                getActivity().finish();
            }
        } else {
            Toast.makeText(getContext(), event.errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailArchive event) {
        Logger.d(TAG, "onEvent " + event);
        cancelProgressDialog();
        if (event.success) {
            Toast.makeText(getContext(), R.string.message_archived, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), event.errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private void cancelProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.cancel();
    }

    /**
     * The player is released rather than rewound, so the next tap builds a new one from
     * savedProgress; the bar, elapsed text and waveform all return to zero.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.removeCallbacks(mSeekBarUpdater);
        playPause.setSelected(false);
        playPause.setLabel(getString(R.string.play));
        seekBar.setProgress(0);
        elapsedTextView.setText("00:00");
        mp.reset();
        mp.release();
        mediaPlayer = null;

        audioWaveView.setProgress(0);
    }

    /**
     * Each run reschedules itself 100 ms later until removeCallbacks stops it. The waveform takes
     * a percentage: with max 30000 and position 7500, p is 0.25 and 25 is set.
     */
    class SeekBarUpdater implements Runnable {
        @Override
        public void run() {

            // Reads the player directly, so it must run only while mediaPlayer is non-null.
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            mHandler.postDelayed(mSeekBarUpdater, 100);
            elapsedTextView.setText(
                FormattingUtils.getTimeStringMins(mediaPlayer.getCurrentPosition()));

            double max = seekBar.getMax();
            double p = mediaPlayer.getCurrentPosition() / max;
            double percentage = p * 100;
            // With max 0, a position of 0 gives NaN and a positive position gives Infinity; the
            // clamps turn these into 0 and 100.
            if (percentage > 100) percentage = 100;
            if (percentage < 0 || Double.isNaN(percentage)) percentage = 0;
            audioWaveView.setProgress((float) percentage);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Runs the single-row query against App.db, with the id passed as its only string
        // selection argument.
        mCursorLoader = new SQLiteCursorLoader(getContext(), App.db,
            Voicemail.getSingleVmQuery(), new String[] { "" + mVoicemailId });
        return mCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.d(TAG, "onLoadFinished cursor count: " + cursor.getCount());
        mCursorLoader = (SQLiteCursorLoader) loader;

        // When no row matches, nothing is filled in: the fields stay null and no listeners are
        // attached.
        if (!cursor.moveToFirst()) return;

        mName = cursor.getString(cursor.getColumnIndex("vm_from_name"));
        mExtension = cursor.getString(cursor.getColumnIndex("vm_from_extension"));
        int duration = cursor.getInt(cursor.getColumnIndex("vm_duration"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("vm_timestamp"));
        mFileName = cursor.getString(cursor.getColumnIndex("vm_file_name"));
        Logger.i(TAG, "mFileName=" + mFileName);
        CharSequence date =
            DateUtils.getRelativeTimeSpanString(timestamp * 1000L).toString();
        // The stored duration is in seconds; 42 becomes 42000 ms, which is also the seek bar's
        // max, so every seek bar value is in milliseconds.
        duration *= 1000;
        String durationString = FormattingUtils.getTimeStringMins(duration);

        name.setText(mName);
        details.setText(mExtension);
        this.duration.setText(durationString);

        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(duration);
        playPause.setOnClickListener(this);

        avatar.setAvatarUrl(App.app.avatarHashes.getAvatarFileName(mExtension));
        avatar.setLetter(mName);

        // Playback starts on its own after a restore, or a return to a screen left while playing,
        // with a nonzero saved position, or when auto-play was requested. savedProgress is read in
        // onActivityCreated before the loader delivers.
        if (savedProgress != 0 || autoPlay) playPause.performClick();

        File f = new File(getActivity().getFilesDir() + "/voicemail/" + mFolder + "/" + mFileName);

        // When the file is not downloaded yet, its length is 0 and the waveform gets an empty
        // array until onEvent(VoicemailFile) redraws it.
        audioWaveView.setRawData(fileToBytes(f));
        audioWaveView.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgressChanged(float percentage, boolean fromUser) {
                if (fromUser) {
                    // Maps the waveform percentage to milliseconds: with max 42000, a drag to 50
                    // gives 21000. It is stored in savedProgress so that a player built later
                    // starts there, and it also seeks any live player.
                    int pos = (int) (seekBar.getMax() * (percentage / 100));
                    savedProgress = pos;
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(pos);
                    }
                }
            }

            @Override
            public void onStartTracking(float percentage) {}

            @Override
            public void onStopTracking(float percentage) {}
        });
    }

    /**
     * The buffer is sized from File.length(), so a missing file yields a zero-length array, and
     * read or open errors are printed while the array is still returned.
     */
    public static byte[] fileToBytes(File f) {
        int size = (int) f.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
            // noinspection ResultOfMethodCallIgnored
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * The cursor is never kept beyond onLoadFinished, so there is no reference to clear here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}
}
