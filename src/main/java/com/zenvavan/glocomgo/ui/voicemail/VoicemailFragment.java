/*
 * Shows the voicemail rows of one folder, NEW or OLD, read from the local SQLite database through
 * a cursor loader, and talks to the rest of the app over the default EventBus. On resume the NEW
 * folder posts GetVoicemailList. A later VoicemailListFetched or InitDone event restarts the
 * loader, and onLoadFinished swaps the fresh cursor into the adapter. A long press opens a
 * multi-choice action mode in which delete and archive post events carrying the checked rows' file
 * names and show a progress dialog until the next reload. A plain tap either calls the optional
 * listener or opens VoicemailPlayActivity with every row id. Events arrive only between onResume
 * and onPause, while the fragment is registered.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment that presents user with all his voicemail messages. Displays new or old voicemail
 * messages.
 */
public class VoicemailFragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = VoicemailFragment.class.getSimpleName();
    /**
     * Argument keys written by the newInstance factories and read back in onCreate.
     */
    public static final String EXTRA_FOLDER = "EXTRA_FOLDER";
    public static final String EXTRA_LAUNCH_FROM_NOTIFICATION = "EXTRA_LAUNCH_FROM_NOTIFICATION";
    /**
     * Folder codes: folderType is passed as the query's selection argument and also picks the
     * "new" or "old" string sent in events.
     */
    public static final int NEW = 0;
    public static final int OLD = 1;
    /**
     * Shared default bus: this fragment subscribes only between onResume and onPause, so events
     * posted while paused are not seen here.
     */
    EventBus mEventBus = EventBus.getDefault();

    ListView listView;
    TextView emptyView;
    SwipeRefreshLayout swipeRefreshLayout;
    VoicemailCursorAdapter mCursorAdapter;
    ProgressDialog mLoadingProgress;
    /**
     * Non-null only while the action mode is open; onItemClick, onPause and setMenuVisibility use
     * it to tell selecting apart from browsing.
     */
    ActionMode mActionMode;
    SQLiteCursorLoader cursorLoader;
    /**
     * Holds the outcome of the last select-all toggle.
     */
    boolean allSelected;
    int folderType = NEW;
    private boolean mLandscapeMode;
    /**
     * Suppresses the automatic fetch on the first onResume only, because onResume resets it to
     * false.
     */
    private boolean mLaunchFromNotification;

    /**
     * Optional click target, set only by the second factory; it is kept in a field rather than the
     * arguments, so a fragment rebuilt by the framework from its arguments has none.
     */
    VoicemailActionsListener mVoicemailActionsListener;


    public interface VoicemailActionsListener {
        /**
         * Receives the clicked row id and the folder as "new" or "old".
         */
        void onVoicemailClicked(long id, String folder);
    }

    /**
     * Stores the folder and notification flag in the arguments so they survive fragment
     * recreation.
     */
    public static VoicemailFragment newInstance(int folder, boolean launchFromNotification) {
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_FOLDER, folder);
        arguments.putBoolean(EXTRA_LAUNCH_FROM_NOTIFICATION, launchFromNotification);
        VoicemailFragment fragment = new VoicemailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * No notification flag is stored here, so getBoolean in onCreate yields false and the NEW
     * folder fetches on resume.
     */
    public static VoicemailFragment newInstance(int folder, VoicemailActionsListener voicemailActionsListener) {
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_FOLDER, folder);
        VoicemailFragment fragment = new VoicemailFragment();
        fragment.setArguments(arguments);
        fragment.setVoicemailActionsListener(voicemailActionsListener);
        return fragment;
    }

    private void setVoicemailActionsListener(VoicemailActionsListener voicemailActionsListener) {
        mVoicemailActionsListener = voicemailActionsListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate called. savedInstanceState == null: " + (savedInstanceState == null));
        // Needs a fragment built by a newInstance factory; without arguments getArguments()
        // returns null and this line throws.
        folderType = getArguments().getInt(EXTRA_FOLDER);
        mLaunchFromNotification = getArguments().getBoolean(EXTRA_LAUNCH_FROM_NOTIFICATION);
        Logger.i(TAG, "folderType=" + folderType);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voice_mail, container, false);
        Logger.i(TAG, " onCreateVeiw called");
        listView = rootView.findViewById(R.id.fragment_voice_mail_list);
        emptyView = rootView.findViewById(R.id.fragment_voice_mail_empty_view);
        swipeRefreshLayout = rootView.findViewById(R.id.fragment_voicemail_swipeContainer);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.i(TAG, "onActivityCreated savedInstanceState is null:" + (savedInstanceState == null));
        mLandscapeMode = getResources().getBoolean(R.bool.landscape);

        swipeRefreshLayout.setOnRefreshListener(this);
        // Swipe-to-refresh is enabled only when the first child's top is at or below the list's
        // top edge. With the first row scrolled up by 40 px, top is -40 and refresh is off, so an
        // upward drag scrolls the list instead of refreshing. An empty list counts as top 0 and
        // stays refreshable.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int top = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(top >= 0);
            }
        });
        // Starts with no cursor; onLoadFinished supplies one.
        mCursorAdapter = new VoicemailCursorAdapter(getContext(), null);
        listView.setAdapter(mCursorAdapter);
        listView.setOnItemClickListener(this);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title uses the ListView's own checked count, while updateSelection keeps the
                // adapter's selected-id set in step for drawing.
                final int checkedCount = listView.getCheckedItemCount();
                mode.setTitle(getString(R.string.items_selected_, checkedCount));
                mCursorAdapter.updateSelection(id, checked);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Stored so other callbacks can finish or invalidate the mode.
                mActionMode = mode;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.fragment_voicemail_context_menu, menu);
                mCursorAdapter.setSelectionMode(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Logger.d(TAG, "onPrepareActionMode");
                //noinspection ConstantConditions
                MenuItem archive = menu.findItem(R.id.menu_voicemail_archive);
                // Archive is offered only in the NEW folder.
                archive.setVisible(folderType == NEW);
                archive.setEnabled(folderType == NEW);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Delete and archive read the checked rows before mode.finish(), because
                    // ending a multi-choice mode clears the ListView's checked states. Select-all
                    // keeps the mode open.
                    case R.id.menu_voicemail_delete:
                        deleteSelectedItems();
                        mode.finish();
                        return true;
                    case R.id.menu_voicemail_archive:
                        archiveSelectedItems();
                        mode.finish();
                        return true;
                    case R.id.menu_voicemail_selectAll:
                        selectAllItems();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared here so onItemClick goes back to opening rows.
                mActionMode = null;
                mCursorAdapter.setSelectionMode(false);
            }
        });

        emptyView.setText(folderType == NEW ? getString(R.string.no_new_voice_messages) : getString(R.string.no_archived_voice_messages));
        // Loader id 0 is the only loader; initLoader reuses an existing one after a configuration
        // change instead of re-querying.
        getLoaderManager().initLoader(0, null, this);

        // Clears voicemail notifications once the list screen is set up.
        CommonNotificationsManager.getInstance(getContext()).cancelVoicemails();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        Logger.i(TAG, "mLaunchFromNotification=" + mLaunchFromNotification);
        mEventBus.register(this);

        // Only the NEW folder fetches on resume. It skips the fetch once when opened from a
        // notification.
        if (folderType == NEW && !mLaunchFromNotification) {
            swipeRefreshLayout.setRefreshing(true);
            mEventBus.post(new PwEvents.GetVoicemailList());
            Logger.i(TAG, "posted GetVoicemailList event");
        }

        mLaunchFromNotification = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(TAG, "onPause called");
        // Closes any open selection so it does not outlive the paused screen.
        if (mActionMode != null)
            mActionMode.finish();
        mEventBus.unregister(this);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (!menuVisible) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            if (mCursorAdapter != null) {
                mCursorAdapter.clearSelectedIds();
            }
        }
    }

    /**
     * No thread mode is given, so this runs on the posting thread, hence runOnUiThread below.
     * Priority 1 places it ahead of default-priority subscribers.
     */
    @Subscribe(priority = 1)
    public void onEvent(PwEvents.VoicemailListFetched voicemailListFetchedEvent) {
        Logger.d(TAG, folderType + " onEvent " + voicemailListFetchedEvent);

        // do not pass this event to the next subscriber
        if (folderType == OLD) {
            // cancelEventDelivery is only allowed from a handler in POSTING mode, which this one
            // is.
            EventBus.getDefault().cancelEventDelivery(voicemailListFetchedEvent);
        }

        // A detached fragment has no activity, and the event is then ignored.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getActivity() is read again inside the runnable because it may have changed
                    // by then. A null fails the instanceof check.
                    if (getActivity() instanceof MainActivity){
                        ((MainActivity)getActivity()).handleVmBadge();
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    dismissProgressDialog();
                    // Re-runs the SQLite query so rows written by the fetch appear.
                    getLoaderManager().restartLoader(0, null, VoicemailFragment.this);

                    if (folderType == NEW && activity instanceof ModuleActivity) {
                        ((ModuleActivity) getActivity()).updateDrawerNotifications();
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailArchive voicemailArchiveEvent) {
        // Archive and delete results trigger a new fetch, whose VoicemailListFetched event then
        // reloads the cursor and dismisses the progress dialog.
        Logger.d(TAG, folderType + " onEvent VoicemailArchiveEvent");
        mEventBus.post(new PwEvents.GetVoicemailList());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailDelete voicemailDeleteEvent) {
        Logger.d(TAG, folderType + " onEvent " + voicemailDeleteEvent.getClass().getSimpleName());
        mEventBus.post(new PwEvents.GetVoicemailList());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.d(TAG, "onItemClick id=" + id);
        // While selecting, a tap always checks the row and never unchecks it, then refreshes the
        // action menu.
        if (mActionMode != null) {
            listView.setItemChecked(position, true);
            mActionMode.invalidate();
            return;
        }
        // The item is the adapter's cursor, and the loop walks it to collect every row id. The
        // clicked position is passed along so playback opens there. For example, with three rows
        // and a tap on the second, the ids are [a, b, c] and the position is 1. The loop leaves
        // the cursor on the last row.
        Cursor allVoicemails = (Cursor) parent.getItemAtPosition(position);
        long[] voicemailIds = new long[allVoicemails.getCount()];
        for (int i = 0; i < allVoicemails.getCount(); i++) {
            allVoicemails.moveToPosition(i);
            voicemailIds[i] = allVoicemails.getLong(allVoicemails.getColumnIndex("_id"));
        }
        if (mVoicemailActionsListener != null) {
            mVoicemailActionsListener.onVoicemailClicked(id, folderType == NEW ? "new" : "old");
        } else {
            startActivity(VoicemailPlayActivity.
                    getLaunchIntent(getContext(), voicemailIds, position, folderType == NEW ? "new" : "old"));
        }
    }

    private void selectAllItems() {
        // Toggles against the adapter's state: if every row is selected, all are cleared;
        // otherwise all are checked. For example, with 5 rows and 2 checked, all 5 become checked.
        // Both the ListView checks and the adapter selection are set.
        allSelected = !mCursorAdapter.isAllSelected();
        for (int i = 0; i < mCursorAdapter.getCount(); i++) {
            listView.setItemChecked(i, allSelected);
            mCursorAdapter.selectItem(i, allSelected);
        }
        mCursorAdapter.notifyDataSetChanged();
        // The title uses the adapter's selected-id count because it was just updated for every
        // row.
        if (mActionMode != null)
            mActionMode.setTitle(getString(R.string.items_selected_, mCursorAdapter.getSelectedIds().size()));
    }

    private void deleteSelectedItems() {
        Logger.d(TAG, "deleteSelectedItems");
        // The dialog stays up until a fetch result or loader reload dismisses it.
        showProgressDialog(getString(R.string.deleting));
        mEventBus.post(new PwEvents.DeleteVoicemail(getCheckedItemsFileNames(),
                folderType == NEW ? "new" : "old"));
    }

    private void archiveSelectedItems() {
        Logger.d(TAG, "archiveSelectedItems");
        showProgressDialog(getString(R.string.archiving));
        mEventBus.post(new PwEvents.ArchiveVoicemail(getCheckedItemsFileNames(),
                folderType == NEW ? "new" : "old"));
    }

    @Override
    public void onRefresh() {
        // The refresh spinner is stopped by the fetched event or by onLoadFinished.
        mEventBus.post(new PwEvents.GetVoicemailList());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logger.d(TAG, folderType + " onCreateLoader");
        // The folder code (0 or 1) is bound as the query's selection argument against App.db.
        return cursorLoader =  new SQLiteCursorLoader(getContext(), App.db, Voicemail.getAllQuery(),
                new String[]{String.valueOf(folderType)});
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        cursorLoader = (SQLiteCursorLoader) loader;

        Logger.d(TAG, folderType + " onLoadFinished cursor rows: " + data.getCount());
        mCursorAdapter.changeCursor(data);
        swipeRefreshLayout.setRefreshing(false);
        dismissProgressDialog();
        // INVISIBLE keeps the empty view's layout space.
        emptyView.setVisibility(mCursorAdapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);

        // In portrait the subtitle shows the NEW count, for example 3. Landscape or a count of 0
        // clears it.
        if (folderType == NEW) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(getString(R.string.voicemail_new_count, mCursorAdapter.getCount()));
            if (mLandscapeMode || mCursorAdapter.getCount() == 0) {
                ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(null);
            }

            // Clean notification list if empty
            if (mCursorAdapter.getCount() == 0) {
                // Uses the application context, so this works even if the fragment is detached.
                CommonNotificationsManager.getInstance(App.app).cancelVoicemails();
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * One dialog is created lazily and reused; each call only changes its message.
     */
    private void showProgressDialog(String label) {
        if (mLoadingProgress == null) {
            mLoadingProgress = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        }
        mLoadingProgress.setMessage(label);
        mLoadingProgress.show();
    }

    private void dismissProgressDialog() {
        if (mLoadingProgress != null && mLoadingProgress.isShowing()) {
            mLoadingProgress.dismiss();
        }
    }

    /**
     * Walks every adapter row and collects vm_file_name for the positions the ListView marks
     * checked, moving the adapter's cursor as it goes. It must run before the action mode ends,
     * since ending it clears the checks.
     */
    private List<String> getCheckedItemsFileNames() {
        List<String> fileNames = new ArrayList<>();
        for (int i = 0; i < mCursorAdapter.getCount(); i++) {
            if (listView.isItemChecked(i)) {
                mCursorAdapter.getCursor().moveToPosition(i);
                fileNames.add(mCursorAdapter.getCursor().getString(mCursorAdapter.getCursor().getColumnIndex("vm_file_name")));
            }
        }
        Logger.i(TAG, "fileNames=" + fileNames);
        return fileNames;
    }

    /**
     * Runs on the main thread and repeats the post-fetch refresh: it stops the spinner, reloads
     * the cursor and updates the drawer for NEW.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.InitDone initDone) {
        Logger.d(TAG, "onEvent");
        swipeRefreshLayout.setRefreshing(false);
        dismissProgressDialog();
        getLoaderManager().restartLoader(0, null, this);

        if (folderType == NEW && getActivity() instanceof ModuleActivity) {
            ((ModuleActivity) getActivity()).updateDrawerNotifications();
        }
    }
}
