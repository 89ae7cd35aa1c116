/*
 * Shows a mixed list of favorite extensions, favorite contacts and arbitrary views in a
 * RecyclerView, with an optional picker mode for choosing entries. getItemViewType hands each
 * FavoriteItem's type to onCreateViewHolder, which builds an ItemViewHolder for extensions and
 * contacts and an empty FrameLayout holder for anything else. onBindViewHolder fills the rows and
 * wires click handlers that either forward clicks to the ItemClickedListener or, in picker mode,
 * toggle entries in the shared selection lists and report each change. Picker mode must be set
 * before holders are created, because it also chooses the row layout, and setItems does not itself
 * refresh the list.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.ui.contacts.ContactInfo;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<FavoriteItem> items;
    private ItemClickedListener itemClickedListener;
    /**
     * Read when holders are created, to choose the compact layout, and again on every bind and
     * click, to choose between selecting and ordinary clicks.
     */
    private boolean pickerMode;

    public List<Extension> getSelectedExtensions() {
        return selectedExtensions;
    }

    public void setSelectedExtensions(List<Extension> selectedExtensions) {
        this.selectedExtensions = selectedExtensions;
    }

    /**
     * Membership is tested with List.contains and remove, so it depends on Extension.equals; the
     * list is shared by reference with whoever passes it to setSelectedExtensions.
     */
    private List<Extension> selectedExtensions;

    public List<ContactInfo> getSelectedContacts() {
        return selectedContacts;
    }

    public void setSelectedContacts(List<ContactInfo> selectedContacts) {
        this.selectedContacts = selectedContacts;
    }

    private List<ContactInfo> selectedContacts;

    /**
     * Plain extension numbers and contact phone numbers, matched against getExtension() and
     * getNumber(); matching rows cannot be selected and are marked as already in the call.
     */
    private ArrayList<String> excludeExtensions;
    private ArrayList<String> excludeContacts;

    /**
     * All four lists start empty, so the getters return lists rather than null until a setter
     * replaces them.
     */
    public FavoritesAdapter(Context context, ItemClickedListener itemClickedListener) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.itemClickedListener = itemClickedListener;
        selectedContacts = new ArrayList<>();
        selectedExtensions = new ArrayList<>();
        excludeExtensions = new ArrayList<>();
        excludeContacts = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Extension and contact rows share one holder type; any other type, such as TYPE_OTHER,
        // gets a bare container that is filled at bind time.
        if (viewType == FavoriteItem.TYPE_EXTENSION || viewType == FavoriteItem.TYPE_CONTACT) {
            return new ItemViewHolder(layoutInflater.inflate((pickerMode ? R.layout.list_item_favorite_compact : R.layout.list_item_favorite), parent, false));
        }
        return new OtherViewHolder(new FrameLayout(context));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // Visibility is reset on every bind because holders are reused; without this, a row
            // marked INVISIBLE for an excluded entry would stay hidden after being rebound to a
            // normal entry.
            if(pickerMode) {
                itemViewHolder.checkedIndicator.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.checkedIndicator.setVisibility(View.GONE);
            }

            itemViewHolder.callIcon.setVisibility(this.pickerMode ? View.GONE : View.VISIBLE);

            // Any item that is not an extension is treated as a contact here, so an item whose
            // type and fields disagree would be bound through a null contactInfo.
            if(items.get(position).type == FavoriteItem.TYPE_EXTENSION) {

                final Extension extension = items.get(position).extension;
                itemViewHolder.name.setText(items.get(position).getExtension().getName());
                itemViewHolder.number.setText(items.get(position).getExtension().getExtension());
                itemViewHolder.avatar.setLetter(items.get(position).getExtension().getName());
                itemViewHolder.avatar.setAvatarUrl(items.get(position).getExtension().getAvatarFileName());

                itemViewHolder.checkedIndicator.setSelected(selectedExtensions.contains(extension));
                // INVISIBLE rather than GONE keeps the indicator's space, so excluded rows stay
                // aligned; the red note is appended after setText, so it does not pile up across
                // rebinds.
                if(excludeExtensions.contains(extension.getExtension())) {
                    itemViewHolder.checkedIndicator.setVisibility(View.INVISIBLE);
                    itemViewHolder.number.append(Utils.colorText(context.getResources().getString(R.string.already_in_call), Color.RED));
                }

                // Listeners are rebuilt on each bind and capture this position's final extension,
                // so a recycled row never acts on the entry it showed before.
                itemViewHolder.callIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickedListener.onCallExtensionClicked(extension);
                    }
                });

                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(pickerMode) {

                            // Each click on an entry that is not excluded flips its state: the
                            // first click adds it and reports true, the second removes it and
                            // reports false.
                            if(!excludeExtensions.contains(extension.getExtension())) {
                                if (selectedExtensions.contains(extension)) {
                                    selectedExtensions.remove(extension);
                                    itemClickedListener.onExtensionSelected(extension, false);
                                } else {
                                    selectedExtensions.add(extension);
                                    itemClickedListener.onExtensionSelected(extension, true);
                                }
                            }

                            // Only this row's indicator is refreshed, not the whole list; for
                            // excluded rows it simply repeats the current state.
                            itemViewHolder.checkedIndicator.setSelected(selectedExtensions.contains(extension));
                        } else {
                            itemClickedListener.onExtensionClicked(extension);
                        }
                    }
                });
            } else {
                final ContactInfo contactInfo = items.get(position).contactInfo;

                itemViewHolder.name.setText(items.get(position).getContactInfo().getName());
                // Shows the number followed by its type in brackets, for example "555 1234
                // (Mobile)".
                itemViewHolder.number.setText(items.get(position).getContactInfo().getNumber() + " ("+items.get(position).getContactInfo().getNumberType()+")");
                itemViewHolder.avatar.setLetter(items.get(position).getContactInfo().getName());
                itemViewHolder.avatar.setUri(items.get(position).getContactInfo().getAvatarUri());

                itemViewHolder.checkedIndicator.setSelected(selectedContacts.contains(contactInfo));
                if(excludeContacts.contains(contactInfo.getNumber())) {
                    itemViewHolder.checkedIndicator.setVisibility(View.INVISIBLE);
                    itemViewHolder.number.append(Utils.colorText(context.getResources().getString(R.string.already_in_call), Color.RED));
                }

                itemViewHolder.callIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickedListener.onCallContactClicked(contactInfo);
                    }
                });

                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(pickerMode) {
                            // Excluded contacts ignore selection clicks, as excluded extensions do.
                            if(excludeContacts.contains(contactInfo.getNumber())) return;
                            // Same toggle as for extensions: add and report true when absent,
                            // remove and report false when present.
                            if(selectedContacts.contains(contactInfo)) {
                                selectedContacts.remove(contactInfo);
                                itemClickedListener.onContactSelected(contactInfo, false);
                            } else {
                                selectedContacts.add(contactInfo);
                                itemClickedListener.onContactSelected(contactInfo, true);
                            }

                            itemViewHolder.checkedIndicator.setSelected(selectedContacts.contains(contactInfo));
                        } else {
                            // The row view is passed along as well, unlike extension clicks, which
                            // pass only the extension.
                            itemClickedListener.onContactClicked(contactInfo, itemViewHolder.itemView);
                        }
                    }
                });
            }
        }

        if (holder instanceof OtherViewHolder) {
            OtherViewHolder otherViewHolder = (OtherViewHolder) holder;
            // A recycled container may still hold the view of another item, so it is emptied
            // first.
            otherViewHolder.container.removeAllViews();
            // A View can have only one parent, and addView throws if it still has one, so the
            // item's view is detached from wherever it was last shown.
            if (items.get(position).getView().getParent() != null) {
                ((ViewGroup) items.get(position).getView().getParent()).removeView(items.get(position).getView());
            }
            otherViewHolder.container.addView(items.get(position).getView());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<FavoriteItem> getItems() {
        return items;
    }

    public void setItems(List<FavoriteItem> items) {
        this.items = items;
    }

    public ArrayList<String> getExcludeExtensions() {
        return excludeExtensions;
    }

    public void setExcludeExtensions(ArrayList<String> excludeExtensions) {
        this.excludeExtensions = excludeExtensions;
    }

    public ArrayList<String> getExcludeContacts() {
        return excludeContacts;
    }

    public void setExcludeContacts(ArrayList<String> excludeContacts) {
        this.excludeContacts = excludeContacts;
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type is one of the FavoriteItem constants (1, 2 or 3) and is handed
        // straight to onCreateViewHolder as viewType.
        return items.get(position).getType();
    }

    public boolean isPickerMode() {
        return pickerMode;
    }

    /**
     * Existing holders keep the layout they were inflated with, so changing this after rows exist
     * only changes the binding and click behavior until new holders are created.
     */
    public void setPickerMode(boolean pickerMode) {
        this.pickerMode = pickerMode;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // Only contact and extension rows have an avatar; clearing it when a row leaves the screen
        // means a reused row does not start from the previous entry's avatar.
        if (holder instanceof ItemViewHolder) {
            ContactIconView avatarView = ((ItemViewHolder) holder).avatar;
            if (avatarView != null) {
                avatarView.clear();
            }
        }
    }

    /**
     * Each constructor sets exactly one payload field plus the matching type; the other payload
     * fields stay null, and binding relies on type and payload agreeing.
     */
    public static class FavoriteItem {
        public static final int TYPE_EXTENSION = 1;
        public static final int TYPE_CONTACT = 2;
        public static final int TYPE_OTHER = 3;
        private Extension extension;
        private ContactInfo contactInfo;
        private int type;
        private View view;

        public FavoriteItem(Extension extension) {
            this.extension = extension;
            this.type = TYPE_EXTENSION;
        }

        public FavoriteItem(ContactInfo contactInfo) {
            this.contactInfo = contactInfo;
            this.type = TYPE_CONTACT;
        }

        public FavoriteItem(View view) {
            this.view = view;
            this.type = TYPE_OTHER;
        }

        public Extension getExtension() {
            return extension;
        }

        public void setExtension(Extension extension) {
            this.extension = extension;
        }


        public ContactInfo getContactInfo() {
            return contactInfo;
        }

        public void setContactInfo(ContactInfo contactInfo) {
            this.contactInfo = contactInfo;
        }

        public int getType() {
            return type;
        }

        /**
         * Changing the type without also setting the matching payload breaks the agreement that
         * binding relies on.
         */
        public void setType(int type) {
            this.type = type;
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }
    }


    /**
     * The same ids are looked up whichever layout onCreateViewHolder inflated, full or compact.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView number;
        ContactIconView avatar;
        View callIcon;
        View checkedIndicator;

        public ItemViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.list_item_favorite_name);
            number = itemView.findViewById(R.id.list_item_favorite_number);
            avatar = itemView.findViewById(R.id.list_item_favorite_avatar);
            callIcon = itemView.findViewById(R.id.list_item_favorite_call);
            checkedIndicator = itemView.findViewById(R.id.list_item_favorite_checked_indicator);
        }
    }

    public class OtherViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        public OtherViewHolder(View itemView) {
            super(itemView);
            // The item view is always the FrameLayout created in onCreateViewHolder, so the cast
            // holds for holders made by this adapter.
            container = (ViewGroup) itemView;
        }
    }

    /**
     * The Clicked callbacks fire outside picker mode and the call callbacks fire from the call
     * icon, while the Selected callbacks fire only in picker mode, after the selection list has
     * been updated.
     */
    public interface ItemClickedListener {
        void onExtensionClicked(Extension extension);
        void onCallExtensionClicked(Extension extension);
        void onContactClicked(ContactInfo contactInfo, View itemView);
        void onCallContactClicked(ContactInfo contactInfo);

        void onExtensionSelected(Extension extension, boolean selected);
        void onContactSelected(ContactInfo contactInfo, boolean selected);
    }
}
