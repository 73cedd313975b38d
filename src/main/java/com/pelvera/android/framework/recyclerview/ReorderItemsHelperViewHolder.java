package com.pelvera.android.framework.recyclerview;

/**
 * Interface that the ViewHolder implements to do animations during
 * the drag and the drop interactions over the ItemTouchHelper
 */
public interface ReorderItemsHelperViewHolder {

    /**
     * This will fire when user presses down on the list items
     * expressing that he wants to drag the item.
     */
    void onItemSelected();

    /**
     * This will fire when the user finishes the drag interaction in the recyclerView
     * leaving the item as it is before.
     */
    void onItemClear();
}
