package com.pelvera.android.framework.recyclerview;

/**
 * Interface that the RecyclerView using {@link ReorderItemsHelperCallback} must implement in order to move the items
 */
public interface ReorderItemsHelperAdapter {

    /**
     * Fires when a user drags an item
     * @param fromPosition Position of the original dragged ViewHolder at adapter
     * @param toPosition The new position in the adapter
     * @return Whether the item was moved or not
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Fires when a user swipes an item to remove it
     * @param position Affected position
     */
    void onItemDismiss(int position);

}
