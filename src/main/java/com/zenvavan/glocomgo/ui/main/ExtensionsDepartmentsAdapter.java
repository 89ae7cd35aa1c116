/*
 * Lists extensions as selectable rows for a RecyclerView, each showing the name, number, avatar
 * and presence hint. Tapping a row toggles that Extension in the caller-supplied
 * selectedExtensions list and reports the new state to the listener. Extensions whose numbers
 * appear in disabledExtensions cannot be selected and show a red "already in call" suffix instead
 * of the check indicator. setSelectedExtensions must be called before the first bind, because
 * binding and clicks both read that list.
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
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ExtensionsDepartmentsAdapter extends RecyclerView.Adapter<ExtensionsDepartmentsAdapter.ItemViewHolder> {
    public static final String TAG = ExtensionsDepartmentsAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private List<Extension> extensions;
    /**
     * Not set by the constructor; it stays null until setSelectedExtensions is called, and the
     * caller's list is mutated in place by row taps.
     */
    private List<Extension> selectedExtensions;
    private ExtensionClickedListener extensionClickedListener;
    private Context context;
    /**
     * Holds extension numbers, not Extension objects; a null list is always replaced with an empty
     * one, so contains() checks need no null guard.
     */
    private List<String> disabledExtensions;

    public ExtensionsDepartmentsAdapter(Context context, List<Extension> extensions, List<String> disabledExtensions, ExtensionClickedListener extensionClickedListener) {
        this.context = context;
        this.extensionClickedListener = extensionClickedListener;
        this.inflater = LayoutInflater.from(context);
        this.extensions = extensions;
        this.disabledExtensions = disabledExtensions == null ? new ArrayList<String>() : disabledExtensions;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(R.layout.list_item_extension_compact, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of failing.
        return extensions == null ? 0 : extensions.size();
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final Extension extension = extensions.get(position);
        holder.name.setText(extension.getName());
        holder.ext.setText(extension.getExtension());
        holder.contactIcon.setLetter(extension.getName());
        holder.contactIcon.setAvatarUrl(extension.getAvatarFileName());
        holder.contactIcon.setHint(extension.getHint());

        // Disabled rows ignore taps. remove() returning false means the extension was absent, so
        // it is added; e.g. with [A] selected, tapping A empties the list and reports false, and
        // tapping B gives [B] and reports true. Matching depends on Extension.equals.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (disabledExtensions.contains(extension.getExtension())) return;
                // toggle selection
                if (!selectedExtensions.remove(extension)) {
                    selectedExtensions.add(extension);
                }
                extensionClickedListener.onExtensionSelected(extension, selectedExtensions.contains(extension));
                holder.checkedIndicator.setSelected(selectedExtensions.contains(extension));
            }
        });

        // The tag records the adapter position at bind time; it is not refreshed if rows move
        // without a rebind.
        holder.root.setTag(Integer.valueOf(holder.getAdapterPosition()));
        holder.checkedIndicator.setVisibility(View.VISIBLE);
        holder.checkedIndicator.setSelected(selectedExtensions.contains(extension));

        // Rows are recycled, so both branches reset state: disabled rows append the red suffix to
        // the number set above and hide the indicator, while enabled rows reset the number text to
        // drop any suffix left from a previous binding.
        if (disabledExtensions.contains(extension.getExtension())) {
            holder.ext.append(Utils.colorText(context.getString(R.string.already_in_call), Color.RED));
            holder.checkedIndicator.setVisibility(View.INVISIBLE);
        } else {
            holder.checkedIndicator.setVisibility(View.VISIBLE);
            holder.ext.setText(extension.getExtension());
        }
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        super.onViewRecycled(holder);

        // Clears the avatar so a recycled row does not briefly show the previous extension's
        // image.
        if (holder.contactIcon != null) holder.contactIcon.clear();
    }

    public List<String> getDisabledExtensions() {
        return disabledExtensions;
    }

    public void setDisabledExtensions(List<String> disabledExtensions) {
        this.disabledExtensions = disabledExtensions == null ? new ArrayList<String>() : disabledExtensions;
        Logger.d(TAG, "excludedExtensions=" + disabledExtensions);
    }

    public List<Extension> getSelectedExtensions() {
        return selectedExtensions;
    }

    public void setSelectedExtensions(List<Extension> selectedExtensions) {
        this.selectedExtensions = selectedExtensions;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }

    /**
     * Copies into the list given to the constructor, which must therefore be non-null and
     * modifiable. Passing the list returned by getExtensions leaves it empty, because it is
     * cleared before the copy.
     */
    public void setExtensions(List<Extension> extensions) {
        this.extensions.clear();
        this.extensions.addAll(extensions);
        notifyDataSetChanged();
    }

    /**
     * Looks up each row's views once, so binding only sets values.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ContactIconView contactIcon;
        View checkedIndicator;
        TextView ext;
        View root;
        TextView name;

        public ItemViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.item_extension_root);
            contactIcon = itemView.findViewById(R.id.list_item_extension_contact_icon);
            name = itemView.findViewById(R.id.list_item_extension_name);
            ext = itemView.findViewById(R.id.list_item_extension_ext);

            checkedIndicator = itemView.findViewById(R.id.list_item_extension_checked_indicator);
        }
    }

    /**
     * This adapter itself calls only onExtensionSelected; the other two methods are for callers
     * that handle clicks and multi-select mode.
     */
    public interface ExtensionClickedListener{
        void onExtensionClicked(int pos, Extension extension, View v);
        void onMultiSelectActive(boolean active);
        void onExtensionSelected(Extension extension, boolean selected);
    }
}
