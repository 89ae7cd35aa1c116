/*
 * Binds a list of Extension items to RecyclerView rows, using either a list layout with an
 * extension number and call button or a grid layout; isGridAdapter picks the layout when each
 * holder is created. In plain mode, a tap reports the item to the ExtensionClickedListener and the
 * call button reports it to the CallClickedListener. A long press turns on picker mode. After
 * that, taps toggle membership in selectedExtensions, skip numbers listed in disabledExtensions
 * and report each change. The click handlers, onBindViewHolder and the setters share pickerMode
 * and both lists, and each bind reads them as they stand at that moment.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.events.ExtensionHintEvent;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the raw RecyclerView.Adapter, so holders arrive as plain ViewHolders and
 * onBindViewHolder tells the two layouts apart with instanceof.
 */
public class ExtensionsRecyclerAdapter extends RecyclerView.Adapter {
    public static final String TAG = ExtensionsRecyclerAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    /**
     * The adapter owns this list: setExtensions copies into it rather than keeping the caller's
     * list, while getExtensions hands out this same list.
     */
    private List<Extension> extensions = new ArrayList<>();
    /**
     * True while rows show check indicators and taps select instead of open. A long press or
     * setPickerMode sets it, and a tap that empties a user-started selection clears it.
     */
    private boolean pickerMode;
    /**
     * Membership is tested with contains and remove, so it follows Extension equality. It may be a
     * list supplied by setSelectedExtensions, and it is changed in place.
     */
    private List<Extension> selectedExtensions;
    /**
     * Holds extension number strings, compared with Extension.getExtension, not Extension objects.
     */
    private List<String> disabledExtensions;
    /**
     * Starts true, and only setPickerMode assigns it, to false; nothing sets it back. While it is
     * true, deselecting the last item leaves picker mode.
     */
    private boolean userInitiatedPickerMode = true;
    private boolean isGridAdapter = false;

    private CallClickedListener callClickedListener;
    private ExtensionClickedListener extensionClickedListener;


