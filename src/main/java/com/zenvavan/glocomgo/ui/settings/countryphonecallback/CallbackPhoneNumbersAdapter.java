package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;

import java.util.List;

/**
 * The callback numbers with their flags. The row of the selected number is checked.
 */
public class CallbackPhoneNumbersAdapter extends RecyclerView.Adapter<CallbackPhoneNumbersAdapter.ItemViewHolder> {

    public interface ItemClickListener {
        void onNumberClicked(CallbackPhoneNumber number);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        RadioButton selected;
        ImageView flag;
        TextView number;
        TextView label;

        ItemViewHolder(View itemView) {
            super(itemView);
            selected = itemView.findViewById(R.id.list_item_callback_phone_number_selected);
            flag = itemView.findViewById(R.id.list_item_callback_phone_number_flag);
            number = itemView.findViewById(R.id.list_item_callback_phone_number_number);
            label = itemView.findViewById(R.id.list_item_callback_phone_number_label);
        }
    }

    private LayoutInflater layoutInflater;
    private List<CallbackPhoneNumber> phoneNumbers;
    private ItemClickListener itemClickListener;

    public CallbackPhoneNumbersAdapter(Context context, List<CallbackPhoneNumber> phoneNumbers) {
        this.layoutInflater = LayoutInflater.from(context);
        this.phoneNumbers = phoneNumbers;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(layoutInflater.inflate(R.layout.list_item_callback_phone_number, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final CallbackPhoneNumber phoneNumber = phoneNumbers.get(position);
        holder.selected.setChecked(phoneNumber.isSelected());
        holder.flag.setImageResource(phoneNumber.getCountryFlagResId());
        holder.number.setText(phoneNumber.getPhoneNumber());
        holder.label.setText(phoneNumber.getLabel());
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
