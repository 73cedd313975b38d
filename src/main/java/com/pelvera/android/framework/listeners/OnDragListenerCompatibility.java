/*
 * Drag listener for the pages of an edit screen. On drop it repositions the dragged view and then
 * runs the drag node named by the clip text on the screen. The dragged view travels as the drag's
 * local state and may be hidden while dragging; both the drop path and the drag-end path make it
 * visible again. Every event returns true, and any exception goes to the screen's error handler
 * unless the screen is null or destroyed.
 */
package com.pelvera.android.framework.listeners;

import android.content.ClipData;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.views.EditFramePage;

public class OnDragListenerCompatibility implements View.OnDragListener {
    private EditViewHyper editView;

    public OnDragListenerCompatibility(@NonNull EditViewHyper editView) {
        this.editView = editView;
    }

    @Override
    public boolean onDrag(View v, final DragEvent event) {
        try {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENDED: {
                    // Drag end arrives whether or not a drop happened, so visibility is restored
                    // here as well. Posting defers the change to the view's message queue.
                    Object localState = event.getLocalState();

                    if (localState instanceof View) {
                        final View item = (View) localState;

                        if (item.getVisibility() != View.VISIBLE)
                            item.post(new Runnable() {
                                @Override
                                public void run() {
                                    item.setVisibility(View.VISIBLE);
                                }
                            });
                    }
                    break;
                }

                case DragEvent.ACTION_DROP:

                    // Gets the dragged view
                    View item = (View) event.getLocalState();

                    if (item != null) {
                        if (v instanceof EditFramePage) { //Está brincando dentro de un framePage pero ¿Es un cambio de contenedor?
                            EditFramePage targetPage = (EditFramePage) v;
                            String sPreviousFrameTarget = ((EditFramePage) item).getDropTarget();

                            if (!TextUtils.isEmpty(sPreviousFrameTarget) && String.valueOf(targetPage.getTag()).equals("##FRAME##" + sPreviousFrameTarget)) { //Si su padre anteriormente fue el container del view asignado
                                FrameLayout.LayoutParams itemParams = (FrameLayout.LayoutParams) item.getLayoutParams();

                                if (itemParams != null) { //No lo manda a otro frame. Se queda en su relo
                                    // Dropped back onto its previous container, the item takes
                                    // that container's left and top margins.
                                    itemParams.leftMargin = ((FrameLayout.LayoutParams) targetPage.getLayoutParams()).leftMargin;
                                    itemParams.topMargin = ((FrameLayout.LayoutParams) targetPage.getLayoutParams()).topMargin;
                                    item.setLayoutParams(itemParams);
                                }
                            } else if (targetPage.isDragArea()) {
                                FrameLayout.LayoutParams itemParams = (FrameLayout.LayoutParams) item.getLayoutParams();

                                if (itemParams != null) {
                                    // Centres the item on the drop point: a drop at x=300 with a
                                    // view 100 wide gives a leftMargin of 250.
                                    itemParams.leftMargin = (int) event.getX() - item.getWidth() / 2;
                                    itemParams.topMargin = (int) event.getY() - item.getHeight() / 2;
                                    item.setLayoutParams(itemParams);
                                }
                            }
                        }

                        //Se recupera la visibilidad de forma inmediata
                        item.setVisibility(View.VISIBLE);
                    }

                    // The first clip item's text names the node to run, and the tag of the view
                    // dropped on is passed along with it. This also runs when there is no local
                    // state.
                    ClipData clipData = event.getClipData();
                    ClipData.Item clipItem = clipData.getItemAt(0);
                    String sDragNode = String.valueOf(clipItem.getText());

                    editView.executeDragNode(sDragNode, String.valueOf(v.getTag()));
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // Without a live screen the error can only be printed.
            if(editView == null || editView.isDestroyedCompat()) {
                e.printStackTrace();
            } else {
                editView.handleError(e);
            }
        }

        return true;
    }
}
