package com.zenvavan.glocomgo.ui.voicemail;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.utils.FormattingUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Rows of the voicemail table: sender, extension, date and duration. In selection mode each row
 * shows a check box that follows the selected ids.
 */
public class VoicemailCursorAdapter extends CursorAdapter {

    private Set<Long> selectedIds = new HashSet<>();
    private boolean selectionMode;

    public VoicemailCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_voicemail, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        // Duration and timestamp are stored in seconds.
        long timestamp = cursor.getLong(cursor.getColumnIndex("vm_timestamp"));
        int duration = cursor.getInt(cursor.getColumnIndex("vm_duration"));

        ((TextView) view.findViewById(R.id.list_item_voicemail_name)).setText(cursor.getString(cursor.getColumnIndex("vm_from_name")));
        ((TextView) view.findViewById(R.id.list_item_voicemail_extension)).setText(cursor.getString(cursor.getColumnIndex("vm_from_extension")));
        ((TextView) view.findViewById(R.id.list_item_voicemail_date)).setText(DateUtils.getRelativeTimeSpanString(timestamp * 1000L));
        ((TextView) view.findViewById(R.id.list_item_voicemail_duration)).setText(FormattingUtils.getTimeStringMins(duration * 1000));

        CheckBox checkBox = view.findViewById(R.id.list_item_voicemail_checkbox);
        checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selectedIds.contains(id));
    }

    public void updateSelection(long id, boolean selected) {
        if (selected) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }
        notifyDataSetChanged();
    }

    public void selectItem(int position, boolean selected) {
        updateSelection(getItemId(position), selected);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
    }

    public void clearSelectedIds() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        return getCount() > 0 && selectedIds.size() == getCount();
    }

    public Set<Long> getSelectedIds() {
        return selectedIds;
    }
}
