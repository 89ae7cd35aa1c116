/*
 * Hosts the main screen: it inflates a layout with a toolbar, tabs, a view pager and a drawer, and
 * makes the toolbar the activity's action bar. After the activity is created, it fills the pager
 * with the main, contacts and favorites pages. The host must be an AppCompatActivity. When it is
 * also a ModuleActivity, its drawer toggle is synced and it is given a notification container from
 * this layout.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.ui.contacts.ContactsFragment;
import com.zenvavan.glocomgo.ui.phone.FavoritesFragment;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivityFragment extends Fragment {
    public static final String TAG = MainActivityFragment.class.getSimpleName();

    public static Intent getLaunchIntent(Context c) {
        Intent launchIntent = new Intent(c, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity to the front of its task instead of
        // starting another instance.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return launchIntent;
    }

    ViewPager mViewPager;
    private TabLayout tabLayout;
    MainPagerAdapter mPagerAdapter;
    private DrawerLayout mDrawerLayout;
    ScrollView rightDrawerScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_activity_main, container, false);
        tabLayout = root.findViewById(R.id.tab_layout);
        mViewPager = root.findViewById(R.id.fragment_activity_main_view_pager);
        mDrawerLayout = root.findViewById(R.id.fragment_main_drawer_layout);
        rightDrawerScrollView = root.findViewById(R.id.activity_glocom_right_drawer_srcrollView);
        // Setup Toolbar
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        // Clearing the subtitle removes any subtitle from an earlier screen.
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(null);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        return root;
    }

    public void resetRecyclerViewToTop() {
        // The cast relies on prepareViewPager adding MainFragment first; before the pager is
        // built, this does nothing.
        if (mPagerAdapter != null)
            ((MainFragment) mPagerAdapter.getItem(0)).resetRecyclerViewToTop();
    }

    public void toggleRightDrawer() {
        // Uses views found in onCreateView, so it must not be called before the view exists.
        if (mDrawerLayout.isDrawerOpen(rightDrawerScrollView))
            mDrawerLayout.closeDrawer(rightDrawerScrollView);
        else
            mDrawerLayout.openDrawer(rightDrawerScrollView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");
        // getView is set by now because onCreateView returned the root, so the notification
        // wrapper can be looked up.
        if (getActivity() instanceof ModuleActivity) {
            ((ModuleActivity) getActivity()).mDrawerToggle.syncState();
            ((ModuleActivity) getActivity()).setNotifContainer(getView().findViewById(R.id.notif_wrapper));
        }
        // Runs after the views exist, since it needs the pager and tab layout found in
        // onCreateView.
        prepareViewPager();
    }

    void prepareViewPager() {
        // Page order here sets tab order and is what resetRecyclerViewToTop depends on. Each call
        // makes new fragment instances, passed along with the child fragment manager.
        List<Fragment> frags = new ArrayList<>();
        frags.add(new MainFragment());
        frags.add(new ContactsFragment());
        frags.add(new FavoritesFragment());
        mPagerAdapter = new MainPagerAdapter(getContext(), getChildFragmentManager(), frags);
        mViewPager.setAdapter(mPagerAdapter);
        // The true argument makes the tabs refresh when the pager's adapter data changes.
        tabLayout.setupWithViewPager(mViewPager, true);
        Utils.changeTabsFont(tabLayout, App.app.openSansRegular);
    }

}
