/*
 * Drives the voicemail screens: the new and old folder lists, refresh, and archive and delete of
 * several checked rows; in the player, play, speaker, resume after leaving, call back, delete,
 * archive, and a download that fails. openList signs in, opens tab 3 and waits for the chosen
 * folder's cursor to have rows; names reads vm_from_name from every cursor row; check ticks rows
 * by those names; open clicks a row and waits for the player page showing that name.
 * ShadowMediaPlayer's media info provider decides whether a file can be prepared: decodesAudio
 * gives every source a length of one second, and a provider that returns null makes preparing
 * fail.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.AppTest;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** J28, J29: voicemail lists of the PBX stand-in, several archived and deleted; one played, called back, deleted. */
public class VoicemailTest extends AppTest {

    /**
     * Set by openList; the old list and the pager are reached through it afterwards.
     */
    private VoicemailMainFragment screen;

    @Before
    public void decodesAudio() {
        // The host's media decoder: every voicemail file plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private VoicemailFragment openList(int folder) {
        MainActivity main = signIn(EMAIL, PASSWORD);
        tab(main, 3);
        screen = (VoicemailMainFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
        VoicemailFragment list = (VoicemailFragment) screen.mPagerAdapter.getItem(folder);
        // The cursor adapter exists only once the list has loaded, so this waits for both the
        // adapter and at least one row.
        waitFor("the list", () -> list.mCursorAdapter != null && list.mCursorAdapter.getCount() > 0);
        return list;
    }

    private static List<String> names(VoicemailFragment list) {
        List<String> names = new ArrayList<>();
        Cursor c = list.mCursorAdapter.getCursor();
        // A null cursor gives an empty list; otherwise the names follow the cursor positions.
        for (int i = 0; c != null && i < c.getCount(); i++) {
            c.moveToPosition(i);
            names.add(c.getString(c.getColumnIndex("vm_from_name")));
        }
        return names;
    }

    private static void check(VoicemailFragment list, String... names) {
        for (String name : names) {
            // Each row is checked at the position of its name in the cursor; the checked rows
            // start the action mode whose menu is used after check.
            list.listView.setItemChecked(names(list).indexOf(name), true);
        }
        idle(50);
    }

    private long vmListRequests() {
        synchronized (pbxLog) {
            // Counts the log lines that contain both "-> " and cmd_vm_list, so a rising count
            // shows a further list request.
            return pbxLog.stream().filter(l -> l.contains("-> ") && l.contains("cmd_vm_list")).count();
        }
    }

    @Test
    public void listsRefreshesAndArchivesAndDeletesSeveral() throws Exception {
        VoicemailFragment newList = openList(VoicemailFragment.NEW);
        VoicemailFragment oldList = (VoicemailFragment) screen.mPagerAdapter.getItem(VoicemailFragment.OLD);
        assertTrue(names(newList).containsAll(List.of("Jonas Keller", "Carla Meyer")));
        waitFor("the old list", () -> names(oldList).contains("Tomas Berg"));

        pbx("vm 1001 2003");
        pbx("vm 1001 3003");
        // After the two pbx commands the new list must show both callers without a manual refresh.
        waitFor("new voicemail", () -> names(newList).containsAll(List.of("Hugo Brenner", "Ole Jansen")));
        // The count is taken before the refresh, so a higher count afterwards proves that
        // onRefresh sent a request.
        long requests = vmListRequests();
        // onRefresh is called directly, so the refreshing state a swipe would set is set here
        // first; it must be off again when the refresh ends.
        newList.swipeRefreshLayout.setRefreshing(true);
        newList.onRefresh();
        waitFor("a refresh", () -> vmListRequests() > requests && !newList.swipeRefreshLayout.isRefreshing());

        check(newList, "Hugo Brenner", "Ole Jansen");
        newList.mActionMode.getMenu().performIdentifierAction(R.id.menu_voicemail_archive, 0);
        waitForPbx("cmd_vm_move_to_folder");
        // Archiving moves the rows into the old folder and removes them from the new list.
        waitFor("the archived ones in the old list", () -> names(oldList).containsAll(List.of("Hugo Brenner", "Ole Jansen")));
        assertFalse(names(newList).contains("Hugo Brenner"));

        screen.mViewPager.setCurrentItem(VoicemailFragment.OLD);
        check(oldList, "Hugo Brenner", "Ole Jansen");
        oldList.mActionMode.getMenu().performIdentifierAction(R.id.menu_voicemail_delete, 0);
        waitForPbx("cmd_vm_delete");
        // Tomas Berg stays, so the delete removed only the checked rows.
        waitFor("the deleted ones gone", () -> names(oldList).contains("Tomas Berg")
                && !names(oldList).contains("Hugo Brenner") && !names(oldList).contains("Ole Jansen"));
    }

    private VoicemailPlayFragment open(VoicemailFragment list, String name) {
        int position = names(list).indexOf(name);
        list.listView.performItemClick(null, position, list.mCursorAdapter.getItemId(position));
        VoicemailPlayActivity player = follow(list.getActivity(), VoicemailPlayActivity.class);
        VoicemailPlayFragment page = (VoicemailPlayFragment) player.mPagerAdapter.getItem(player.mViewPager.getCurrentItem());
        // mName is filled once the page has loaded its voicemail, so this waits until it equals
        // the clicked name.
        waitFor("the voicemail", () -> name.equals(page.mName));
        return page;
    }

    @Test
    public void playsOneAndCallsBackAndDeletesIt() throws Exception {
        // The voicemail from 2001 is added before the list opens, so it is among the rows at the
        // first load.
        pbx("vm 1001 2001");
        VoicemailFragment newList = openList(VoicemailFragment.NEW);
        waitFor("the new one", () -> names(newList).contains("Jonas Keller") && names(newList).size() >= 3);
        VoicemailPlayFragment page = open(newList, "Jonas Keller");
        View play = page.getView().findViewById(R.id.fragment_voicemail_play_playBtn);

        // the file came down damaged: the player says so and keeps none it couldn't prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        play.performClick();
        waitForPbx("cmd_vm_get_file");
        waitFor("the error", () -> page.getString(R.string.error_playing_voicemail).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the page holds no media player.
        assertNull(page.mediaPlayer);
        decodesAudio();
        play.performClick();
        waitFor("playing", () -> page.mediaPlayer != null && page.mediaPlayer.isPlaying());
        // The seek bar's maximum equals the 1000 ms duration set in decodesAudio.
        assertEquals(1000, page.seekBar.getMax());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.fragment_voicemail_play_waveform_wrapper).getVisibility());
        View speaker = page.getView().findViewById(R.id.fragment_voicemail_play_speaker);
        speaker.performClick();
        assertTrue(speaker.isSelected());
        // Turning on the speaker marks the button selected and leaves playback running.
        assertTrue(page.mediaPlayer.isPlaying());

        // left while playing and come back to: it plays on from where it was
        later(400);
        controller(page.getActivity()).pause().stop().restart().resume();
        idle(50);
        // 400 ms passed while playing before the activity was stopped and restarted, so a position
        // of at least 400 shows playback resumed where it was, not from 0.
        assertTrue(play.isSelected() && page.mediaPlayer.isPlaying() && page.mediaPlayer.getCurrentPosition() >= 400);

        page.getView().findViewById(R.id.fragment_voicemail_play_call).performClick();
        Intent call = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(OngoingCallActivity.class.getName(), call.getComponent().getClassName());
        // The call goes to the caller 2001 named in the first pbx command; the extras are printed
        // if the check fails.
        assertTrue(String.valueOf(call.getExtras()), call.getExtras().toString().contains("2001"));

        shadowOf(page.getActivity()).clickMenuItem(R.id.menu_voicemail_delete);
        waitForPbx("cmd_vm_delete");
        // Deleting from the player finishes it; a null activity means the fragment has already
        // been detached.
        waitFor("the player closed", () -> page.getActivity() == null || page.getActivity().isFinishing());
    }

