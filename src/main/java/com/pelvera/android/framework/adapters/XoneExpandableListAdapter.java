/*
 * Feeds an Android expandable list from a list of group items, each holding its own child items,
 * and builds every row as a content frame page laid out from the data layouts. The constructor
 * resolves the group cell width and height and the child cell height once, from collection
 * properties, and all later rows reuse those pixel sizes. Callers fill the adapter through addItem
 * and addChildItem, which notify the list so it asks again for counts and views. Group rows are
 * rebuilt on each request and also trigger paging near the end of the loaded records, while child
 * rows reuse a recycled frame when its tag matches. Errors while building views are caught and
 * replaced by an empty view.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneContentExpandable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IExpandableListView;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.ListItemCachedV3;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

public class XoneExpandableListAdapter extends BaseExpandableListAdapter implements IXoneListAdapter {
	private static final String TAG = "XoneExpandableListAdapter";
	/**
	 * Group items in display order; being copy-on-write, iterators see a snapshot, so a view
	 * request running during an add never throws ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<IExpandableListItem> lstItems = new CopyOnWriteArrayList<>();
	private final IXoneCollection dataCollection;
	private final XoneDataLayout dataLayout;
	/**
	 * Group position drawn as selected in getGroupView; it is not kept in step when items are
	 * added or cleared.
	 */
	private int nSelectedItem;
	private final int nParentWidth;
	private final int nParentHeight;
	private final int nScreenWidth;
	private final int nScreenHeight;
	private final boolean bEditInRow;
	private final int nZoomX;
	private final int nZoomY;
	/**
	 * Pixel width shared by group rows and child rows alike.
	 */
	private final int nGroupCellWidth;
	private final int nGroupCellHeight;
	private final String sGroupCellHeight;
	/**
	 * Raw child cell-height text; when empty, child rows get MATCH_PARENT height instead of
	 * nChildCellHeight.
	 */
	private final String sChildCellHeight;
	private final int nChildCellHeight;
	private final IExpandableListView vCollection;

	/**
	 * The order of assignments matters: getContext reads vCollection and getGroupWidth reads
	 * dataCollection, so both must be set before the sizes are resolved below.
	 */
	public XoneExpandableListAdapter(IXoneCollection _dataCollection, XoneDataLayout _dataLayout, IExpandableListView vColl, IXoneCollection collection, boolean _bEditInRow, int _nSelectedItem, int _nParentWidth, int _nParentHeight, int _nScreenWidth, int _nScreenHeight, int _nZoomX, int _nZoomY) throws Exception {

		this.dataCollection = _dataCollection;
		this.dataLayout = _dataLayout;
		this.vCollection = vColl;
		this.bEditInRow = _bEditInRow;
		this.nSelectedItem = _nSelectedItem;
		this.nParentWidth = _nParentWidth;
		this.nParentHeight = _nParentHeight;
		this.nScreenWidth = _nScreenWidth;
		this.nScreenHeight = _nScreenHeight;
		this.nZoomX = _nZoomX;
		this.nZoomY = _nZoomY;

		//Cell do grupo
		this.nGroupCellWidth = Utils.getDimensionFromString(getContext(), getGroupWidth(), xoneApp.get().getBaseWidth(), this.nParentWidth, this.nScreenWidth);
		// Must be assigned before getGroupHeight runs, because that method reads this field first.
		this.sGroupCellHeight = _dataCollection.CollPropertyValue("cell-height");
		final String sGroupHeight;
		sGroupHeight = getGroupHeight();

		this.nGroupCellHeight = Utils.getDimensionFromString(getContext(), sGroupHeight, xoneApp.get().getBaseHeight(), this.nParentHeight, this.nScreenHeight);

		//Cell do filho
		this.sChildCellHeight = collection.CollPropertyValue("cell-height");
		final String sChildHeight;
		sChildHeight = XoneCSS.getStringValueFromMultiplesValues(this.sChildCellHeight, _dataCollection.CollPropertyValue("height"), "-2");
		this.nChildCellHeight = Utils.getDimensionFromString(getContext(), sChildHeight, xoneApp.get().getBaseHeight(), this.nParentHeight, this.nScreenHeight);
	}

	/**
	 * Falls back to "100%" as the last candidate when the collection gives no width.
	 */
	private String getGroupWidth() throws Exception {
		return XoneCSS.getStringValueFromMultiplesValues(dataCollection.CollPropertyValue("width"), "100%");
	}

	/**
	 * A non-empty cell-height wins outright; only when it is empty are the collection height and
	 * the "-2" default consulted.
	 */
	private String getGroupHeight() throws Exception {
		if (!TextUtils.isEmpty(this.sGroupCellHeight)) {
			return this.sGroupCellHeight;
		}
		return XoneCSS.getStringValueFromMultiplesValues(this.sGroupCellHeight, dataCollection.CollPropertyValue("height"), "-2");
	}

	public int getSelectedItem() {
		return nSelectedItem;
	}

	public void setSelectedItem(int _nSelectedItem) {
		this.nSelectedItem = _nSelectedItem;
	}

	@Override public int getGroupCount() {
		return lstItems == null ? 0 : lstItems.size();
	}

	@Override public int getChildrenCount(int groupPosition) {
		if (lstItems == null) {
			return 0;
		}

		if (lstItems.size() <= groupPosition) {
			return 0;
		}

		final IExpandableListItem listItem = lstItems.get(groupPosition);

		if (listItem == null) {
			return 0;
		}

		// Child lists are owned by each group item, so counts always reflect that item's current
		// list.
		final CopyOnWriteArrayList<IListItem> lstChilds = listItem.getChilds();

		if (lstChilds == null) {
			return 0;
		}

		return lstChilds.size();
	}

	/**
	 * Returns null rather than throwing when the position lies past the end, which addChildItem
	 * relies on to detect a missing group.
	 */
	@Nullable
	@Override public IExpandableListItem getGroup(int groupPosition) {
		if (lstItems.size() > groupPosition) {
			return lstItems.get(groupPosition);
		}

		return null;
	}

	@Override public Object getChild(int groupPosition, int childPosition) {
		if (lstItems == null) {
			return null;
		}

		if (lstItems.size() <= groupPosition) {
			return null;
		}

		final IExpandableListItem listItem = lstItems.get(groupPosition);

		if (listItem == null) {
			return null;
		}

		final CopyOnWriteArrayList<IListItem> lstChilds = listItem.getChilds();

		if (lstChilds == null) {
			return 0;
		}

		return lstChilds.get(childPosition);
	}

	/**
	 * Every group reports the same id and hasStableIds is false, so the list cannot match groups
	 * by id across data changes.
	 */
	@Override public long getGroupId(int groupPosition) {
		return 0;
	}

	/**
	 * Child ids come from the child's own index, or -1 when no child exists at that position.
	 */
	@Override public long getChildId(int groupPosition, int childPosition) {
		final IListItem listItem = (IListItem) getChild(groupPosition, childPosition);

		if (listItem != null) {
			return listItem.getIndex();
		}

		return -1;
	}

	@Override public boolean hasStableIds() {
		return false;
	}

	@Override public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		try {
			// Paging trigger: with the last loaded index at 20, positions above 16 ask for more
			// records, unless all records are loaded or a refresh is already running.
			if (!this.vCollection.getRecordsEof() && groupPosition > this.vCollection.getLastIndexObjectView() - 4 && !this.vCollection.getIsListViewRefreshing()) {
				this.vCollection.getMoreRecords();
			}

			if (lstItems == null) {
				return new LinearLayout(getContext());
			}

			if (lstItems.size() <= groupPosition) {
				return new LinearLayout(getContext());
			}

			final IListItem listItem = lstItems.get(groupPosition);

			if (listItem == null) {
				return null;
			}

			// Marks the item itself, so selection state travels with the item into the frame it
			// builds.
			final boolean bLastItemSelected = (groupPosition == this.nSelectedItem);
			listItem.setIsSelected(bLastItemSelected);

			// The key identifying the frame is the item's string id when it has one, else its
			// numeric index.
			Object pKey;
			if (StringUtils.IsEmptyString(listItem.getsID())) {
				pKey = listItem.getIndex();
			}
			else {
				pKey = listItem.getsID();
			}

			final ContentFramePage vFrame;
			// A new frame is built on every call; convertView is not consulted for group rows.
			vFrame = ContentFramePage.getNewContentFramePage(getContext(), dataLayout.isScrollable());
			vFrame.setData(xoneApp.get().getCurrentHandler(), dataLayout, (IEditBaseContent) this.vCollection, pKey, this.nScreenWidth, this.nScreenHeight, 1, false, true, this.nZoomX, this.nZoomY);


			// With no explicit cell-height the content is built against the parent height, while
			// the layout params below still use nGroupCellHeight.
			if (TextUtils.isEmpty(this.sGroupCellHeight)) {
				vFrame.createView((IXoneObject) listItem, listItem.getFrameItem(dataLayout.getPropData().getPropName()), this.nGroupCellWidth, this.nParentHeight, this.nScreenWidth, this.nScreenHeight, !this.bEditInRow, 1, false, this.nZoomX, this.nZoomY, true);
			}
			else {
				vFrame.createView((IXoneObject) listItem, listItem.getFrameItem(dataLayout.getPropData().getPropName()), this.nGroupCellWidth, this.nGroupCellHeight, this.nScreenWidth, this.nScreenHeight, !this.bEditInRow, 1, false, this.nZoomX, this.nZoomY, true);
			}

			vFrame.setTag(pKey);

			String sImgBackground = Utils.getAbsolutePath(xoneApp.get().getAppName(),xoneApp.get().getExecutionPath(), vCollection.getCellImgBK(), false);
			if (!TextUtils.isEmpty(sImgBackground)) {
				final Drawable bkgDrawable = Drawable.createFromPath(sImgBackground);
				vFrame.setBackgroundDrawable(bkgDrawable);
			}

			vFrame.setId(xoneApp.get().getId());

			// Gallery parents get Gallery layout params; each other parent type gets AbsListView
			// params of the same size.
			if (parent instanceof Gallery) {
				vFrame.setLayoutParams(new Gallery.LayoutParams(nGroupCellWidth, this.nGroupCellHeight));
			}
			else if (parent instanceof GridView) {
				vFrame.setLayoutParams(new AbsListView.LayoutParams(nGroupCellWidth, this.nGroupCellHeight));
			}
			else if (parent instanceof LinearLayout) {
				vFrame.setLayoutParams(new AbsListView.LayoutParams(nGroupCellWidth, this.nGroupCellHeight));
			}
			else {
				vFrame.setLayoutParams(new AbsListView.LayoutParams(nGroupCellWidth, this.nGroupCellHeight));
			}

			return vFrame;
		}
		catch (Exception e) {
			vCollection.handleError(e);
		}

		return new LinearLayout(getContext());
	}

	@Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		try {
			if (lstItems == null) {
				return new LinearLayout(getContext());
			}

			if (lstItems.size() <= groupPosition) {
				return new LinearLayout(getContext());
			}

			final IExpandableListItem listItem = lstItems.get(groupPosition);

			if (listItem == null) {
				DebugLog("No group found when instancing child view");
				return new LinearLayout(getContext());
			}

			final CopyOnWriteArrayList<IListItem> lstChilds = listItem.getChilds();

			if (lstChilds == null) {
				DebugLog("No childs found when instancing child view, lstChilds == null");
				return new LinearLayout(getContext());
			}

			final int nChildsSize = lstChilds.size();

			if (nChildsSize <= 0) {
				DebugLog("No childs found when instancing child view, nChildsSize size <= 0");
				return new LinearLayout(getContext());
			}

			if (nChildsSize <= childPosition) {
				DebugLog("No childs found when instancing child view, nChildsSize size < nChildPosition");
				return new LinearLayout(getContext());
			}

			// Children may belong to a different collection than the group, so the layout is
			// looked up by the child's own collection name.
			final IXoneCollection childDataCollection = this.dataCollection.getOwnerApp().GetCollection(lstChilds.get(childPosition).getCollName());
			final XoneViewLayoutV2 viewLayout;
			viewLayout = childDataCollection.getViewLayout().clone(4);

			//Make sure is a rootframe
			//We check only the first
			final String firstKey = viewLayout.getRootLayout().getOrderedKeys().get(0);
			XoneDataLayout xoneDataLayout = viewLayout.getRootLayout().get(firstKey);
			XoneDataLayout frameRootLayout = XoneViewLayoutV2.findFirstFrameLayout(xoneDataLayout);
			if (!frameRootLayout.isContainer()) {
				frameRootLayout = xoneDataLayout;
			}

			// Passing -1 as the selected child means a child at a valid position is never marked
			// selected here.
			return createChildView(convertView, frameRootLayout, lstChilds, groupPosition, childPosition, -1, parent);
		}
		catch (Exception e) {
			// Unlike group rows, errors here go to the hosting activity's handler.
			getActivity().handleError(e);
		}

		return new LinearLayout(getContext());
	}

	/**
	 * Builds the recycling key from group position and child index, for example group 2 and index
	 * 7 give "2##7".
	 */
	public String getChildTag(int groupPosition, IListItem listItem) {
		return groupPosition + "##" + listItem.getIndex();
	}

	/**
	 * The dataLayout parameter hides the field of the same name; setData and isScrollable use the
	 * parameter, while the explicit this.dataLayout calls use the group layout's property name.
	 */
	@Nullable
	private View createChildView(View convertView, XoneDataLayout dataLayout, CopyOnWriteArrayList<IListItem> lstChilds, int groupPosition, int nChildPosition, int nSelectedChild, ViewGroup parent) {
		try {
			if (nChildPosition >= lstChilds.size()) {
				return new LinearLayout(getContext());
			}

			final IListItem listItem = lstChilds.get(nChildPosition);

			if (listItem == null) {
				return null;
			}
			// True only when nChildPosition equals nSelectedChild.
			final boolean bLastItemSelected = (nChildPosition == nSelectedChild);
			listItem.setIsSelected(bLastItemSelected);
			final String pKey = getChildTag(groupPosition, listItem);

			final ContentFramePage vFrame;
			int cellHeight;
			// A recycled view is reused only when it is a content frame already tagged for this
			// exact group and child, and then it is refreshed in place rather than rebuilt.
			if (convertView instanceof ContentFramePage && pKey.equals(convertView.getTag())) {
				vFrame = (ContentFramePage) convertView;
				cellHeight = TextUtils.isEmpty(this.sChildCellHeight) ? ViewGroup.LayoutParams.MATCH_PARENT : this.nChildCellHeight;
				vFrame.refreshView((IXoneObject) listItem, listItem.getFrameItem(this.dataLayout.getPropData().getPropName()), this.nGroupCellWidth, cellHeight, this.nScreenWidth, this.nScreenHeight, !this.bEditInRow, 1, false, this.nZoomX, this.nZoomY, null);
				return vFrame;
			}
			else {
				vFrame = ContentFramePage.getNewContentFramePage(getContext(), dataLayout.isScrollable());
				vFrame.setData(xoneApp.get().getCurrentHandler(), dataLayout, (IEditBaseContent) this.vCollection, pKey, this.nScreenWidth, this.nScreenHeight, 1, false, true, this.nZoomX, this.nZoomY);
			}

			// MATCH_PARENT is used when the child collection sets no cell-height, so such rows
			// fill the parent's height.
			cellHeight = TextUtils.isEmpty(this.sChildCellHeight) ? ViewGroup.LayoutParams.MATCH_PARENT : this.nChildCellHeight;
			vFrame.createView((IXoneObject) listItem, listItem.getFrameItem(this.dataLayout.getPropData().getPropName()), this.nGroupCellWidth, cellHeight, this.nScreenWidth, this.nScreenHeight, !this.bEditInRow, 1, false, this.nZoomX, this.nZoomY, true);

			// The tag set here is what lets the recycling check above match this frame later.
			vFrame.setTag(pKey);

			// A failure loading the background is logged and skipped so the row is still returned.
			try {
				String sImgBackground = Utils.getAbsolutePath(xoneApp.get().getAppName(),xoneApp.get().getExecutionPath(), vCollection.getCellImgBK(), false);
				if (!TextUtils.isEmpty(sImgBackground)) {
					final Drawable bkgDrawable = Drawable.createFromPath(sImgBackground);
					vFrame.setBackgroundDrawable(bkgDrawable);
				}
			}
			catch (Exception ignored) {
				ignored.printStackTrace();
			}
			vFrame.setId(xoneApp.get().getId());

			if (parent instanceof Gallery) {
				vFrame.setLayoutParams(new Gallery.LayoutParams(nGroupCellWidth, cellHeight));
			}
			else if (parent instanceof GridView) {
				vFrame.setLayoutParams(new AbsListView.LayoutParams(nGroupCellWidth, cellHeight));
			}
			else if (parent instanceof LinearLayout) {
				vFrame.setLayoutParams(new AbsListView.LayoutParams(nGroupCellWidth, cellHeight));
			}
			else {
				vFrame.setLayoutParams(new AbsListView.LayoutParams(nGroupCellWidth, cellHeight));
			}
			return vFrame;
		}
		catch (Exception e) {
			e.printStackTrace();
			return getEmptyView();
		}
	}

	@NonNull
	private View getEmptyView() {
		return new View(getContext());
	}

	@Override public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside the group list.
	 */
	@Override public IListItem getItem(int nPosition) {
		return lstItems.get(nPosition);
	}

	private Context getContext() {
		return this.vCollection.getContext();
	}

	/**
	 * The cast requires the collection view's context to be an XoneBaseActivity of the requested
	 * type, otherwise it fails at the call site.
	 */
	@SuppressWarnings("unchecked") private <T extends XoneBaseActivity> T getActivity() {
		return (T) this.vCollection.getContext();
	}

	@Override public void clear() {
		lstItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * An out-of-range group position throws IndexOutOfBoundsException from the list before any
	 * clearing happens.
	 */
	@Override public void clearChildItems(int nGroupPosition) {
		final IExpandableListItem expandableListItem;
		expandableListItem = lstItems.get(nGroupPosition);

		if (expandableListItem != null) {
			final CopyOnWriteArrayList<IListItem> lstChilds = expandableListItem.getChilds();

			if (lstChilds != null) {
				lstChilds.clear();
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public void addItem(@NonNull IListItem listItem) {
		// Only expandable items are accepted, since each group must carry its own child list.
		if (!(listItem instanceof IExpandableListItem)) {
			throw new ClassCastException("List item must be a instance of " + IExpandableListItem.class.getSimpleName());
		}

		lstItems.add((IExpandableListItem) listItem);
		notifyDataSetChanged();

		// The stored status is applied after notifying so the group exists in the view; the view
		// must be an XOneContentExpandable, and indexOf finds the first equal item, so a duplicate
		// reuses the earlier position.
		final IExpandableListItem.Status listItemStatus = ((IExpandableListItem) listItem).getStatus();
		if (listItemStatus == IExpandableListItem.Status.COLLAPSED) {
			((XOneContentExpandable)vCollection).collapseGroup(lstItems.indexOf(listItem));
		} else if (listItemStatus == IExpandableListItem.Status.EXPANDED) {
			((XOneContentExpandable)vCollection).expandGroup(lstItems.indexOf(listItem));
		}
	}

	@Override
	public void addChildItem(@NonNull IListItem listItem, int nGroupPosition) {
		final IExpandableListItem expandableListItem;
		expandableListItem = getGroup(nGroupPosition);

		if (expandableListItem != null) {
			expandableListItem.getChilds().add(listItem);
			notifyDataSetChanged();
		}
		else {
			// Adding to a position with no group is reported as an error rather than ignored.
			throw new NullPointerException("Cannot add child item to group " + nGroupPosition + ", group item does not exist");
		}
	}

	@Override
	public int getDataItemsCount() {
		return lstItems.size();
	}

	@Override
	public void updateListItemCachedItemValue(Object nID, String sFieldName, Object value) throws Exception {
		IListItem listItem;
		Iterator<IExpandableListItem> iterator = lstItems.iterator();

		while (iterator.hasNext()) {
			listItem = iterator.next();

			if (listItem instanceof ListItemCachedV3) {
				if (((ListItemCachedV3)listItem).checkId(nID)) {
					((IXoneObject) listItem).SetPropertyValue(sFieldName, value);
					break;
				}
			}
		}
	}

	/**
	 * Position-based insertion and modification are not supported by this adapter and throw on
	 * every call.
	 */
	@Override
	public void addItem(int nPosition, @NonNull IXoneObject dataObject) {
		throw new UnsupportedOperationException("Method add(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + XoneExpandableListAdapter.class.getSimpleName());
	}

	@Override
	public void modifyItem(int nPosition, @NonNull IXoneObject dataObject) {
		throw new UnsupportedOperationException("Method modifyItem(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + XoneExpandableListAdapter.class.getSimpleName());
	}

	@Override
	public void notifyItemInsertedAtPosition(int nPosition) {
		throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on " + XoneExpandableListAdapter.class.getSimpleName());
	}

	@Override
	public void notifyItemChangedAtPosition(int nPosition) {
		throw new UnsupportedOperationException("Method notifyItemChangedAtPosition(int nPosition) not implemented on " + XoneExpandableListAdapter.class.getSimpleName());
	}

	private void DebugLog(CharSequence message) {
		Utils.DebugLog(TAG, message);
	}
}
