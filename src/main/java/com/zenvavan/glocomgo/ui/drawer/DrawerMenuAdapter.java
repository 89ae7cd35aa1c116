/*
 * Supplies the rows of a drawer menu list from a list of SimpleDrawerItem objects, binding each
 * item's name, notification count, icon and warning flag onto a recycled drawer_item row. getView
 * reads items through getItem, so each bind uses the current contents of the list. addMenuItem
 * refreshes the list view after changing the list, while clear and addAll only change the list.
 */
package com.zenvavan.glocomgo.ui.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.widgets.CheckableDrawerItemLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter {
    public boolean marqueeText = false;
	private Context mContext;
    private int mSelectedPosition = -1;
    LayoutInflater mLayoutInflater;
    private int mSelectedItem = -1;
    /**
     * Caches a row's child views so a recycled row can skip findViewById; it is stored as the
     * row's tag and read back in getView.
     */
    static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView notif;
        public CheckableDrawerItemLayout container;
        public ImageView warning;
        


		public ViewHolder(View view) {
            this.icon = view.findViewById(R.id.drawer_grid_item_icon);
            this.name = view.findViewById(R.id.drawer_grid_item_name);
            this.container = view.findViewById(R.id.drawer_grid_item);
            this.notif = view.findViewById(R.id.drawer_grid_item_notif);
            this.warning = view.findViewById(R.id.drawer_grid_item_warning);
        }
    }

    /**
     * The constructor replaces this with the caller's list itself, not a copy, so changes made
     * here also appear in that list and the other way round.
     */
    List<SimpleDrawerItem> items = new ArrayList<SimpleDrawerItem>();


    public DrawerMenuAdapter(Context c, List<SimpleDrawerItem> items) {
        this.mLayoutInflater = LayoutInflater.from(c);
        this.items = items;
    	this.mContext = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        if (convertView == null) {
            /* ViewHolder pattern, avoids repeated expensive inflation */
            convertView = this.mLayoutInflater.inflate(R.layout.drawer_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); // recycle existing view
            
        }
        
        holder.name.setText(getItem(position).getName());
        holder.notif.setText(getItem(position).getNotifCount()+"");
        // A count of 0 hides the badge; any other value, including a negative one, is shown as its
        // decimal text.
        holder.notif.setVisibility(getItem(position).getNotifCount() == 0? View.GONE:View.VISIBLE);
        // An icon id of -1 hides the icon. Otherwise a non-null Drawable on the item takes
        // priority over the resource id, so an item with resource id 5 and a Drawable shows the
        // Drawable.
        if(getItem(position).getIconResourceId() == -1){
            holder.icon.setVisibility(View.GONE);
        }else {
            if(getItem(position).icon != null){
                holder.icon.setImageDrawable(this.getItem(position).icon);
            }else {
                holder.icon.setImageResource(getItem(position).getIconResourceId());
            }
            holder.icon.setVisibility(View.VISIBLE);

        }
        holder.warning.setVisibility(this.getItem(position).showWarning() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    public void setSelectedItemPosition(int position) {
    	mSelectedPosition = position;
    }
    
    public void setMarqueeOn(boolean on) {
    	marqueeText = on;
    }

    public void setSelectedItem(int mSelectedItem) {
        this.mSelectedItem = mSelectedItem;
    }

    public void addMenuItem(SimpleDrawerItem itm){
        // contains uses equals, which SimpleDrawerItem does not override, so only the same
        // instance counts as a duplicate; notifyDataSetChanged runs even when nothing was added.
        if(!items.contains(itm)){
            items.add(itm);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SimpleDrawerItem getItem(int position) {
        return items.get(position);
    }

    public void clear(){
        items.clear();
    }

    public void addAll(ArrayList<SimpleDrawerItem> items){
        // Replaces the contents in place and keeps the same list reference; unlike addMenuItem it
        // does not call notifyDataSetChanged, so the caller must do that to redraw.
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
