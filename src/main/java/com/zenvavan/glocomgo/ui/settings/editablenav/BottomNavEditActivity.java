/*
 * Lets the user reorder navigation entries between the bottom bar and the side drawer, and saves
 * every change. onCreate flattens the shared App.app.navSettings into one adapter list: footer
 * entries, then a divider, then drawer entries. Each drag step goes through onMove, which reorders
 * the adapter and then calls saveNavSettings. That method splits the list back at the divider and
 * pushes footer entries beyond maxBottomBarItemsCount past the end of the drawer. It then writes
 * both lists back into the shared settings and stores them as JSON in preferences.
 */
package com.zenvavan.glocomgo.ui.settings.editablenav;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class BottomNavEditActivity extends AppCompatActivity {
    private static final String TAG = BottomNavEditActivity.class.getSimpleName();

    /**
     * Serialises the whole NavSettings object for the "NAV_SETTINGS" preference.
     */
    private Gson gson = new Gson();

    private NavItemsAdapter navItemsAdapter;
    protected ItemTouchHelper itemTouchHelper;
    /**
     * Bottom bar limit taken from the intent extra; it stays 0 when the extra is absent.
     */
    private int maxBottomBarItemsCount;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_nav_edit);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("KEY_MAX_BOTTOM_ITEMS_COUNT")) {
                maxBottomBarItemsCount = extras.getInt("KEY_MAX_BOTTOM_ITEMS_COUNT");
            }
        }

        // enable up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Drags are allowed up and down only; the swipe directions are 0, so onSwiped never has
        // work to do.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // The adapter reorders its backing list first, so the save that follows rebuilds
                // the settings from the new order.
                navItemsAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                saveNavSettings();
                // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking
                // the dragged row at its new position.
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Drags are started instead by the adapter's touch listener on ACTION_DOWN.
                return false;//disable long press to drag
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
        List<NavItemsAdapter.NavAdapterItem> navAdapterItems = new ArrayList<>();
        for(NavMenuItem navMenuItem : App.app.navSettings.getFooterNavItems()){
            navAdapterItems.add(new NavItemsAdapter.NavAdapterItem(navMenuItem));
        }
        // This single divider separates the two groups; the adapter's getFooterItems and
        // getDrawerItems split the list at it.
        navAdapterItems.add(new NavItemsAdapter.NavAdapterItem(getString(R.string.side_menu_items)));
        for(NavMenuItem navMenuItem : App.app.navSettings.getDrawerNavItems()){
            navAdapterItems.add(new NavItemsAdapter.NavAdapterItem(navMenuItem));
        }
        navItemsAdapter = new NavItemsAdapter(this, itemTouchHelper, navAdapterItems);
        recyclerView.setAdapter(navItemsAdapter);

        // Saving once on open enforces the bar limit on the stored settings before any drag, and
        // marks them changed.
        saveNavSettings();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes view inflation in this activity go through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Moves items beyond the bottom bar limit to the drawer and saves the navigation settings.
     */
    private void saveNavSettings(){
        // The flag is set on every save, including the one made from onCreate.
        App.app.navSettingsChanged = true;
        // Clearing the shared lists does not touch the adapter, which keeps its entries in its own
        // list; both lists are replaced below anyway.
        App.app.navSettings.getFooterNavItems().clear();
        App.app.navSettings.getDrawerNavItems().clear();
        List<NavMenuItem> footerItems = navItemsAdapter.getFooterItems();
        List<NavMenuItem> drawerItems = navItemsAdapter.getDrawerItems();
        // Example: with a limit of 4 and six footer items, items 5 and 6 keep their order and go
        // after the existing drawer items, on the screen as in the settings.
        if(footerItems.size() > maxBottomBarItemsCount){//too many items for the bottom bar
            Toast.makeText(getApplicationContext(), getString(R.string.max_bottom_menu_items_error, maxBottomBarItemsCount), Toast.LENGTH_LONG).show();//it is too much elements so let's show a toast
            List<NavMenuItem> outItems = new ArrayList<>();
            for(int i = maxBottomBarItemsCount; i < footerItems.size(); i++){
                outItems.add(footerItems.get(i));
                // The row now at index maxBottomBarItemsCount is always the next overflow entry,
                // because the previous one was just moved to the last position.
                navItemsAdapter.onItemMove(maxBottomBarItemsCount, navItemsAdapter.getItemCount() - 1);
            }
            // removeAll matches by equals, which NavMenuItem does not override, so exactly these
            // instances are taken out of the footer list.
            footerItems.removeAll(outItems);
            drawerItems.addAll(outItems);
        }
        App.app.navSettings.setFooterNavItems(footerItems);
        App.app.navSettings.setDrawerNavItems(drawerItems);
        // apply() writes the preference asynchronously.
        App.app.prefs.edit().putString("NAV_SETTINGS", gson.toJson(App.app.navSettings)).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();// close this activity and return to previous activity (if there is any)
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Returning true marks the home press as handled.
        return true;
    }
}
