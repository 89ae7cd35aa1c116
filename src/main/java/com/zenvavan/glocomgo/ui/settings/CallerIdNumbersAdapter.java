/*
 * Binds caller ID numbers into radio-button rows and reports taps to a listener. The adapter never
 * changes the selection itself. The owner receives the tapped PhoneNumber, calls
 * setSelectedPhoneNumber, and must then refresh the list for the radio buttons to move.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;

import java.util.List;

/**
 * Caller ID numbers on the dashboard. The selected number is matched by its number string alone.
 */
public class CallerIdNumbersAdapter extends RecyclerView.Adapter<CallerIdNumbersAdapter.ItemViewHolder> {

    /**
     * Receives the PhoneNumber of the tapped row.
     */
    public interface ItemClickListener {
        void onNumberClicked(PhoneNumber phoneNumber);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        RadioButton selected;
        TextView number;
        TextView label;

        ItemViewHolder(View itemView) {
            super(itemView);
            selected = itemView.findViewById(R.id.list_item_caller_id_number_selected);
            number = itemView.findViewById(R.id.list_item_caller_id_number_number);
            label = itemView.findViewById(R.id.list_item_caller_id_number_label);
        }
    }

    private LayoutInflater layoutInflater;
    private List<PhoneNumber> phoneNumbers;
    private ItemClickListener itemClickListener;
    private PhoneNumber selectedPhoneNumber;

    /**
     * The list is held by reference, so later changes to it show only after the usual notify
     * calls.
     */
    public CallerIdNumbersAdapter(Context context, List<PhoneNumber> phoneNumbers) {
        this.layoutInflater = LayoutInflater.from(context);
        this.phoneNumbers = phoneNumbers;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Only stores the value and makes no notify call, so rows already bound keep their old check
     * state until they are rebound. Null leaves every row unchecked.
     */
    public void setSelectedPhoneNumber(PhoneNumber selectedPhoneNumber) {
        this.selectedPhoneNumber = selectedPhoneNumber;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(layoutInflater.inflate(R.layout.list_item_caller_id_number, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final PhoneNumber phoneNumber = phoneNumbers.get(position);
        holder.number.setText(phoneNumber.phoneNumber);
        holder.label.setText(phoneNumber.label);
        // Matching by string alone means two entries with the same number but different labels
        // both show as checked.
        holder.selected.setChecked(selectedPhoneNumber != null && phoneNumber.phoneNumber.equals(selectedPhoneNumber.phoneNumber));
        // The listener is set on every bind because a recycled holder must report the item now at
        // this position. With no listener set, taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onNumberClicked(phoneNumber);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return phoneNumbers.size();
    }
}