    public ExtensionsRecyclerAdapter(Context context, CallClickedListener callClickedListener, ExtensionClickedListener extensionClickedListener) {
        this.callClickedListener = callClickedListener;
        this.extensionClickedListener = extensionClickedListener;
        inflater = LayoutInflater.from(context);
        extensions = new ArrayList<>();
        selectedExtensions = new ArrayList<>();
        disabledExtensions = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType is not overridden, so all holders share one type and this flag alone
        // picks the layout; holders already created keep theirs.
        if (isGridAdapter) {
            return new GridItemViewHolder(inflater.inflate(R.layout.grid_item_extension, parent, false));
        } else {
            return new ListItemViewHolder(inflater.inflate(R.layout.list_item_extension, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // ListItemViewHolder is a subclass of GridItemViewHolder, so the list check must come
        // first; a grid test would match both.
        if (holder instanceof ListItemViewHolder) {
            final ListItemViewHolder listItemViewHolder = (ListItemViewHolder) holder;
            listItemViewHolder.name.setText(extensions.get(position).getName());
            listItemViewHolder.ext.setText(extensions.get(position).getExtension());
            listItemViewHolder.contactIcon.setLetter(extensions.get(position).getName());
            listItemViewHolder.contactIcon.setAvatarUrl(extensions.get(position).getAvatarFileName());
            listItemViewHolder.contactIcon.setHint(extensions.get(position).getHint());
            // Plain mode shows the call button and hides the indicator with GONE; picker mode
            // swaps them.
            listItemViewHolder.checkedIndicator.setVisibility(pickerMode ? View.VISIBLE : View.GONE);
            // Selection is checked on every bind, so rows scrolled back into view show the current
            // state.
            listItemViewHolder.checkedIndicator.setSelected(selectedExtensions.contains(extensions.get(position)));
            listItemViewHolder.callIcon.setVisibility(pickerMode ? View.GONE : View.VISIBLE);
            // Re-enabled on each bind because a recycled holder may still be disabled from an
            // earlier disabled-extension row.
            listItemViewHolder.callIcon.setEnabled(true);
            if (pickerMode) {
                // A disabled row in picker mode gets a red suffix after the number set above. Its
                // indicator is hidden with INVISIBLE, so it keeps its space but cannot be checked,
                // and the tap handlers also ignore it.
                if (disabledExtensions.contains(extensions.get(position).getExtension())) {
                    listItemViewHolder.ext.append(Utils.colorText(" (Already in call)", Color.RED));
                    listItemViewHolder.checkedIndicator.setVisibility(View.INVISIBLE);
                    listItemViewHolder.callIcon.setEnabled(false);
                } else {
                    listItemViewHolder.checkedIndicator.setVisibility(View.VISIBLE);
                    listItemViewHolder.ext.setText(extensions.get(position).getExtension());
                }
            }
        } else {
            final GridItemViewHolder gridItemViewHolder = (GridItemViewHolder) holder;
            gridItemViewHolder.name.setText(extensions.get(position).getName());
            gridItemViewHolder.contactIcon.setLetter(extensions.get(position).getName());
            gridItemViewHolder.contactIcon.setAvatarUrl(extensions.get(position).getAvatarFileName());
            gridItemViewHolder.contactIcon.setHint(extensions.get(position).getHint());
            // Grid cells hide the indicator with INVISIBLE, which keeps its layout space, where
            // list rows use GONE.
            gridItemViewHolder.checkedIndicator.setVisibility(pickerMode ? View.VISIBLE : View.INVISIBLE);
            gridItemViewHolder.checkedIndicator.setSelected(selectedExtensions.contains(extensions.get(position)));
            // This replaces the click listener set in GridItemViewHolder's constructor on every
            // grid bind. The position is read at click time because items may have moved since
            // binding.
            gridItemViewHolder.contactIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = holder.getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Extension extension = extensions.get(currentPosition);
                    Logger.d(TAG, "pickerMode=" + pickerMode + " selectedExtensions=" + selectedExtensions);
                    if (pickerMode) {
                        if (disabledExtensions.contains(extension.getExtension()))
                            return;
                        // Toggle: remove returns true only if the item was selected; otherwise the
                        // item is added. With selection [A], tapping A leaves [] and tapping B
                        // gives [A, B].
                        if (!selectedExtensions.remove(extension)) {
                            selectedExtensions.add(extension);
                        }
                        extensionClickedListener.onExtensionSelected(extension, selectedExtensions.contains(extension));
                        // Updates only this holder's indicator instead of rebinding the row.
                        gridItemViewHolder.checkedIndicator.setSelected(selectedExtensions.contains(extensions.get(currentPosition)));
                        // Only a selection started by long press ends itself. Once setPickerMode
                        // has run, an empty selection stays in picker mode until the caller turns
                        // it off. Leaving rebinds every row, so indicators hide and call buttons
                        // return.
                        if (userInitiatedPickerMode && selectedExtensions.isEmpty()) {
                            pickerMode = false;
                            notifyDataSetChanged();
                            extensionClickedListener.onMultiSelectActive(false);
                        }
                    } else {
                        extensionClickedListener.onExtensionClicked(currentPosition, extension, gridItemViewHolder.contactIcon);
                    }
                }
            });
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ContactIconView contactIcon = null;
        // onCreateViewHolder only makes these two holder types, so any holder that is not a list
        // holder is a grid holder.
        if (holder instanceof ListItemViewHolder)
            contactIcon = ((ListItemViewHolder) holder).contactIcon;
        else
            contactIcon = ((GridItemViewHolder) holder).contactIcon;
        // Calls clear on the contact icon each time a holder is recycled, before it can be bound
        // to another item.
        if (contactIcon != null)
            contactIcon.clear();
    }

    @Override
    public int getItemCount() {
        return extensions.size();
    }

    public List<String> getDisabledExtensions() {
        return disabledExtensions;
    }

    /**
     * Stores the caller's list as is and does not refresh rows. The new list shows when rows are
     * next bound, for example after setPickerMode or setExtensions.
     */
    public void setDisabledExtensions(List<String> disabledExtensions) {
        this.disabledExtensions = disabledExtensions;
        Logger.d(TAG, "excludedExtensions=" + disabledExtensions);
    }

    public List<Extension> getSelectedExtensions() {
        return selectedExtensions;
    }

    /**
     * The given list becomes the one that taps add to and remove from and that
     * setPickerMode(false) clears, so the caller sees those changes.
     */
    public void setSelectedExtensions(List<Extension> selectedExtensions) {
        this.selectedExtensions = selectedExtensions;
    }

    public boolean isPickerMode() {
        return pickerMode;
    }

    /**
     * Every call marks picker mode as not user-initiated, so emptying the selection by taps no
     * longer exits it. Turning it off clears the selection. Neither direction calls
     * onMultiSelectActive.
     */
    public void setPickerMode(boolean pickerMode) {
        this.pickerMode = pickerMode;
        userInitiatedPickerMode = false;
        if (!pickerMode)
            selectedExtensions.clear();
        notifyDataSetChanged();
    }

    public boolean isGridAdapter() {
        return isGridAdapter;
    }

    public void setGridAdapter(boolean gridAdapter) {
        isGridAdapter = gridAdapter;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }

    /**
     * Copies the items into the adapter's own list and rebinds everything. Passing the list
     * returned by getExtensions empties the adapter, since clear runs on that same list before
     * addAll.
     */
    public void setExtensions(List<Extension> extensions) {
        this.extensions.clear();
        this.extensions.addAll(extensions);
        notifyDataSetChanged();
    }

    public CallClickedListener getCallClickedListener() {
        return callClickedListener;
    }

    public void setCallClickedListener(CallClickedListener callClickedListener) {
        this.callClickedListener = callClickedListener;
    }

    /**
     * Finds the first extension whose number string equals the event's, updates its hint and
     * redraws only that row; with no match, nothing changes.
     */
    public void setExtHint(ExtensionHintEvent extensionHintEvent) {
        for (Extension ext : extensions) {
            if (ext.getExtension().equals(extensionHintEvent.getExtension())) {
                ext.setHint(extensionHintEvent.getHint());
                notifyItemChanged(extensions.indexOf(ext));
                break;
            }
        }
    }

    /**
     * Holds the contact icon, name and check indicator that both layouts share; ListItemViewHolder
     * extends it to add the number and call button.
     */
    private class GridItemViewHolder extends RecyclerView.ViewHolder {
        ContactIconView contactIcon;
        TextView name;
        View checkedIndicator;
        View root;

        public GridItemViewHolder(View itemView) {
            super(itemView);
            // root is looked up for both layouts, but only ListItemViewHolder attaches listeners
            // to it.
            root = itemView.findViewById(R.id.item_extension_root);
            contactIcon = itemView.findViewById(R.id.list_item_extension_contact_icon);
            name = itemView.findViewById(R.id.list_item_extension_name);
            checkedIndicator = itemView.findViewById(R.id.list_item_extension_checked_indicator);
            // List rows keep this icon listener because the list branch of onBindViewHolder never
            // replaces it. Like the row tap, it skips disabled extensions and keeps picker mode
            // that setPickerMode turned on.
            contactIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Extension extension = extensions.get(currentPosition);
                    Logger.d(TAG, "pickerMode=" + pickerMode + " selectedExtensions=" + selectedExtensions);
                    // Same toggle, disabled check and exit rule as the grid bind handler, applied
                    // to the holder's own indicator.
                    if (pickerMode) {
                        if (disabledExtensions.contains(extension.getExtension()))
                            return;
                        if (!selectedExtensions.remove(extension)) {
                            selectedExtensions.add(extension);
                        }
                        extensionClickedListener.onExtensionSelected(extension, selectedExtensions.contains(extension));
                        checkedIndicator.setSelected(selectedExtensions.contains(extensions.get(currentPosition)));
                        if (userInitiatedPickerMode && selectedExtensions.isEmpty()) {
                            pickerMode = false;
                            notifyDataSetChanged();
                            extensionClickedListener.onMultiSelectActive(false);
                        }
                    } else {
                        extensionClickedListener.onExtensionClicked(currentPosition, extension, contactIcon);
                    }
                }
            });
            // A long press enters picker mode and selects the pressed item, then rebinds every row
            // so all indicators appear. Returning true consumes the press, so no click follows.
            contactIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Logger.d(TAG, "onLongClick");
                    pickerMode = true;
                    int currentPosition = getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return true;
                    }
                    Extension extension = extensions.get(currentPosition);
                    selectedExtensions.add(extension);
                    notifyDataSetChanged();
                    extensionClickedListener.onMultiSelectActive(true);
                    return true;
                }
            });
        }
    }

    /**
     * Its constructor runs the grid constructor first, so the icon tap and icon long-press
     * listeners set there stay in place for list rows.
     */
    private class ListItemViewHolder extends GridItemViewHolder {
        TextView ext;
        View callIcon;

        public ListItemViewHolder(View itemView) {
            super(itemView);
            ext = itemView.findViewById(R.id.list_item_extension_ext);
            callIcon = itemView.findViewById(R.id.list_item_extension_call);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap follows the same rules as an icon tap: it toggles in picker mode
                    // and otherwise reports the item with the contact icon as anchor.
                    int currentPosition = getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Extension extension = extensions.get(currentPosition);
                    Logger.d(TAG, "pickerMode=" + pickerMode + " selectedExtensions=" + selectedExtensions);
                    if (pickerMode) {
                        if (disabledExtensions.contains(extension.getExtension()))
                            return;
                        if (!selectedExtensions.remove(extension)) {
                            selectedExtensions.add(extension);
                        }
                        extensionClickedListener.onExtensionSelected(extension, selectedExtensions.contains(extension));
                        checkedIndicator.setSelected(selectedExtensions.contains(extensions.get(currentPosition)));
                        if (userInitiatedPickerMode && selectedExtensions.isEmpty()) {
                            pickerMode = false;
                            notifyDataSetChanged();
                            extensionClickedListener.onMultiSelectActive(false);
                        }
                    } else {
                        extensionClickedListener.onExtensionClicked(currentPosition, extension, contactIcon);
                    }
                }
            });
            // The call button reports straight to the CallClickedListener with no mode check. It
            // is GONE in picker mode, so taps reach it only in plain mode.
            callIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    callClickedListener.onCallClicked(extensions.get(currentPosition));
                }
            });
            // One listener serves both the row and the call button, with the same effect as an
            // icon long press.
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Logger.d(TAG, "onLongClick");
                    pickerMode = true;
                    int currentPosition = getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return true;
                    }
                    Extension extension = extensions.get(currentPosition);
                    selectedExtensions.add(extension);
                    notifyDataSetChanged();
                    extensionClickedListener.onMultiSelectActive(true);
                    return true;
                }
            };
            root.setOnLongClickListener(longClickListener);
            callIcon.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * Receives the extension of the row whose call button was tapped.
     */
    public interface CallClickedListener {
        void onCallClicked(Extension extension);
    }

    /**
     * onExtensionClicked fires in plain mode with the contact icon as anchor. onExtensionSelected
     * fires after each toggle with the new state. onMultiSelectActive fires when a long press
     * starts picker mode or when an emptied user-started selection ends it.
     */
    public interface ExtensionClickedListener {
        void onExtensionClicked(int position, Extension extension, View anchor);

        void onExtensionSelected(Extension extension, boolean selected);

        void onMultiSelectActive(boolean active);
    }
}
