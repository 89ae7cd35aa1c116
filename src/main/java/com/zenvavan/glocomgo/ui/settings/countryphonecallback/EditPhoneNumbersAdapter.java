/*
 * Binds callback phone numbers to rows that have a drag handle, an edit icon and a delete icon,
 * and applies moves and removals to the backing list. The list is kept by reference, so every
 * change is visible to whoever passed it in. A touch on a row's handle is reported through
 * OnStartDragListener. Edit and delete taps go to ItemClickListener with the row's current item.
 * ItemViewHolder turns a row grey while it is active and clears that afterward.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditPhoneNumbersAdapter extends RecyclerView.Adapter<EditPhoneNumbersAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {
    private LayoutInflater layoutInflater;
    private List<CallbackPhoneNumber> phoneNumbers;
    private OnStartDragListener onStartDragListener;
    private ItemClickListener itemClickListener;

    public interface OnStartDragListener {
        /**
         * Called when a view is requesting a start of a drag.
         *
         * @param viewHolder The holder of the view to drag.
         */
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public interface ItemClickListener {
        void onEditClicked(CallbackPhoneNumber number);
        void onDeleteClicked(CallbackPhoneNumber number);
    }

    public EditPhoneNumbersAdapter(Context context, List<CallbackPhoneNumber> phoneNumbers,
                                    ItemClickListener itemClickListener) {
        layoutInflater = LayoutInflater.from(context);
        // A null list is replaced by a new empty list that only this adapter holds, so no caller
        // sees its changes.
        this.phoneNumbers = phoneNumbers == null ? new ArrayList<CallbackPhoneNumber>() : phoneNumbers;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(layoutInflater.inflate(R.layout.list_item_edit_phone_number, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        holder.numberLabel.setText(phoneNumbers.get(position).getLabel());
        holder.phoneNumber.setText(phoneNumbers.get(position).getPhoneNumber());
        holder.countryIcon.setImageResource(phoneNumbers.get(position).getCountryFlagResId());

        // All three listeners are set again on each bind, so a recycled holder never keeps
        // listeners from its previous row.
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    // onStartDragListener must already be set, or this touch fails.
                    onStartDragListener.onStartDrag(holder);
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });

        holder.editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position when the icon is tapped, not the bound position, because
                // drags may have moved the row since it was bound.
                itemClickListener.onEditClicked(phoneNumbers.get(holder.getAdapterPosition()));
            }
        });

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onDeleteClicked(phoneNumbers.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return phoneNumbers.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves the item by adjacent swaps so the rows between shift by one. For example, moving
        // from 1 to 3 in [A,B,C,D] gives [A,C,B,D] and then [A,C,D,B]. When from equals to, the
        // else loop runs zero times.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(phoneNumbers, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(phoneNumbers, i, i - 1);
            }
        }
        // A single move notice matches the net effect of the swaps: one item left fromPosition and
        // now sits at toPosition.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes by index, then notifies that single position so the row animates out.
        phoneNumbers.remove(position);
        notifyItemRemoved(position);
    }

    public OnStartDragListener getOnStartDragListener() {
        return onStartDragListener;
    }

    public void setOnStartDragListener(
            OnStartDragListener onStartDragListener) {
        this.onStartDragListener = onStartDragListener;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        TextView phoneNumber, numberLabel;
        View dragHandle, deleteIcon, editIcon;
        ImageView countryIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            phoneNumber = itemView.findViewById(R.id.list_item_edit_phone_number_number);
            numberLabel = itemView.findViewById(R.id.list_item_edit_phone_number_label);
            dragHandle = itemView.findViewById(R.id.list_item_edit_phone_number_handle);
            countryIcon = itemView.findViewById(R.id.list_item_edit_phone_number_country);
            deleteIcon = itemView.findViewById(R.id.list_item_edit_phone_number_delete);
            editIcon = itemView.findViewById(R.id.list_item_edit_phone_number_edit);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Color value 0 is fully transparent, which removes the grey set in onItemSelected.
            itemView.setBackgroundColor(0);
        }
    }
}
