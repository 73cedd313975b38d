/*
 * Shows one layout group of a data object as a fixed frame and acts as the listener for the
 * controls inside it. `createView` must be called first, because it stores the handler, group id,
 * data object, layout and sizes that every other method reads. The background comes from the
 * group's "imgbk" or "bgcolor" property. `refreshContentView` refreshes either the named child
 * properties (found by view tag) or the whole frame. The click, long-click, focus, check and touch
 * callbacks pick a branch by the child's view id and pass work to the hosting activity: they
 * record the selected view and property, write values to the data object, and start
 * script-callback or field-update tasks. `onTouch` saves the last ACTION_DOWN event so later click
 * events can pass it to scripts.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.UpdateFieldAsyncTask;
import com.pelvera.android.framework.features.SoundManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.properties.PropData;
import com.pelvera.ui.errors.ErrorsJobs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.StringUtils;

/**
 * Besides acting as the content container, the class takes callbacks from its child controls:
 * `onClick`, `onLongClick`, `onFocusChange`, `onCheckedChanged` and `onTouch` pick their branch
 * from the child's view id. The page-change callbacks are implemented empty.
 */
@SuppressWarnings("UnusedDeclaration")
public class EditFixedGroup extends EditFramePage implements IEditBaseContent, ViewPager.OnPageChangeListener {

    /**
     * UI handler given to `createView`. It is returned by `getUiHandler` and used to report
     * value-write errors in `onFocusChange` and `onCheckedChanged`.
     */
    private Handler handler;
    /**
     * Group id used to read the "imgbk" and "bgcolor" group properties from the data object's
     * owner collection. It is also returned by `getGroupId`.
     */
    private String sGroup;
    /**
     * Record whose fields every handler reads and writes. It is set only in `createView`, so any
     * callback that arrives earlier dereferences null.
     */
    private IXoneObject dataObject;
    /**
     * Zoom values passed unchanged to `initEditFrame`.
     */
    private int nZoomX;
    private int nZoomY;
    /**
     * Available parent width and height from `createView`, passed to `initEditFrame` as the
     * frame's maximum size.
     */
    private int nMaxParentWidth;
    private int nMaxParentHeight;

    /**
     * Most recent ACTION_DOWN seen by `onTouch`. It is handed to `EventOnClick` in `onClick` and
     * `onLongClick`, and stays null until the first touch.
     */
    private MotionEvent lastDownEvent;
    /**
     * Root layout of this group. `refreshByProps` searches it for property layouts and skips a
     * match that is this layout itself.
     */
    private XoneDataLayout dataLayout;

    /**
     * Each constructor only forwards to the parent. The view has no data until `createView` stores
     * its state.
     */
    public EditFixedGroup(@NonNull Context context) {
        super(context);
    }

