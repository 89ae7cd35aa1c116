/*
 * Serves fragments from the given list by position and takes the page count from that list. Titles
 * come from a fixed string-resource table indexed by the same position.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenvavan.glocomgo.R;

import java.util.List;

/**
 * Pages of the directory screen in the order given; titles follow the order MainActivityFragment
 * builds: directory, contacts, favorites.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Indexed by page position, so the fragment list must hold at most three pages, in directory,
     * contacts, favorites order.
     */
    private static final int[] TITLES = {R.string.directory, R.string.contacts, R.string.favorites};

    private Context context;
    private List<Fragment> fragments;

    public MainPagerAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
