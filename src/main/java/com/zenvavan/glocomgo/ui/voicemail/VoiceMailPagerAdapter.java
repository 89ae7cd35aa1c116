package com.zenvavan.glocomgo.ui.voicemail;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenvavan.glocomgo.R;

import java.util.List;

/**
 * The New and Old voicemail tabs. Both pages stay resumed, so both follow the list events.
 */
public class VoiceMailPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private List<VoicemailFragment> fragments;

    public VoiceMailPagerAdapter(Context context, FragmentManager fm, List<VoicemailFragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == VoicemailFragment.NEW ? R.string.voicemail_tab_new : R.string.voicemail_tab_old);
    }
}
