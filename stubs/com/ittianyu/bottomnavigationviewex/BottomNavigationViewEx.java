// Stands in for BottomNavigationViewEx (com.github.ittianyu:BottomNavigationViewEx, not served): the
// material BottomNavigationView with the per-position members the app calls.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewEx extends BottomNavigationView {

    /**
     * This stub has only this two-argument constructor, the one layout inflation calls; the
     * library class can also be built in code from a Context alone.
     */
    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getItemCount() {
        return getMenu().size();
    }

    public BottomNavigationItemView getBottomNavigationItemView(int position) {
        return (BottomNavigationItemView) ((ViewGroup) getMenuView()).getChildAt(position);
    }

    public void setIconTintList(int position, ColorStateList tint) {
        getBottomNavigationItemView(position).setIconTintList(tint);
    }

    public void setTextTintList(int position, ColorStateList tint) {
        getBottomNavigationItemView(position).setTextColor(tint);
    }

    /**
     * Selects the item at the position as a tap would, so the selection listener runs.
     */
    public void setCurrentItem(int position) {
        setSelectedItemId(getMenu().getItem(position).getItemId());
    }

    public void setSmallTextSize(float sp) {
        setLabelSize(com.google.android.material.R.id.navigation_bar_item_small_label_view, sp);
    }

    public void setLargeTextSize(float sp) {
        setLabelSize(com.google.android.material.R.id.navigation_bar_item_large_label_view, sp);
    }

    private void setLabelSize(int labelId, float sp) {
        for (int i = 0; i < getItemCount(); i++)
            ((TextView) getBottomNavigationItemView(i).findViewById(labelId)).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }
}
