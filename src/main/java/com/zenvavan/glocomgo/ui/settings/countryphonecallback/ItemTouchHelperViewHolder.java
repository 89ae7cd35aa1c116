package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

/**
 * A row holder that the ItemTouchHelper callback notifies when a drag starts and when it ends.
 */
public interface ItemTouchHelperViewHolder {
    /**
     * Called when the {@link ItemTouchHelper} first registers an item as being moved or swiped.
     * Implementations should update the item view to indicate it's active state.
     */
    void onItemSelected();

    /**
     * Called when the {@link ItemTouchHelper} has completed the move or swipe, and the active
     * item state should be cleared.
     */
    void onItemClear();
}
