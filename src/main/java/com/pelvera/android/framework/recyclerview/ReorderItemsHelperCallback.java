/*
 * An ItemTouchHelper callback that lets the user long-press and drag list items to reorder them
 * and, in non-grid lists where allowed, swipe them away. On each move it first runs the content
 * recycler view's reorder handler with the source and target adapter positions, sending any
 * exception to that view's error handler. It then asks the adapter to move the item. Swipes go to
 * the adapter's dismiss method, and the swiped item fades with distance. View holders that
 * implement ReorderItemsHelperViewHolder are told when a drag or swipe starts and when it ends.
 */
package com.pelvera.android.framework.recyclerview;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.views.XOneContentRecyclerView;

import java.lang.ref.WeakReference;

public class ReorderItemsHelperCallback extends ItemTouchHelper.Callback {

    /**
     * For drawing item animations
     */
    public static final float ALPHA_FULL = 1.0f;

    private final ReorderItemsHelperAdapter mAdapter;
    private final boolean bAllowSwipeToDismiss;
    /**
     * Held weakly so this callback does not keep the view alive; once it is cleared, onMove
     * refuses every move.
     */
    private final WeakReference<XOneContentRecyclerView> weakReferenceContentRecyclerView;

    public ReorderItemsHelperCallback(@NonNull XOneContentRecyclerView recyclerView,
                                      @NonNull ReorderItemsHelperAdapter mAdapter,
                                      boolean bAllowSwipeToDismiss) {

        weakReferenceContentRecyclerView = new WeakReference<>(recyclerView);
        this.mAdapter = mAdapter;
        this.bAllowSwipeToDismiss = bAllowSwipeToDismiss;

    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

        boolean isGridLayout = recyclerView.getLayoutManager() instanceof GridLayoutManager;

        if(isGridLayout) {
            // Grid layouts drag in all four directions and never swipe, whatever
            // bAllowSwipeToDismiss says.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        // Linear lists drag only vertically and swipe both horizontal ways only when
        // bAllowSwipeToDismiss is set.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, (bAllowSwipeToDismiss? ItemTouchHelper.START | ItemTouchHelper.END : 0));

    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder sourceViewHolder, @NonNull RecyclerView.ViewHolder destinationViewHolder) {

        // Items of different view types cannot trade places; returning false tells ItemTouchHelper
        // the move did not happen.
        if (sourceViewHolder.getItemViewType() != destinationViewHolder.getItemViewType()) {
            return false;
        }

        XOneContentRecyclerView contentRecyclerView = getRecyclerView();

        if(contentRecyclerView == null) {
            return false;
        }

        try {
            // The cast expects an XOneRecyclerViewHolder and sits inside the try, so a failed cast
            // also reaches handleError. Both positions are read before the adapter moves anything.
            contentRecyclerView.executeOnReorderItem(
                    (XOneRecyclerViewHolder) sourceViewHolder,
                    sourceViewHolder.getAdapterPosition(),
                    destinationViewHolder.getAdapterPosition()
            );
        } catch (Exception e) {
            // The error is handled but not rethrown, so the adapter still moves the item below.
            contentRecyclerView.handleError(e);
        }

        // Notify the adapter of the move
        mAdapter.onItemMove(sourceViewHolder.getAdapterPosition(), destinationViewHolder.getAdapterPosition());

        // Returning true reports the move as done, so ItemTouchHelper keeps dragging from the new
        // position.
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping is switched on here, but getMovementFlags decides the allowed directions, and it
        // gives none for grids or when swipe-to-dismiss is off.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // Notify the adapter of the dismissal
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the item as it is swiped out of the list
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);

        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // The idle state means the selection was released, so onItemSelected is only sent when a
        // drag or swipe begins.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Let the view holder know that this item is being moved or dragged
            if (viewHolder instanceof ReorderItemsHelperViewHolder) {
                ReorderItemsHelperViewHolder itemViewHolder = (ReorderItemsHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Undoes the swipe fade, since the same item view can be reused for another row.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ReorderItemsHelperViewHolder) {
            // Tell the view holder it's time to restore the idle state
            ReorderItemsHelperViewHolder itemViewHolder = (ReorderItemsHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    @Nullable
    private XOneContentRecyclerView getRecyclerView() {
        return weakReferenceContentRecyclerView.get();
    }

}