    @Test
    public void archivesOneAndAFailedDownloadEndsInItsError() throws Exception {
        pbx("vm 1001 3001");
        VoicemailFragment newList = openList(VoicemailFragment.NEW);
        waitFor("the new one", () -> names(newList).contains("Nils Ahrens"));
        VoicemailPlayFragment page = open(newList, "Nils Ahrens");

        shadowOf(page.getActivity()).clickMenuItem(R.id.menu_voicemail_archive);
        // The archive is confirmed by the message_archived toast.
        waitFor("archived", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(page.getString(R.string.message_archived)));

        // Still shown as new here, it is no longer in the stand-in's new folder.
        page.getView().findViewById(R.id.fragment_voicemail_play_playBtn).performClick();
        // The failed download ends in a toast carrying the reply's error text and leaves no media
        // player.
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast().contains("No such voicemail"));
        assertNull(page.mediaPlayer);
        idle(300);
        // 300 ms later the connection is still established, so the error did not end the session.
        assertTrue(App.app.pwService.isPwConnectionEstablished());
        for (android.app.Activity activity : new android.app.Activity[]{newList.getActivity(), page.getActivity()}) {
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                // Neither the list nor the player started LoginActivity, so the error did not send
                // the user back to sign in.
                assertFalse(String.valueOf(started.getComponent()).contains(LoginActivity.class.getSimpleName()));
            }
        }
        assertFalse(page.getActivity().isFinishing());
    }
}
