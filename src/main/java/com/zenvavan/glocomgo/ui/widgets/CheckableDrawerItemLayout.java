package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drawer row container (drawer_item); its checked state shows in the drawer colours of
 * CheckableLinearLayout.
 */
public class CheckableDrawerItemLayout extends CheckableLinearLayout {

    public CheckableDrawerItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
