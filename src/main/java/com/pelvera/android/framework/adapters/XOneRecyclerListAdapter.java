/*
 * Shows a collection's items as rows of a RecyclerView, each row being a ContentFramePage built
 * from the data layout for one IListItem held in a copy-on-write list. The constructor stores
 * sizes and flags, then init derives the pixel cell width and height from the collection's
 * cell-width, width, cell-height and height properties. On each bind, onBindViewHolder asks the
 * owning XOneContentRecyclerView for more records near the end, records the position as a section,
 * then loadView either rebuilds the row or refreshes it in place and wires click and long-press
 * handling. Items are added or replaced from any thread, with the change applied on the UI thread,
 * while removals, drag moves and the long-press edit/delete dialog change the list and notify
 * RecyclerView. nSelectedItem and nLastPosition are shared by binding, animation and removal.
 */
package com.pelvera.android.framework.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.UpdateFieldAsyncTask;
import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.recyclerview.ReorderItemsHelperAdapter;
import com.pelvera.android.framework.runnables.AddItemAtPositionRunnable;
import com.pelvera.android.framework.runnables.AddItemRunnable;
import com.pelvera.android.framework.runnables.ModifyItemAtPositionRunnable;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneContentRecyclerView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListDataHolderV3;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

/**
 * Besides binding rows, serves as the section indexer, the framework list adapter interface and
 * the drag-and-drop reorder target for the same item list.
 */
public class XOneRecyclerListAdapter extends RecyclerView.Adapter<XOneRecyclerViewHolder> implements SectionIndexer, IXoneListAdapter, ReorderItemsHelperAdapter {
    private final xoneApp app = xoneApp.get();
    private final Context context;
    private final IXoneCollection dataCollection;
    private final XoneDataLayout dataLayout;
    private final XOneContentRecyclerView vContentReciclerView;

    /**
     * Raw cell-width property; when empty, loadView sizes the row with the parent width instead of
     * nCellWidth.
     */
    private String sCellWidth;
    /**
     * Raw cell-height property; when empty, both loadView and refreshView use the parent height
     * instead of nCellHeight.
     */
    private String sCellHeight;

    /**
     * Pixel width computed once in init, then narrowed for horizontal scrolling and cell spacing.
     */
    private int nCellWidth;
    private int nCellHeight;

    private final int nParentWidth;
    private final int nParentHeight;

    private final int nScreenWidth;
    private final int nScreenHeight;

    private final int nZoomX;
    private final int nZoomY;

    private final int nCellSpacing;

    /**
     * Position whose item is flagged as selected each time it is bound.
     */
    private int nSelectedItem;
    private boolean bEditInRow;

    private final boolean bHorizontalScrolling;

    /**
     * Previous selected positions as strings, appended by setSelectedItem and emptied only by
     * clearSelectedItem_old; duplicates are kept.
     */
    private List<String> lstOldSelectedItem;

    /**
     * Highest position animated so far; runAnimation only animates rows beyond it, removals lower
     * it by one and clear resets it to 0.
     */
    private int nLastPosition;
    /**
     * Stored and returned only; no code in this class reads it.
     */
    private int nRealSelectedItem;

    private final @Nullable String sItemAddedAnimation;

    /**
     * Copy-on-write so the loop in updateListItemCachedItemValue works on a snapshot while other
     * threads may change the list; the add and modify runnables receive this same list.
     */
    private final CopyOnWriteArrayList<IListItem> lstItems;
    /**
     * Bound positions stored as decimal strings, parsed back to ints by getPositionForSection.
     */
    private final ArrayList<String> lstSections;

    public XOneRecyclerListAdapter(Context context, IXoneCollection dataCollection, XoneDataLayout dataLayout,
                                   XOneContentRecyclerView vContentReciclerView, boolean bEditInRow, int nSelectedItem,
                                   int nParentWidth, int nParentHeight,
                                   int nScreenWidth, int nScreenHeight,
                                   int nZoomX, int nZoomY, int nCellSpacing, boolean bHorizontalScrolling,
                                   @Nullable String sItemAddedAnimation) throws Exception {
        this.context = context;
        this.dataCollection = dataCollection;
        this.dataLayout = dataLayout;
        this.vContentReciclerView = vContentReciclerView;
        this.bEditInRow = bEditInRow;
        this.nSelectedItem = nSelectedItem;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.nCellSpacing = nCellSpacing;
        this.bHorizontalScrolling = bHorizontalScrolling;

        lstItems = new CopyOnWriteArrayList<>();
        lstSections = new ArrayList<>();
        lstOldSelectedItem = new ArrayList<>();

        this.sItemAddedAnimation = sItemAddedAnimation;

        // Must run last, since init reads the parent and screen sizes and the collection assigned
        // above.
        init();
    }

