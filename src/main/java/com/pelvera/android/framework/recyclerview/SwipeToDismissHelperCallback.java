/*
 * Supports swipe-to-dismiss without reordering: it takes caller-given drag and swipe directions,
 * but rejects every drag move. On a swipe it asks the content recycler view's dismiss handler
 * whether to cancel, and removes the item only when the handler does not cancel. Exceptions go to
 * that view's error handler.
 */
package com.pelvera.android.framework.recyclerview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.views.XOneContentRecyclerView;

import java.lang.ref.WeakReference;

public class SwipeToDismissHelperCallback extends ItemTouchHelper.SimpleCallback {

    private final WeakReference<XOneContentRecyclerView> weakReferenceContentRecyclerView;

    public SwipeToDismissHelperCallback(@NonNull XOneContentRecyclerView recyclerView,
                                        int dragDirs, int swipeDirs) {

        super(dragDirs, swipeDirs);

        this.weakReferenceContentRecyclerView = new WeakReference<>(recyclerView);

    }

    @Override
    public boolean onMove(@NonNull RecyclerView  recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Always false, so no drag ever moves an item.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {

        XOneContentRecyclerView contentRecyclerView = getRecyclerView();

        // If the view was already collected, the swipe is ignored.
        if(contentRecyclerView == null) {
            return;
        }

        try {

            // A true result keeps the item in the list; false lets removeItem take it out.
            boolean bCancelRemoval = contentRecyclerView.executeOnDismissItem((XOneRecyclerViewHolder) viewHolder);

            if(bCancelRemoval) {
                return;
            }

            contentRecyclerView.removeItem((XOneRecyclerViewHolder)viewHolder);

        } catch (Exception e) {
            contentRecyclerView.handleError(e);
        }

    }

    @Nullable
    private XOneContentRecyclerView getRecyclerView() {
        return weakReferenceContentRecyclerView.get();
    }

}
