// Stands in for ArrayPagerAdapter of CommonsWare's cwac-pager (not served), native flavour: a
// PagerAdapter over a list of PageDescriptors whose fragments the subclass creates; each page's
// fragment is kept in the FragmentManager under the descriptor's tag.
package com.commonsware.cwac.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ArrayPagerAdapter extends PagerAdapter {
    private final FragmentManager fm;
    private final List<PageDescriptor> entries;
    private FragmentTransaction transaction;

    public ArrayPagerAdapter(FragmentManager fm, List<PageDescriptor> descriptors) {
        this.fm = fm;
        // Pages are fixed to the descriptors copied here: unlike cwac-pager's ArrayPagerAdapter,
        // which also offers add, insert, move and remove, this stub cannot change the list after
        // construction.
        this.entries = new ArrayList<>(descriptors);
    }

    protected abstract Fragment createFragment(PageDescriptor desc);

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fm.beginTransaction();
        }
        PageDescriptor desc = entries.get(position);
        Fragment fragment = fm.findFragmentByTag(desc.getFragmentTag());
        if (fragment == null) {
            fragment = createFragment(desc);
            transaction.add(container.getId(), fragment, desc.getFragmentTag());
        } else {
            transaction.attach(fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fm.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fm.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