    public EditFixedGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditFixedGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditFixedGroup(@NonNull Context context, @Nullable AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Casts the context to the activity type. A null context gives null, which the event handlers
     * check for; any other non-activity context throws `ClassCastException`.
     */
    private XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) getContext();
    }

    @Override
    public void addViewToContentList(View view) {
        //Not used
    }

    @Override
    public void cleanAll() {
        //Not used
    }

    @Override
    public void cleanAll(boolean bAll, boolean bKeyboard) {
        //Not used
    }

    /**
     * Stores every argument in a field before building, because both `createEditFramePage` and
     * `refreshBackground` read those fields. The frame is built first and the background applied
     * afterwards. `nPage` and `bIgnoreHidden` are not used here.
     */
    @Override
    public void createView(Handler handler, String sGroup, XoneDataLayout dataLayout,
                           IXoneObject dataObject, int nPage, int nWidth, int nHeight,
                           boolean bIgnoreHidden, int nZoomX, int nZoomY) throws Exception {
        this.handler = handler;
        this.sGroup = sGroup;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.nMaxParentWidth = nWidth;
        this.nMaxParentHeight = nHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        createEditFramePage();
        refreshBackground();
    }

    /**
     * Initialises the frame with this view as its container, the layout's own hidden flag and a
     * scale of 1. Only then does it call `createView()` to build the children.
     */
    private void createEditFramePage() throws Exception {
        initEditFrame(
                dataLayout, this, dataObject,
                dataLayout.isHidden(),
                nMaxParentWidth, nMaxParentHeight,
                getScreenWidth(), getScreenHeight(), 1,
                nZoomX, nZoomY);
        createView();
    }

    /**
     * The image takes precedence. The colour is tried only when no image was applied, whether
     * because "imgbk" is empty, its lookup threw, or the file gave no drawable. If neither
     * property yields anything, the current background is left unchanged.
     */
    private void refreshBackground() {
        boolean result = refreshBackgroundImage();

        if (!result) {
            refreshBackgroundColor();
        }
    }

    /**
     * Resolves the "imgbk" value against the app name and execution path, then loads it as a
     * drawable. Returns true only when a drawable was actually set. A lookup exception is logged
     * and treated as "no image".
     */
    private boolean refreshBackgroundImage() {
        IXoneCollection collection = dataObject.getOwnerCollection();
        String image;
        try {
            image = collection.GroupPropertyValue(sGroup, "imgbk");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        if (TextUtils.isEmpty(image)) {
            return false;
        }

        IXoneAndroidApp app = getApp();
        String externalPath = Utils.getResourcesPath(
                app.getAppName(), app.getExecutionPath(),
                image);

        Drawable drawable = app.loadExternalResFile(externalPath, 0);
        if (drawable != null) {
            setBackground(drawable);

            return true;
        }

        return false;
    }

    /**
     * A lookup exception or an empty "bgcolor" value returns without touching the background.
     */
    private void refreshBackgroundColor() {
        IXoneCollection collection = dataObject.getOwnerCollection();
        String result;

        try {
            result = collection.GroupPropertyValue(sGroup, "bgcolor");
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        if (TextUtils.isEmpty(result)) {
            return;
        }
        // Read as the other views read colours: the first of a comma-separated list, and
        // transparent for text the colour parser cannot parse.
        setBackgroundColor(StringUtils.SafeToColor(result, Color.TRANSPARENT));
    }

    /**
     * Refreshes only the child views for the given property names. The set is changed in place:
     * every name whose view was found is removed, so the caller is left with the names that had no
     * matching view. For a container layout the tag searched is "##FRAME##" plus the property
     * name; otherwise it is the bare name. Example: {"NAME", "FRM1"}, where FRM1 is a container,
     * searches tags "NAME" and "##FRAME##FRM1".
     */
    private void refreshByProps(@NonNull HashSet<String> props,
                                boolean bRefreshFull, int nControlOnlyId, int nScrollSelected)
            throws Exception {
        if (props == null) {
            return;
        }

        if (props.size() <= 0) {
            return;
        }

        List<String> olProcessed = new ArrayList<String>();
        for (String s : props) {
            if (TextUtils.isEmpty(s)) {
                continue;
            }

            XoneDataLayout xoneDataLayout =
                    XoneViewLayoutV2.findLayout(dataLayout, s);
            if (xoneDataLayout == null) {
                continue;
            }

            // The group's own layout is skipped, so a name that resolves to this group never
            // refreshes it from here.
            if (dataLayout.equals(xoneDataLayout)) {
                continue;
            }

            StringBuilder sb = xoneDataLayout.isContainer() ?
                    new StringBuilder("##FRAME##") :
                    new StringBuilder();
            String sPropName = xoneDataLayout.getPropData().getPropName();
            sb.append(sPropName);

            View v = findViewWithTag(sb.toString());
            if (v == null) {
                continue;
            }

            // The name is recorded before the type checks. A tagged view that is neither an
            // `EditFramePage` nor an `IXoneView` is therefore removed from the set without being
            // refreshed.
            olProcessed.add(sPropName);

            if (v instanceof EditFramePage) {
                EditFramePage editFramePage = (EditFramePage) v;
                // `bRefreshFull` (the `bForm` argument of `refreshContentView`) decides between
                // rebuilding the whole child frame and refreshing only property `s` inside it.
                if (bRefreshFull) {
                    editFramePage.refreshView(1, null, nControlOnlyId, nScrollSelected);
                } else {
                    editFramePage.refreshThisView(s, nControlOnlyId, nScrollSelected);
                }
            } else if (v instanceof IXoneView) {
                // The size passed to `Refresh` comes from the nearest frame or group ancestor. An
                // `EditFramePage` reports its real size, an `EditGroupView` its current laid-out
                // size. Otherwise the direct parent's size is used, and that parent must be a
                // `ViewGroup`.
                View viewGroup = findPropertyParent(v);
                int nWidth;
                int nHeight;

                if (viewGroup instanceof EditFramePage) {
                    nWidth = ((EditFramePage) viewGroup).getRealWidth();
                    nHeight = ((EditFramePage) viewGroup).getRealHeight();
                } else if (viewGroup instanceof EditGroupView) {
                    nWidth = viewGroup.getWidth();
                    nHeight = viewGroup.getHeight();
                } else {
                    nWidth = ((ViewGroup) v.getParent()).getWidth();
                    nHeight = ((ViewGroup) v.getParent()).getHeight();
                }

                IXoneView xoneView = (IXoneView) v;
                // The control is refreshed in place, with this group as its container and a scale
                // of 1.
                xoneView.Refresh(
                        getContext(), getApp(),
                        this,
                        dataObject,
                        xoneDataLayout,
                        false, null,
                        nWidth, nHeight,
                        getScreenWidth(), getScreenHeight(),
                        1,
                        null,
                        nControlOnlyId,
                        nScrollSelected);
            }
        }

        //Remove processed properties
        if (props != null) {
            props.removeAll(olProcessed);
        }
    }

    /**
     * Walks up from `v` itself and returns the first view that is an `EditFramePage`, an
     * `EditGroupView`, or the root of its hierarchy. Null input gives null. The result is an
     * unchecked cast to the caller's type, so a mismatch fails at the call site.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findPropertyParent(View v) {
        if (v == null) {
            return null;
        }

        if (v == v.getRootView()) {
            return (T) v;
        }

        if (v instanceof EditFramePage) {
            return (T) v;
        }
        if (v instanceof EditGroupView) {
            return (T) v;
        }

        return findPropertyParent((View) v.getParent());
    }

    /**
     * A non-empty property set refreshes only those properties, with `bForm` choosing full frame
     * refreshes. An empty or null set refreshes the whole view at scale 1. The background is
     * reapplied in both cases. `context`, `xoneDataLayout`, `nWidth` and `nHeight` are not used.
     */
    @Override
    public void refreshContentView(Context context, XoneDataLayout xoneDataLayout, int nWidth,
                                   int nHeight, boolean bForm, HashSet<String> olProps,
                                   int nControlOnlyId, int nScrollSelected)
            throws Exception {
        if (olProps != null && olProps.size() > 0) {
            refreshByProps(olProps, bForm, nControlOnlyId, nScrollSelected);
        } else {
            refreshView(1, null,
                    nControlOnlyId, nScrollSelected);
        }

        //Refresh background image/color
        refreshBackground();
    }

    /**
     * The list-based variant is not supported by this container; every call throws.
     */
    @Override
    public void refreshContentView(Context context, List<PropData> dataList, IXoneObject dataObject,
                                   int nWidth, int nHeight,
                                   HashSet<String> olFrame, int nControlOnlyId, int nScrollSelected) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPageSelected(int position) {
        //Not used
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //Not used
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //Not used
    }

    /**
     * No web view is hosted here, so this and `getWebViewVideoPlayers` return null.
     */
    @Override
    public WebView getWebView() {
        return null;
    }

    public String getGroupId() {
        return sGroup;
    }

    @Override
    public void goToOriginalUrl() {

    }

    /**
     * Dispatches on the clicked view's id to four branches: script button, combo button,
     * linked-field delete, undo and picker. Nothing happens when there is no activity or it is
     * destroyed. Any exception from a branch goes to the activity's `handleError`.
     */
    @Override
    public void onClick(View v) {
        XoneBaseActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }

        if (activity.isDestroyedCompat()) {
            return;
        }

        try {
            //XOneButton
            if (v.getId() == R.id.editviewbutton) {
                XOneButton btn = (XOneButton) v;
                String sProp = (String) btn.getTag();

                loseFocus(btn);

                // The button stays unclickable while its work is pending, which blocks double
                // taps. Every branch that starts no task sets it clickable again. The branches
                // that start a task leave that to the task.
                btn.setClickable(false);
                // When `updateLastFocusedView` reports false, the click is dropped and only
                // clickability is restored.
                if (activity.updateLastFocusedView()) {
                    if (!StringUtils.IsEmptyString(sProp)) {

                        if (activity.getSelectedView() != null) {
                            // The soft-input attribute for this property is applied to the
                            // previously selected view before the selection moves to the button.
                            EditContentPager.applySoftInputAttribute(activity.getSelectedView(), dataObject, sProp);
                        }

                        activity.setPropSelected(sProp);
                        activity.setSelectedView(btn);
                        activity.setScrollSeleted(getScrollX(), getScrollY());

                        // The button's sound plays before either the script callback or the method
                        // runs.
                        java.io.File strSound = btn.getSound();
                        SoundManager.playSoundSimple(strSound);

                        // An "onclick" script callback takes precedence: when one exists, the
                        // "method" attribute is never read. The script receives a single parameter
                        // "e" wrapping the data object, property and last down event.
                        EventHolderList eventHolderList = dataObject.getEventCallback("onclick", sProp);
                        if (eventHolderList != null) {
                            List<CXoneNameValuePair> params = new ArrayList<CXoneNameValuePair>();
                            EventOnClick eventOnClick = new EventOnClick(
                                    dataObject.getOwnerApp(),
                                    dataObject,
                                    sProp,
                                    lastDownEvent);
                            params.add(new CXoneNameValuePair("e", eventOnClick));
                            EventCallbackAsyncTask task = new EventCallbackAsyncTask(
                                    activity,
                                    dataObject,
                                    activity.getHandler(),
                                    eventHolderList,
                                    params.toArray(),
                                    btn,
                                    null);
                            // On HONEYCOMB and later the task is queued on the serial executor, so
                            // script callbacks run one after another.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            } else {
                                task.execute();
                            }
                            return;
                        }

                        // Only an "executenode(...)" method starts work. Example:
                        // "executenode(save)" trims to itself; '(' is at index 11 and ')' at 16,
                        // so sParams is "save". The check nStart > 10 requires the parenthesis to
                        // come after the 11-letter keyword. "executenode()" yields empty
                        // parameters and falls through to re-enabling the button.
                        String sMethod = dataObject.FieldPropertyValue(sProp, "method");
                        if (!StringUtils.IsEmptyString(sMethod)) {
                            String sCommand = sMethod.trim();

                            if (sCommand.toLowerCase(Locale.US).startsWith("executenode")) {
                                // The result code is set as soon as the command starts with
                                // "executenode", even when malformed parameters mean no task is
                                // started.
                                activity.setResultCode(10);

                                int nStart = sCommand.indexOf("(");
                                int nFinish = sCommand.lastIndexOf(")");

                                if (nStart > 10 && nStart < nFinish) {
                                    String sParams = sCommand.substring(nStart + 1, nFinish);
                                    if (!StringUtils.IsEmptyString(sParams)) {
                                        ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(
                                                activity,
                                                dataObject,
                                                activity.getHandler(),
                                                sParams,
                                                btn);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                        } else {
                                            task.execute();
                                        }
                                        return;
                                    }
                                }
                            }
                            btn.setClickable(true);
                        } else {
                            btn.setClickable(true);
                        }
                    } else {
                        btn.setClickable(true);
                    }
                } else {
                    btn.setClickable(true);
                }
            } else if (v.getId() == R.id.editcombobutton) {
                // Two-step flow: `update()` first writes the text of the currently selected edit
                // field to the selected property. Then `onSuccessfulUpdate()` selects the combo's
                // text view and shows dialog 2002. If the selected view is not an edit field,
                // nothing is written, but the later step is still up to the task.
                UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {

                    @Override
                    public void update() throws Exception {
                        if (getBaseActivity().getSelectedView() == null) {
                            return;
                        }

                        if (getBaseActivity().getSelectedView() == null) {
                            return;
                        }

                        if (getBaseActivity().getSelectedView().getId() != R.id.edittext) {
                            return;
                        }

                        String tmp = ((EditText) getBaseActivity().getSelectedView()).getText().toString();
                        getBaseActivity().UpdateSyncDataObjecValueV3(
                                getBaseActivity().getDataObject(),
                                getBaseActivity().getPropSelected(),
                                new Object[]{tmp},
                                false,
                                false);
                    }

                    @Override
                    public void onSuccessfulUpdate() {
                        // Looks up the combo's text view from the button. Without it, no selection
                        // change or dialog happens. The property name comes from the tag of the
                        // button's parent container.
                        View view = Utils.getViewFirstID(v, R.id.editcombotext);
                        if (view == null) {
                            return;
                        }

                        View viewContainer = (View) v.getParent();
                        String sTag = (String) viewContainer.getTag();

                        getBaseActivity().setPropSelected(sTag);
                        getBaseActivity().setSelectedView(view);
                        getBaseActivity().setScrollSeleted(getScrollX(), getScrollY());

                        getBaseActivity().showDialog(2002);
                        loseFocus(EditFixedGroup.this);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Update failures are reported through the activity handler with the
                        // application data, not through `handleError`.
                        ErrorsJobs.ErrorMessage(
                                getBaseActivity().getHandler(),
                                "",
                                e, xoneApp.getAppData());
                    }
                };

                UpdateFieldAsyncTask updateFieldAsyncTask = new UpdateFieldAsyncTask(
                    callback);
                updateFieldAsyncTask.run();
            } else if (v.getId() == R.id.editmapcolldelete) {
                if (!getBaseActivity().updateLastFocusedView()) {
                    return;
                }

                EditText editText = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);

                if (editText == null) {
                    return;
                }

                ViewGroup viewContainer = (ViewGroup) v.getParent();
                String sTag = (String) viewContainer.getTag();

                getBaseActivity().setPropSelected(sTag);
                getBaseActivity().setSelectedView(editText);
                getBaseActivity().setScrollSeleted(getScrollX(), getScrollY());

                String linkedField = dataObject.FieldPropertyValue(sTag, "linkedfield");
                String linkedTo = dataObject.FieldPropertyValue(sTag, "linkedto");

                if (StringUtils.IsEmptyString(linkedField) || StringUtils.IsEmptyString(linkedTo)) {
                    return;
                }

                String mapCol = dataObject.FieldPropertyValue(linkedTo, "mapcol");
                String mapFld = dataObject.FieldPropertyValue(linkedTo, "mapfld");

                if (StringUtils.IsEmptyString(mapCol) || StringUtils.IsEmptyString(mapFld)) {
                    return;
                }

                // A missing type is treated as "T". Only a type starting with "N" is cleared to
                // the number 0; every other type gets an empty string. Example: type "NC" is
                // written 0, type "T" is written "".
                String type = dataObject.FieldPropertyValue(linkedTo, "type");
                if (TextUtils.isEmpty(type)) {
                    type = "T";
                }

                //Finally perform the clean
                if (type.startsWith("N")) {
                    getBaseActivity().UpdateDataObjectValue(
                            dataObject,
                            linkedTo,
                            new Object[]{0},
                            true);
                } else {
                    getBaseActivity().UpdateDataObjectValue(
                            dataObject,
                            linkedTo,
                            new String[]{""},
                            true);
                }
            } else if (v.getId() == R.id.editmapcollundo) {
                if (!getBaseActivity().updateLastFocusedView()) {
                    return;
                }

                EditText editText = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);

                if (editText == null) {
                    return;
                }

                ViewGroup viewContainer = (ViewGroup) v.getParent();
                String sTag = (String) viewContainer.getTag();

                getBaseActivity().setPropSelected(sTag);
                getBaseActivity().setSelectedView(editText);
                getBaseActivity().setScrollSeleted(getScrollX(), getScrollY());

                String linkedField = dataObject.FieldPropertyValue(sTag, "linkedfield");
                String linkedTo = dataObject.FieldPropertyValue(sTag, "linkedto");

                if (StringUtils.IsEmptyString(linkedField) || StringUtils.IsEmptyString(linkedTo)) {
                    return;
                }

                String mapCol = dataObject.FieldPropertyValue(linkedTo, "mapcol");
                String mapFld = dataObject.FieldPropertyValue(linkedTo, "mapfld");

                if (StringUtils.IsEmptyString(mapCol) || StringUtils.IsEmptyString(mapFld)) {
                    return;
                }

                //Restore the previous value
                Object oItem;
                // The previous value is used when the object holds one. Otherwise the current
                // value is written back unchanged.
                if (dataObject.getOldItem(linkedTo) != null) {
                    oItem = dataObject.getOldItem(linkedTo);
                } else {
                    oItem = dataObject.get(linkedTo);
                }

                getBaseActivity().UpdateDataObjectValue(
                        dataObject,
                        linkedTo,
                        new Object[]{oItem},
                        true);
            } else if (v.getId() == R.id.editmapcollbutton) {

                // Commits the pending edit field value as in the combo branch. On success, it
                // opens the list activity for the target's "mapcol" collection, with filters built
                // from the text typed in the linked field.
                UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {

                    @Override
                    public void update() throws Exception {
                        XoneBaseActivity activity = getBaseActivity();
                        View view = activity.getSelectedView();

                        if (view == null) {
                            return;
                        }

                        if (view.getId() != R.id.edittext) {
                            return;
                        }

                        String tmp = ((EditText) view).getText().toString();
                        activity.UpdateSyncDataObjecValueV3(
                                activity.getDataObject(),
                                activity.getPropSelected(),
                                new Object[] {tmp},
                                false,
                                false);
                    }

                    @Override
                    public void onSuccessfulUpdate() throws Exception {
                        TextView editText = (TextView) Utils.getViewFirstID(v, R.id.editmapcolltext);

                        if (editText == null) {
                            return;
                        }

                        ViewGroup viewContainer = (ViewGroup) v.getParent();
                        String sTag = (String) viewContainer.getTag();

                        getBaseActivity().setPropSelected(sTag);
                        getBaseActivity().setSelectedView(editText);
                        getBaseActivity().setScrollSeleted(getScrollX(), getScrollY());

                        String linkedFields = dataObject.FieldPropertyValue(sTag, "linkedfield");
                        String linkedTo = dataObject.FieldPropertyValue(sTag, "linkedto");

                        // Unlike the delete and undo branches, missing attributes here throw
                        // `IllegalArgumentException`, which reaches the user through `onError`.
                        if (TextUtils.isEmpty(linkedFields)) {
                            throw new IllegalArgumentException(String.format(
                                    "Empty linkedfield attribute for property %s",
                                    sTag));
                        }

                        if (TextUtils.isEmpty(linkedTo)) {
                            throw new IllegalArgumentException(String.format(
                                    "Empty linkedto attribute for property %s",
                                    sTag));
                        }

                        String collName = dataObject.FieldPropertyValue(linkedTo, "mapcol");
                        String mapFld = dataObject.FieldPropertyValue(linkedTo, "mapfld");
                        String sFilter = dataObject.FieldPropertyValue(linkedTo, "filter", false);

                        if (TextUtils.isEmpty(collName)) {
                            throw new IllegalArgumentException(String.format(
                                    "Empty mapcol attribute for property %s",
                                    linkedTo));
                        }

                        if (TextUtils.isEmpty(mapFld)) {
                            throw new IllegalArgumentException(String.format(
                                    "Empty mapfld attribute for property %s",
                                    linkedTo));
                        }

                        // Without application data the picker is not opened and no error is
                        // raised.
                        IXoneApp mApp = getAppData();
                        if (mApp == null) {
                            return;
                        }

                        IXoneCollection collection = mApp.GetCollection(collName);
                        if (collection == null) {
                            throw new IllegalArgumentException(String.format(
                                    "Collection %s doesn't exist",
                                    collName));
                        }

                        // "filter" is passed through `PrepareSqlString` once here and again after
                        // value substitution below. "linkfilter" is prepared only after
                        // substitution.
                        String linkfilter = dataObject.FieldPropertyValue(linkedTo, "linkfilter", false);
                        if (!StringUtils.IsEmptyString(sFilter)) {
                            sFilter = dataObject.PrepareSqlString(sFilter);
                        }

                        // "nomenmask" falls back to "mask". A value that is not an integer is
                        // logged and left out of the intent. Example: "3" is sent as the Integer
                        // extra "mask".
                        String nomenMask = collection.CollPropertyValue("nomenmask");

                        if (TextUtils.isEmpty(nomenMask)) {
                            nomenMask = collection.CollPropertyValue("mask");
                        }

                        Intent intent = XoneBaseActivity.getTargetMainListCollection(collection);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.putExtra("collname", collName);
                        intent.putExtra("isMapCollListExtended", true);
                        if (!TextUtils.isEmpty(nomenMask)) {
                            try {
                                Integer mask = Integer.valueOf(nomenMask);
                                intent.putExtra("mask", mask);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // The text currently shown in the linked field drives both filters through
                        // `applyFilterValues`. A null result adds no extra.
                        CharSequence value = Utils.getValueFromView(editText);

                        String applyFilter = applyFilterValues(sFilter, sTag, value, linkedFields);
                        String applyLinkFilter = applyFilterValues(linkfilter, sTag, value, linkedFields);

                        if (!TextUtils.isEmpty(applyFilter)) {
                            intent.putExtra(
                                    "filter",
                                    dataObject.PrepareSqlString(applyFilter));
                        }
                        if (!TextUtils.isEmpty(applyLinkFilter)) {
                            intent.putExtra(
                                    "linkfilter",
                                    dataObject.PrepareSqlString(applyLinkFilter));
                        }

                        // The result comes back to the activity under the `ACTIVITY_MAPCOLL`
                        // request code. Focus is cleared only after the launch.
                        intent.putExtra("mapfld", mapFld);
                        getBaseActivity().startActivityForResult(intent, Utils.ACTIVITY_MAPCOLL);
                        loseFocus(EditFixedGroup.this);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Errors go to the activity's `handleError` when the context supports it;
                        // otherwise they are only logged.
                        Context context = getContext();
                        if (context instanceof IXoneActivity) {
                            ((IXoneActivity) context).handleError(e);
                        } else {
                            e.printStackTrace();
                        }
                    }
                };

                UpdateFieldAsyncTask updateFieldAsyncTask = new UpdateFieldAsyncTask(
                        callback);
                updateFieldAsyncTask.run();
            }
        } catch(Exception ex) {
            activity.handleError(ex);
        }
    }

    /**
     * Consumes the long press only for a script button whose property has an "onlongpress"
     * callback; the script gets "e" just as for a click. In every other case it returns false, so
     * default long-click handling continues. No activity-state checks are made here.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean result = false;

        if (v.getId() == R.id.editviewbutton) {
            String sProp = (String) v.getTag();

            IXoneActivity activity = getXoneActivity();

            EventHolderList eventHolderList = dataObject.getEventCallback("onlongpress", sProp);
            if (eventHolderList != null) {
                List<CXoneNameValuePair> params = new ArrayList<CXoneNameValuePair>();
                EventOnClick eventOnClick = new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp, lastDownEvent);
                params.add(new CXoneNameValuePair("e", eventOnClick));
                EventCallbackAsyncTask task = new EventCallbackAsyncTask(
                        activity,
                        dataObject,
                        activity.getHandler(),
                        eventHolderList,
                        params.toArray(),
                        (Button) v,
                        null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    task.execute();
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Focus changes are ignored while the activity is missing, destroyed or refreshing, so focus
     * moves caused by a refresh never write values back.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        XoneBaseActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }

        if (activity.isDestroyedCompat()) {
            return;
        }

        if (activity.isRefreshing()) {
            return;
        }

        try {
            if (v.getId() == R.id.edittext) {
                String sProp = (String) v.getTag();

                XoneCSSTextBox css;
                try {
                    // If the style cannot be built, it falls back to null and formatting proceeds
                    // without it. The map text branch below lets the same failure go to
                    // `handleError` instead.
                    css = new XoneCSSTextBox(dataObject, sProp, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    css = null;
                }

                if (hasFocus) {
                    // `Boolean.parseBoolean` is true only for "true" in any letter case; an empty
                    // or absent value leaves the text as it is.
                    if (Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp,"clear-on-edit"))){
                            EditText ev = (EditText)v;
                            //Remove listener to avoid loops
                            ev.setOnFocusChangeListener(null);
                            ev.setText("");
                            ev.setOnFocusChangeListener(this);
                    }
                    activity.setSelectedView(v);
                    activity.setPropSelected(sProp);
                    activity.setScrollSeleted(getScrollX(), getScrollY());

                    //Do the format
                    XoneCSS.applyFormatFocusToTextBox(
                            activity,
                            (EditText) v, css, true);
                } else {
                    // The text is captured before the unfocused format is applied, so whatever
                    // that formatting does to the display does not reach the stored value.
                    String text = ((EditText) v).getText().toString();

                    //Do the format
                    XoneCSS.applyFormatFocusToTextBox(
                            activity,
                            (EditText) v, css, false);

                    try {
                        // A failed write is reported through the handler rather than thrown, so
                        // the "onfocuschanged" event below still fires.
                        activity.UpdateDataObjecValue(dataObject, sProp, text);
                    } catch (Exception e) {
                        ErrorsJobs.ErrorMessage(
                                handler,
                                "",
                                e, getAppData()
                        );
                    }
                }

                // The callback fires on both gaining and losing focus, with the flag telling
                // which. No button is passed to the task.
                EventHolderList eventHolderList = dataObject.getEventCallback("onfocuschanged", sProp);
                if (eventHolderList != null) {
                    List<CXoneNameValuePair> params = new ArrayList<CXoneNameValuePair>();
                    EventOnFocusChanged eventOnFocusChanged = new EventOnFocusChanged(
                            dataObject.getOwnerApp(),
                            dataObject,
                            sProp,
                            hasFocus);
                    params.add(new CXoneNameValuePair("e", eventOnFocusChanged));
                    EventCallbackAsyncTask task = new EventCallbackAsyncTask(
                            activity,
                            dataObject,
                            activity.getHandler(),
                            eventHolderList,
                            params.toArray(),
                            null,
                            null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                }
            } else if (v.getId() == R.id.editmapcolltext) {
                String sProp = (String) v.getTag();

                XoneCSSTextBox css = new XoneCSSTextBox(dataObject, sProp, 1);
                if (hasFocus) {
                    activity.setSelectedView(v);
                    activity.setPropSelected(sProp);
                    activity.setScrollSeleted(getScrollX(), getScrollY());

                    //Do the format
                    XoneCSS.applyFormatFocusToTextBox(
                            activity,
                            (EditText) v, css, true);
                } else {
                    XoneCSS.applyFormatFocusToTextBox(
                            activity,
                            (EditText) v, css, false);
                }
            }
        } catch(Exception e) {
            activity.handleError(e);
        }
    }

    /**
     * Writes the new checked state to the property named by the parent's tag. Changes made while
     * the activity refreshes or runs a script are ignored, so they are not written back. The
     * control is disabled during the update, and the `finally` block re-enables it on every path,
     * including when `updateLastFocusedView` refuses.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        XoneBaseActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }

        if (activity.isDestroyedCompat()) {
            return;
        }

        if (activity.isRefreshing()) {
            return;
        }

        if (activity.isExecutingScript()) {
            return;
        }

        try {
            buttonView.setEnabled(false);
            if (activity.updateLastFocusedView()) {
                View viewGroup = (View) buttonView.getParent();
                String sTag = (String) viewGroup.getTag();

                activity.setPropSelected(sTag);
                activity.setSelectedView(buttonView);
                activity.setScrollSeleted(getScrollX(), getScrollY());

                try {
                    activity.UpdateDataObjectValue(dataObject, sTag, new Object[]{isChecked});
                } catch (Exception e) {
                    ErrorsJobs.ErrorMessage(
                            handler,
                            "",
                            e, getAppData()
                    );
                }
            }
        } catch(Exception e) {
            activity.handleError(e);
        } finally {
            buttonView.setEnabled(true);
        }
    }

    /**
     * Records only ACTION_DOWN and always returns false, so the touch is never consumed and click
     * and long-click events still follow.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int nAction = event.getActionMasked();
        boolean result = false;

        switch (nAction) {
            case MotionEvent.ACTION_DOWN:
                lastDownEvent = event;
                break;
        }

        return result;
    }

    /**
     * Screen sizes come from the activity's maximum screen dimensions and are passed into frame
     * initialisation and child refreshes.
     */
    @Override
    public int getScreenWidth() {
        return getBaseActivity().getMaxScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        return getBaseActivity().getMaxScreenHeight();
    }

    @Override
    public IXoneActivity getXoneActivity() {
        return (IXoneActivity) getContext();
    }

    @Override
    public void animateProperty(Context context, View view, IXoneObject dataObject, String sProp, boolean bHide, int nCurrentVisibility) {
        getBaseActivity().AnimateProp(context, view, dataObject, sProp, bHide, nCurrentVisibility);
    }

    @Override
    public void animateFrame(Context context, View frameview, IXoneObject dataObject, String sFrame, boolean bHide, int nCurrentVisibility) {
        getBaseActivity().AnimateFrame(context, frameview, dataObject, sFrame, bHide, nCurrentVisibility);
    }

    @Override
    public void showFrameInFullScreen(Context context, View view, String sFrameName) {
        //Not used
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public void cleanWebViews(boolean isAscending) {
        //Not used
    }

    @Override
    public void cleanWebViews(boolean onlyPlugin, boolean isAscending) {
        //Not used
    }

    @Override
    public Handler getUiHandler() {
        return handler;
    }

    /**
     * Builds a picker filter from the typed value. With a template, every "##VAL##" is replaced by
     * the value, or removed when the value is empty or equals the stored raw field. Without a
     * template, it builds a LIKE clause on `linkFields`, or returns null in those same two cases.
     * Example: `linkFields` "NAME" and value "ab" give "NAME like '%ab%'"; value "O'B" gives "NAME
     * like '%O''B%'".
     */
    @Nullable
    private String applyFilterValues(
            String sFilter,
            String propName,
            CharSequence value,
            String linkFields) throws Exception {
        if (!TextUtils.isEmpty(sFilter)) {
            if (TextUtils.equals(dataObject.GetRawStringField(propName), value) || TextUtils.isEmpty(value)) {
                sFilter = sFilter.replace("##VAL##", "");
            } else {
                //Escape quotes so the typed value cannot alter the SQL filter
                sFilter = sFilter.replace("##VAL##", value.toString().replace("'", "''"));
            }
        } else {
            if (TextUtils.equals(dataObject.GetRawStringField(propName), value) || TextUtils.isEmpty(value)) {
                sFilter = null;
            } else {
                sFilter = String.format("%s like '%%%s%%'", linkFields, value.toString().replace("'", "''"));
            }
        }

        return sFilter;
    }

    /**
     * Clears whichever view holds focus anywhere under this view's root, not only inside this
     * group. A root or window with no focused view is a no-op.
     */
    public synchronized void loseFocus(@NonNull View view) {
        View rootView = view.getRootView();
        if (rootView == null) {
            return;
        }
        View focusedView = rootView.findFocus();

        if (focusedView == null) {
            return;
        }
        focusedView.clearFocus();
    }

    /**
     * Shared application instance, used for resource paths and drawable loading.
     */
    @NonNull
    private static IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    @Nullable
    private static IXoneApp getAppData() {
        return xoneApp.getAppData();
    }
}
