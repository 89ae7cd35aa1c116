/*
 * Hosts the two voicemail folders as tabs. onCreateView inflates the layout, keeps the tab and
 * pager views and installs this layout's toolbar as the activity's action bar. onActivityCreated
 * then builds a NEW page and an OLD page and links the pager to the TabLayout, which depends on
 * those views already being set. The static helpers build intents that reach this screen through
 * MainActivity.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class VoicemailMainFragment extends Fragment {

    public static final String TAG = VoicemailMainFragment.class.getSimpleName();
    /**
     * Marks intents built by getNotifLaunchIntent.
     */
    private static final String LAUNCH_FROM_NOTIFICATION = "LAUNCH_FROM_NOTIFICATION";
    public ViewPager mViewPager;
    VoiceMailPagerAdapter mPagerAdapter;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View convertView = inflater.inflate(R.layout.fragment_voicemail_main, container, false);
        tabLayout = convertView.findViewById(R.id.tab_layout);
        mViewPager = convertView.findViewById(R.id.activity_voicemail_view_pager);

        // This toolbar becomes the action bar that the NEW tab later fills with a message-count
        // subtitle. It starts with no subtitle.
        Toolbar toolbar = convertView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.voicemail);
        toolbar.setSubtitle(null);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //noinspection ConstantConditions
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        return convertView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Under ModuleActivity, this syncs the drawer toggle icon and hands over this layout's
        // notification container. getView() is valid here because onCreateView has run.
        if (getActivity() instanceof ModuleActivity) {
            ((ModuleActivity) getActivity()).mDrawerToggle.syncState();
            ((ModuleActivity)getActivity()).setNotifContainer(getView().findViewById(R.id.notif_wrapper));
        }
        prepareViewPager();
    }

    void prepareViewPager() {
        List<VoicemailFragment> fragmentList = new ArrayList<>();
        // Both pages pass false for the notification flag, so the NEW page fetches on resume. List
        // order gives tab order, with NEW first.
        fragmentList.add(VoicemailFragment.newInstance(VoicemailFragment.NEW, false));
        fragmentList.add(VoicemailFragment.newInstance(VoicemailFragment.OLD, false));
        // Uses the child fragment manager because the pages are nested in this fragment.
        mPagerAdapter = new VoiceMailPagerAdapter(getContext(), getChildFragmentManager(), fragmentList);
        mViewPager.setAdapter(mPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);

        // The font is applied after setupWithViewPager, since that call creates the tabs.
        Utils.changeTabsFont(tabLayout, App.app.openSansRegular);
    }

    // This fragment is shown by MainActivity, so the intents open it there.
    public static Intent getNotifLaunchIntent(Context context) {
        Intent intent = MainActivity.showVoiceMessages(context);
        intent.putExtra(LAUNCH_FROM_NOTIFICATION, true);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getLaunchIntent(Context context) {
        Intent intent = MainActivity.showVoiceMessages(context);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}
