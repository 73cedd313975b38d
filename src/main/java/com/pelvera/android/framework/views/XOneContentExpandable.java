/*
 * Shows a data collection as an expandable list: each group is a row of the collection named by
 * the property's "contents" attribute, and each group's children come from a child collection that
 * is loaded when the group is expanded. createView stores the data object, layout and sizes and
 * calls init. init reads field and collection properties (masks, toolbar header, footer,
 * selection, page size), builds an XoneExpandableListAdapter from a cloned view layout and starts
 * a BackgroundContentThread to fill it. Refresh re-reads that state and restarts the load through
 * startProgressThread and stopProgressThread, which share backDataThread and the parent's UI
 * handler to cancel a running load and schedule a new one. Clicks, long presses and the header
 * buttons open edit screens, show an option dialog, delete rows or run script nodes. Loaders
 * report back through handler messages and updateFooterState, which switches the footer between
 * loading, no-data and end-of-records states.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XoneExpandableListAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.LoadExpandableAsyncTask;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utilsv2.MacroUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IExpandableListView;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * The instance is its own listener for every list callback it implements. init registers it as
 * such, and it is passed as the owning container to the adapter and to the background tasks.
 */
@ScriptAllowed
public class XOneContentExpandable extends ExpandableListView implements AdapterView.OnItemClickListener, View.OnClickListener,
        android.widget.AdapterView.OnItemLongClickListener, IExpandableListView, IXoneView, IEditBaseContent, NestedScrollingChild,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener {

    /**
     * Name of the node looked up on a group's row object after that group expands. If the object
     * has no such node, nothing runs.
     */
    private static final String NODE_ONEXPAND = "onexpand";
    /**
     * Name of the node looked up on a group's row object when that group collapses. It is run on
     * the thread pool with this list's handler.
     */
    private static final String NODE_ONCOLLAPSE = "oncollapse";
    /**
     * Handles nested scrolling below Lollipop. From Lollipop on, the framework's own
     * nested-scrolling methods are used instead. The field is final, so every constructor must
     * create it.
     */
    private final NestedScrollingChildHelper childHelper;
    /**
     * Holds the latest page-load task. A new task replaces it on each load. getMoreRecords waits
     * on it, and stopProgressThread cancels it while it is still executing.
     */
    private BackgroundContentThread backDataThread;
    private XoneExpandableListAdapter listAdapter;
    private XoneDataLayout dataLayout;
    private IXoneCSSBaseObject cssItem;
    private Handler handler;
    private Runnable startProgressRunnable;
    /**
     * Footer inflated once in init, and only when "show-footer" is true. It stays null otherwise,
     * so every footer access goes through a null check.
     */
    private LinearLayout vFooter;
    /**
     * Row view last passed to setSelectedView. Value setters and selection getters delegate to it
     * only when it implements ICollectionListView.
     */
    private View vSelected;
    /**
     * Parent content set in createView and in Refresh. It supplies the UI handler and the activity
     * and receives the forwarded container calls, so those calls fail with a NullPointerException
     * before createView runs.
     */
    private IEditBaseContent vParent;
    /**
     * Page size given to each BackgroundContentThread. It comes from the collection's
     * "records-limit" and defaults to 20.
     */
    private int nRecordsLimit;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nParentWidth;
    private int nParentHeight;
    private int nZoomX;
    private int nZoomY;
    /**
     * Written by setLastIndexObjectView. updateFooterState reads a value of 0 as "nothing loaded"
     * and shows the no-data text.
     */
    private int nLastIndexObjectView;
    private boolean bIsListViewRefreshing;
    /**
     * Set through setRecordsEof. When it is true, the idle footer is hidden and shrunk to 5 px.
     */
    private boolean bRecordsEof;
    private boolean bDisableEdit;
    /**
     * Read from "show-selected-item". When false, the list uses no choice mode and clicks reset
     * the adapter's selection to INVALID_POSITION.
     */
    private boolean bShowSelectedItem;
    /**
     * Becomes true only on the last line of init. If init throws, it stays false, and the next
     * full Refresh runs createView again instead of a partial refresh.
     */
    private boolean bIsCreated;
    private String sPropName;
    /**
     * Mask text from the field's "mask" or, when that is empty, the collection's "editmask".
     * Refresh re-parses it into nCollMask, and createHeaderItem uses it to decide whether the
     * new-object button shows.
     */
    private String sMask;
    /**
     * Bit 1 means editable (not disabled) and bit 2 means "allow-view". For example, an enabled
     * field with allow-view=true gives 3, and a disabled one gives 2.
     */
    private int nMaskEdit;
    /**
     * Collection mask for the long-press options: bit 512 is view, 2 is edit and 4 is delete. The
     * default is 255, which offers edit and delete but not view, since 255 & 512 is 0.
     */
    private int nCollMask;
    private boolean bShowNoData;
    private String sNoDataText;
    private boolean bShowLoading;
    private String sLoadingText;
    private String sCellImgbk;
    private IXoneObject dataObject;
    private String sContentsName;
    private String sContentChildName;
    /**
     * Row key captured by onItemLongClick: a String object id or an Integer index. The dialog
     * actions read it, and a confirmed delete clears it.
     */
    private Object longPressId;
    /**
     * Read from the field's "auto-collapse", default true. When true, expanding a group collapses
     * every other expanded group.
     */
    private boolean bAutoCollapse;
    /**
     * 1 when a toolbar header view was added, otherwise 0. It is subtracted from flat list
     * positions to get collection indexes: with a header, flat position 3 is collection row 2.
     */
    private int nCorrectPosition;
    /**
     * Group index to select, or INVALID_POSITION. It is restored after each idle footer update
     * when show-selected-item is on.
     */
    private int nSelectedItem;
    /**
     * Cell layout chosen in init from the cloned group layout and handed to every
     * BackgroundContentThread.
     */
    private XoneDataLayout contentDataLayout;
    /**
     * Macros from the "macros" attribute of the parent's contents node, split on ';'. They are
     * evaluated before every load, and the field is null when there are none.
     */
    private String[] sMacros;

    /**
     * All four constructors only create the nested-scrolling helper. The view is not usable until
     * createView sets vParent and dataLayout, which init reads.
     */
    public XOneContentExpandable(Context context) {
        super(context);
        childHelper = new NestedScrollingChildHelper(this);
    }

    public XOneContentExpandable(Context context, AttributeSet attrs) {
        super(context, attrs);
        childHelper = new NestedScrollingChildHelper(this);
    }

    public XOneContentExpandable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        childHelper = new NestedScrollingChildHelper(this);
    }

    public XOneContentExpandable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        childHelper = new NestedScrollingChildHelper(this);
    }

    /**
     * Copies the data, layout, style and size arguments into fields before calling init, because
     * init reads all of them from the fields. A style that is not an XoneCSSContent is replaced by
     * one built from the data object and the layout's PropData.
     */
    @Override
    public void createView(Context context, IXoneAndroidApp xoneApp, IEditBaseContent baseActivity, IXoneObject dataObject, XoneDataLayout frameLayout,
                           Boolean bSkipData, Boolean bSkipDraw, Boolean bHideView, Boolean bDisabledProperty, IXoneCSSBaseObject styleItem, int parentWidth, int parentHeight, int screenWidth, int screenHeight,
                           int nContentIndex, List<FrameBitmapData> frameBitmaps, int zoomX, int zoomY) throws Exception {
        vParent = baseActivity;
        this.dataObject = dataObject;
        this.dataLayout = frameLayout;
        bDisableEdit = bDisabledProperty;
        if (styleItem instanceof XoneCSSContent) this.cssItem = styleItem;
        else this.cssItem = new XoneCSSContent(dataObject, frameLayout.getPropData());
        nParentWidth = parentWidth;
        nParentHeight = parentHeight;
        nScreenWidth = screenWidth;
        nScreenHeight = screenHeight;
        nZoomX = zoomX;
        nZoomY = zoomY;
        init();
    }

    /**
     * Starts another load of the same collection with the same page size. Unlike
     * startProgressThread, it passes false and no refresh index, and it neither evaluates macros
     * nor shows the loading footer.
     */
    @Override
    public void getMoreRecords() {
        try {
            try {
                // Wait for the previous load to finish
                if (backDataThread != null) backDataThread.get(1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Activity activity = getActivity();
                if (activity instanceof IXoneActivity) ((IXoneActivity) activity).handleError(e);
                else e.printStackTrace();
            }
            backDataThread = new BackgroundContentThread(this, dataObject.Contents(sContentsName),
                    contentDataLayout, listAdapter, false, null, nRecordsLimit);
            // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool is
            // named explicitly to let loads run in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                backDataThread.executeOnExecutor(BackgroundContentThread.THREAD_POOL_EXECUTOR);
            else backDataThread.execute(true);
        } catch (Exception e) {
            XoneBaseActivity xoneActivity = getParentActivity();
            if (xoneActivity != null) xoneActivity.handleError(e);
            else e.printStackTrace();
        }
    }

    /**
     * Handles flat-list clicks. The "selecteditem" node gets the first chance, and if it handled a
     * row, nothing else runs. Otherwise an editable or viewable list opens the edit screen for the
     * row, and any other list only updates the selection and the row-selected field.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        try {
            setSelectedView(getSelectedView());
            // Row views carry their object key in the tag. A null or empty String means the row is
            // addressed by position, any other String is an object id, and anything else is cast
            // to an Integer index.
            Object containerObjectId = view.getTag();
            // Check if has to execute selected item node
            if (executeSelectedItem(dataObject, sContentsName, nCorrectPosition, pos, containerObjectId)) {
                return;
            }
            // Same test as isViewOrEditAllowed: bit 1 or bit 2 of the edit mask.
            if ((nMaskEdit & 1) > 0 || (nMaskEdit & 2) > 0) {
                IXoneCollection collection = XOneContentNormalView.SafeContents(dataObject, sContentsName);
                if (collection == null) return;
                Intent editIntent = XoneBaseActivity.getTargetEditView(collection);
                editIntent.putExtra("contentName", sContentsName);
                // Assumes vParent is an EditContentPager. If it is not, the ClassCastException is
                // caught below and passed to handleError.
                editIntent.putExtra("parentID", ((EditContentPager) vParent).getBaseActivity().getActivityID());
                editIntent.putExtra("saveandquit", true);
                editIntent.putExtra("maskedit", nMaskEdit);
                // Example: with a header (nCorrectPosition 1) and no tag, clicking flat position 4
                // sends index 3.
                if (containerObjectId == null || (containerObjectId instanceof String && TextUtils.isEmpty((String) containerObjectId)))
                    editIntent.putExtra("index", pos - nCorrectPosition);
                else if (containerObjectId instanceof String)
                    editIntent.putExtra("ID", (String) containerObjectId);
                else
                    editIntent.putExtra("index", (Integer) containerObjectId);
                // The edit screen is started for a result with ACTIVITY_EDIT_ITEM, so its answer
                // returns to the activity, not to this view.
                getActivity().startActivityForResult(editIntent, Utils.ACTIVITY_EDIT_ITEM);
            } else {
                checkIfRowSelectedAttribute(pos, containerObjectId);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Handles the header buttons and in-row controls. The new-object button opens EditViewHyper in
     * new-object mode, but only when bit 1 of the edit mask is set. The refresh button reloads
     * with the current masks. Any other IXoneView runs its field's method through executeNode for
     * the row that contains it.
     */
    @Override
    public void onClick(View v) {
        XoneBaseActivity xoneActivity = getActivity();
        int nViewId = v.getId();
        if (nViewId == R.id.contentnewobjectbutton) {
            xoneActivity.updateLastFocusedView();
            if ((nMaskEdit & 1) > 0) {
                xoneActivity.setSelectedView(this);
                xoneActivity.setPropSelected(sPropName);
                Intent editIntent = new Intent(getContext(), EditViewHyper.class);
                editIntent.setAction(Intent.ACTION_MAIN);
                editIntent.putExtra("contentName", sContentsName);
                editIntent.putExtra("parentID", xoneActivity.getActivityID());
                editIntent.putExtra("newobject", true);
                editIntent.putExtra("saveandquit", true);
                xoneActivity.startActivityForResult(editIntent, Utils.ACTIVITY_EDIT_ITEM);
            }
        } else if (nViewId == R.id.contentrefresh) {
            xoneActivity.updateLastFocusedView();
            Refresh(nMaskEdit, sMask);
        } else if (v instanceof IXoneView) {
            Object id = XoneBaseActivity.findViewContainerObjectId(v);
            // The control's tag is cast to String and used as the field name whose "method"
            // attribute executeNode reads.
            if (id != null) executeNode(dataObject, sContentsName, id, (String) v.getTag());
        }
    }

    /**
     * super runs first so normal list scrolling is unaffected. Nested scrolling starts on
     * touch-down only while the last row is not yet visible. For example, with 10 adapter items
     * and position 9 visible, it does not start.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        boolean bRes = super.onTouchEvent(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (getAdapter() != null && getChildCount() >= 0) {
                    if (getLastVisiblePosition() < getAdapter().getCount() - 1)
                        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                }
                break;
            // On release, this list and its property are registered as the activity's selection.
            // This assumes the context is an XoneBaseActivity.
            case MotionEvent.ACTION_UP:
                ((XoneBaseActivity) getActivity()).setSelectedView(this);
                ((XoneBaseActivity) getActivity()).setPropSelected(sPropName);
                if (getAdapter() != null && getChildCount() >= 0 && getLastVisiblePosition() < getAdapter().getCount() - 1)
                    stopNestedScroll();
                break;
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }
        return bRes;
    }

    /**
     * A null or empty tag is replaced by the collection index (position minus nCorrectPosition),
     * and the key is stored for the dialog. Returning true consumes the long press, so the normal
     * item click is not also delivered.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
        try {
            ((XoneBaseActivity) getActivity()).updateLastFocusedView();
            Object containerObjectId = v.getTag();
            if (containerObjectId == null || (containerObjectId instanceof String && TextUtils.isEmpty((String) containerObjectId)))
                containerObjectId = position - nCorrectPosition;
            longPressId = containerObjectId;
            showLongPressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return bIsListViewRefreshing;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T getFooterView() {
        return (T) vFooter;
    }

    @Override
    public boolean getRecordsEof() {
        return bRecordsEof;
    }

    @Override
    public int getLastIndexObjectView() {
        return nLastIndexObjectView;
    }

    @Override
    public void setIsListViewRefreshing(boolean isRefreshing) {
        bIsListViewRefreshing = isRefreshing;
    }

    @Override
    public void setLastIndexObjectView(int firstVisibleItem) {
        nLastIndexObjectView = firstVisibleItem;
    }

    @Override
    public void setRecordsEof(boolean recordsEof) {
        bRecordsEof = recordsEof;
    }

    /**
     * Posts a message to the parent's UI handler instead of touching the adapter directly, so it
     * can be called from loader threads. The bundle carries the property name to say which list
     * the message is for.
     */
    @Override
    public void refreshListAdapter() {
        Message msg = handler.obtainMessage();
        msg.arg1 = Utils.DATALIST_ADAPTER_NOTIFY_CHANGE;
        Bundle b = new Bundle();
        b.putString("prop", sPropName);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Same message pattern as refreshListAdapter, with the new footer state in arg2.
     */
    @Override
    public void refreshFooter(int nValue) {
        Message msg = handler.obtainMessage();
        msg.arg1 = Utils.DATALIST_UPDATE_FOOTER;
        msg.arg2 = nValue;
        Bundle b = new Bundle();
        b.putString("prop", sPropName);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Footer states: 0 is loading, 2 only notifies the adapter, and any other value is idle. It
     * changes views, so it must run on the UI thread.
     */
    @Override
    public void updateFooterState(int newState) {
        switch (newState) {
            case 2: {
                listAdapter.notifyDataSetChanged();
            }
            break;
            // Idle. The list is enabled again after the loading state disabled it.
            default: {
                // Idle
                setEnabled(true);
                try {
                    // No rows loaded. The footer stays visible with its image hidden and shows the
                    // custom no-data text or the default string, or hides the text too when
                    // show-no-data is false.
                    if (getLastIndexObjectView() == 0) {
                        if (getFooterView() != null) {
                            getFooterView().setVisibility(View.VISIBLE);
                            ImageView vImage = getFooterView().findViewById(R.id.footerimg);
                            if (vImage != null) {
                                if (vImage.getAnimation() != null) {
                                    vImage.getAnimation().setDuration(0);
                                    vImage.setAnimation(null);
                                }
                                vImage.setVisibility(View.GONE);
                            }
                            TextView vText = getFooterView().findViewById(R.id.footertxt);
                            if (vText != null) {
                                if (bShowNoData) {
                                    vText.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(sNoDataText))
                                        vText.setText(sNoDataText);
                                    else vText.setText(R.string.nodata);
                                } else vText.setVisibility(View.GONE);
                            }
                        }
                    } else if (getRecordsEof()) {
                        if (getFooterView() != null) {
                            getFooterView().setVisibility(View.GONE);
                            ViewGroup.LayoutParams params = getFooterView().getLayoutParams();
                            if (params != null) {
                                // Shrinks the footer to 5 px rather than removing it, so the
                                // footer view stays attached for later states.
                                params.height = 5;
                                getFooterView().setLayoutParams(params);
                            }
                            ImageView vImage = getFooterView().findViewById(R.id.footerimg);
                            if (vImage != null) {
                                if (vImage.getAnimation() != null) {
                                    vImage.getAnimation().setDuration(0);
                                    vImage.setAnimation(null);
                                }
                            }
                        }
                    } else {
                        // More records remain. The footer is shown again at its natural height.
                        if (getFooterView() != null) {
                            getFooterView().setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams params = getFooterView().getLayoutParams();
                            if (params != null) {
                                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                getFooterView().setLayoutParams(params);
                            }
                        }
                    }
                    listAdapter.notifyDataSetChanged();
                    // Restores the remembered group selection after each load, only when
                    // show-selected-item is on and an index is set.
                    if (nSelectedItem >= 0 && bShowSelectedItem) {
                        setSelection(nSelectedItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            // Loading. The list is disabled during the load, and the footer is restored to full
            // height with the loading image and text when show-loading is true.
            case 0: {
                // Loading in progress
                setEnabled(false);
                if (getFooterView() != null) {
                    getFooterView().setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = getFooterView().getLayoutParams();
                    if (params != null) {
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        getFooterView().setLayoutParams(params);
                    }
                    ImageView vImage = getFooterView().findViewById(R.id.footerimg);
                    if (vImage != null) {
                        if (bShowLoading) {
                            vImage.setVisibility(View.VISIBLE);
                            // Moves the image from 36 px above its place down to it, once a
                            // second, repeating until the idle state clears the animation.
                            TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -36.0f, 0.0f);
                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setDuration(1000);
                            vImage.setAnimation(animation);
                        } else vImage.setVisibility(View.GONE);
                    }
                    TextView vText = getFooterView().findViewById(R.id.footertxt);
                    if (vText != null) {
                        if (bShowLoading) {
                            vText.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(sLoadingText))
                                vText.setText(sLoadingText);
                            else vText.setText(R.string.loading);
                        } else vText.setVisibility(View.GONE);
                    }
                }
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores results without an "ID" extra. Otherwise the result is forwarded to the selected row
     * view and a refresh of the adapter is posted.
     */
    @Override
    public void doResultMapColl(Intent callbackIntent) {
        String sKeyValue = callbackIntent.getStringExtra("ID");
        if (TextUtils.isEmpty(sKeyValue)) return;

        if (vSelected instanceof ICollectionListView) {
            try {
                ((ICollectionListView) vSelected).doResultMapColl(callbackIntent);
                refreshListAdapter();
            } catch (Exception e) {
                ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
            }
        }
    }

    /**
     * The context is cast to whatever Activity type the caller expects. A context of a different
     * type throws ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T getActivity() {
        return (T) getContext();
    }

    @SuppressWarnings("unchecked")
    private <T extends XoneBaseActivity> T getBaseActivity() {
        return (T) getContext();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Activity> T getParentActivity() {
        return (T) getContext();
    }

    @Override
    public void setSelectedView(View view) {
        setSelectedView(view, true);
    }

    /**
     * Records the row view and makes this list and its property the activity's selected view. When
     * bUpdateView is true, the activity first updates its last-focused view.
     */
    @Override
    public void setSelectedView(View view, boolean bUpdateView) {
        vSelected = view;
        XoneBaseActivity xoneActivity = getActivity();
        if (bUpdateView) xoneActivity.updateLastFocusedView();
        xoneActivity.setSelectedView(this);
        xoneActivity.setPropSelected(sPropName);
    }

    /**
     * Acts only when the selected row view is an ICollectionListView, then posts an adapter
     * refresh. The method is synchronized with the other value setters on this instance.
     */
    @Override
    public synchronized void setCurrentViewDataValue(String dataSource, Object[] itemValues, boolean bFocus) {
        if (vSelected instanceof ICollectionListView) {
            ((ICollectionListView) vSelected).setCurrentViewDataValue(dataSource, itemValues, bFocus);
            refreshListAdapter();
        }
    }

    @Override
    public synchronized void setCurrentViewDataValue(Object[] itemValues, boolean bDoFocus) {
        if (vSelected instanceof ICollectionListView) {
            try {
                ((ICollectionListView) vSelected).setCurrentViewDataValue(itemValues, bDoFocus);
                refreshListAdapter();
            } catch (Exception e) {
                ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
            }
        }
    }

    @Override
    public synchronized void setCurrentDateTimeValue(String imgId, String sMapColl, boolean bFocus) {
        if (vSelected instanceof ICollectionListView) {
            try {
                ((ICollectionListView) vSelected).setCurrentDateTimeValue(imgId, sMapColl, bFocus);
                refreshListAdapter();
            } catch (Exception e) {
                ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
            }
        }
    }

    /**
     * Returns null when no ICollectionListView row is selected or when it throws. In the second
     * case the error is first shown through the handler.
     */
    @Override
    public IXoneObject getSelectedObject() {
        if (vSelected instanceof ICollectionListView) {
            try {
                return ((ICollectionListView) vSelected).getSelectedObject();
            } catch (Exception e) {
                ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
            }
        }
        return null;
    }

    @Override
    public String getSelectedProperty() {
        if (vSelected instanceof ICollectionListView) {
            try {
                return ((ICollectionListView) vSelected).getSelectedProperty();
            } catch (Exception e) {
                ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
            }
        }
        return null;
    }

    /**
     * Runs the full createView while the view has never been created. Otherwise it resolves the
     * data object, updates the stored arguments and calls refreshInternal, which leaves the
     * adapter and header in place.
     */
    @Override
    public void Refresh(Context baseContext, IXoneAndroidApp currentApp, IEditBaseContent baseActivity, IXoneObject dataObject,
                        XoneDataLayout frameLayout, Boolean bDisabledProperty, IXoneCSSBaseObject styleItem, int parentWidth,
                        int parentHeight, int screenWidth, int screenHeight, int nContentIndex, List<FrameBitmapData> frameBitmaps,
                        int zoomX, int zoomY) throws Exception {
        if (!bIsCreated) {
            createView(baseContext, currentApp, baseActivity, dataObject, frameLayout, false, false, false,
                    bDisabledProperty, styleItem, parentWidth, parentHeight, screenWidth, screenHeight, nContentIndex,
                    frameBitmaps, zoomX, zoomY);
            return;
        }
        vParent = baseActivity;
        // A ListItemCachedV3 is a cached row. Its String, Integer or Long ID is looked up in the
        // owner collection to get the live object, and any other ID type leaves the cached item as
        // the data object.
        if (dataObject instanceof ListItemCachedV3) {
            Object cachedId = ((ListItemCachedV3) dataObject).getID();
            if (cachedId instanceof String) {
                dataObject = dataObject.getOwnerCollection().get((String) cachedId);
            } else if (cachedId instanceof Integer) {
                dataObject = dataObject.getOwnerCollection().get((int) cachedId);
            } else if (cachedId instanceof Long) {
                dataObject = dataObject.getOwnerCollection().get((long) cachedId);
            }
        }
        this.dataObject = dataObject;
        this.dataLayout = frameLayout;
        bDisableEdit = bDisabledProperty;
        if (styleItem instanceof XoneCSSContent) this.cssItem = styleItem;
        else this.cssItem = new XoneCSSContent(dataObject, frameLayout.getPropData());
        nParentWidth = parentWidth;
        nParentHeight = parentHeight;
        nScreenWidth = screenWidth;
        nScreenHeight = screenHeight;
        nZoomX = zoomX;
        nZoomY = zoomY;
        refreshInternal();
    }

    /**
     * Recomputes the disabled state, padding, size and masks, re-applies the CSS and reloads
     * through Refresh. It then applies visibility and size. Unlike init, it has no fallback for a
     * width or height of 0 or less.
     */
    private void refreshInternal() throws Exception {
        IXoneAndroidApp app = xoneApp.get();
        String sName = dataLayout.getPropData().getPropName();
        boolean bHide = dataLayout.isHidden();
        // The previous disabled flag is OR-ed in, so once disabled the list stays disabled on this
        // path.
        bDisableEdit = bDisableEdit || ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sName);
        ControlsUtils.applyPaddingToView(this, dataObject, sName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        // Width and height fall back to "100%" of the parent when the field gives nothing.
        int nWidth = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(
                dataObject.FieldPropertyValue(sName, "width"), "100%"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        int nHeight = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(
                dataObject.FieldPropertyValue(sName, "height"), "100%"), app.getBaseHeight(), nParentHeight, nScreenHeight);

        // Height is clamped to the parent. Example: a computed 900 with a parent of 600 gives 600.
        if (nHeight > nParentHeight) {
            nHeight = nParentHeight;
        }

        // Example: editable with allow-view=true gives 1|2=3, disabled with allow-view=true gives
        // 2, and disabled without it gives 0.
        int nMask = (!bDisableEdit ? 1 : 0);
        boolean bAllowViews = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sName, "allow-view"), false);
        int nMaskEdit = bAllowViews ? (nMask | 2) : nMask;
        //
        //Apply format
        if (cssItem instanceof XoneCSSContent)
            XoneCSS.applyFormatToContent(app.getAppName(), app.getExecutionPath(), this, (XoneCSSContent) cssItem);

        // An empty "mask" here leaves nCollMask as init resolved it.
        Refresh(nMaskEdit, dataObject.FieldPropertyValue(sName, "mask"));

        if (bHide) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams == null)
                layoutParams = new AbsListView.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));

            layoutParams.width = Utils.getZoom(nWidth, nZoomX);
            layoutParams.height = Utils.getZoom(nHeight, nZoomY);

            setLayoutParams(layoutParams);
        }
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return cssItem;
    }

    @Override
    public String getCellImgBK() {
        return sCellImgbk;
    }

    @Override
    public Handler getUiHandler() {
        return vParent.getUiHandler();
    }

    /**
     * Ignored while the activity is refreshing. For in-row text boxes, gaining focus applies
     * clear-on-edit and marks this list selected, and losing focus writes the text back into the
     * row object. Map-collection text boxes only change style.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (vParent.getXoneActivity().isRefreshing()) {
            return;
        }
        if (view.getId() == R.id.edittext) {
            // For in-row text boxes, the field name is stored on the parent view's tag, not on the
            // EditText itself.
            String name = (String) ((View) view.getParent()).getTag();
            XoneCSSTextBox cssText = null;
            try {
                cssText = new XoneCSSTextBox(dataObject, name, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (hasFocus) {
                try {
                    if (Boolean.parseBoolean(dataObject.FieldPropertyValue(name, "clear-on-edit"))) {
                        EditText edtText = (EditText) view;
                        edtText.setOnFocusChangeListener(null);
                        edtText.setText("");
                        edtText.setOnFocusChangeListener(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                vParent.getXoneActivity().setSelectedView(this);
                vParent.getXoneActivity().setPropSelected(sPropName);
                vParent.getXoneActivity().setScrollSeleted(getScrollX(), getScrollY());
                XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText) view, cssText, true);
            } else {
                EditText edtText = (EditText) view;
                String sValue = edtText.getText().toString();
                XoneCSS.applyFormatFocusToTextBox(getContext(), edtText, cssText, false);
                try {
                    Object containerObjectId = XoneBaseActivity.findViewContainerObjectId(view);
                    // A text box outside any tagged row has no target object, so its value is not
                    // saved.
                    if (containerObjectId == null) return;

                    IXoneObject editObject = getXoneRowObject(containerObjectId);
                    vParent.getXoneActivity().UpdateDataObjecValue(editObject, name, sValue);
                } catch (Exception e) {
                    ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getAppData());
                }
            }
        } else if (view.getId() == R.id.editmapcolltext) {
            String name = (String) view.getTag();
            XoneCSSTextBox cssText = null;
            try {
                cssText = new XoneCSSTextBox(dataObject, name, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (hasFocus) {
                vParent.getXoneActivity().setSelectedView(this);
                vParent.getXoneActivity().setPropSelected(sPropName);
                vParent.getXoneActivity().setScrollSeleted(getScrollX(), getScrollY());
                XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText) view, cssText, true);
            } else {
                EditText edtText = (EditText) view;
                XoneCSS.applyFormatFocusToTextBox(getContext(), edtText, cssText, false);
            }
        }
    }

    /**
     * This and the following container methods forward unchanged to vParent, so they need
     * createView to have run first.
     */
    @Override
    public void refreshContentView(Context baseContext, List<PropData> propDataList, IXoneObject dataObject, int parentWidth,
                                   int parentHeight, HashSet<String> refreshFields, int zoomX, int zoomY) throws Exception {
        vParent.refreshContentView(baseContext, propDataList, dataObject, parentWidth, parentHeight, refreshFields, zoomX, zoomY);
    }

    @Override
    public void refreshContentView(Context baseContext, XoneDataLayout frameLayout, int parentWidth, int parentHeight,
                                   boolean bRefreshAll, HashSet<String> refreshFields, int zoomX, int zoomY) throws Exception {
        vParent.refreshContentView(baseContext, frameLayout, parentWidth, parentHeight, bRefreshAll, refreshFields, zoomX, zoomY);
    }

    @Override
    public int getScreenWidth() {
        return vParent.getScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        return vParent.getScreenHeight();
    }

    @Override
    public void animateProperty(Context baseContext, View frame, IXoneObject dataObject, String sPropName, boolean bHide, int nCurrentVisibility) {
        vParent.animateProperty(baseContext, frame, dataObject, sPropName, bHide, nCurrentVisibility);
    }

    @Override
    public void animateFrame(Context baseContext, View frame, IXoneObject dataObject, String sPropName, boolean bHide, int nCurrentVisibility) {
        vParent.animateFrame(baseContext, frame, dataObject, sPropName, bHide, nCurrentVisibility);
    }

    @Override
    public void cleanAll() throws Exception {
        vParent.cleanAll();
    }

    @Override
    public void cleanWebViews(boolean eventRefresh) throws Exception {
        vParent.cleanWebViews(eventRefresh);
    }

    @Override
    public void cleanWebViews(boolean eventRefresh, boolean forceClean) throws Exception {
        vParent.cleanWebViews(eventRefresh, forceClean);
    }

    @Override
    public WebView getWebView() {
        return vParent.getWebView();
    }

    @Override
    public void goToOriginalUrl() {
        vParent.goToOriginalUrl();
    }

    @Override
    public IXoneActivity getXoneActivity() {
        return vParent.getXoneActivity();
    }

    /**
     * The argument is not used: nested scrolling is always switched on, through the framework on
     * Lollipop and up or the helper below it.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                super.setNestedScrollingEnabled(true);
            } else {
                childHelper.setNestedScrollingEnabled(true);
            }
        } catch (Exception e) {
            Activity activity = getActivity();
            if (activity instanceof IXoneActivity) ((IXoneActivity) activity).handleError(e);
            else e.printStackTrace();
        }
    }

    /**
     * When the last row is already visible, the fling is reported as consumed. Otherwise the
     * superclass decides.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        if (getAdapter() != null && getChildCount() >= 0) {
            if (getLastVisiblePosition() == getAdapter().getCount() - 1) return true;
        }
        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    /**
     * Chooses the framework or the compat helper by API level, matching setNestedScrollingEnabled
     * so both use the same mechanism.
     */
    @Override
    public boolean startNestedScroll(int axis) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return super.startNestedScroll(axis);
        else return childHelper.startNestedScroll(axis);
    }

    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) super.stopNestedScroll();
        else childHelper.stopNestedScroll();
    }

    /**
     * When a group expands, the others may be collapsed first. The expanded group's child
     * collection is then loaded with a cloned layout, and its "onexpand" node runs if present.
     * Errors go to the activity.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onGroupExpand(int groupPosition) {
        try {
            if (bAutoCollapse) {
                // Example: with groups 1 and 3 expanded, expanding group 3 collapses only group 1.
                for (int nGroupPosition = 0; nGroupPosition < listAdapter.getGroupCount(); nGroupPosition++) {
                    if (nGroupPosition != groupPosition && isGroupExpanded(nGroupPosition)) {
                        collapseGroup(nGroupPosition);
                    }
                }
            }
            IXoneCollection currentCollection = dataObject.Contents(sContentsName);
            // A position past the collection's count, for example from an outdated list, loads
            // nothing.
            if (currentCollection.getCount() > groupPosition) {
                IXoneObject currentObject = currentCollection.get(groupPosition);
                if (!TextUtils.isEmpty(sContentChildName)) {
                    IXoneCollection childCollection = currentObject.Contents(sContentChildName);
                    XoneViewLayoutV2 childViewLayout = childCollection.getViewLayout();
                    if (childViewLayout == null) {
                        throw new NullPointerException("View layout data not found for collection " + childCollection.getName());
                    }
                    // The child layout is cloned and its first ordered root entry is used as the
                    // cell layout, so the collection's own layout is not modified. An empty root
                    // layout throws and is reported below.
                    XoneViewLayoutV2 childLayoutClone = childViewLayout.clone(4);
                    XoneDataLayout childDataLayout = childLayoutClone.getRootLayout().get(childLayoutClone.getRootLayout().getOrderedKeys().get(0));
                    LoadExpandableAsyncTask childAsyncTask = new LoadExpandableAsyncTask(this, listAdapter, childDataLayout,
                            groupPosition, childCollection, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        childAsyncTask.executeOnExecutor(LoadExpandableAsyncTask.SERIAL_EXECUTOR);
                    } else {
                        childAsyncTask.execute();
                    }
                    IXmlNode _oNodeEp = currentObject.GetNode(NODE_ONEXPAND);
                    if (_oNodeEp == null) return;
                    ExecuteNodeAsyncTask _executeNodeAsync = new ExecuteNodeAsyncTask(vParent.getXoneActivity(), currentObject, vParent.getUiHandler(), NODE_ONEXPAND);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        _executeNodeAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        _executeNodeAsync.execute();
                    }
                }
            }

        } catch (Exception e) {
            Activity activity = getActivity();
            if (activity instanceof IXoneActivity) ((IXoneActivity) activity).handleError(e);
            else e.printStackTrace();
        }
    }

    /**
     * Stores the clicked group as the adapter's selection. Returning false lets ExpandableListView
     * expand or collapse the group as usual.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        setSelectedView(getSelectedView());
        listAdapter.setSelectedItem(groupPosition);
        return false;
    }

    /**
     * Checks that the group object and its first child content exist, then runs the child
     * collection's "selecteditem" node. The row id is passed as an Integer key, so the child row
     * is looked up by that index. It returns true (consumed) unless an exception occurs.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long
            id) {
        try {
            setSelectedView(getSelectedView());

            IXoneCollection xoneContent = dataObject.Contents(sContentsName);
            if (xoneContent == null) return true;

            IXoneObject currentObject = xoneContent.get(groupPosition);
            if (currentObject == null) return true;

            IXoneCollection childContent = currentObject.Contents(0);
            if (childContent == null) return true;

            if (TextUtils.isEmpty(sContentChildName)) return true;

            executeSelectedItem(currentObject, sContentChildName, 0, childPosition, (int) id);

        } catch (Exception e) {
            Activity activity = getActivity();
            if (activity instanceof IXoneActivity) ((IXoneActivity) activity).handleError(e);
            else e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs the group object's "oncollapse" node on the thread pool with this list's handler. When
     * the object has no such node, the method returns before setSelection(-1).
     */
    @Override
    public void onGroupCollapse(int groupPosition) {
        try {
            IXoneCollection currentCollection = dataObject.Contents(sContentsName);
            if (currentCollection.getCount() > groupPosition) {
                IXoneObject currentObject = currentCollection.get(groupPosition);
                IXmlNode _oNodeEp = currentObject.GetNode(NODE_ONCOLLAPSE);
                if (_oNodeEp == null) return;

                ExecuteNodeAsyncTask backDataThread = new ExecuteNodeAsyncTask((IXoneActivity) getActivity(), currentObject, handler, NODE_ONCOLLAPSE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    backDataThread.execute();
            }
            setSelection(-1);
        } catch (Exception e) {
            Activity activity = getActivity();
            if (activity instanceof IXoneActivity) ((IXoneActivity) activity).handleError(e);
            else e.printStackTrace();
        }
    }

    /**
     * Refreshes the group the adapter currently marks as selected.
     */
    @Override
    public void refreshCurrentItem() throws Exception {
        refreshItem(listAdapter.getSelectedItem());
    }

    /**
     * Reloads a cached group item from the live object with the same key, then notifies the
     * adapter on the UI thread. Non-cached items are skipped, and a missing or unknown key throws.
     */
    @Override
    public void refreshItem(int groupPosition) throws Exception {
        IListItem existingListItem = listAdapter.getItem(groupPosition);
        if (!(existingListItem instanceof ListItemCachedV3)) return;

        ListItemCachedV3 listItemCached = (ListItemCachedV3) existingListItem;
        IXoneObject currentObject;
        Object cachedId = listItemCached.getID();
        // The key's type picks the lookup. For example, an Integer 5 is not a CharSequence or a
        // Long, so it falls to the Number branch and calls get(5).
        if (cachedId instanceof CharSequence) {
            String sId = cachedId.toString();
            if (TextUtils.isEmpty(sId)) {
                throw new NullPointerException("refreshItem(): Error, cannot get object id");
            }
            currentObject = dataObject.Contents(sContentsName).get(sId);
        } else if (cachedId instanceof Long) {
            currentObject = dataObject.Contents(sContentsName).get((Long) cachedId);
        } else if (cachedId instanceof Number) {
            currentObject = dataObject.Contents(sContentsName).get(((Number) cachedId).intValue());
        } else {
            throw new NullPointerException("refreshItem(): Error, cannot get object");
        }

        listItemCached.refreshItemCache(currentObject);
        if (Utils.isUiThread()) {
            listAdapter.notifyDataSetChanged();
        } else {
            Utils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            }, this);
        }

    }

    @Override
    public void handleError(Throwable t) {
        IXoneActivity xoneActivity = getXoneActivity();
        if (xoneActivity != null) xoneActivity.handleError(t);
        else t.printStackTrace();
    }

    /**
     * Each option map holds the display text under "title", which the SimpleAdapter shows, and the
     * action bit under "mask", which doLongPressItemSelectedAction reads.
     */
    private static void createLongPressItem(ArrayList<HashMap<String, Object>> optionList, String title, int value) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("title", title);
        item.put("mask", value);
        optionList.add(item);
    }

    /**
     * Options are added in the order view, edit, delete, each needing view or edit permission and
     * its bit in nCollMask. Example: 516 (512+4) offers view and delete. The result is null when
     * no option applies.
     */
    private ArrayList<HashMap<String, Object>> createLongPressOptionFromMask() {
        ArrayList<HashMap<String, Object>> _oArray = new ArrayList<HashMap<String, Object>>();

        if (isViewOrEditAllowed() && (nCollMask & 512) > 0)
            createLongPressItem(_oArray, getString(R.string.view), 512);

        if (isViewOrEditAllowed() && (nCollMask & 2) > 0)
            createLongPressItem(_oArray, getString(R.string.edit), 2);

        if (isViewOrEditAllowed() && (nCollMask & 4) > 0)
            createLongPressItem(_oArray, getString(R.string.delete), 4);
        if (_oArray.size() > 0)
            return _oArray;
        return null;
    }

    /**
     * View and edit both open the edit screen for the long-pressed row. Delete asks for
     * confirmation first. A missing "mask" does nothing.
     */
    private void doLongPressItemSelectedAction(SimpleAdapter adapter, int position) {
        Integer nItemMask = (Integer) ((Map<String, ?>) adapter.getItem(position)).get("mask");
        if (nItemMask == null) return;

        switch (nItemMask) {
            case 2:
                editItem(longPressId);
                break;

            case 4:
                removeItem();
                break;
            case 512: //open
                editItem(longPressId);
                break;
        }
    }

    /**
     * Opens the edit screen for a String id or an Integer index. It returns at once unless bit 1
     * or 2 of the edit mask is set.
     */
    private void editItem(Object containerObjectId) {
        try {
            if (!isViewOrEditAllowed()) return;
            XoneBaseActivity xoneActivity = getActivity();
            xoneActivity.setSelectedView(this);
            xoneActivity.setPropSelected(sPropName);
            Intent editIntent = XoneBaseActivity.getTargetEditView(dataObject.Contents(sContentsName));
            editIntent.setAction(Intent.ACTION_MAIN);
            editIntent.putExtra("contentName", sContentsName);
            editIntent.putExtra("parentID", vParent.getXoneActivity().getActivityID());
            editIntent.putExtra("saveandquit", true);
            editIntent.putExtra("maskedit", nMaskEdit);
            if (containerObjectId instanceof String)
                editIntent.putExtra("ID", (String) containerObjectId);
            else
                editIntent.putExtra("index", (Integer) containerObjectId);

            xoneActivity.startActivityForResult(editIntent, Utils.ACTIVITY_EDIT_ITEM);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Asks for confirmation. On accept, a String key is deleted with DeleteItem and an index with
     * RemoveItem, the key is cleared and the list reloads. Cancel only closes the dialog.
     */
    private void removeItem() {
        XoneBaseActivity baseActivity = getActivity();
        AlertDialog.Builder b = UiUtils.getNewThemedAlertDialogBuilder(getContext(), xoneApp.get().getAppTheme());
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setTitle(R.string.delete);
        b.setMessage(R.string.deletequestion);
        b.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (longPressId != null) {
                    try {
                        IXoneCollection itemCollection = dataObject.Contents(sContentsName);
                        if (longPressId instanceof String)
                            itemCollection.DeleteItem((String) longPressId);
                        else itemCollection.RemoveItem((int) longPressId);

                        longPressId = null;
                        Refresh(nMaskEdit, sMask);
                    } catch (Exception e) {
                        ErrorsJobs.ErrorMessage(handler, "Error", e, dataObject.getOwnerApp());
                    }
                }
                dialog.dismiss();
            }
        });

        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = b.create();
        dialog.setOwnerActivity(baseActivity);
        dialog.show();
    }

    /**
     * Shows the long-press options as a single-choice list with nothing preselected (-1). A choice
     * runs its action and closes the dialog, and cancelling does nothing.
     */
    private void showLongPressDialog() {
        AlertDialog.Builder b = UiUtils.getNewThemedAlertDialogBuilder(getContext(), xoneApp.get().getAppTheme());
        b.setTitle(R.string.selectoption);
        SimpleAdapter adapter = new SimpleAdapter(getContext(), createLongPressOptionFromMask(), R.layout.simple_list_item_1, new String[]{"title"}, new int[]{android.R.id.text1});

        DialogInterface.OnClickListener listItemListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The adapter is read back from the dialog's list view, so the row index maps
                    // to the same option maps built above.
                    doLongPressItemSelectedAction((SimpleAdapter) ((AlertDialog) dialog).getListView().getAdapter(), which);
                    dialog.dismiss();
                } catch (Exception e) {
                    handleError(e);
                }
            }
        };

        b.setSingleChoiceItems(adapter, -1, listItemListener);
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        AlertDialog dialog = b.create();
        dialog.setOwnerActivity(getActivity());
        dialog.show();
    }

    /**
     * True when either low bit is set. Examples: 2 gives true, 0 gives false.
     */
    public boolean isViewOrEditAllowed() {
        return ((((nMaskEdit & 1) > 0) || ((nMaskEdit & 2) > 0)));
    }

    public String getString(int nResId) {
        Resources res = getResources();
        return res.getString(nResId);
    }

    /**
     * A String key is looked up as an id, and anything else is cast to an Integer index. Errors
     * are reported and give null.
     */
    private IXoneObject getXoneRowObject(Object containerObjectId) {
        try {
            IXoneCollection collection = dataObject.Contents(sContentsName);
            if (collection == null) return null;

            if (containerObjectId instanceof String) {
                return collection.get((String) containerObjectId);
            } else {
                return collection.get((Integer) containerObjectId);
            }

        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    /**
     * Finds the row, then reads the "method" attribute of the clicked field. "executenode(name)"
     * runs that collection node on a new thread for the row. "fireevent(name)" runs the event on
     * the parent object on the serial executor. Other methods are ignored.
     */
    private void executeNode(IXoneObject objectCollection, String collectionName, Object rowId, String fieldName) {
        IXoneObject rowObject;
        try {
            IXoneCollection collection = objectCollection.Contents(collectionName);
            if (collection == null) return;
            if (rowId instanceof String) rowObject = collection.get((String) rowId);
            else rowObject = collection.get((int) rowId);
            if (rowObject == null) return;
        } catch (Exception e) {
            handleError(e);
            return;
        }
        try {
            if (StringUtils.IsEmptyString(fieldName)) return;
            String sMethod = null;
            try {
                sMethod = rowObject.FieldPropertyValue(fieldName, "method");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (StringUtils.IsEmptyString(sMethod)) return;
            sMethod = sMethod.trim();
            // The prefix match ignores case. Example: "ExecuteNode(calc)" has '(' at index 11 and
            // ')' at 16, so the node name is "calc".
            if (sMethod.toLowerCase(Locale.US).startsWith("executenode")) {
                int nIndex1 = sMethod.indexOf("(");
                int nIndex2 = sMethod.lastIndexOf(")");
                // "executenode" is 11 characters, so '(' must come after index 10 and before the
                // last ')'. Otherwise nothing runs.
                if (nIndex1 <= 10 || nIndex1 >= nIndex2) return;
                String sNodeString = sMethod.substring(nIndex1 + 1, nIndex2);
                if (StringUtils.IsEmptyString(sNodeString)) return;
                if (XoneContentBase.getItemNode(dataObject, sContentsName, sNodeString) == null) return;
                Thread thread = EditViewExecuteNode.getThread(getBaseActivity(), rowObject, handler,
                        sNodeString, 0, false, null, null);
                thread.start();

            } else if (sMethod.toLowerCase(Locale.US).startsWith("fireevent")) {
                int nIndex1 = sMethod.indexOf("(");
                int nIndex2 = sMethod.lastIndexOf(")");
                // "fireevent" is 9 characters, so '(' must be at index 9 or later.
                if (nIndex1 < 9 || nIndex1 >= nIndex2) return;
                String sEventName = sMethod.substring(nIndex1 + 1, nIndex2);
                if (StringUtils.IsEmptyString(sEventName)) return;
                ExecuteNodeAsyncTask backDataThread = new ExecuteNodeAsyncTask(vParent.getXoneActivity(), objectCollection, vParent.getUiHandler(), sEventName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                else
                    backDataThread.execute();
            }
        } catch (Exception e) {
            // Showing the error needs the owner app, which can itself fail, so that failure goes
            // to handleError.
            try {
                ErrorsJobs.ErrorMessage(handler, "", e, objectCollection.getOwnerApp());
            } catch (Exception e1) {
                handleError(e1);
            }
        }
    }

    /**
     * Builds the view once: appearance and listeners, size, masks, collection options, header and
     * footer, child content name, adapter, and the first load. bIsCreated becomes true only if
     * every step succeeds.
     */
    private void init() throws Exception {
        bIsCreated = false;
        // No dividers are drawn, but a 4 dp gap is kept between rows. The group indicator is
        // removed, so expansion is not marked by an arrow.
        setBackgroundColor(Color.TRANSPARENT);
        setDivider(null);
        setDividerHeight((int) Utils.toPixels(getContext(), 4));
        setSelector(R.drawable.listselectortemplate);
        setTextFilterEnabled(false);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setOnGroupExpandListener(this);
        setOnChildClickListener(this);
        setOnGroupClickListener(this);
        setOnGroupCollapseListener(this);
        setCacheColorHint(Color.TRANSPARENT);
        setGroupIndicator(null);
        setNestedScrollingEnabled(true);

        int nHeight, nWidth;

        IXoneAndroidApp app = xoneApp.get();
        // Same cached-row resolution as in Refresh, so properties are read from the live object.
        if (dataObject instanceof ListItemCachedV3) {
            Object cachedId = ((ListItemCachedV3) dataObject).getID();
            if (cachedId instanceof String) {
                dataObject = dataObject.getOwnerCollection().get((String) cachedId);
            } else if (cachedId instanceof Integer) {
                dataObject = dataObject.getOwnerCollection().get((int) cachedId);
            } else if (cachedId instanceof Long) {
                dataObject = dataObject.getOwnerCollection().get((long) cachedId);
            }
        }
        String sName = dataLayout.getPropData().getPropName();
        boolean bHide = dataLayout.isHidden();
        bDisableEdit = bDisableEdit || ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sName);
        ControlsUtils.applyPaddingToView(this, dataObject, sName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        nWidth = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sName, "width"),
                "100%"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sName, "height"),
                "100%"), app.getBaseHeight(), nParentHeight, nScreenHeight);

        if (nHeight > nParentHeight) {
            nHeight = nParentHeight;
        }

        // A width of 0 or less falls back to the full screen width. Screen width is used as the
        // parent size here too.
        if (nWidth <= 0) {
            nWidth = Utils.getDimensionFromString(getContext(), "100%", app.getBaseWidth(), nScreenWidth, nScreenWidth);
        }

        // A height of 0 or less falls back by "lines" (default 10): 10 or more gives the full
        // screen height and fewer gives half. Example: lines=4 gives 50%.
        if (nHeight <= 0) {
            int nLines = Utils.getIntegerValue(dataObject.FieldPropertyValue(sName, "lines"), 10);
            nHeight = Utils.getDimensionFromString(getContext(), ((nLines >= 10) ? "100%" : "50%"), app.getBaseHeight(), nScreenHeight, nScreenHeight);
        }

        int nMask = (!bDisableEdit ? 1 : 0);
        boolean bAllowViews = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sName, "allow-view"), false);
        int nMaskEdit = bAllowViews ? (nMask | 2) : nMask;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null)
            layoutParams = new AbsListView.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
        else {
            layoutParams.width = Utils.getZoom(nWidth, nZoomX);
            layoutParams.height = Utils.getZoom(nHeight, nZoomY);
        }
        setLayoutParams(layoutParams);
        // The property name becomes the view's tag.
        setTag(sName);

        // The handler must be set before the header, the load and any refresh message, since all
        // of them post through it.
        handler = vParent.getUiHandler();
        sPropName = sName;
        sContentsName = getContentName(dataObject, sPropName);
        sMacros = createMacrosArray(dataObject, sPropName);

        // The local nMaskEdit shadows the field until here. createHeaderItem below reads the
        // field, so this assignment has to come first.
        this.nMaskEdit = nMaskEdit;
        sMask = dataObject.FieldPropertyValue(sPropName, "mask");

        // Footer texts and flags come from the owner collection of the data object. The cell
        // background comes from the listed contents collection.
        bShowNoData = StringUtils.ParseBoolValue(dataObject.getOwnerCollection().CollPropertyValue("show-no-data"), true);
        sNoDataText = dataObject.getOwnerCollection().CollPropertyValue("no-data-text");
        bShowLoading = StringUtils.ParseBoolValue(dataObject.getOwnerCollection().CollPropertyValue("show-loading"), true);
        sLoadingText = dataObject.getOwnerCollection().CollPropertyValue("loading-text");
        sCellImgbk = dataObject.Contents(sContentsName).CollPropertyValue("cell-imgbk");
        bAutoCollapse = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "auto-collapse"), true);

        IXoneCollection collection = dataObject.Contents(sContentsName);
        // The field's "mask" wins, then the collection's "editmask", then 255. Example: mask "6"
        // gives edit (2) and delete (4). A non-numeric editmask leaves nCollMask as it was, while
        // a non-numeric field mask gives 255.
        if (TextUtils.isEmpty(sMask)) {
            String editMask = collection.CollPropertyValue("editmask");
            try {
                if (StringUtils.IsEmptyString(editMask)) nCollMask = 255;
                else {
                    sMask = editMask;
                    nCollMask = Integer.valueOf(editMask);
                }
            } catch (NumberFormatException ex) {
                // nothing to do
            }
        } else {
            try {
                nCollMask = Integer.valueOf(sMask);
            } catch (NumberFormatException ex) {
                nCollMask = 255;
            }
        }
        //
        if (StringUtils.ParseBoolValue(collection.CollPropertyValue("start-from-bottom"), false)) {
            setStackFromBottom(true);
            setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
        //
        bShowSelectedItem = StringUtils.ParseBoolValue(collection.CollPropertyValue("show-selected-item"), false);
        if (!bShowSelectedItem) {
            setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        }
        // The start index is used only when the contents collection has a "selecteditem" node and
        // show-selected-item is on. Otherwise nothing is preselected.
        int nSelectedItemIndex = NumberUtils.SafeToInt(collection.CollPropertyValue("selected-item-start-index"), 0);
        if (XoneContentBase.getSelectedItemNode(dataObject, sContentsName) != null && bShowSelectedItem) {
            nSelectedItem = nSelectedItemIndex;
        } else {
            nSelectedItem = INVALID_POSITION;
        }
        //
        nRecordsLimit = Utils.getIntegerValue(collection.CollPropertyValue("records-limit"), 20);
        //
        View headerView = createHeaderItem(dataObject.Contents(sContentsName));
        if (headerView != null) {
            addHeaderView(headerView);
            nCorrectPosition = 1;
        } else {
            nCorrectPosition = 0;
        }

        boolean bShowFooter = StringUtils.ParseBoolValue(collection.CollPropertyValue("show-footer"), true);
        if (bShowFooter) {
            // The inner call is the private inflater. false marks the footer as not selectable.
            addFooterView(addFooterView(), null, false);
        }
        //
        IXmlNodeList childContents = collection.GetNodeList("contents");
        int nChildCount = childContents.count();
        if (nChildCount > 0) {
            sContentChildName = childContents.get(0).getAttrValue("name");
            for (int i = 0; i < nChildCount; i++) {
                if (TextUtils.equals("expanview", childContents.get(i).getAttrValue("viewmode")))
                    sContentChildName = childContents.get(i).getAttrValue("name");
            }
        }

        IXoneApp xoneAppData = xoneApp.getAppData();
        if (xoneAppData == null) {
            throw new NullPointerException("appData is not loaded yet");
        }

        if (TextUtils.isEmpty(sContentChildName)) {
            throw new IllegalArgumentException("No child content found for expandable content " + sPropName);
        }
        // Child collection looked up by name in the app data and handed to the adapter.
        // onGroupExpand reads each group's own child collection from the row object.
        IXoneCollection childCollection = xoneAppData.GetCollection(sContentChildName);
        //Prepare body layout for expandable content
        XoneViewLayoutV2 currentViewData = collection.getViewLayout();
        if (currentViewData == null) {
            throw new NullPointerException("View layout data not found for collection " + collection.getName());
        }
        //Clone original layout for child content
        XoneViewLayoutV2 groupLayoutClone = currentViewData.clone(4);
        XoneDataLayout groupDataLayout = groupLayoutClone.getRootLayout().get(groupLayoutClone.getRootLayout().getOrderedKeys().get(0));
        XoneDataLayout cellFrameLayout = XoneViewLayoutV2.findFirstFrameLayout(groupDataLayout);
        XoneDataLayout cellLayoutData = cellFrameLayout.isContainer() ? cellFrameLayout : groupDataLayout;
        contentDataLayout = cellLayoutData;

        listAdapter = new XoneExpandableListAdapter(collection, cellLayoutData, this,
                childCollection, StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sName, "edit-inrow"), false), nSelectedItem, nParentWidth,
                nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        setAdapter(listAdapter);

        //
        if (cssItem instanceof XoneCSSContent) {
            XoneCSS.applyFormatToContent(app.getAppName(), app.getExecutionPath(), this, (XoneCSSContent) cssItem);
        }
        //
        boolean bAutoFill = StringUtils.ParseBoolValue(collection.CollPropertyValue("autocreatefill"), true);
        if (bAutoFill) {
            startProgressThread(null, false);
        } else {
            if (getFooterView() != null) getFooterView().setVisibility(View.GONE);
            Log.d("XoneUI", "autocreatefill=false");
        }

        try {
            // The colour is parsed with Color.parseColor. An unparseable value is printed and the
            // selector from above stays.
            String sCellSelectedBGcolor = dataObject.Contents(sContentsName).CollPropertyValue("cell-selected-bgcolor");
            if (!TextUtils.isEmpty(sCellSelectedBGcolor)) {
                setSelector(new ColorDrawable(Color.parseColor(sCellSelectedBGcolor)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bHide) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        bIsCreated = true;
    }


    /**
     * Inflates the footer layout and keeps it in vFooter so updateFooterState can find its image
     * and text.
     */
    private LinearLayout addFooterView() {
        vFooter = (LinearLayout) View.inflate(getContext(), R.layout.mainfooter, null);
        vFooter.setClickable(false);
        vFooter.setFocusableInTouchMode(false);
        return vFooter;
    }

    /**
     * bCheckStarted is true only for the delayed retry, which skips the running-load check.
     * Otherwise stopProgressThread returns false when it had to cancel a load and has already
     * scheduled the retry, so nothing starts now. Only a full reload, one with no refresh index,
     * shows the loading footer.
     */
    private void startProgressThread(final String sRefreshIndex, boolean bCheckStarted) {
        if (bCheckStarted || stopProgressThread(sRefreshIndex)) {
            try {
                MacroUtils.EvaluateMacros(dataObject, dataObject.Contents(sContentsName), sMacros);
                if (TextUtils.isEmpty(sRefreshIndex)) updateFooterState(0);
                backDataThread = new BackgroundContentThread(this, dataObject.Contents(sContentsName), contentDataLayout,
                        listAdapter, true, sRefreshIndex, nRecordsLimit);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    backDataThread.executeOnExecutor(BackgroundContentThread.THREAD_POOL_EXECUTOR);
                else backDataThread.execute(true);
            } catch (Exception e) {
                Activity activity = getActivity();
                if (activity instanceof IXoneActivity) ((IXoneActivity) activity).handleError(e);
                else e.printStackTrace();
            }
        }
    }

    /**
     * If a load is running, it is cancelled without interrupting, any pending retry is dropped,
     * and a new retry is posted 50 ms later; the method returns false. If no load is running, the
     * pending retry is cleared and it returns true. Example: two quick Refresh calls make the
     * second cancel the first and start again after 50 ms.
     */
    public boolean stopProgressThread(final String sRefreshIndex) {
        if (backDataThread != null) {
            if (backDataThread.isExecuting()) {
                backDataThread.cancel(false);
                if (startProgressRunnable != null) {
                    try {
                        handler.removeCallbacks(startProgressRunnable);
                    } catch (Exception e) {
                    }
                    try {
                        // The 100 ms pause blocks the calling thread, and happens only when an
                        // earlier retry was pending.
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                startProgressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startProgressThread(sRefreshIndex, true);
                    }
                };
                handler.postDelayed(startProgressRunnable, 50);
                return false;
            } else {
                if (startProgressRunnable != null)
                    try {
                        handler.removeCallbacks(startProgressRunnable, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                startProgressRunnable = null;
            }
        }
        return true;
    }

    /**
     * Stores the new edit mask and re-parses a non-empty mask, keeping nCollMask if it is not
     * numeric. It then restyles the header, applies a one-time selection from the collection's
     * "selecteditem" variable and restarts the load with its "refreshindex" variable.
     */
    @SuppressWarnings("unchecked")
    public void Refresh(int nMaskEdit, String sMask) {
        try {
            this.nMaskEdit = nMaskEdit;
            if (!TextUtils.isEmpty(sMask)) {
                try {
                    nCollMask = Integer.valueOf(sMask);
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            }
            if (dataObject != null) {
                IXoneCollection collection = dataObject.Contents(sContentsName);
                // Called for its effect on the header's look and buttons. The returned view is not
                // added to the list again.
                this.createHeaderItem(collection);
                try {
                    Object selectedItemValue = collection.getVariables("selecteditem");
                    if (selectedItemValue != null) {
                        if (selectedItemValue instanceof String) {
                            try {
                                nSelectedItem = Integer.valueOf((String) selectedItemValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            nSelectedItem = NumberUtils.SafeToInt(selectedItemValue);
                        }

                        // The variable is cleared once read, so the selection it asked for is
                        // applied only once.
                        collection.setVariables("selecteditem", null);
                        listAdapter.setSelectedItem(nSelectedItem);
                    }
                } catch (Exception e) {
                    Activity activity = getActivity();
                    if (activity instanceof IXoneActivity) ((IXoneActivity) activity).handleError(e);
                    else e.printStackTrace();
                }
                String sRefreshIndex = StringUtils.SafeToString(collection.getVariables("refreshindex"));
                startProgressThread(sRefreshIndex, false);
            }

        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Styles the toolbar header as a top-to-bottom gradient with a rounded border. The view must
     * be a LinearLayout for the alignment cast.
     */
    private void applyFormatToHeader(IXoneCollection collection, View view) {
        if (view == null) {
            return;
        }
        try {
            Vector<Integer> bgColor = new Vector();
            String bgColorStr = collection.CollPropertyValue("toolbar-bgcolor");
            String foreColorStr = collection.CollPropertyValue("toolbar-forecolor");
            String alignStr = XoneCSS.getStringValueFromMultiplesValues(collection.CollPropertyValue("toolbar-align"), "left");
            int nBorderWidth = Utils.getIntegerValue(collection.CollPropertyValue("toolbar-border-width"), 2);
            String[] sBgColor;
            // Without "toolbar-bgcolor", compatibility mode uses white and otherwise the company
            // colour list, which is comma-separated like the property.
            if (TextUtils.isEmpty(bgColorStr)) {
                if (xoneApp.get().getCompatibilityMode()) {
                    sBgColor = new String[]{"#FFFFFF"};
                } else {
                    sBgColor = xoneApp.get().getStringCompanyColor().split(",");
                }
            } else {
                sBgColor = bgColorStr.split(",");
            }

            int nForeColor = xoneApp.get().getCompanyColor();
            if (!TextUtils.isEmpty(foreColorStr)) {
                nForeColor = Color.parseColor(foreColorStr);
            }
            // On the first colour that fails to parse, white is appended and the colours parsed so
            // far are kept.
            try {
                for (String str : sBgColor) {
                    bgColor.add(Color.parseColor(str));
                }
            } catch (Exception e) {
                bgColor.add(Color.WHITE);
            }

            if (bgColor.size() == 0) bgColor.add(Color.WHITE);
            // A gradient needs at least two colours, so a single one is paired with the company
            // extra colour or with itself. Example: "#FF0000" with no extra colour gives a flat
            // red.
            if (bgColor.size() == 1) {
                if (TextUtils.isEmpty(xoneApp.get().getCompanyExtraColor())) {
                    bgColor.add(bgColor.get(0));
                } else {
                    bgColor.add(Color.parseColor(xoneApp.get().getCompanyExtraColor()));
                }
            }
            int[] colors = new int[bgColor.size()];

            for (int i = 0; i < bgColor.size(); i++) colors[i] = bgColor.get(i);

            if (TextUtils.equals(alignStr, "center")) {
                ((LinearLayout) view).setGravity(Gravity.CENTER);
            } else if (TextUtils.equals(alignStr, "right")) {
                ((LinearLayout) view).setGravity(Gravity.END);
            } else {
                ((LinearLayout) view).setGravity(Gravity.START);
            }
            //Create new shape gradient
            GradientDrawable gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // All corners get a 4 px radius. The border width (default 2) is used for both the
            // stroke and the padding.
            gdDefault.setCornerRadii(new float[]{4, 4, 4, 4, 4, 4, 4, 4});
            gdDefault.setCornerRadius(4.0f);
            gdDefault.setShape(GradientDrawable.RECTANGLE);
            gdDefault.setStroke(nBorderWidth, nForeColor);

            view.setBackgroundDrawable(gdDefault);
            view.setPadding(nBorderWidth, nBorderWidth, nBorderWidth, nBorderWidth);
        } catch (Exception e) {
            XoneBaseActivity xoneActivity = getActivity();
            if (xoneActivity != null) xoneActivity.handleError(e);
            else e.printStackTrace();
        }
    }

    /**
     * Returns null when "show-toolbar" is false (default true) or on error, so no header is added
     * and nCorrectPosition stays 0. It reuses a header already in the view tree, otherwise
     * inflates one, and sets up the refresh and new-object buttons.
     */
    private View createHeaderItem(IXoneCollection collection) {
        try {
            boolean bShowToolbar = StringUtils.ParseBoolValue(collection.CollPropertyValue("show-toolbar"), true);
            if (!bShowToolbar) return null;

            View vHeader = findViewById(R.id.contentheader);

            if (vHeader == null) vHeader = View.inflate(getContext(), R.layout.contentnewobject, null);
            //
            applyFormatToHeader(collection, vHeader);
            //
            ImageButton imgRefresh = (ImageButton) vHeader.findViewById(R.id.contentrefresh);

            if (imgRefresh != null) {
                imgRefresh.setOnClickListener(this);
                boolean bShowIconNew = StringUtils.ParseBoolValue(collection.CollPropertyValue("show-toolbar-icon-refresh"), true);
                if (!bShowIconNew)
                    imgRefresh.setVisibility(View.GONE);
                else
                    imgRefresh.setVisibility(View.VISIBLE);
            }
            //
            ImageButton imgb = (ImageButton) vHeader.findViewById(R.id.contentnewobjectbutton);

            // The new-object button needs bit 1 of the edit mask. With no mask text,
            // "show-toolbar-icon-new" decides, otherwise Utils.checkBit on the mask text with 1.
            if (imgb != null) {
                imgb.setOnClickListener(this);
                boolean bFlag = ((nMaskEdit & 1) > 0);
                if (bFlag) {
                    String sLocalMask = sMask;
                    if (StringUtils.IsEmptyString(sLocalMask)) {
                        boolean bShowIconNew = StringUtils.ParseBoolValue(collection.CollPropertyValue("show-toolbar-icon-new"), true);
                        if (!bShowIconNew)
                            imgb.setVisibility(View.GONE);
                        else
                            imgb.setVisibility(View.VISIBLE);
                    } else {
                        if (Utils.checkBit(sLocalMask, 1)) {
                            imgb.setVisibility(View.VISIBLE);
                        } else {
                            imgb.setVisibility(View.GONE);
                        }
                    }
                } else {
                    imgb.setVisibility(View.GONE);
                }
            }

            return vHeader;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false without side effects when the collection has no "selecteditem" node or the row
     * is not found, so the caller can continue. Once a row is found, it returns true even if
     * running the node fails.
     */
    private boolean executeSelectedItem(IXoneObject object, String collectionName, int nIndex, int nPosition, Object containerObjectId) {
        try {
            IXmlNode selectedItemNode = XoneContentBase.getSelectedItemNode(object, collectionName);
            if (selectedItemNode == null) return false;
            IXoneCollection collection = object.Contents(collectionName);
            if (collection == null) return false;
            IXoneObject rowObject;
            if (containerObjectId == null || (containerObjectId instanceof String && TextUtils.isEmpty((String) containerObjectId)))
                rowObject = collection.get(nPosition - nIndex);
            else if (containerObjectId instanceof String) rowObject = collection.get((String) containerObjectId);
            else rowObject = collection.get((int) containerObjectId);
            //
            if (rowObject != null) {
                try {
                    // Marks the selected row in the adapter only when show-selected-item is on.
                    // nIndex is the header offset for the flat list and 0 for child rows.
                    if (bShowSelectedItem) listAdapter.setSelectedItem(nPosition - nIndex);
                    else listAdapter.setSelectedItem(INVALID_POSITION);
                    Thread thread = EditViewExecuteNode.getThread(getBaseActivity(), rowObject, handler, "selecteditem",
                            0, false, null, null);
                    thread.start();
                    // The "refresh-owner" fields are parsed into a set. A refresh of the owning
                    // activity is requested only when the element taken from it is not numeric.
                    String refreshFields = selectedItemNode.getAttrValue("refresh-owner");
                    HashSet<String> _oIds = Utils.getRefreshFields(refreshFields, false);
                    if (_oIds != null && _oIds.size() > 0) {
                        String _sValue = _oIds.iterator().next();
                        try {
                            Integer.parseInt(_sValue);
                        } catch (NumberFormatException e) {
                            getBaseActivity().Refresh(true, _oIds);
                        }
                    }
                } catch (Exception e) {
                    ErrorsJobs.ErrorMessage(handler, "", e, object.getOwnerApp());
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Updates the adapter selection and then gives the clicked row's "row-selected" field
     * radio-button behaviour. Example: with 3 rows and row 1 clicked, rows 0 and 2 get 0 and row 1
     * gets 1.
     */
    private void checkIfRowSelectedAttribute(int position, Object containerObjectId) {
        try {
            if (bShowSelectedItem) {
                nSelectedItem = position - nCorrectPosition;
                listAdapter.setSelectedItem(nSelectedItem);
                //
            } else listAdapter.setSelectedItem(INVALID_POSITION);
            //
            IXoneCollection collection = dataObject.Contents(sContentsName);
            if (collection == null) {
                return;
            }
            //
            IXoneObject clickedItem = null;
            if (containerObjectId == null || (containerObjectId instanceof String && TextUtils.isEmpty((String) containerObjectId)))
                clickedItem = collection.get(position - nCorrectPosition);
            else if (containerObjectId instanceof String) clickedItem = collection.get((String) containerObjectId);
            else clickedItem = collection.get((int) containerObjectId);
            if (clickedItem == null) return;
            IXmlNode fieldNode = collection.getProperties().SelectSingleNode("prop", "row-selected", true);
            if (fieldNode != null) {
                String sField = fieldNode.getAttrValue("name");
                String sValue = collection.FieldPropertyValue(sField, "row-selected");
                if (StringUtils.ParseBoolValue(sValue, false)) {
                    for (int i = 0; i < collection.getCount(); i++) {
                        // Other rows are told apart by index, while the clicked row itself may
                        // have been found by its id tag.
                        if (i != position - nCorrectPosition) {
                            IXoneObject o = collection.get(i);
                            o.put(sField, 0L);
                        }
                    }
                    clickedItem.put(sField, 1L);

                }

            }

            // Posted through the handler, so the change appears after this click handler returns.
            refreshListAdapter();

        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Does nothing when the group or child index is outside the adapter. Otherwise it reloads the
     * cached child from the live object and rebinds the visible view with that child's tag. A view
     * that is not a ContentFramePage is left for the list to rebind later.
     */
    private void doRefreshItemInternal(int nGroupPosition, int nChildPosition) {
        try {
            if (listAdapter.getGroupCount() <= nGroupPosition ||
                    listAdapter.getChildrenCount(nGroupPosition) <= nChildPosition) {
                return;
            }

            IXoneObject dataGroupObject = dataObject.Contents(sContentsName).get(nGroupPosition);

            if (dataGroupObject == null) return;

            // This local dataObject shadows the field and holds the child row.
            IXoneObject dataObject = dataGroupObject.Contents(sContentChildName).get(nChildPosition);
            if (dataObject == null) return;

            IListItem cachedChildItem = (IListItem) listAdapter.getChild(nGroupPosition, nChildPosition);
            if (cachedChildItem instanceof ListItemCachedV3) {
                ListItemCachedV3 cachedItem = ((ListItemCachedV3) cachedChildItem);
                cachedItem.refreshItemCache(dataObject);
                //
                String sViewTag = listAdapter.getChildTag(nGroupPosition, cachedChildItem);
                View vView = Utils.getFirstChildByTag(this, sViewTag);
                if (vView instanceof ContentFramePage) {
                    // Example: with 4 children, child 3 is the last one.
                    boolean bIsLastChild = nChildPosition == listAdapter.getChildrenCount(nGroupPosition) - 1;
                    listAdapter.getChildView(nGroupPosition, nChildPosition, bIsLastChild, vView, this);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            handleError(e);
        }
    }

    /**
     * Interface method that does nothing on this list.
     */
    @Override
    public void cleanAll(boolean bWeb, boolean bForce) {

    }

    @Override
    public void createView(Handler uiHandler, String sPropName, XoneDataLayout frameLayout, IXoneObject dataObject, int parentWidth,
                           int parentHeight, int nContentIndex, boolean bDisabled, int zoomX, int zoomY) {

    }

    /**
     * Returns null when either argument is null, otherwise the field's "contents" attribute.
     */
    public static String getContentName(IXoneObject dataObject, String propName) throws Exception {
        return ((dataObject == null || propName == null) ? null : dataObject.FieldPropertyValue(propName, "contents"));
    }

    /**
     * Reads the "macros" attribute of the parent collection's contents node named by the field.
     * Example: "a;b" gives ["a","b"]. It gives null when the attribute is empty or on error.
     */
    private String[] createMacrosArray(IXoneObject dataObject, String sPropName) {
        if (dataObject == null || sPropName == null)
            return null;
        try {
            String sContents = dataObject.FieldPropertyValue(sPropName, "contents");
            String sMacros = dataObject.getOwnerCollection().NodePropertyValue("contents", sContents, "macros");
            if (TextUtils.isEmpty(sMacros)) return null;
            return sMacros.split(";");
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    /**
     * Script entry point that takes exactly a group and a child position. Non-numeric values turn
     * into -1 and are ignored like negative ones. Off the UI thread, the refresh is posted to the
     * view instead.
     */
    @ScriptAllowed
    public void refreshChildView(Object... params){
        Utils.CheckNullParameters("refreshChildView", params);
        Utils.CheckIncorrectParamCount("refreshChildView", params, 2);

        int nGroupPosition = NumberUtils.SafeToInt(params[0], -1);
        int nChildPosition = NumberUtils.SafeToInt(params[1], -1);

        if(nGroupPosition < 0 || nChildPosition < 0){
            return;
        }

        if((Utils.isUiThread())){
            doRefreshItemInternal(nGroupPosition, nChildPosition);
        }else{
            post(new RefreshItemRunnable(this, nGroupPosition, nChildPosition));
        }
    }

    /**
     * Holds the list weakly, so a queued refresh neither keeps a discarded list in memory nor
     * touches it once collected.
     */
    private static class RefreshItemRunnable implements Runnable{
        private final WeakReference<XOneContentExpandable> weakReferenceContentNormal;
        private final int nGroupPosition;
        private final int nChildPosition;

        public RefreshItemRunnable(XOneContentExpandable contentNormal, int nGroupPosition, int nChildPosition){
            weakReferenceContentNormal = new WeakReference<>(contentNormal);
            this.nGroupPosition = nGroupPosition;
            this.nChildPosition = nChildPosition;
        }

        @Nullable
        private XOneContentExpandable getContent(){
            return weakReferenceContentNormal.get();
        }

        @Override
        public void run() {
            XOneContentExpandable contentNormal = getContent();
            if(contentNormal == null){
                return;
            }
            try {
                contentNormal.doRefreshItemInternal(nGroupPosition, nChildPosition);
            } catch (Exception e) {
                contentNormal.handleError(e);
            }
        }
    }

    /**
     * Interface method that does nothing here.
     */
    @Override
    public void addViewToContentList(View view) {

    }

    /**
     * No property data is kept by this list, so these getters return null.
     */
    @Override
    public List<PropData> getListPropData() {
        return null;
    }

    @Override
    public CopyOnWriteArrayList<List<PropData>> getChildsPropData() {
        return null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Reports 0 instead of a measured size for both dimensions.
     */
    @Override
    public int getXOneWidth() {
        return 0;
    }

    @Override
    public int getXOneHeight() {
        return 0;
    }

    /**
     * These interface methods do nothing here; filtering and video players return null.
     */
    @Override
    public void setExternalEnabled(boolean enabled) {

    }

    @Override
    public void showFrameInFullScreen(Context baseContext, View frame, String sFrameName) {

    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return null;
    }
}
