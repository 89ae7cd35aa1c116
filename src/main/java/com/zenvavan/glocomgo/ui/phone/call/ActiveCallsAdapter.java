/*
 * Shows the list of live calls as RecyclerView rows and turns taps on a row, its hold icon and its
 * hangup button into callbacks carrying the call id. The owner sets the listener, then replaces
 * the whole list through setCalls or drops one call through removeCall, and each change rebinds
 * every row. Each bind reads one ActiveCall for its name, number, hold state and avatar, and
 * captures that call in the row's three click handlers, so a tap reports the call the row was last
 * bound to.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.utils.GlideApp;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.ArrayList;
import java.util.List;

public class ActiveCallsAdapter extends RecyclerView.Adapter {

    /**
     * Receives the call id of the tapped row; onCallHoldClicked also gets the hold state being
     * requested, which is the inverse of the state the row shows.
     */
    public interface OnCallClickedListener {

        void onCallClicked(int callId);

        void onCallHangupClicked(int callId);

        void onCallHoldClicked(int callId, boolean onHold);
    }


    /**
     * Caches the six child views of one inflated list_item_active_call row, so binding does not
     * search the layout again.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView number;
        TextView status;

        View end;
        ImageView hold;
        ImageView avatar;

        public ItemViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.list_item_active_call_name);
            number = itemView.findViewById(R.id.list_item_active_call_number);
            status = itemView.findViewById(R.id.list_item_active_call_status);
            end = itemView.findViewById(R.id.list_item_active_call_hangup);
            hold = itemView.findViewById(R.id.list_item_active_call_hold);
            avatar = itemView.findViewById(R.id.list_item_active_call_avatar);
        }
    }

    /**
     * Starts empty, so getItemCount is 0 before setCalls; setCalls stores the caller's list by
     * reference rather than copying it, so removeCall edits that same list.
     */
    private List<ActiveCall> calls = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private OnCallClickedListener onCallClickedListener;
    private Context context;
    /**
     * Resolved once in the constructor; red marks the on-hold status text and green the active
     * one.
     */
    private int colorGreen, colorRed;

    public ActiveCallsAdapter(Context context) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.colorGreen = context.getResources().getColor(R.color.green_500);
        this.colorRed = context.getResources().getColor(R.color.red_500);
    }

    public void setOnCallClickedListener(OnCallClickedListener onCallClickedListener) {
        this.onCallClickedListener = onCallClickedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(layoutInflater.inflate(R.layout.list_item_active_call, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        ActiveCall call = calls.get(position);

        itemHolder.name.setText(call.getName());
        itemHolder.number.setText(call.getNumber());

        // A call whose name is just its number, for example both "101", shows the number once in
        // the name line and hides the second line.
        if (call.getName().equals(call.getNumber())) {
            itemHolder.number.setVisibility(View.GONE);
        } else {
            itemHolder.number.setVisibility(View.VISIBLE);
        }

        // Both branches set visibility, text and color, so a recycled row does not keep the status
        // of the call it showed before.
        if (call.isOnHold()) {
            itemHolder.status.setVisibility(View.VISIBLE);
            itemHolder.status.setText(R.string.on_hold);
            itemHolder.status.setTextColor(colorRed);
        } else {
            itemHolder.status.setVisibility(View.GONE);
            itemHolder.status.setText(R.string.active);
            itemHolder.status.setTextColor(colorGreen);
        }

        // An Integer avatar is a drawable resource id and is set directly, after clearing a load
        // the recycled row may still have running. Any other avatar goes to Glide, which shows the
        // profile placeholder while loading and crops the image to a circle.
        if (call.getAvatar() instanceof Integer) {
            GlideApp.with(itemHolder.avatar).clear(itemHolder.avatar);
            itemHolder.avatar.setImageResource((Integer) call.getAvatar());
        } else {
            GlideApp.with(itemHolder.avatar)
                    .load(call.getAvatar())
                    .placeholder(R.drawable.ic_profile)
                    .transform(new CircleCrop())
                    .into(itemHolder.avatar);
        }

        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position captured at bind time is checked against the current list size, so
                // a tap after the list has shrunk below that position does nothing.
                if (position > -1 && position < calls.size()) {
                    if (onCallClickedListener != null && call != null) {
                        onCallClickedListener.onCallClicked(call.getCallId());
                    }
                }
            }
        });
        itemHolder.hold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position > -1 && position < calls.size()) {
                    if (onCallClickedListener != null && call != null) {
                        // Requests the opposite of the bound state: a row shown on hold asks to
                        // resume (false), and an active row asks to hold (true).
                        onCallClickedListener.onCallHoldClicked(call.getCallId(), !call.isOnHold());
                    }
                }
            }
        });
        itemHolder.end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position > -1 && position < calls.size()) {
                    if (onCallClickedListener != null && call != null) {
                        onCallClickedListener.onCallHangupClicked(call.getCallId());
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * Takes the given list by reference and redraws every row.
     */
    public void setCalls(List<ActiveCall> calls) {
        this.calls = calls;
        notifyDataSetChanged();
    }

    /**
     * Finds the last row with this call id, because the loop does not stop at the first match. It
     * removes only that row and rebinds the rest, so their click guards see the new positions. An
     * unknown id changes nothing.
     */
    public void removeCall(int callId) {
        int index = -1;
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).getCallId() == callId) {
                index = i;
            }
        }
        if (index > -1) {
            calls.remove(index);
            notifyDataSetChanged();
        }
    }
}
