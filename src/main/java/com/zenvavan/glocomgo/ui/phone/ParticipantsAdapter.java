/*
 * Feeds a RecyclerView with one row per conference participant, binding the caller-ID name and
 * number and showing the muted and talking marks only when they are set. The owner pushes a new
 * participant list and the admin flag through the setters, and each setter rebinds every row. It
 * also registers a listener that receives each row tap. A tap passes the row view, the row's
 * current position, the participant bound to that row and the admin flag as it stands when the tap
 * happens.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.Conference;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the conference participants tab: name, number and the muted and talking marks. A tap is
 * handed to the listener together with the admin flag.
 */
public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ItemViewHolder> {

    /**
     * Position comes from getAdapterPosition at tap time, so it can be RecyclerView.NO_POSITION
     * while the list is being laid out again.
     */
    public interface OnParticipantClickedListener {
        void onParticipantClicked(View view, int position, Conference.Participant item, boolean isAdmin);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView number;
        View muted;
        View talking;

        ItemViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.list_item_participant_name);
            number = itemView.findViewById(R.id.list_item_participant_number);
            muted = itemView.findViewById(R.id.list_item_participant_muted);
            talking = itemView.findViewById(R.id.list_item_participant_talking);
        }
    }

    /**
     * Starts empty so getItemCount is 0 before any list is set. setParticipants swaps in the
     * caller's own list, which must not be null because getItemCount calls size on it.
     */
    private List<Conference.Participant> participants = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private OnParticipantClickedListener onParticipantClickedListener;
    private boolean admin;

    public ParticipantsAdapter(Context context) {
        this.layoutInflater = LayoutInflater.from(context);
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
        notifyDataSetChanged();
    }

    public void setParticipants(List<Conference.Participant> participants) {
        this.participants = participants;
        notifyDataSetChanged();
    }

    public void setOnParticipantClickedListener(OnParticipantClickedListener onParticipantClickedListener) {
        this.onParticipantClickedListener = onParticipantClickedListener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(layoutInflater.inflate(R.layout.list_item_participant, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, int position) {
        final Conference.Participant participant = participants.get(position);
        holder.name.setText(participant.getCidName());
        holder.number.setText(participant.getCid());
        // GONE rather than INVISIBLE, so a row without a mark leaves no room for it.
        holder.muted.setVisibility(participant.isMuted() ? View.VISIBLE : View.GONE);
        holder.talking.setVisibility(participant.isTalking() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before a listener is set are ignored.
                if (onParticipantClickedListener != null) {
                    onParticipantClickedListener.onParticipantClicked(v, holder.getAdapterPosition(), participant, admin);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }
}
