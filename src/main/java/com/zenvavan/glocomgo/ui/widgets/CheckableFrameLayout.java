/*
 * A frame layout that implements Checkable by painting its own background, choosing between the
 * selected and default drawer item colours that every constructor reads from resources. The
 * setChecked and toggle methods both change the flag and repaint in the same call, so after either
 * one the background matches isChecked.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.zenvavan.glocomgo.R;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

    /**
     * Starts false, but no constructor paints a colour, so a new view keeps its XML background
     * until the first setChecked or toggle.
     */
    boolean checked = false;

    int checkedColor;
    int defaultColor;

    public CheckableFrameLayout(Context context) {
        super(context);
        checkedColor = context.getResources().getColor(R.color.drawer_item_selected);
        defaultColor = context.getResources().getColor(R.color.drawer_item_default);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkedColor = context.getResources().getColor(R.color.drawer_item_selected);
        defaultColor = context.getResources().getColor(R.color.drawer_item_default);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        checkedColor = context.getResources().getColor(R.color.drawer_item_selected);
        defaultColor = context.getResources().getColor(R.color.drawer_item_default);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setBackgroundColor(checked ? checkedColor : defaultColor);
    }

    @Override
    public void toggle() {
        // Flips the flag and repaints in the same way as setChecked, so calling toggle twice puts
        // both the flag and the colour back where they started.
        this.checked = !checked;
        setBackgroundColor(checked ? checkedColor : defaultColor);
    }
}
