package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Fragment;
import android.app.FragmentManager;

import com.commonsware.cwac.pager.ArrayPagerAdapter;
import com.commonsware.cwac.pager.PageDescriptor;

import java.util.List;

/**
 * Thin subclass of ArrayPagerAdapter. The page list goes straight to the superclass constructor.
 */
public class OngoingCallPagerAdapter extends ArrayPagerAdapter
{
    public OngoingCallPagerAdapter(FragmentManager mgr, List pages)
    {
        super(mgr, pages);
    }

    @Override
    protected Fragment createFragment(PageDescriptor desc)
    {
        return null;
    }
}
