/*
 * Binds each BaseContact's name into an inflated chip and sends taps to a ContactClickedListener
 * with the item's current position and contact. The list is held by reference and never copied, so
 * item counts and clicks always read the caller's latest contents.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;

import java.util.List;

/**
 * The strip of picked people in PickContactsActivity, one chip per item; a tap on a chip hands it
 * back to the listener. The list is the activity's own, which notifies this adapter of changes.
 */
public class PickerSelectedContactsAdapter extends RecyclerView.Adapter<PickerSelectedContactsAdapter.ItemViewHolder> {

    private LayoutInflater inflater;
    private List<BaseContact> contacts;
    private ContactClickedListener listener;

    public PickerSelectedContactsAdapter(Context context, List<BaseContact> contacts, ContactClickedListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(R.layout.list_item_picker_selected_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        holder.name.setText(contacts.get(position).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, because
                // earlier removals shift items. For example, after chip 0 is removed, the chip
                // bound at 2 reports 1. NO_POSITION means the holder is no longer tied to an item,
                // so the tap is ignored.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                listener.onSelectedContactClicked(currentPosition, contacts.get(currentPosition));
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ItemViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.list_item_picker_selected_contact_name);
        }
    }

    /**
     * Receives the tapped contact together with its current adapter position.
     */
    public interface ContactClickedListener {
        void onSelectedContactClicked(int position, BaseContact baseContact);
    }
}