    private void init() throws Exception {
        // Kept as a field because its emptiness later chooses between cell width and parent width.
        sCellWidth = dataCollection.CollPropertyValue("cell-width");

        String sWidth = dataCollection.CollPropertyValue("width");

        // XoneCSS.getStringValueFromMultiplesValues is given cell-width, width and "100%" as the
        // last argument; the result is trimmed so the comparison below matches exactly.
        sWidth = XoneCSS.getStringValueFromMultiplesValues(sCellWidth, sWidth, "100%").trim();
        // A literal "100%" is replaced by "-1" before conversion; any other text, such as "50%",
        // is passed on unchanged.
        sWidth = "100%".compareTo(sWidth) == 0 ? String.valueOf(-1) : sWidth;
        // Converts the text to pixels using the app base width, the parent width and the screen
        // width as references.
        nCellWidth = Utils.getDimensionFromString(context, sWidth, app.getBaseWidth(), nParentWidth, nScreenWidth);

        // Con scroll horizontal, la celda no puede ocupar todo el ancho del padre
        if ((nCellWidth > 0) &&
                (nCellWidth >= nParentWidth) &&
                (nParentWidth > 0) &&
                bHorizontalScrolling) {
            // Example with a parent 720 px wide and a cell of 720 px: API 10 and older give
            // (int)(720 * 0.98) = 705, newer versions give 718.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                nCellWidth = (int) (nParentWidth * 0.98f);
            else
                nCellWidth = nParentWidth - 2;
        }

        // El espaciamento es entre las filas y debe quitarse del ancho del recuadro.
        if (bHorizontalScrolling)
            nCellWidth = nCellWidth - nCellSpacing;

        // Example, continuing: with horizontal scrolling and nCellSpacing 8, the 718 px width from
        // above becomes 710 before the height is worked out.
        sCellHeight = dataCollection.CollPropertyValue("cell-height");
        // Height falls back through cell-height, then height, then "-2".
        String sHeight = XoneCSS.getStringValueFromMultiplesValues(sCellHeight, dataCollection.CollPropertyValue("height"), "-2");

        // Second pass keyed on the text: "90%" brings in "-1" as the extra argument, anything else
        // "-2".
        sHeight = XoneCSS.getStringValueFromMultiplesValues(sHeight,
                String.valueOf("90%".equals(sHeight) ? -1 : -2));

        // Converted against the base height, parent height and screen height, in the same way as
        // the width.
        nCellHeight = Utils.getDimensionFromString(context, sHeight, app.getBaseHeight(), nParentHeight, nScreenHeight);

        // Unlike the width, the cap applies only when the cell is strictly taller than the parent
        // and does not depend on scrolling; example: parent 600, cell 800 gives 588 on API 10 and
        // older, 600 otherwise.
        if ((nCellHeight > 0) &&
                (nCellHeight > nParentHeight) &&
                (nParentHeight > 0))

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                nCellHeight = (int) (nParentHeight * 0.98f);
            else
                nCellHeight = nParentHeight;
    }

    /**
     * Pushes the old position onto the history before replacing it, so callers can redraw rows
     * that were selected before.
     */
    public void setSelectedItem(int nSelectedItem) {
        lstOldSelectedItem.add(String.valueOf(this.nSelectedItem));
        this.nSelectedItem = nSelectedItem;
    }

    @Override
    public int getDataItemsCount() {
        return getItemCount();
    }

    @Override
    public int getItemCount() {
        // Null check only; the list is final and created in the constructor.
        if (lstItems == null)
            return 0;

        return lstItems.size();
    }

