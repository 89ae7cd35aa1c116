package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.glocomgo.R;

/**
 * Phone keypad with the typed number above the keys and a call button below them. A long press
 * on 0 types "+", on 1 asks for voicemail, on delete clears the number.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    public interface DialpadListener {
        void onKeyPressed(String key);

        void onCallClicked(String input);

        void onPlusPressed();

        void onVoicemailButtonPressed();
    }

    private TextView input;
    private View delete, call;
    private DialpadListener dialpadListener;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_dialpad, this);
        input = findViewById(R.id.view_dialpad_input);
        delete = findViewById(R.id.view_dialpad_delete);
        call = findViewById(R.id.view_dialpad_call);
        delete.setOnClickListener(this);
        delete.setOnLongClickListener(this);
        call.setOnClickListener(this);

        // The key rows go between the number row and the call button.
        String[] rows = {"123", "456", "789", "*0#"};
        for (int i = 0; i < rows.length; i++) {
            LinearLayout row = new LinearLayout(context);
            for (char c : rows[i].toCharArray()) {
                Button key = new Button(context);
                key.setText(String.valueOf(c));
                key.setOnClickListener(this);
                key.setOnLongClickListener(this);
                row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row, i + 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setDialpadListener(DialpadListener dialpadListener) {
        this.dialpadListener = dialpadListener;
    }

    @Override
    public void onClick(View v) {
        String number = input.getText().toString();
        if (v == delete) {
            if (number.length() > 0)
                input.setText(number.substring(0, number.length() - 1));
        } else if (v == call) {
            if (dialpadListener != null)
                dialpadListener.onCallClicked(number);
        } else {
            String key = ((Button) v).getText().toString();
            input.append(key);
            if (dialpadListener != null)
                dialpadListener.onKeyPressed(key);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == delete) {
            input.setText("");
            return true;
        }
        String key = ((Button) v).getText().toString();
        if (key.equals("0")) {
            input.append("+");
            if (dialpadListener != null)
                dialpadListener.onPlusPressed();
            return true;
        }
        if (key.equals("1")) {
            if (dialpadListener != null)
                dialpadListener.onVoicemailButtonPressed();
            return true;
        }
        return false;
    }
}
