/*
 * A linear layout that implements Checkable by painting its background in one of two colours, and
 * lets XML replace the checked colour. The one- and two-argument constructors chain into the
 * three-argument one, so the resource defaults and the attribute override are set up in one place
 * whichever constructor the inflater uses.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.zenvavan.glocomgo.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    boolean checked = false;
    int checkedColor;
    int defaultColor;

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.checkedColor = context.getResources().getColor(R.color.drawer_item_selected);
        this.defaultColor = context.getResources().getColor(R.color.drawer_item_default);
        // A null attribute set, as passed on by the one-argument constructor, skips the lookup and
        // keeps the drawer_item_selected colour.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CheckableLinearLayout, 0, 0);
            // Reads the attribute as a raw int colour and falls back to the resource colour when
            // it is absent; defaultColor has no attribute and always comes from resources.
            this.checkedColor = a.getInt(R.styleable.CheckableLinearLayout_checkedColor, checkedColor);
            a.recycle();
        }
    }

    public CheckableLinearLayout(Context context) {
        this(context, null);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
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
        this.checked = !checked;
        setBackgroundColor(checked ? checkedColor : defaultColor);
    }
}
