package com.zenvavan.glocomgo.ui.voicemail;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One player page per voicemail. Only the page on screen is resumed, so only it answers the
 * voicemail events.
 */
public class VoicemailPlayPagerAdapter extends FragmentStatePagerAdapter {

    private List<VoicemailPlayFragment> fragments;

    public VoicemailPlayPagerAdapter(FragmentManager fm, List<VoicemailPlayFragment> fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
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
}
