/*
 * Backs the navigation editor's list with one mutable list of entries; each entry is either a menu
 * item row or a titled divider row. The entry type also serves as the view type. Touching a row
 * starts a drag through the ItemTouchHelper the activity passes in, and the activity's callback
 * then calls onItemMove to reorder the backing list. getFooterItems and getDrawerItems read that
 * list back as the entries before and after the divider. That is how dragging a row across the
 * divider moves it between the bottom bar and the drawer.
 */
package com.zenvavan.glocomgo.ui.settings.editablenav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class NavItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference from the caller; every reorder happens in this list.
     */
    private List<NavAdapterItem> itemDescs;
    private LayoutInflater layoutInflater;
    private Context context;
    private ItemTouchHelper itemTouchHelper;

    public NavItemsAdapter(Context context, ItemTouchHelper itemTouchHelper, List<NavAdapterItem> itemDescs) {
        this.context = context;
        this.itemDescs = itemDescs;
        this.itemTouchHelper = itemTouchHelper;
        layoutInflater = LayoutInflater.from(this.context);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case NavAdapterItem.TYPE_ITEM:
                return new NavItemViewHolder(layoutInflater.inflate(R.layout.list_item_bottom_nav_edit, parent, false));
            case NavAdapterItem.TYPE_DIVIDER:
                return new DividerItemViewHolder(layoutInflater.inflate(R.layout.list_item_bottom_nav_edit_divider, parent, false));
        }
        // Reached only for a view type other than the two NavAdapterItem types.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof NavItemViewHolder){
            NavItemViewHolder navItemViewHolder = (NavItemViewHolder)viewHolder;
            navItemViewHolder.itemName.setText(itemDescs.get(position).getNavMenuItem().getName());
            navItemViewHolder.itemIcon.setImageResource(itemDescs.get(position).getNavMenuItem().getIconResId(context));
            // Each bind sets a new listener, replacing the one left from the holder's previous
            // position.
            navItemViewHolder.parentLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // Dragging starts on the first touch of the row, because the activity
                        // turns off long-press dragging.
                        itemTouchHelper.startDrag(viewHolder);
                    }
                    // Returning false leaves the event unconsumed, so the row's other touch
                    // handling still runs.
                    return false;
                }
            });
        }
        // Divider rows get only their title and no touch listener, so they cannot be picked up
        // themselves, but item rows can be dragged past them.
        if(viewHolder instanceof DividerItemViewHolder){
            ((DividerItemViewHolder) viewHolder).title.setText(itemDescs.get(position).title);
        }

    }

    @Override
    public int getItemCount() {
        return itemDescs.size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemDescs.get(position).getType();
    }

    /**
     * Moves one entry by swapping adjacent pairs, so every entry in between shifts one step.
     * Example on [A,B,C,D] with oldPos 1 and newPos 3: swapping 1 and 2 gives [A,C,B,D], then
     * swapping 2 and 3 gives [A,C,D,B].
     */
    public void onItemMove(int oldPos, int newPos) {
        if (oldPos < newPos) {
            for (int i = oldPos; i < newPos; i++) {
                Collections.swap(itemDescs, i, i + 1);
            }
        } else {
            for (int i = oldPos; i > newPos; i--) {
                Collections.swap(itemDescs, i, i - 1);
            }
        }
        // A single notifyItemMoved matches the single-entry move, so RecyclerView animates it
        // rather than rebinding everything.
        notifyItemMoved(oldPos, newPos);
    }

    /**
     * Collects items from the start of the list up to the first divider and returns a new list on
     * each call.
     */
    public List<NavMenuItem> getFooterItems(){
        List<NavMenuItem> navMenuItems = new ArrayList<>();
        for(NavAdapterItem navAdapterItem : itemDescs){
            if(navAdapterItem.getType() == NavAdapterItem.TYPE_DIVIDER){
                break;
            }
            navMenuItems.add(navAdapterItem.getNavMenuItem());
        }
        return navMenuItems;
    }

    public List<NavMenuItem> getDrawerItems(){
        List<NavMenuItem> navMenuItems = new ArrayList<>();
        // Walks backwards from the end to the divider, then reverses the result so items keep
        // their on-screen order. Example: [F1, divider, D1, D2] collects D2, D1, which the reverse
        // turns into D1, D2.
        for(int i = itemDescs.size() - 1; i >= 0; i--){
            NavAdapterItem navAdapterItem = itemDescs.get(i);
            if(navAdapterItem.getType() == NavAdapterItem.TYPE_DIVIDER){
                break;
            }
            navMenuItems.add(navAdapterItem.getNavMenuItem());
        }
        Collections.reverse(navMenuItems);
        return navMenuItems;
    }

    /**
     * A list entry: either a menu item or a divider with a title.
     */
    public static class NavAdapterItem {
        /**
         * These values double as RecyclerView view types through getItemViewType.
         */
        public static final int TYPE_ITEM = 2;
        public static final int TYPE_DIVIDER = 1;
        private NavMenuItem navMenuItem;
        private String title;
        private int type;

        /**
         * Item entries leave title null; divider entries leave navMenuItem null.
         */
        public NavAdapterItem(NavMenuItem navMenuItem) {
            this.type = TYPE_ITEM;
            this.navMenuItem = navMenuItem;
        }

        public NavAdapterItem(String title) {
            this.title = title;
            this.type = TYPE_DIVIDER;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public NavMenuItem getNavMenuItem() {
            return navMenuItem;
        }

        public void setNavMenuItem(NavMenuItem navMenuItem) {
            this.navMenuItem = navMenuItem;
        }
    }

    /**
     * Divider ViewHolder.
     */
    public class DividerItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public DividerItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_item_bottom_nav_edit_divider_name);
        }
    }

    /**
     * ViewHolder for a navigation menu item.
     */
    public class NavItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout parentLayout;
        public ImageView itemIcon;
        public TextView itemName;
        public ImageView dragHandle;

        public NavItemViewHolder(View itemView) {
            super(itemView);
            // The inflated row's root is cast to LinearLayout, so list_item_bottom_nav_edit needs
            // one as its root.
            parentLayout = (LinearLayout)itemView;
            itemIcon = itemView.findViewById(R.id.list_item_botton_nav_edit_icon);
            itemName = itemView.findViewById(R.id.list_item_botton_nav_edit_name);
            dragHandle = itemView.findViewById(R.id.list_item_botton_nav_edit_handle);
        }
    }
}
