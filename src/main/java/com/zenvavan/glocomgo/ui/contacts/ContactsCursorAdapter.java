/*
 * Each bind moves the shared cursor to the row and builds a fresh ContactInfo from it, so the
 * click handlers keep their own copy of the row. The caller owns the selected list and the search
 * query and sets them in. The mode flags decide whether the check indicator or the call icon
 * shows. Listener callbacks report plain taps, selection toggles and call requests.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone-book rows over the cursor of ContactsFragment. In picker mode a tap toggles the row in the
 * selected list; otherwise the tap goes to the listener, which decides.
 */
public class ContactsCursorAdapter extends RecyclerView.Adapter<ContactsCursorAdapter.ItemViewHolder> {
    public static final String TAG = ContactsCursorAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    private ContactActionsListener listener;
    private Cursor cursor;
    private boolean multiSelectMode;
    private boolean pickerMode;
    /**
     * Membership is tested with ContactInfo.equals, which compares numbers, so a newly built
     * ContactInfo with the same number counts as selected.
     */
    private List<ContactInfo> selectedContacts = new ArrayList<>();
    /**
     * This list is only stored and returned here; binding never reads it.
     */
    private List<Long> favContactIds = new ArrayList<>();
    private String query = "";

    public ContactsCursorAdapter(Context context, ContactActionsListener listener, Cursor cursor) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.cursor = cursor;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(R.layout.list_item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // The cursor is repositioned on every bind. The ContactInfo built next captures the row,
        // so the listeners never read the cursor later.
        cursor.moveToPosition(position);
        final ContactInfo contactInfo = new ContactInfo(context, cursor);
        holder.name.setText(highlight(contactInfo.getName()));
        holder.number.setText(highlight(contactInfo.getNumber()));
        holder.avatar.setLetter(contactInfo.getName());
        holder.avatar.setUri(contactInfo.getAvatarUri());
        // Either mode shows the check indicator and hides the call icon, but only picker mode
        // changes the selection on a tap.
        boolean selecting = multiSelectMode || pickerMode;
        holder.checkedIndicator.setVisibility(selecting ? View.VISIBLE : View.GONE);
        holder.checkedIndicator.setSelected(selectedContacts.contains(contactInfo));
        holder.callIcon.setVisibility(selecting ? View.GONE : View.VISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickerMode) {
                    // remove returns false when the contact was not in the list, and that turns
                    // the tap into an add, so one step toggles the selection.
                    if (!selectedContacts.remove(contactInfo)) {
                        selectedContacts.add(contactInfo);
                    }
                    holder.checkedIndicator.setSelected(selectedContacts.contains(contactInfo));
                    // The indicator and the listener both get the new state, read back from the
                    // list after the toggle.
                    listener.onContactSelected(contactInfo, selectedContacts.contains(contactInfo));
                } else {
                    // Outside picker mode, which includes multi-select, the listener decides what
                    // a tap does.
                    listener.onContactClicked(contactInfo, holder.itemView);
                }
            }
        });
        holder.callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCallContactClicked(contactInfo);
            }
        });
    }

    /**
     * Colours the first match of the search term, ignoring case.
     */
    private CharSequence highlight(String text) {
        if (text == null || TextUtils.isEmpty(query)) return text;
        // Example: text "Anna" with query "nN" lowercases to "anna" and "nn", which gives start 1
        // and a span from 1 to 3.
        int start = text.toLowerCase().indexOf(query.toLowerCase());
        if (start < 0) return text;
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(Color.RED), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        super.onViewRecycled(holder);
        // Lets the avatar view clear its state before the row is bound to another contact.
        holder.avatar.clear();
    }

    @Override
    public int getItemCount() {
        // A null cursor shows no rows.
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * The old cursor belongs to the loader, which closes it.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        // Every row is rebound, because a cursor swap gives no information about which rows
        // changed.
        notifyDataSetChanged();
    }

    public void setMultiSelectMode(boolean multiSelectMode) {
        // The mode and query setters do not refresh the list. Rows change only after the caller
        // notifies the adapter or swaps the cursor.
        this.multiSelectMode = multiSelectMode;
    }

    public void setPickerMode(boolean pickerMode) {
        this.pickerMode = pickerMode;
    }

    public List<ContactInfo> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Kept by reference: picker taps add to and remove from the caller's list.
     */
    public void setSelectedContacts(List<ContactInfo> selectedContacts) {
        this.selectedContacts = selectedContacts;
    }

    public List<Long> getFavContactIds() {
        return favContactIds;
    }

    public void setFavContactIds(List<Long> favContactIds) {
        this.favContactIds = favContactIds;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ContactIconView avatar;
        TextView name;
        TextView number;
        View checkedIndicator;
        View callIcon;

        /**
         * The row's views are looked up once here, and binding only sets their contents.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.list_item_contact_avatar);
            name = itemView.findViewById(R.id.list_item_contact_name);
            number = itemView.findViewById(R.id.list_item_contact_number);
            checkedIndicator = itemView.findViewById(R.id.list_item_contact_checked_indicator);
            callIcon = itemView.findViewById(R.id.list_item_contact_call);
        }
    }

    /**
     * Callbacks for row taps: a plain tap with its view, a picker toggle with the new selected
     * state, and a tap on the call icon.
     */
    public interface ContactActionsListener {
        void onContactClicked(ContactInfo contactInfo, View view);

        void onContactSelected(ContactInfo contactInfo, boolean selected);

        void onCallContactClicked(ContactInfo contactInfo);
    }
}