    /**
     * Delegates to the list, so a position outside 0..size-1 throws IndexOutOfBoundsException.
     */
    @Override
    public IListItem getItem(int nPosition) { return lstItems.get(nPosition); }

    private void loadView(final int nPosition, @NonNull final XOneRecyclerViewHolder holder) throws Exception {
        // The cast holds because onCreateViewHolder always wraps a ContentFramePage.
        final ContentFramePage vContentFramePage = (ContentFramePage) holder.itemView;

        // Drops focus from any focused EditText in the recycled row before it is rebound.
        updateObjectIfScrolling(vContentFramePage);

        // Out-of-range positions and null items are skipped silently here, whereas refreshView
        // throws for the same cases.
        if (nPosition >= lstItems.size())
            return;

        final IListItem item = lstItems.get(nPosition);

        if (item == null)
            return;

        item.setIsSelected(nPosition == nSelectedItem);
        // The id is the item's string ID, or its integer index when that string is empty; its type
        // later chooses DeleteItem or RemoveItem and the ID or index extra for editing.
        Object id =  StringUtils.IsEmptyString(item.getsID()) ? item.getIndex() : item.getsID();
        // Kept on the holder so OnRemoveListener can delete the data without looking the item up
        // again.
        holder.setDataObjectId(id);

        // Ya está cargado con la data original.
        if (id == vContentFramePage.getTag()) {
            // The tag equals the id only when this view was last built for the same item, so only
            // its values are redrawn.
            refreshView(nPosition, vContentFramePage);
            return;
        }

        // Solamente lo configuro antes de crearlo
        int nContentWidth = TextUtils.isEmpty(sCellWidth) ? nParentWidth : nCellWidth;
        // Each dimension falls back to the parent size when its cell property was empty.
        int nContentHeight = TextUtils.isEmpty(sCellHeight) ? nParentHeight : nCellHeight;

        // Binds the page to the handler, layout, owning list and id before it is created or
        // refreshed.
        vContentFramePage.setData(app.getCurrentHandler(), dataLayout, vContentReciclerView, id,
                nScreenWidth, nScreenHeight,
                1, false, true,
                nZoomX, nZoomY);

        // A page that already has its child views is refreshed; otherwise it is created. Both
        // receive the same item, frame, sizes and editable flag (!bEditInRow).
        if (vContentFramePage.isCreated()) {
            vContentFramePage.refreshView((IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()),
                    nContentWidth, nContentHeight,
                    nScreenWidth, nScreenHeight,
                    !bEditInRow, 1,
                    false, nZoomX, nZoomY, null);
        }
        else
            vContentFramePage.createView((IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()),
                    nContentWidth, nContentHeight,
                    nScreenWidth, nScreenHeight,
                    !bEditInRow, 1,
                    false, nZoomX, nZoomY, true);

        // Tagging after the build lets the next bind of the same id take the short refresh path
        // above.
        vContentFramePage.setTag(id);

        // The list's cell background image is resolved against the app name and execution path; an
        // empty result leaves the background as it is.
        String sImgBK = Utils.getAbsolutePath(xoneApp.get().getAppName(),
                xoneApp.get().getExecutionPath(),
                vContentReciclerView.getCellImgBK(), false);

        if (!TextUtils.isEmpty(sImgBK))
            vContentFramePage.setBackground(Drawable.createFromPath(sImgBK));

        // La vista necesita un ID para recibir el onClick
        vContentFramePage.setId(app.getId());

        // Reads the id from the view tag and the position from the holder when clicked, then calls
        // run on the task directly on the click thread.
        vContentFramePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();

                // The click reads the id from the view tag and the position from the holder at
                // click time. The listener is replaced on every full load.
                UpdateFieldAsyncTask task = new UpdateFieldAsyncTask(new XOneContentRecyclerView.OnItemClickedTaskCallback((XOneContentRecyclerView) vContentFramePage.getParent(), tag, holder.getAdapterPosition()));

                task.run();
            }
        });

        // Captures the bind-time nPosition for executeLongPressItem, while the dialog path reads
        // the holder position when an option is chosen.
        vContentFramePage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            try {
                // El drag & drop se sobrepone al onLong
                if (vContentReciclerView.hasOnReorderItemEvent())
                    return false;

                Object id = v.getTag();

                if (vContentReciclerView.executeLongPressItem(nPosition,
                        id))
                    return true;

                showLongPressDialog(holder);

                return true;
            }
            catch (Exception ex) {
                // Errors are passed to the list's handler and the long press still counts as
                // consumed.
                vContentReciclerView.handleError(ex);
            }
            return true;
            }
        });
    }

    /**
     * Resolves the title from a string resource and builds the same map as the overload below.
     */
    private @NonNull HashMap<String, Object> createLongPressItem(int nTitleRID, int nMask) {
        return createLongPressItem(context.getString(nTitleRID), nMask);
    }

    /**
     * "title" is what the SimpleAdapter displays and "mask" is read back by
     * doLongPressItemSelectedAction to choose the action.
     */
    private static @NonNull HashMap<String, Object> createLongPressItem(String sTitle, int nMask) {
        HashMap<String, Object> item = new HashMap<>();
        item.put("title", sTitle);
        item.put("mask", nMask);

        return item;
    }

    /**
     * Options follow the collection mask bits in a fixed order: view (512), edit (2), delete (4);
     * the list is empty when view and edit are not allowed.
     */
    private @NonNull ArrayList<HashMap<String, Object>> createLongPressOptionFromMask() {
        ArrayList<HashMap<String, Object>> options = new ArrayList<>();

        if (vContentReciclerView.isNotAllowingViewOrEdit())
            return options;

        // Example: mask 6 sets bits 2 and 4, giving Edit then Delete; mask 0 gives no options.
        int nMash = vContentReciclerView.getCollMask();
        if ((nMash & 512) > 0)
            options.add(createLongPressItem(R.string.view, 512));
        if ((nMash & 2) > 0)
            options.add(createLongPressItem(R.string.edit, 2));
        if ((nMash & 4) > 0)
            options.add(createLongPressItem(R.string.delete, 4));

        return options;
    }

    private void showLongPressDialog(XOneRecyclerViewHolder holder) {

        ArrayList<HashMap<String, Object>> options = createLongPressOptionFromMask();

        // With no options no dialog is shown and the long press simply ends.
        if (options.size() <= 0)
            return;

        AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(getContext(), xoneApp.get().getAppTheme());

        builder.setTitle(R.string.selectoption);
        // Maps each option's "title" into android.R.id.text1 of the row layout.
        SimpleAdapter adapter = new SimpleAdapter(getContext(), options,
                R.layout.simple_list_item_1,
                new String[] {"title"}, new int[] {android.R.id.text1});
        // -1 leaves no option preselected; the listener receives the tapped index.
        builder.setSingleChoiceItems(adapter, -1, new XOneRecyclerListAdapter.OnLongPressItemClickOk(vContentReciclerView, this, holder));
        builder.setOnCancelListener(new XOneRecyclerListAdapter.OnLongPressItemClickCancel());

        AlertDialog dialog = builder.create();
        // The context must be an Activity here, otherwise the cast throws ClassCastException.
        dialog.setOwnerActivity((Activity) context);
        dialog.show();
    }

    /**
     * Holds the list and adapter weakly so the open dialog does not keep them alive; the holder is
     * held strongly.
     */
    public static class OnLongPressItemClickOk implements DialogInterface.OnClickListener {
        private final WeakReference<XOneContentRecyclerView> weakReferenceRecycler;
        private final WeakReference<XOneRecyclerListAdapter> weakReferenceAdapter;
        private final XOneRecyclerViewHolder holder;
        public OnLongPressItemClickOk(final XOneContentRecyclerView vRecycler, final XOneRecyclerListAdapter adapter, final XOneRecyclerViewHolder holder) {
            this.weakReferenceRecycler = new WeakReference<>(vRecycler);
            this.weakReferenceAdapter = new WeakReference<>(adapter);

            this.holder = holder;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            XOneContentRecyclerView vRecycler = weakReferenceRecycler.get();
            XOneRecyclerListAdapter adapter = weakReferenceAdapter.get();

            // If either has been collected, the tap does nothing and the dialog stays open.
            if (vRecycler == null || adapter == null)
                return;

            try {
                ListView list = ((AlertDialog) dialog).getListView();

                // which indexes the dialog's option list; the holder position is read at tap time,
                // so it reflects moves since the dialog opened.
                adapter.doLongPressItemSelectedAction((SimpleAdapter) list.getAdapter(), which, this.holder.getAdapterPosition());

                dialog.dismiss();
            }
            catch (Exception ex) {
                vRecycler.handleError(ex);
            }
        }
    }

    public static class OnLongPressItemClickCancel implements DialogInterface.OnCancelListener {
        public OnLongPressItemClickCancel() {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling only closes the dialog; no item action runs.
            dialog.dismiss();
        }
    }

    /**
     * Its button handler redraws the holder's current row with notifyItemChanged, then closes the
     * dialog.
     */
    public static class OnDismissListener implements DialogInterface.OnClickListener {
        private final WeakReference<XOneContentRecyclerView> weakReferenceRecycler;
        private final WeakReference<XOneRecyclerListAdapter> weakReferenceAdapter;
        private final XOneRecyclerViewHolder holder;
        public OnDismissListener(final XOneContentRecyclerView vRecycler, final XOneRecyclerListAdapter adapter, final XOneRecyclerViewHolder holder) {
            this.weakReferenceRecycler = new WeakReference<>(vRecycler);
            this.weakReferenceAdapter = new WeakReference<>(adapter);

            this.holder = holder;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            XOneContentRecyclerView vRecycler = weakReferenceRecycler.get();
            XOneRecyclerListAdapter adapter = weakReferenceAdapter.get();

            if (vRecycler == null || adapter == null)
                return;

            try {
                adapter.notifyItemChanged(this.holder.getAdapterPosition());
                dialog.dismiss();
            }
            catch (Exception ex) {
                vRecycler.handleError(ex);
            }
        }
    }

    /**
     * Deletes the holder's item from the named contents collection and then drops its row.
     */
    public static class OnRemoveListener implements DialogInterface.OnClickListener {
        private final WeakReference<XOneContentRecyclerView> weakReferenceRecycler;
        private final WeakReference<XOneRecyclerListAdapter> weakReferenceAdapter;
        private final XOneRecyclerViewHolder holder;
        public OnRemoveListener(final XOneContentRecyclerView vRecycler, final XOneRecyclerListAdapter adapter, final XOneRecyclerViewHolder holder) {
            this.weakReferenceRecycler = new WeakReference<>(vRecycler);
            this.weakReferenceAdapter = new WeakReference<>(adapter);

            this.holder = holder;
        }

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            XOneContentRecyclerView vRecycler = weakReferenceRecycler.get();
            XOneRecyclerListAdapter adapter = weakReferenceAdapter.get();

            if (vRecycler == null || adapter == null)
                return;

            try {
                Object id = this.holder.getDataObjectId();
                // A null id skips the data delete, but the row is still removed from the list.
                if (id != null) {

                    IXoneCollection contents = vRecycler.getDataObject().Contents(vRecycler.getContentsName());
                    // A String id is deleted by ID and an Integer id removed by index; any other
                    // type would throw ClassCastException into handleError.
                    if (id instanceof String)
                        contents.DeleteItem((String) id);
                    else
                        contents.RemoveItem(((Integer) id).intValue());
                }

                adapter.removeItem(this.holder.getAdapterPosition());

                dialog.dismiss();
            }
            catch (Exception ex) {
                vRecycler.handleError(ex);
            }
        }
    }

    @NonNull
    public View refreshView(int nPosition, @NonNull View vCell) throws Exception {

        updateObjectIfScrolling(vCell);

        if (nPosition >= lstItems.size())
            throw new IllegalArgumentException("Incorrect list item data. Position: " + nPosition + " Size: " + lstItems.size());

        final IListItem item = lstItems.get(nPosition);
        if (item == null)
            throw new NullPointerException("Cannot find list item data for position " + nPosition);

        item.setIsSelected(nPosition == nSelectedItem);

        Object id = StringUtils.IsEmptyString(item.getsID()) ? item.getIndex() : item.getsID();

        if (vCell.getTag() != id)
            throw new NullPointerException("Cannot find list item data for position " + nPosition);

        // Width is always nCellWidth here; only the height falls back to the parent height when
        // cell-height was empty.
        if (TextUtils.isEmpty(sCellHeight))
            ((ContentFramePage) vCell).refreshView((IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()),
                    nCellWidth, nParentHeight,
                    nScreenWidth, nScreenHeight,
                    !bEditInRow, 1,
                    false, nZoomX, nZoomY, null);
        else
            ((ContentFramePage) vCell).refreshView((IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()),
                    nCellWidth, nCellHeight,
                    nScreenWidth, nScreenHeight,
                    !bEditInRow, 1,
                    false, nZoomX, nZoomY, null);

        String sImgBK = Utils.getAbsolutePath(xoneApp.get().getAppName(),
                xoneApp.get().getExecutionPath(),
                vContentReciclerView.getCellImgBK(), false);

        if (!TextUtils.isEmpty(sImgBK))
            vCell.setBackground(Drawable.createFromPath(sImgBK));

        return vCell;
    }

    /**
     * Despite the name, only clears focus from a focused EditText inside the view; a null view is
     * ignored.
     */
    private void updateObjectIfScrolling(View android_view) {
        if (android_view == null)
            return;

        View view = android_view.findFocus();
        // Quita el foco de un EditText enfocado
        if (view instanceof EditText)
            view.clearFocus();
    }

    /**
     * Returns the list itself, so callers see later additions and clearSelectedItem_old empties
     * what they hold.
     */
    public List<String> getOldSelectedItem() {
        return lstOldSelectedItem;
    }

    public void clearSelectedItem_old() {
        lstOldSelectedItem.clear();
    }

    public int getRealSelectedItem() {
        return nRealSelectedItem;
    }

    public void setRealSelectedItem(int nRealSelectedItem) {
        this.nRealSelectedItem = nRealSelectedItem;
    }

    public void setEditInRow(boolean bValue) {
        this.bEditInRow = bValue;
    }

    public boolean isEditInRow() {
        return this.bEditInRow;
    }

    private Context getContext() {
        return this.context;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return lstSections.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Section entries are positions stored as strings; an index outside the list throws
        // IndexOutOfBoundsException.
        return Integer.parseInt(lstSections.get(sectionIndex));
    }

    @Override
    public void clear() {
        // Resetting the animation mark lets rows reloaded after a clear animate again.
        nLastPosition = 0;
        this.lstItems.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(int nGroupPosition) {
        // Grouped children are not supported by this flat list.
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " + XOneRecyclerListAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(@NonNull IListItem item) {

        // On the UI thread the add and notify happen at once; elsewhere AddItemRunnable is posted
        // to do the change on the UI thread.
        if (Utils.isUiThread()) {
            lstItems.add(item);
            notifyItemInserted(lstItems.size() - 1);
        }
        else
            Utils.runOnUiThread(new AddItemRunnable(lstItems, item, this), getContext());
    }

    @Override
    public void addChildItem(@NonNull IListItem item, int nGroupPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " + XOneRecyclerListAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(int nPosition, @NonNull IXoneObject o) throws Exception {
        // A fresh data holder per call supplies the property and frame CSS for the new cached
        // item.
        ListDataHolderV3 dataHolder = new ListDataHolderV3(dataCollection, dataLayout, 2, false);

        ListItemCachedV3 item = new ListItemCachedV3(dataHolder.getListPropCSS(), dataHolder.getListFrameCSS(), o, dataLayout);

        if (Utils.isUiThread()) {
            // nPosition must lie in 0..size, otherwise the list throws IndexOutOfBoundsException.
            lstItems.add(nPosition, item);
            notifyItemInserted(nPosition);
        }
        else
            Utils.runOnUiThread(new AddItemAtPositionRunnable(lstItems, nPosition, item, this), getContext());
    }

    @Override
    public void modifyItem(int nPosition, @NonNull IXoneObject o) throws Exception {
        // The bound is checked before any off-thread work, so a bad position fails in the caller's
        // thread.
        if (lstItems.size() <= nPosition)
            throw new IllegalStateException("Item not present at position " + nPosition);

        // The old item stays in place until the new one replaces it on the UI thread, so the list
        // keeps its size for the view all along.
        ListDataHolderV3 dataHolder = new ListDataHolderV3(dataCollection, dataLayout, 2, false);

        ListItemCachedV3 item = new ListItemCachedV3(dataHolder.getListPropCSS(), dataHolder.getListFrameCSS(), o, dataLayout);

        if (Utils.isUiThread()) {
            // Replacing in place keeps the size, so only this row is redrawn.
            lstItems.set(nPosition, item);
            notifyItemChanged(nPosition);
        }
        else
            Utils.runOnUiThread(new ModifyItemAtPositionRunnable(lstItems, nPosition, item, this), getContext());
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        // Thin wrapper used to raise the RecyclerView notification by position.
        notifyItemInserted(nPosition);
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {
        notifyItemChanged(nPosition);
    }

    /**
     * Updates only the first cached item whose id matches; items of other types are skipped.
     */
    @Override
    public void updateListItemCachedItemValue(Object id, String sPropName, Object oValue) throws Exception {
        for (IListItem item: lstItems)
            if (item instanceof ListItemCachedV3)
                if (((ListItemCachedV3) item).checkId(id)) {
                    ((IXoneObject) item).SetPropertyValue(sPropName, oValue);
                    break;
                }
    }

    @NonNull
    @Override
    public XOneRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every holder gets a new ContentFramePage; loadView creates its content on first bind.
        return new XOneRecyclerViewHolder(ContentFramePage.getNewContentFramePage(getContext(), false));
    }

    @Override
    public void onBindViewHolder(@NonNull XOneRecyclerViewHolder holder, int nPosition) {

        try {
            // More records are requested when the bound position is within the last four loaded
            // rows, there are more records and no refresh is running; example: last index 50
            // triggers for positions 47 and above.
            if (!vContentReciclerView.getRecordsEof() && (nPosition > (vContentReciclerView.getLastIndexObjectView() - 4)) && !vContentReciclerView.getIsListViewRefreshing()) {
                vContentReciclerView.getMoreRecords();
            }

            if (lstItems == null)
                throw new NullPointerException("List item data not found");

            // indexOf keeps each position once, so rebinding does not duplicate sections.
            if (lstSections.indexOf(String.valueOf(nPosition)) == -1)
                lstSections.add(String.valueOf(nPosition));

            loadView(nPosition, holder);

            // Runs after the row is loaded, so the animation plays on the filled view.
            runAnimation(holder.itemView, nPosition);
        }
        catch (Exception ex) {
            // Any binding error goes to the list's handler instead of reaching RecyclerView.
            vContentReciclerView.handleError(ex);
        }
    }

    /**
     * Only rows beyond nLastPosition animate, so scrolling back does not replay it; example: mark
     * 10, binding 11 animates and moves the mark to 11, binding 5 does not animate.
     */
    private void runAnimation(View view, int nPosition) {
        if (TextUtils.isEmpty(sItemAddedAnimation))
            return;

        // An animation name that yields no Animation disables the effect for this bind.
        Animation animation = TransitionManager.createAnimation(getContext(), sItemAddedAnimation, -1);

        if (animation ==  null)
            return;

        if (nPosition > nLastPosition) {
            view.startAnimation(animation);
            nLastPosition = nPosition;
        }
    }

    /**
     * Lowering the mark keeps it in step with the shorter list, so a row appended after a removal
     * still animates; positions beyond the list are ignored.
     */
    public void removeItem(final int nPosition) {
        if (nPosition >= lstItems.size())
            return;

        if (nLastPosition > 0)
            --nLastPosition;

        lstItems.remove(nPosition);
        notifyItemRemoved(nPosition);
    }

    public void removeItem(final IListItem item) {
        if (!lstItems.contains(item))
            return;

        // indexOf returns the first equal item, so only that one is removed.
        int nPosition = lstItems.indexOf(item);
        if (nPosition >= lstItems.size())
            return;

        if (nLastPosition > 0)
            --nLastPosition;

        lstItems.remove(nPosition);
        notifyItemRemoved(nPosition);
    }

    /**
     * Removes the first item whose real data object equals oData and returns its former position,
     * or -1 when none matches.
     */
    public int removeItem(final XoneDataObject oData) {
        for (int n = 0; n < lstItems.size(); n++) {
            IListItem item = lstItems.get(n);

            if (!item.getRealDataObject().equals(oData))
                continue;

            removeItem(item);
            return n;
        }

        return -1;
    }

    /**
     * Opens the collection's edit screen for the item and returns without action when the list
     * forbids viewing and editing.
     */
    private void editItem(Object id) {
        if (vContentReciclerView.isNotAllowingViewOrEdit())
            return;

        // The parent must be a XoneBaseActivity; it records the list and property as the current
        // selection before launching.
        XoneBaseActivity parentActivity = (XoneBaseActivity) vContentReciclerView.getParentActivity();

        parentActivity.setSelectedView(vContentReciclerView);
        parentActivity.setPropSelected(vContentReciclerView.getPropName());

        IXoneCollection contents = XOneContentRecyclerView.SafeContents(vContentReciclerView.getDataObject(), vContentReciclerView.getContentsName());

        // A missing contents collection stops the edit with a NullPointerException.
        if (contents == null)
            throw new NullPointerException("Cannot obtain target collection");

        Intent intent = XoneBaseActivity.getTargetEditView(contents);
        intent.putExtra("contentName", vContentReciclerView.getContentsName());
        intent.putExtra("parentID", parentActivity.getActivityID());
        intent.putExtra("saveandquit", true);
        intent.putExtra("maskedit",vContentReciclerView.getMaskEdit());

        // The long-press path passes the adapter position, an Integer, so that path sets the index
        // extra.
        if (id instanceof String)
            intent.putExtra("ID", (String) id);
        else
            intent.putExtra("index", (Integer) id);

        // The result comes back to the parent activity under Utils.ACTIVITY_EDIT_ITEM.
        parentActivity.startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
    }

    @SuppressWarnings("unchecked")
    public void doLongPressItemSelectedAction(SimpleAdapter adapter, int nPosition, int adapterPosition) {
        Map<String, Object> itemSelected = (Map<String, Object>) adapter.getItem(nPosition);

        // The mask stored by createLongPressItem chooses the action; view (512) and edit (2) both
        // open the edit screen.
        int nMask = (Integer) itemSelected.get("mask");

        switch (nMask) {
            case 512:
            case 2:
                editItem(adapterPosition);
                break;
            // Deletes the item from the data collection, as OnRemoveListener does, and drops the
            // row from the list.
            case 4:
                try {
                    IListItem itemToDelete = lstItems.get(adapterPosition);
                    Object oId = StringUtils.IsEmptyString(itemToDelete.getsID()) ? itemToDelete.getIndex() : itemToDelete.getsID();
                    IXoneCollection contents = vContentReciclerView.getDataObject().Contents(vContentReciclerView.getContentsName());
                    if (oId instanceof String)
                        contents.DeleteItem((String) oId);
                    else
                        contents.RemoveItem(((Integer) oId).intValue());
                    removeItem(adapterPosition);
                }
                catch (Exception ex) {
                    vContentReciclerView.handleError(ex);
                }
                break;
        }
    }

    /**
     * From nStartPosition on, each cached item's numeric ID is lowered by one, for example 7 to 6;
     * string IDs and other item types are left alone.
     */
    public void fixObjectIds(int nStartPosition) {
        for (int n = nStartPosition; n < lstItems.size(); n++) {
            IListItem item = lstItems.get(n);

            if (!(item instanceof ListItemCachedV3))
                continue;

            ListItemCachedV3 itemCached = (ListItemCachedV3) item;
            Object o = itemCached.getID();

            if (o instanceof Number)
                itemCached.setID(((Number) o).intValue() - 1);
        }
    }
    /*****
     * IN: Drag & Drop
     *****/

    @Override
    public void onItemDismiss(int nPosition) {
        // Removes only the row; the data collection and nLastPosition are not touched.
        lstItems.remove(nPosition);
        notifyItemRemoved(nPosition);
    }

    @Override
    public boolean onItemMove(int nFromPosition, int nToPosition) {
        // Each move callback swaps the two positions, so a long drag is a series of adjacent
        // swaps.
        Collections.swap(lstItems, nFromPosition, nToPosition);
        notifyItemMoved(nFromPosition, nToPosition);
        return true;
    }
    /*****
     * OUT: Drag & Drop
     *****/

    @Override
    public long getItemId(int nPosition) {
        // The id is the position, so it changes whenever items move or are removed.
        return nPosition;
    }
}
