/*
 * A relative layout that implements Checkable with a transparent background when unchecked and a
 * single checked colour when checked. The checked colour comes from the primary resource colour
 * unless the checkedColor XML attribute overrides it, and setSelected drives the same flag as
 * setChecked.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.zenvavan.glocomgo.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    boolean checked;
    int checkedColor;

    public CheckableRelativeLayout(Context context) {
        this(context, null);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Read before the attribute lookup so that it stays as the fallback when the attribute is
        // missing or attrs is null.
        this.checkedColor = context.getResources().getColor(R.color.primary);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CheckableRelativeLayout, 0, 0);
            this.checkedColor = a.getInt(R.styleable.CheckableRelativeLayout_checkedColor, checkedColor);
            a.recycle();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setBackgroundColor(checked ? checkedColor : Color.TRANSPARENT);
    }

    @Override
    public void setSelected(boolean selected) {
        // Treats selection as checking: super is not called, so only the checked flag and the
        // background change and View's own selected state is left as it was.
        this.checked = selected;
        setBackgroundColor(selected ? checkedColor : Color.TRANSPARENT);
    }

    @Override
    public void toggle() {
        this.checked = !checked;
        setBackgroundColor(checked ? checkedColor : Color.TRANSPARENT);
    }
}
