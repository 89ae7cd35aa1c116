package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.glocomgo.R;

/**
 * A button made of an icon over a label, taken from android:src and android:text. Its selected
 * state passes on to both, so state-list icons and colours follow it.
 */
public class IconButton extends LinearLayout {

    private ImageView icon;
    private TextView label;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        icon = new ImageView(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(icon);
        addView(label);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconButton);
        icon.setImageDrawable(a.getDrawable(R.styleable.IconButton_android_src));
        label.setText(a.getText(R.styleable.IconButton_android_text));
        a.recycle();
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public void setIconResId(int resId) {
        icon.setImageResource(resId);
    }
}
