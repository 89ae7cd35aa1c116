/*
 * Plays voicemails by paging through one VoicemailPlayFragment per id in the launch intent,
 * opening on the given position. It finishes at once if there is no intent or no id array.
 * attachBaseContext wraps the context with ViewPump, which intercepts view inflation.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.utils.Logger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VoicemailPlayActivity extends AppCompatActivity {

    private static final String TAG = VoicemailPlayActivity.class.getSimpleName();
    private static final String EXTRA_VOICEMAIL_IDS = "EXTRA_VOICEMAIL_IDS";
    private static final String EXTRA_CURRENT_POSITION = "EXTRA_CURRENT_POSITION";
    private static final String EXTRA_FOLDER = "EXTRA_FOLDER";
    VoicemailPlayPagerAdapter mPagerAdapter;
    ViewPager mViewPager;
    private App mApp;

    /**
     * The ids are all rows of the calling list, and the position indexes into them. The folder
     * ("new" or "old") is handed to every page.
     */
    public static Intent getLaunchIntent(Context context, long[] voicemailIds, int currentPosition, String folder) {
        Intent intent = new Intent(context, VoicemailPlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_VOICEMAIL_IDS, voicemailIds);
        intent.putExtra(EXTRA_CURRENT_POSITION, currentPosition);
        intent.putExtra(EXTRA_FOLDER, folder);
        return intent;
    }


    EventBus mEventBus = EventBus.getDefault();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voicemail_play);
        mApp = (App) getApplication();

        // The toolbar must be installed before the getSupportActionBar() calls below, which would
        // otherwise get null.
        setSupportActionBar(findViewById(R.id.activity_module_toolbar));
        mViewPager = findViewById(R.id.activity_voicemail_play_viewPager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Without an id array there is nothing to page, so the activity closes.
        long[] voicemailIds = getIntent().getLongArrayExtra(EXTRA_VOICEMAIL_IDS);
        if (voicemailIds == null) {
            finish();
            return;
        }

        for (int i = 0; i < voicemailIds.length; i++) {
            Logger.i(TAG, "voicemailIds[" + i +"]=" + voicemailIds[i]);
        }

        // The position defaults to 0 when absent, and the folder is null when absent.
        prepareViewPager(voicemailIds, getIntent().getIntExtra(EXTRA_CURRENT_POSITION, 0), getIntent().getStringExtra(EXTRA_FOLDER));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    void prepareViewPager(long[] voicemailIds, int currentPosition, String folder) {
        List<VoicemailPlayFragment> fragmentList = new ArrayList<>();
        // Pages keep the array order, so the position maps directly. For example, with ids [7, 9,
        // 12] and position 2, the page for id 12 opens.
        for (long id : voicemailIds) {
            fragmentList.add(VoicemailPlayFragment.newInstance(id, folder));
        }
        mPagerAdapter = new VoicemailPlayPagerAdapter(getSupportFragmentManager(), fragmentList);
        mViewPager.setAdapter(mPagerAdapter);
        // Must follow setAdapter; ViewPager clamps an out-of-range position to the valid pages.
        mViewPager.setCurrentItem(currentPosition);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the player and returns to the previous screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
