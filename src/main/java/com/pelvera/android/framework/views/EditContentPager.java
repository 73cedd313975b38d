/*
 * Shows the frame pages of one layout group of a data object inside a ViewPager, and sends the
 * user's input on the widgets in those pages back to the data object and the hosting activity.
 * initEditContentPager must run before createView, because createView builds the
 * EditContentAdapter from the screen sizes that initEditContentPager stores; without it the
 * adapter receives 0 for both. Clicks, long clicks, focus changes and checkbox changes are told
 * apart by view id. Most of them first save the text of the last selected EditText, then record
 * the selected property, view and scroll position on the base activity, and then start an
 * activity, a script event or a data update. Selecting a page refreshes the new page and the page
 * being left, and blanks and restarts the embedded video WebViews, which share one list with
 * PlayVideoRunnable.
 */
package com.pelvera.android.framework.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.activities.XoneFileBrowserLandscape;
import com.pelvera.android.browser.activities.XoneFileBrowserPortrait;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.framework.adapters.EditContentAdapter;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.UpdateFieldAsyncTask;
import com.pelvera.android.framework.features.SoundManager;
import com.pelvera.android.framework.runnables.PlayVideoRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IMainEntry;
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

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.StringUtils;

/**
 * The view is its own listener for touch, click, long-click, focus and checked-change events on
 * the widgets built inside its pages. Its Context is cast to XoneBaseActivity by getBaseActivity,
 * and nearly every handler calls that method, so the pager has to be created with such an activity
 * as its context.
 */
public class EditContentPager extends EditPageContainer implements IEditBaseContent {
    /**
     * Layout group name. createView uses it to read the group's "imgbk" and "bgcolor" properties,
     * and getGroup returns it.
     */
    private String sGroup;
    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    /**
     * UI handler received in createView. It posts delayed video playback and the deferred refresh
     * of the page being left, and onClick reports errors through it. RefreshSelectedPages posts to
     * it directly, so createView must have run before any page is selected.
     */
    private Handler handler;
    /**
     * Set only by initEditContentPager. Both sizes are handed to the adapter in createView and to
     * IXoneView.Refresh in refreshItem.
     */
    private int nScreenWidth;
    private int nScreenHeight;

    /**
     * While true, RefreshSelectedPages ignores page selections. It is changed through setIsMoving
     * and reset to false by initEditContentPager.
     */
    private boolean bIsMoving;
    /**
     * Both start at 0. RefreshSelectedPages copies the last page into the old one before storing
     * the new position, so the old field always names the page being left.
     */
    private int nLastPageSelected, nOldPageSelected;
    /**
     * Set in createView. When either value is above 100, onInterceptTouchEvent keeps every touch
     * away from the pager, so swiping between pages by touch stops working.
     */
    private int nZoomX, nZoomY;

    /**
     * Created lazily by getWebViewVideoPlayers. The same list object is passed to each
     * PlayVideoRunnable, and cleanWebViews walks it to stop and restart videos. Until something
     * asks for it, the list stays null and cleanWebViews returns at once.
     */
    private CopyOnWriteArrayList<WebView> lstWebViewVideos;

    /**
     * Views registered through addViewToContentList. isContentTouch checks touches against their
     * visible rectangles, and cleanAll empties the list.
     */
    private ArrayList<View> lstContentViews;

    /**
     * Latest ACTION_DOWN event recorded by onTouch. It is passed to each EventOnClick, so click
     * and long-press scripts receive the touch that started them.
     */
    private MotionEvent lastDownEvent;

    public EditContentPager(Context context) {
        super(context);
    }

    public EditContentPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the arguments, paints the background, then installs the adapter that builds the frame
     * pages. The zoom values stored here also control touch interception and the page refreshes
     * triggered later by page changes.
     */
    @Override
    public void createView(Handler handler, String sGroup, XoneDataLayout dataLayout, IXoneObject dataObject, int nWidth, int nFramePageFirstId, int nFramePageLastId, boolean isLandscape, int nZoomX, int nZoomY) throws Exception
    {
        this.dataLayout = dataLayout;
        this.dataObject = dataObject;
        this.sGroup = sGroup;
        this.handler = handler;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // An "imgbk" group image takes precedence. Only when it is empty is the "bgcolor" property
        // read at all.
        String sImageBackground = dataObject.getOwnerCollection().GroupPropertyValue(sGroup, "imgbk");
        if (!StringUtils.IsEmptyString(sImageBackground)) {
            applyBackground(sImageBackground);
        }
        else {
            // The result depends on the parent at the time of the call, so the pager must already
            // be attached to its EditDrawerGroupView before createView for the transparent default
            // to apply.
            boolean isDashboard = (getParent() instanceof EditDrawerGroupView);

            // if it's part of the dashBoard and theres no background color, we do not have to paint it to avoid overwrite the general background.
            setBackgroundColor(StringUtils.SafeToColor(dataObject.getOwnerCollection().GroupPropertyValue(sGroup, "bgcolor"), isDashboard ? Color.TRANSPARENT : Color.WHITE));
        }

        // The adapter receives the frame page id range together with the screen sizes and zoom
        // stored earlier. With the screen sizes still at their default of 0, it gets 0 for both.
        EditContentAdapter adapterEditContentPager = new EditContentAdapter(getBaseActivity(), this.dataObject, this.dataLayout, nFramePageFirstId,
                nFramePageLastId, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        setAdapter(adapterEditContentPager);
    }

    @Override
    public void animateProperty (Context context, View auxiliarView, IXoneObject dataObject, String sPropName, boolean bHide, int nCurrentVisibility) {
        getBaseActivity().AnimateProp (context, auxiliarView, dataObject,
                sPropName, bHide, nCurrentVisibility);
    }

    @Override
    public void animateFrame(Context context, View auxiliarView, IXoneObject dataObject, String sGroup, boolean bHide, int nCurrentVisibility) {
        // Delegates to the base activity, which animates showing or hiding the group's frame.
        getBaseActivity().AnimateFrame(context, auxiliarView, dataObject, sGroup, bHide, nCurrentVisibility);
    }

    @Override
    public void addViewToContentList(View view) {
        if (lstContentViews == null)
            lstContentViews = new ArrayList<>();

        lstContentViews.add(view);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            lastDownEvent = event;

        return false;
    }

    @Override
    public void onClick(View v) {
        try {
            UpdateFieldAsyncTask updateFieldAsyncTask;

            if (v.getId() == R.id.editslidebutton) {
                // The button's parent is a LinearLayout; going up one more level reaches the
                // slider.
                XOneContentSlider xOneContentSlider = (XOneContentSlider)v.getParent().getParent(); // This is a linearlayout, we need to get the parent.
                xOneContentSlider.changeView();
            } else if (v.getId() == R.id.editundo) {
                // Undo for a text field: the field's previous value is used when the data object
                // still has one, otherwise the stored raw value is used. For example, an old item
                // of 12 becomes the text "12", and the cursor is placed at position 2.
                View parentLayout = Utils.getViewFirstID(v, R.id.edittext);
                if (parentLayout == null) {
                    return;
                }

                // The EditText's tag holds the property name. Without one there is nothing to
                // restore, so the click is ignored.
                String sProp = (String) parentLayout.getTag();
                if (StringUtils.IsEmptyString(sProp)) {
                    return;
                }

                String sValue;
                if (dataObject.getOldItem(sProp) != null)
                    sValue = String.valueOf(dataObject.getOldItem(sProp));
                else
                    sValue = dataObject.GetRawStringField(sProp);

                // Putting the cursor at the end lets the user keep typing after the restored
                // value.
                if (sValue != null) {
                    ((EditText)parentLayout).setText(sValue);
                    ((EditText)parentLayout).setSelection(sValue.length());
                }
                else
                    ((EditText)parentLayout).setText(null);

                // The restored text is also written to the data object, so the field and the
                // stored value agree again even before the field loses focus.
                getBaseActivity().UpdateDataObjecValue(dataObject, sProp, sValue);
                parentLayout.requestFocus();

            } else if (v.getId() == R.id.editdelete) {
                // Clears the text field, swaps the delete button for the undo button, then focuses
                // the field and asks for the soft keyboard.
                View parentLayout = Utils.getViewFirstID(v, R.id.edittext);
                if (parentLayout == null) {
                    return;
                }

                String sProp = (String) parentLayout.getTag();
                if (StringUtils.IsEmptyString(sProp)) {
                    return;
                }

                ((EditText)parentLayout).setText(null);

                ImageButton btnUndo = (ImageButton)Utils.getViewFirstID(v, R.id.editundo);
                // This exception goes to the outer catch and is reported as an error. By then the
                // field has already been cleared.
                if (btnUndo == null)
                    throw new NullPointerException("Cannot find undo button");

                btnUndo.setBackgroundResource(R.drawable.undo_icon);
                v.setVisibility(View.GONE);
                btnUndo.setVisibility(View.VISIBLE);
                btnUndo.setClickable(true);

                parentLayout.requestFocus();

                // The manager comes from the application context. SHOW_IMPLICIT marks the request
                // as implicit rather than forced.
                InputMethodManager mgr = getInputMethodManager();
                mgr.showSoftInput(parentLayout, InputMethodManager.SHOW_IMPLICIT);

            } else if (v.getId() == R.id.editviewbutton) {
                doEditViewItemClick((XOneButton) v);
            } else if (v.getId() == R.id.editphotoshut) {
                XoneBaseActivity editView = getBaseActivity();
                // When the activity's updateLastFocusedView returns false, the click stops here
                // and the selected property is left unchanged.
                if (!editView.updateLastFocusedView()) {
                    return;
                }

                // Image -> cell height -> cell layout
                View view = (View)v.getParent().getParent();

                String sProp = (String) view.getTag();
                editView.setPropSelected(sProp);
                editView.setSelectedView(view);

                // The camera opens at once when permission is already granted. Otherwise it opens
                // only after the permission request succeeds.
                checkPermissionAndStartCamera();
            } else if (v.getId() == R.id.editvideoshut) {
                // Each UpdateFieldAsyncTask callback in this method has two steps. update() first
                // saves the text of the previously selected EditText under the previously selected
                // property. onSuccessfulUpdate then switches the selection to the clicked widget
                // and acts. The order matters: update() reads getPropSelected, so changing the
                // selection first would store that text under the wrong property.
                updateFieldAsyncTask = new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
                    @Override
                    public void update() throws Exception {
                        if (getBaseActivity().getSelectedView() != null && getBaseActivity().getSelectedView().getId() == R.id.edittext)
                        {
                            String sFieldText = ((EditText) getBaseActivity().getSelectedView()).getText().toString();
                            getBaseActivity().UpdateSyncDataObjecValueV3(getBaseActivity().getDataObject(), getBaseActivity().getPropSelected(),
                                    new Object[]{sFieldText}, false, false);
                        }
                    }

                    @Override
                    public void onSuccessfulUpdate() {
                        // Reached only after the save has succeeded. The property comes from the
                        // cell layout two levels above the button, and the selected view is
                        // cleared, because the recorded video is delivered through the activity
                        // result.
                        View editView = (View)v.getParent().getParent();
                        String sProp = (String) editView.getTag();

                        getBaseActivity().setPropSelected(sProp);
                        getBaseActivity().setSelectedView(null);
                        loadVideoIntent();
                        loseFocus(EditContentPager.this);
                    }

                    @Override
                    public void onError(Exception ex) {
                        ((IXoneActivity)getContext()).handleError(ex);
                    }
                });

                // All the work happens inside the callbacks. Nothing after this call depends on
                // the update having finished.
                updateFieldAsyncTask.run();

            } else if (v.getId() == R.id.editphotoclear) {
                // Clears a photo field: after the pending text is saved, the property is set to
                // null and the whole activity is refreshed so the image disappears.
                updateFieldAsyncTask = new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
                    @Override
                    public void update() throws Exception {
                        View focusedView = getBaseActivity().getSelectedView();

                        if (focusedView != null && focusedView.getId() == R.id.edittext)
                        {
                            String sFieldText = ((EditText) focusedView).getText().toString();
                            getBaseActivity().UpdateSyncDataObjecValueV3(getBaseActivity().getDataObject(), getBaseActivity().getPropSelected(),
                                    new Object[]{sFieldText}, false, false);
                        }
                    }

                    @Override
                    public void onSuccessfulUpdate() {
                        View editView = (View)v.getParent().getParent();
                        String sProp = (String) editView.getTag();

                        getBaseActivity().setPropSelected(sProp);
                        getBaseActivity().setSelectedView(null);

                        // Without a property tag the value is not cleared, but focus is still
                        // removed below.
                        if (!TextUtils.isEmpty(sProp))
                        {
                            getBaseActivity().UpdateDataObjectValue(dataObject, sProp, new Object[] {null});
                            // Refresh is called with true and null, which redraws the whole
                            // activity rather than a single field.
                            getBaseActivity().Refresh(true, null);
                        }

                        loseFocus(EditContentPager.this);

                    }

                    @Override
                    public void onError(Exception ex) {
                        ((IXoneActivity)getContext()).handleError(ex);
                    }
                });
                updateFieldAsyncTask.run();

            } else if (v.getId() == R.id.editphotoatt) {
                // Attach an existing picture: the property name is on the button's own tag, not on
                // a parent's, and the file browser is limited to image extensions with
                // "pictureonly" set.
                if (!getBaseActivity().updateLastFocusedView())
                    return;

                String sProp = (String) v.getTag();
                getBaseActivity().setPropSelected(sProp);
                getBaseActivity().setSelectedView(null);

                if (!TextUtils.isEmpty(sProp))
                    loadAttachmentIntent("*.jpg;*.png;*.bmp;*.gif", true);

            } else if (v.getId() == R.id.signbuttonshut) {
                // Opens the signature screen. The property's "img-save" and "img-delete"
                // attributes are resolved to absolute files, and each one is passed only when both
                // the attribute and the resolved path are non-empty.
                if (!getBaseActivity().updateLastFocusedView())
                    return;

                View editView = (View)v.getParent().getParent();
                String sProp = (String) editView.getTag();
                getBaseActivity().setPropSelected(sProp);
                getBaseActivity().setSelectedView(null);

                File savePath = null;
                File deletePath = null;
                String sSavePath = null;
                String sDeletePath = null;

                IXoneApp appData = xoneApp.getAppData();

                // With no property, no data object or no application data, both files stay null
                // and the signature screen opens without either extra.
                if (!TextUtils.isEmpty(sProp) && dataObject != null && appData != null)
                {
                    sSavePath = dataObject.FieldPropertyValue(sProp, "img-save");
                    sDeletePath = dataObject.FieldPropertyValue(sProp, "img-delete");

                    if (!TextUtils.isEmpty(sSavePath))
                    {
                        // The same resolution, with mode 2, is applied to both paths, using the
                        // application's name and path.
                        sSavePath = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(), sSavePath, 2);

                        if (!TextUtils.isEmpty(sSavePath))
                            savePath = new File(sSavePath);
                    }

                    if (!TextUtils.isEmpty(sDeletePath))
                    {
                        sDeletePath = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(), sDeletePath, 2);

                        if (!TextUtils.isEmpty(sDeletePath))
                            deletePath = new File(sDeletePath);
                    }
                }

                loadSignIntent(savePath, deletePath);
            } else if (v.getId() == R.id.signbuttonclear) {
                // Clears a signature field by writing null to it. Unlike the photo clear, no
                // refresh of the activity follows.
                if (!getBaseActivity().updateLastFocusedView())
                    return;

                View editView = (View)v.getParent().getParent();
                String sProp = (String) editView.getTag();
                getBaseActivity().setPropSelected(sProp);
                getBaseActivity().setSelectedView(null);

                if (!TextUtils.isEmpty(sProp))
                    getBaseActivity().UpdateDataObjectValue(dataObject, sProp, new Object[] {null});

            } else if (v.getId() == R.id.editvideoimg) {
                // The video thumbnail is itself the container the player is placed in. Playback is
                // posted to run 50 ms later, and nothing happens when no handler has been set.
                if (handler != null) {
                    handler.postDelayed(new PlayVideoRunnable(getBaseActivity(), dataObject,
                            lstWebViewVideos, (ViewGroup) v, null, false, true, ""), 50);
                }
            } else if (v.getId() == R.id.editattviewbutton) {
                // After the pending text is saved, opens the file browser for any extension ("*.*"
                // with pictureonly false) to attach a file. The attachment's text view becomes the
                // selected view, so the chosen file can be shown there.
                updateFieldAsyncTask = new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
                    @Override
                    public void update() throws Exception {
                        if (getBaseActivity().getSelectedView() != null && getBaseActivity().getSelectedView().getId() == R.id.edittext)
                        {
                            String sFieldText = ((EditText) getBaseActivity().getSelectedView()).getText().toString();
                            getBaseActivity().UpdateSyncDataObjecValueV3(getBaseActivity().getDataObject(), getBaseActivity().getPropSelected(),
                                    new Object[]{sFieldText}, false, false);
                        }
                    }

                    @Override
                    public void onSuccessfulUpdate() {
                        View parentView = Utils.getViewFirstID(v, R.id.editatttext);
                        if (parentView == null) {
                            return;
                        }

                        // For attachment widgets, the property tag sits on the button's direct
                        // parent, not two levels up.
                        String sProp = (String) ((View) v.getParent()).getTag();

                        getBaseActivity().setPropSelected(sProp);
                        getBaseActivity().setSelectedView(parentView);

                        if (!TextUtils.isEmpty(sProp))
                            loadAttachmentIntent("*.*", false);
                    }

                    @Override
                    public void onError(Exception ex) {
                        ((IXoneActivity)getContext()).handleError(ex);
                    }
                });

                updateFieldAsyncTask.run();

            } else if (v.getId() == R.id.editattcancel) {
                // Removes an attachment: after the save, the property is set to null, the shown
                // file name is cleared and the cancel button is hidden.
                updateFieldAsyncTask = new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
                    @Override
                    public void update() throws Exception {
                        View focusedView = getBaseActivity().getSelectedView();

                        if (focusedView != null && focusedView.getId() == R.id.edittext)
                        {
                            String sFieldText = ((EditText) focusedView).getText().toString();
                            getBaseActivity().UpdateSyncDataObjecValueV3(getBaseActivity().getDataObject(), getBaseActivity().getPropSelected(),
                                    new Object[]{sFieldText}, false, false);
                        }
                    }
                    @Override
                    public void onSuccessfulUpdate() {
                        View parentView = Utils.getViewFirstID(v, R.id.editatttext);
                        if (parentView == null) {
                            return;
                        }

                        String sProp = (String) ((View) v.getParent()).getTag();

                        getBaseActivity().setPropSelected(sProp);
                        getBaseActivity().setSelectedView(parentView);

                        if (!TextUtils.isEmpty(sProp))
                        {
                            getBaseActivity().UpdateDataObjectValue(dataObject, sProp, new Object[] {null});

                            ((TextView)parentView).setText(null);
                            // The cancel button is looked up from the text view. When it is not
                            // found, the value and text are still cleared.
                            ImageView btnCancel = (ImageView)Utils.getViewFirstID(parentView, R.id.editattcancel);
                            if (btnCancel != null)
                                btnCancel.setVisibility(View.GONE);
                        }

                        loseFocus(EditContentPager.this);
                    }

                    @Override
                    public void onError(Exception ex) {
                        ((IXoneActivity)getContext()).handleError(ex);
                    }
                });
                updateFieldAsyncTask.run();

            } else if (v.getId() == R.id.editatttext) {
                // Tapping the attachment name opens the attached file itself, through
                // viewAttachIntent.
                if (!getBaseActivity().updateLastFocusedView())
                    return;

                View parentView = Utils.getViewFirstID(v, R.id.editatttext);
                if (parentView == null) {
                    return;
                }

                String sProp = (String) ((View) v.getParent()).getTag();
                getBaseActivity().setPropSelected(sProp);
                getBaseActivity().setSelectedView(parentView);

                if (!TextUtils.isEmpty(sProp))
                    viewAttachIntent(sProp);
            } else if (v.getId() == R.id.editcombobutton) {

                // Opens the combo selection dialog. The scroll position is stored so it can be
                // restored, and this branch's errors go through ErrorsJobs instead of the
                // activity's handleError.
                updateFieldAsyncTask = new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
                    @Override
                    public void update() throws Exception {

                        if (getBaseActivity().getSelectedView() != null && getBaseActivity().getSelectedView() != null &&
                                getBaseActivity().getSelectedView().getId() == R.id.edittext)
                        {
                            String sFieldText = ((EditText) getBaseActivity().getSelectedView()).getText().toString();
                            getBaseActivity().UpdateSyncDataObjecValueV3(getBaseActivity().getDataObject(), getBaseActivity().getPropSelected(),
                                    new Object[]{sFieldText}, false, false);
                        }
                    }

                    @Override
                    public void onSuccessfulUpdate() {
                        View parentLayout = Utils.getViewFirstID(v, R.id.editcombotext);
                        if (parentLayout == null) {
                            return;
                        }

                        String sProp = (String) ((View) v.getParent()).getTag();
                        getBaseActivity().setPropSelected(sProp);
                        getBaseActivity().setSelectedView(parentLayout);
                        getBaseActivity().setScrollSeleted(getScrollX(), getScrollY());

                        // Shows the activity's dialog with id 2002, which uses the property and
                        // view selected just above.
                        getBaseActivity().showDialog(2002);
                        loseFocus(EditContentPager.this);
                    }

                    @Override
                    public void onError(Exception ex) {
                        ErrorsJobs.ErrorMessage(getBaseActivity().getHandler(), "", ex, xoneApp.getAppData());
                    }
                });
                updateFieldAsyncTask.run();

            } else if (v.getId() == R.id.editmapcolldelete) {
                // Empties a linked (mapped collection) field. Four attributes are needed:
                // "linkedfield" and "linkedto" on the visible property, and "mapcol" and "mapfld"
                // on the linked property. If any is missing, the click does nothing.
                if (!getBaseActivity().updateLastFocusedView())
                    return;

                EditText edtMapText = (EditText)Utils.getViewFirstID(v, R.id.editmapcolltext);
                if (edtMapText == null) {
                    return;
                }

                String sProp = (String) ((ViewGroup)v.getParent()).getTag();
                getBaseActivity().setPropSelected(sProp);
                getBaseActivity().setSelectedView(edtMapText);
                getBaseActivity().setScrollSeleted(getScrollX(), getScrollY());

                // Delete map collection's image and text
                String sFieldLinked = dataObject.FieldPropertyValue(sProp, "linkedfield");
                String sLinkedTo = dataObject.FieldPropertyValue(sProp, "linkedto");
                if (StringUtils.IsEmptyString(sFieldLinked) || StringUtils.IsEmptyString(sLinkedTo))
                    return;

                String sMapColl = dataObject.FieldPropertyValue(sLinkedTo, "mapcol");
                String sMapFld =  dataObject.FieldPropertyValue(sLinkedTo, "mapfld");
                if (StringUtils.IsEmptyString(sMapColl) || StringUtils.IsEmptyString(sMapFld))
                    return;

                // Clear the text and put a 0 to the hidden property.
                String sLinkType = dataObject.FieldPropertyValue(sLinkedTo, "type");
                // A linked property without a type is treated as text. For example, type "N"
                // stores 0, while an empty type becomes "T" and stores an empty string.
                if (TextUtils.isEmpty(sLinkType))
                    sLinkType = "T";

                if (sLinkType.startsWith("N")) {
                    // Update the value
                    getBaseActivity().UpdateDataObjectValue(dataObject, sLinkedTo, new Object[] {0}, true);

                } else {
                    // Update the value
                    getBaseActivity().UpdateDataObjectValue(dataObject, sLinkedTo, new String[]{""}, true);
                }

            } else if (v.getId() == R.id.editmapcollundo) {
                // Undoes a linked field using the same four required attributes as the delete
                // branch, but restoring the linked property's value instead of clearing it.
                if (!getBaseActivity().updateLastFocusedView())
                    return;

                EditText edtMapText = (EditText)Utils.getViewFirstID(v, R.id.editmapcolltext);
                if (edtMapText == null) {
                    return;
                }

                String sProp = (String) ((ViewGroup)v.getParent()).getTag();
                getBaseActivity().setPropSelected(sProp);
                getBaseActivity().setSelectedView(edtMapText);
                getBaseActivity().setScrollSeleted(getScrollX(), getScrollY());

                // Undo Map collection's image and text
                String sFieldLinked = dataObject.FieldPropertyValue(sProp, "linkedfield");
                String sLinkedTo = dataObject.FieldPropertyValue(sProp, "linkedto");
                if (StringUtils.IsEmptyString(sFieldLinked) || StringUtils.IsEmptyString(sLinkedTo))
                    return;

                String sMapColl = dataObject.FieldPropertyValue(sLinkedTo, "mapcol");
                String sMapFld =  dataObject.FieldPropertyValue(sLinkedTo, "mapfld");
                if (StringUtils.IsEmptyString(sMapColl) || StringUtils.IsEmptyString(sMapFld))
                    return;

                // Undo the value
                Object value  = dataObject.getOldItem(sLinkedTo) != null ? dataObject.getOldItem(sLinkedTo) : dataObject.get(sLinkedTo);
                // Update the value
                getBaseActivity().UpdateDataObjectValue(dataObject, sLinkedTo, new Object[]{value}, true);

            } else if (v.getId() == R.id.editmapcollbutton) {
                    // Opens the list of the mapped collection so the user can pick a row. Unlike
                    // delete and undo, missing attributes or an unknown collection throw
                    // IllegalArgumentException, and onError reports it. The chosen row comes back
                    // through ACTIVITY_MAPCOLL.
                    updateFieldAsyncTask = new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback()
                    {
                        @Override
                        public void update () throws Exception {
                            XoneBaseActivity baseActivity = getBaseActivity();
                            View currentFocusedView = baseActivity.getSelectedView();
                            if (currentFocusedView != null && currentFocusedView.getId() == R.id.edittext) {
                                String sFieldText = ((EditText)currentFocusedView).getText().toString();
                                baseActivity.UpdateSyncDataObjecValueV3(baseActivity.getDataObject(), baseActivity.getPropSelected(),
                                        new Object[]{ sFieldText }, false, false);
                            }
                        }

                        @Override
                        public void onSuccessfulUpdate () throws Exception {

                            TextView edtMapText = (TextView)Utils.getViewFirstID(v, R.id.editmapcolltext);
                            if (edtMapText == null) {
                                return;
                            }

                            String sProp = (String) ((ViewGroup)v.getParent()).getTag();
                            getBaseActivity().setPropSelected(sProp);
                            getBaseActivity().setSelectedView(edtMapText);
                            getBaseActivity().setScrollSeleted(getScrollX(), getScrollY());

                            // Call the mapcoll activity
                            final String sFieldLinked = dataObject.FieldPropertyValue(sProp, "linkedfield");
                            String sLinkedTo = dataObject.FieldPropertyValue(sProp, "linkedto");

                            if (TextUtils.isEmpty(sFieldLinked)) {
                                throw new IllegalArgumentException("Empty linkedfield attribute for property " + sProp);
                            } else if (TextUtils.isEmpty(sLinkedTo)) {
                                throw new IllegalArgumentException("Empty linkedto attribute for property " + sProp);
                            }

                            String sMapColl = dataObject.FieldPropertyValue(sLinkedTo, "mapcol");
                            String sMapFld = dataObject.FieldPropertyValue(sLinkedTo, "mapfld");
                            final String sFilter = dataObject.FieldPropertyValue(sLinkedTo, "filter", false);

                            if (TextUtils.isEmpty(sMapColl)) {
                                throw new IllegalArgumentException("Empty mapcol attribute for property " + sLinkedTo);
                            } else if (TextUtils.isEmpty(sMapFld)) {
                                throw new IllegalArgumentException("Empty mapfld attribute for property " + sLinkedTo);
                            }

                            // Call the MainListCollection activity
                            IXoneApp appData = xoneApp.getAppData();
                            if (appData == null) {
                                return;
                            }

                            IXoneCollection collectionToLaunch = appData.GetCollection(sMapColl);
                            if (collectionToLaunch == null) {
                                throw new IllegalArgumentException("Collection " + sMapColl + " doesn't exist");
                            }

                            String sLinkFilter = dataObject.FieldPropertyValue(sLinkedTo, "linkfilter", false);

                            // Apply filter formula
                            String sFilterApplied = sFilter;
                            // A non-empty filter is run through PrepareSqlString here, before
                            // "##VAL##" is replaced, and the result is prepared once more at the
                            // end, just before it is put in the intent.
                            if (!StringUtils.IsEmptyString(sFilter))
                                sFilterApplied = dataObject.PrepareSqlString(sFilterApplied);

                            // "nomenmask" is preferred over "mask". A value that cannot be parsed
                            // as an integer is printed and left out of the intent, and the launch
                            // goes on without it.
                            String sMask = collectionToLaunch.CollPropertyValue("nomenmask");
                            if (TextUtils.isEmpty(sMask))
                                sMask = collectionToLaunch.CollPropertyValue("mask");

                            Intent collToLaunchIntent = XoneBaseActivity.getTargetMainListCollection(collectionToLaunch);

                            collToLaunchIntent.setAction(Intent.ACTION_MAIN);
                            collToLaunchIntent.putExtra("collname", sMapColl);
                            collToLaunchIntent.putExtra("isMapCollListExtended", true);

                            if (!TextUtils.isEmpty(sMask)) {
                                try {
                                    collToLaunchIntent.putExtra("mask", Integer.valueOf(sMask));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The text currently typed in the linked field drives the filters. If
                            // it differs from the stored value, it narrows the list.
                            CharSequence sFieldText = Utils.getValueFromView(edtMapText);

                            // The same typed text is applied to both the "filter" and the
                            // "linkfilter" attributes, and each one is added to the intent only
                            // when the result is non-empty.
                            String sFilterStr = applyFilterValues(sFilterApplied, sProp, sFieldText, sFieldLinked);
                            String sLinkFilterStr = applyFilterValues(sLinkFilter, sProp, sFieldText, sFieldLinked);

                            if (!TextUtils.isEmpty(sFilterStr))
                                collToLaunchIntent.putExtra("filter", dataObject.PrepareSqlString(sFilterStr));

                            if (!TextUtils.isEmpty(sLinkFilterStr))
                                collToLaunchIntent.putExtra("linkfilter", dataObject.PrepareSqlString(sLinkFilterStr));

                            collToLaunchIntent.putExtra("mapfld", sMapFld);
                            getBaseActivity().startActivityForResult(collToLaunchIntent, Utils.ACTIVITY_MAPCOLL);

                            loseFocus(EditContentPager.this);
                        }

                        @Override
                        public void onError(Exception ex) {
                            Context theContext = getContext();
                            if (theContext instanceof IXoneActivity)
                                ((IXoneActivity)theContext).handleError(ex);
                            else
                                ex.printStackTrace();
                        }
                    });
                    updateFieldAsyncTask.run();

            } else if (v.getId() == R.id.editextrabt || v.getId() == R.id.editmapcoltel || v.getId() == R.id.editcombotel) {
                // Dials the number shown next to an extra button, a mapped collection or a combo,
                // after the pending text is saved. The field read depends on which button was
                // pressed.
                updateFieldAsyncTask = new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback()
                {
                    @Override
                    public void update () throws Exception
                    {
                        // Update the last field edited controlling the parent activity states.
                        if (getBaseActivity().getSelectedView() != null && getBaseActivity().getSelectedView().getId() == R.id.edittext)
                        {
                            String sFieldText = ((EditText)getBaseActivity().getSelectedView()).getText().toString();
                            getBaseActivity().UpdateSyncDataObjecValueV3(getBaseActivity().getDataObject(), getBaseActivity().getPropSelected(),
                                    new Object[]{sFieldText}, false, false);
                        }
                    }

                    @Override
                    public void onSuccessfulUpdate() {

                        View edtExtraText;

                        if (v.getId() == R.id.editextrabt)
                            edtExtraText = Utils.getViewFirstID(v, R.id.edittext);
                        else if (v.getId() == R.id.editmapcoltel)
                            edtExtraText = Utils.getViewFirstID(v, R.id.editmapcolltext);
                        else
                            edtExtraText = Utils.getViewFirstID(v, R.id.editcombotext);

                        CharSequence sFieldText = Utils.getValueFromView(edtExtraText);

                        // An empty field makes no call. Focus is removed either way.
                        if (!TextUtils.isEmpty(sFieldText))
                            checkPermissionAndMakePhoneCall(sFieldText);

                        loseFocus(EditContentPager.this);

                    }

                    @Override
                    public void onError(Exception ex) {
                        ((IXoneActivity)getContext()).handleError(ex);
                    }
                });
                updateFieldAsyncTask.run();

            } else if (v.getId() == R.id.editimagebutton) {
                // A plain image button runs its "onclick" script only when one is defined;
                // otherwise the click does nothing.
                String sProp = (String) v.getTag();

                EventHolderList lstEvents = dataObject.getEventCallback("onclick", sProp);

                if (lstEvents != null) {
                    List<CXoneNameValuePair> e_params = new ArrayList<CXoneNameValuePair>();
                    EventOnClick e_click = new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp, lastDownEvent);
                    e_params.add(new CXoneNameValuePair("e", e_click));

                    EventCallbackAsyncTask task = new EventCallbackAsyncTask(getBaseActivity(), dataObject, getBaseActivity().getHandler(), lstEvents, e_params.toArray(), null, null);

                    // SERIAL_EXECUTOR queues the script behind every other task started the same
                    // way in this class, such as field saves and other events, so they run in the
                    // order they were started.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    else
                        task.execute();
                }
            }
        } catch (Exception ex) {
            // Any exception from the branches above, including the deliberate
            // NullPointerException, ends here.
            ex.printStackTrace();
            ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp.getAppData());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.editviewbutton) {
            String sProp = (String) v.getTag();

            EventHolderList lstEvents = dataObject.getEventCallback("onlongpress", sProp);
            if (lstEvents != null) {
                Button btnButton = (Button) v;
                List<CXoneNameValuePair> e_params = new ArrayList<CXoneNameValuePair>();
                EventOnClick e_click = new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp, lastDownEvent);
                e_params.add(new CXoneNameValuePair("e", e_click));

                EventCallbackAsyncTask task = new EventCallbackAsyncTask(getBaseActivity(), dataObject, getBaseActivity().getHandler(), lstEvents, e_params.toArray(), btnButton, null);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                else
                    task.execute();
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Disallow the vertical scroll for gesture detection purposes if we are on a textarea
        if (isContentTouch(ev.getX(), ev.getY()) || nZoomX > 100 || nZoomY > 100) {
            requestDisallowInterceptTouchEvent(true);
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    @Override
    public void onCheckedChanged (CompoundButton buttonView, final boolean isChecked) {
        XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity.isRefreshing())
            return;

        UpdateFieldAsyncTask.Callback callback = new OnCheckedChangeCallback(baseActivity, buttonView, dataObject, isChecked, getScrollX(), getScrollY());
        UpdateFieldAsyncTask updateFieldAsyncTask = new UpdateFieldAsyncTask(callback);
        updateFieldAsyncTask.runSerial();
    }

    @Override
    public void cleanAll() {
        cleanAll(true, false);
    }

    @Override
    public void cleanAll(boolean playVideos, boolean theEnd) {

        try {
            // Clean the web views, stops the video and play the autoplays.
            cleanWebViews(playVideos, theEnd);

            if (lstContentViews != null)
                lstContentViews.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cleanAll(false, true);
    }

    @Override
    public void cleanWebViews(boolean playAutoPlayVideos) throws Exception {
       cleanWebViews(playAutoPlayVideos, false);
   }

    @Override
    public void cleanWebViews(boolean playAutoPlayVideos, boolean theEnd) throws Exception {

        if (lstWebViewVideos == null)
            return;

        for(int i = 0; i < lstWebViewVideos.size(); i++) {
            // Unload all the web views to stop the streaming.
            if (lstWebViewVideos.get(i) != null) {
                lstWebViewVideos.get(i).loadData("", "text/html", "utf-8");

                if (playAutoPlayVideos) {
                    // Check if the property has autoplay true.
                    String sAutoPlayProp = (String) lstWebViewVideos.get(i).getTag();
                    if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sAutoPlayProp, "autoplay"), false)) {
                        //  Check if the videoplayer is visible or not.
                        if (lstWebViewVideos.get(i).getVisibility() == View.VISIBLE) {
                            if (handler != null)
                                handler.postDelayed(new PlayVideoRunnable(getBaseActivity(), dataObject,
                                        lstWebViewVideos, (ViewGroup) lstWebViewVideos.get(i).getParent(), sAutoPlayProp, false, true, ""), 50);
                        }
                    } else {
                        if (lstWebViewVideos != null && lstWebViewVideos.get(i) != null)
                            lstWebViewVideos.get(i).setVisibility(View.GONE);
                    }
                }
            }
        }

        // Only the end-of-life cleanup empties the list. Other calls keep the WebViews so they can
        // play again.
        if (theEnd) {
            lstWebViewVideos.clear();
        }
    }

    @Override
    public void refreshContentView(Context context, List<PropData> lstReloadData, IXoneObject iObject, int nWidth, int nHeight,
                                   HashSet<String> propertiesToUpdate, int nZoomX, int nZoomY) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void refreshContentView(Context context, XoneDataLayout lLayout, int nWidth, int nHeight,  boolean isLandscape,
                                   HashSet<String> propertiesToUpdate, int nZoomX, int nZoomY) throws Exception
    {
        // We should refresh only the first frame because the others will be refreshed when the selected page hit the ViewPager.onPageListener.
        PagerAdapter pagerAdapter = this.getAdapter();
        if (pagerAdapter != null) {
            Object objView = pagerAdapter.instantiateItem(this, this.getCurrentItem());
            if (objView instanceof EditFramePage) {
                if (propertiesToUpdate != null && propertiesToUpdate.size() > 0) {
                    RefreshByProps(isLandscape, propertiesToUpdate, nZoomX, nZoomY);
                } else {
                    ((EditFramePage) objView).refreshView(1, null, nZoomX, nZoomY);
                }
            }
        }
    }

    @Override
    public int getScreenWidth() {
        return this.nScreenWidth;
    }

    @Override
    public int getScreenHeight() {
        return this.nScreenHeight;
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        if (lstWebViewVideos == null) {
            lstWebViewVideos = new CopyOnWriteArrayList<WebView>();
        }
        return lstWebViewVideos;
    }

    @Override
    public IXoneActivity getXoneActivity() {
        return getBaseActivity();
    }

    @Override
    public Handler getUiHandler() {
        return this.handler;
    }

    @Override
    public void showFrameInFullScreen(Context context, View view, String sProp) throws Exception {
        if (getParent() instanceof EditGroupView) {
            ((EditGroupView) getParent()).showFrameInFullScreen(this, view, sProp);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            if (v.getId() == R.id.edittext) {
                String sProp = (String) v.getTag();
                XoneCSSTextBox cssTextBox = new XoneCSSTextBox(dataObject, sProp, 1);

                if (hasFocus) {
                    // Boolean.parseBoolean accepts only "true" in any letter case, so "True"
                    // clears the field while "1" does not. The listener is removed around setText
                    // and attached again right after.
                    if (Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "clear-on-edit"))) {
                        EditText edit = (EditText) v;
                        edit.setOnFocusChangeListener(null);
                        edit.setText("");
                        edit.setOnFocusChangeListener(this);
                    }

                    // The gained field becomes the selection that the click branches' update()
                    // steps later save.
                    getBaseActivity().setSelectedView(v);
                    getBaseActivity().setLastEditText(v);
                    getBaseActivity().setPropSelected(sProp);
                    getBaseActivity().setScrollSeleted(getScrollX(), getScrollY());

                    XoneCSS.applyFormatFocusToTextBox(xoneApp.get(), (EditText)v, cssTextBox, true);


                } else {
                    // The text is captured now, because the save task runs later on the serial
                    // executor and the field may change in between.
                    final String sValue = ((EditText) v).getText().toString();
                    XoneCSS.applyFormatFocusToTextBox(xoneApp.get(), (EditText) v, cssTextBox, false);

                    if (getBaseActivity().isRefreshing()) {
                        return;
                    }

                    // The save runs in the background on the serial executor. A failure goes to
                    // the activity's handleError, and success needs no further step.
                    UpdateFieldAsyncTask task = new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback()
                    {
                        @Override
                        public void update() throws Exception {
                            getBaseActivity().UpdateSyncDataObjecValueV3(dataObject, sProp,
                                    new String[]{ sValue }, false, false);
                        }

                        @Override
                        public void onSuccessfulUpdate() {
                            // nothing to do on successful update
                        }

                        @Override
                        public void onError(Exception ex) {
                            getBaseActivity().handleError(ex);
                        }
                    });

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        else
                            task.execute();

                }

                // Also skips the script for a field that has just gained focus while the activity
                // is refreshing.
                if (getBaseActivity().isRefreshing()) {
                    return;
                }
                // Execute onfocuschange event
                EventHolderList lstEvents = dataObject.getEventCallback("onfocuschanged", sProp);

                if (lstEvents != null) {
                    List<CXoneNameValuePair> params = new ArrayList<CXoneNameValuePair>();
                    // The event tells the script whether focus was gained or lost.
                    EventOnFocusChanged e = new EventOnFocusChanged(dataObject.getOwnerApp(), dataObject, sProp, hasFocus);
                    params.add(new CXoneNameValuePair("e", e));
                    EventCallbackAsyncTask task = new EventCallbackAsyncTask(getBaseActivity(), dataObject, getBaseActivity().getHandler(), lstEvents, params.toArray(), null, null);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    else
                        task.execute();
                }
            } // Focus included into the maplist text.
              else if (v.getId() == R.id.editmapcolltext) {

                // Mapped-collection fields are saved by their own buttons and activity results, so
                // focus here only selects the field and switches its style.
                final String sProp = (String) v.getTag();
                XoneCSSTextBox cssTextBox = new XoneCSSTextBox(dataObject, sProp, 1);

                if (hasFocus) {

                    getBaseActivity().setSelectedView(v);
                    getBaseActivity().setPropSelected(sProp);
                    getBaseActivity().setScrollSeleted(getScrollX(), getScrollY());

                    XoneCSS.applyFormatFocusToTextBox(xoneApp.get(), (EditText)v, cssTextBox, true);
                } else {

                    XoneCSS.applyFormatFocusToTextBox(xoneApp.get(), (EditText) v, cssTextBox, false);
                }

            }

        } catch (Exception e) {
            // Sent to the activity's handleError, or printed when the pager has no activity.
            handleError(e);
        }
    }

    /**
     * The image path is resolved now. The drawable is loaded later in a posted runnable, scaled to
     * the width and height the view has when that runnable runs. A null drawable leaves the
     * current background, and load errors are only printed.
     */
    private void applyBackground(String sImage) {
        final IXoneAndroidApp app = xoneApp.get();

        final String sBackgroundImage = Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), sImage);

        post(new Runnable() {
            @Override
            public void run() {
                try {
                    int nCurrentWidth = getWidth(), nCurrentHeight = getHeight();
                    Drawable telonBk = app.loadExternalFixedDrawableFile(sBackgroundImage, Color.TRANSPARENT, nCurrentWidth, nCurrentHeight, false);

                    if (telonBk != null) {
                        setBackgroundDrawable(telonBk);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the camera directly when CAMERA is granted. Otherwise a request task is registered on
     * the activity and the permission is asked for, and the camera opens from
     * onPermissionsGranted. A denial does nothing.
     */
    private void checkPermissionAndStartCamera() throws IOException {
        final XoneBaseActivity baseActivity = getBaseActivity();

        if (PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.CAMERA)) {
            XoneGlobalUI.startPhotoIntent(baseActivity, 0, -1, -1, 90, null, null, null);
        } else {
            PermissionsRequestTask task = new PermissionsRequestTask(false, EditViewHyper.REQUEST_CODE_PERMISSIONS_CAMERA_PROPERTY,
                    getContext().getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.CAMERA) {

                @Override
                public void onPermissionsGranted(@NonNull List<String> permissions) throws IOException {
                    XoneGlobalUI.startPhotoIntent(baseActivity, 0, -1, -1, 90, null, null, null);
                }

                @Override
                public void onPermissionsDenied(@NonNull List<String> permissions) {

                }
            };

            // The listener is registered before the request is made, so the activity already knows
            // about the task when the answer arrives.
            baseActivity.addOnPermissionsGrantedListener(task);

            PermissionManager.askPermissions(baseActivity, task);
        }
    }

    /**
     * Same permission pattern as the camera, for CALL_PHONE. Empty text returns before any
     * permission check.
     */
    private void checkPermissionAndMakePhoneCall(@NonNull final CharSequence sequence) {

        if (TextUtils.isEmpty(sequence))
            return;

        if (PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.CALL_PHONE)) {
            makePhoneCall(sequence);
        } else {
            PermissionsRequestTask task = new PermissionsRequestTask(false, EditViewHyper.REQUEST_CODE_PERMISSIONS_PHONE_ATTRIBUTE,
                    getContext().getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.CALL_PHONE) {

                @Override
                public void onPermissionsGranted(@NonNull List<String> permissions) {
                    makePhoneCall(sequence);
                }

                @Override
                public void onPermissionsDenied(@NonNull List<String> permissions) {

                }
            };

            XoneBaseActivity baseActivity = getBaseActivity();
            baseActivity.addOnPermissionsGrantedListener(task);

            PermissionManager.askPermissions(baseActivity, task);
        }
    }

    @SuppressLint("MissingPermission")
    private void makePhoneCall(@NonNull CharSequence sequence) {
        if (TextUtils.isEmpty(sequence))
            return;

        Intent callIntent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + sequence));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getBaseActivity().startActivity(callIntent);
    }

    @Nullable
    private String applyFilterValues(String sFilter, String sProp, CharSequence sFieldText, String sFieldLinked) throws Exception {

        if (!TextUtils.isEmpty(sFilter)) {
            // Typed text that is empty or equal to the stored raw value does not narrow the list:
            // the marker is removed, or null is returned when there is no filter, so the whole
            // collection is shown.
            if (!TextUtils.equals(dataObject.GetRawStringField(sProp), sFieldText) &&
                    !TextUtils.isEmpty(sFieldText))
                sFilter = sFilter.replace("##VAL##", sFieldText.toString().replace("'", "''")); // Gets the filter.
            else
                sFilter = sFilter.replace("##VAL##", ""); // We clean the filter, if the text is the saved one or empty.
        } else if (!TextUtils.equals(dataObject.GetRawStringField(sProp), sFieldText) &&
                !TextUtils.isEmpty(sFieldText))
            sFilter = sFieldLinked + " like '%" + sFieldText.toString().replace("'", "''") + "%'";
        else
            sFilter = null;

        return sFilter;
    }

    /**
     * Reads the soft-keyboard attributes of sProp and applies them to v. "show-softinput" or
     * "autofocus" shows the keyboard. Otherwise "hide-softinput" hides it, and with none of them
     * nothing changes. The single "|" evaluates both attributes.
     */
    public static void applySoftInputAttribute(View v, IXoneObject dataObject, String sProp) throws Exception {
        final InputMethodManager inputManager = (InputMethodManager) xoneApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager == null)
            return;

        boolean bShowAttribute = false;

        boolean bAutofocus = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "show-softinput"), false)
                | StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "autofocus"), false);

        bShowAttribute |= StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "hide-softinput"), false);

        if (bAutofocus)
            inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        else if (bShowAttribute)
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    /**
     * Clears whichever view has focus in the window of the given view. Clearing a text field's
     * focus triggers its focus listener, which in onFocusChange saves the text. The method is
     * synchronized on the class.
     */
    public static synchronized void loseFocus(View from) {
        View view = from.getRootView();
        if (view == null)
            return;

        view = view.findFocus();
        if (view == null)
            return;

        view.clearFocus();
    }

    /**
     * Stores a checkbox change in the background. The activity and button are held through weak
     * references, so the callback by itself does not keep them reachable. A destroyed activity is
     * treated the same as a collected one. init disables the button, and a successful or reported
     * update enables it again.
     */
    private static final class OnCheckedChangeCallback extends UpdateFieldAsyncTask.Callback {
        private final WeakReference< XoneBaseActivity > weakReferenceBaseActivity;
        private final WeakReference< CompoundButton > weakReferenceCompoundButton;
        private final IXoneObject dataObject;
        private final boolean bIsChecked;
        private final int nScrollX;
        private final  int nScrollY;

        @Nullable
        private XoneBaseActivity getBaseActivity () {
            // Returns null both when the activity has been collected and when it is already
            // destroyed, so later steps never touch a finished activity.
            XoneBaseActivity baseActivity = weakReferenceBaseActivity.get();
            if (baseActivity == null)
                return null;
            else if (baseActivity.isDestroyedCompat())
                return null;
            else
                return baseActivity;
        }

        @Nullable
        private CompoundButton getCompoundButton () {
            return weakReferenceCompoundButton.get();
        }

        public OnCheckedChangeCallback (@NonNull XoneBaseActivity baseActivity, @NonNull CompoundButton compoundButton,
                                 @NonNull IXoneObject dataObject, boolean bIsChecked, int nScrollX, int nScrollY)
        {
            this.weakReferenceBaseActivity = new WeakReference<>(baseActivity);
            this.weakReferenceCompoundButton = new WeakReference<>(compoundButton);
            this.dataObject = dataObject;
            this.bIsChecked = bIsChecked;
            this.nScrollX = nScrollX;
            this.nScrollY = nScrollY;
        }

        @Override
        public void init() {
            XoneBaseActivity baseActivity = getBaseActivity();
            // if its null means that we have closed before it begins
            if (baseActivity == null)
                return;

            CompoundButton compoundButton = getCompoundButton();
            if (compoundButton == null)
                return;

            compoundButton.setEnabled(false);
        }

        @Override
        public void update() {
            XoneBaseActivity baseActivity = getBaseActivity();
            // if its null means that we have closed before it begins
            if (baseActivity == null)
                return;

            CompoundButton compoundButton = getCompoundButton();
            if (compoundButton == null)
                return;

            if ( ! baseActivity.updateLastFocusedView() )
                return;

            View parent = (View)compoundButton.getParent();

            String sProp = (String) parent.getTag();
            baseActivity.setPropSelected(sProp);
            baseActivity.setSelectedView(compoundButton);
            baseActivity.setScrollSeleted(nScrollX, nScrollY);

            // The checked state is stored as a Boolean, using the scroll position captured when
            // the box was toggled.
            baseActivity.UpdateSyncDataObjectValue(dataObject, sProp, new Object[] {bIsChecked}, false);
        }

        @Override
        public void onSuccessfulUpdate() {
            // done after the execution
            CompoundButton compoundButton = getCompoundButton();
            if (compoundButton == null)
                return;

            compoundButton.setEnabled(true);
        }

        @Override
        public void onError(Exception ex) {
            XoneBaseActivity baseActivity = getBaseActivity();
            if (baseActivity == null) {
                ex.printStackTrace();
            }
            else {
                baseActivity.handleError(ex);

                // done after the execution, if we handle the error
                CompoundButton compoundButton = getCompoundButton();
                if (compoundButton == null)
                    return;

                compoundButton.setEnabled(true);
            }
        }
    }

    /**
     * Reports whether the point lies inside a visible content view other than
     * XOneContentNormalView. The caller passes the event's coordinates relative to this view; they
     * are moved by this view's place in the window before being compared with
     * getGlobalVisibleRect, which is in window coordinates.
     */
    private boolean isContentTouch(float x, float y) {
        try {
            // With no registered content views, no touch counts as a content touch.
            if (lstContentViews == null)
                return false;

            int[] location = new int[2];
            getLocationInWindow(location);
            for (View view : lstContentViews) {
                // Normal content views never hold back the pager, and a view that is hidden itself
                // or through an ancestor is skipped.
                if (view instanceof XOneContentNormalView || !getViewIsVisible(view))
                    continue;

                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // For example, if this pager starts at window position (0, 200), a touch at (30,
                // 40) is tested as (30, 240). Any exception is printed, and the point is then
                // treated as outside.
                if (rect.contains((int) x + location[0], (int) y + location[1]))
                    return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private boolean getViewIsVisible(View view) {
        // Walks up the parents and returns true only if the view and every View ancestor are
        // VISIBLE. The walk ends at the first parent that is not a View.
        if (view.getVisibility() != View.VISIBLE)
            return false;

        final ViewParent parent = view.getParent();
        return ( parent instanceof View ) ? getViewIsVisible( (View) parent ) : true;
    }

    /**
     * Disables the button while its action may run. The button is enabled again here whenever no
     * event or executenode task is started. Those tasks receive the button and re-enable it.
     */
    private void doEditViewItemClick (final XOneButton v) throws Exception {

        String sProp = (String) v.getTag();
        // Removing focus first lets a focused text field queue its save on the serial executor
        // before this click's event or node task is queued behind it.
        loseFocus(v);
        v.setClickable(false);

        if (!StringUtils.IsEmptyString(sProp))
        {
            // The soft-keyboard attributes are read from the clicked button's property but applied
            // to the previously selected view.
            if (getBaseActivity().getSelectedView() != null)
                applySoftInputAttribute(getBaseActivity().getSelectedView(), dataObject, sProp);

            getBaseActivity().setPropSelected(sProp);
            getBaseActivity().setSelectedView(v);
            getBaseActivity().setScrollSeleted(getScrollX(), getScrollY());

            SoundManager.playSoundSimple(v.getSound());

            // Execute ONCLICK if we have some defined.
            EventHolderList lstEvents = dataObject.getEventCallback("onclick", sProp);

            // A defined "onclick" script takes precedence, and the "method" attribute is then
            // ignored. The button is handed to the event task.
            if (lstEvents != null) {
                List<CXoneNameValuePair> params = new ArrayList<CXoneNameValuePair>();
                EventOnClick e = new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp, lastDownEvent);
                params.add(new CXoneNameValuePair("e", e));

                EventCallbackAsyncTask task = new EventCallbackAsyncTask(getBaseActivity(), dataObject, getBaseActivity().getHandler(), lstEvents, params.toArray(), v, null);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                else
                    task.execute();

            } else {
                String sExecutionValue = dataObject.FieldPropertyValue(sProp, "method"); // get the execution value

                if (sExecutionValue == null)
                    sExecutionValue = "";

                if (!StringUtils.IsEmptyString(sExecutionValue)) {
                    sExecutionValue = sExecutionValue.trim();
                    // Only a method starting with "executenode" is handled, case-insensitively.
                    // Any other non-empty method enables the button again.
                    if (sExecutionValue.toLowerCase(Locale.US).startsWith("executenode")) {
                        // The activity's result code is set to 10 for any method starting with
                        // "executenode", before its parentheses are checked.
                        getBaseActivity().setResultCode(10);
                        int nBegin = sExecutionValue.indexOf("(");
                        int nEnd = sExecutionValue.lastIndexOf(")");
                        // The text "executenode" is 11 characters long, so the opening parenthesis
                        // must come after it and before the last ")". For example,
                        // "executeNode(save)" has nBegin 11 and nEnd 16, giving the node name
                        // "save". With an empty name, "()", or bad parentheses nothing runs, and
                        // the button is enabled again.
                        if (nBegin > 10 && nBegin < nEnd) {
                            String sNodeName = sExecutionValue.substring(nBegin + 1, nEnd);
                            if (!StringUtils.IsEmptyString(sNodeName)) {

                                // The node task receives the button, and the method returns here
                                // without enabling the button again.
                                ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(getBaseActivity(), dataObject, getBaseActivity().getHandler(), sNodeName, v);

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                else
                                    task.execute();
                                return;
                            }
                        }
                    }
                    v.setClickable(true);

                } else {
                    v.setClickable(true);
                }
            }

        } else {
            v.setClickable(true);
        }
    }

    /**
     * Must run before createView: it stores the screen sizes the adapter is built with, clears the
     * moving flag, makes the background transparent and installs the page change listener. When
     * hosted by EditViewHyper, the activity's drag listener is attached as well.
     */
    public void initEditContentPager(int nWidth, int nHeight){
        bIsMoving = false;
        nScreenWidth = nWidth;
        nScreenHeight = nHeight;

        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(LinearLayout.VERTICAL);

        setOnPageChangeListener(new EditContentPagerOnPageChangeListener(this));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && getContext() instanceof EditViewHyper)
            setOnDragListener(getEditViewHyper().getOnDragListener());
    }

    /**
     * Unchecked cast of the context. It is only called after the context has been checked to be an
     * EditViewHyper.
     */
    private EditViewHyper getEditViewHyper() {
        return (EditViewHyper)getBaseActivity();
    }

    /**
     * Each non-null File is passed as a Serializable extra under its attribute name. The signature
     * comes back through ACTIVITY_SIGN.
     */
    private void loadSignIntent (@Nullable File savePath, @Nullable File deletePath) {

        Intent intent = new Intent(xoneApp.get(), XoneSignActivity.class);
        intent.setAction(Intent.ACTION_MAIN);

        if (savePath != null)
            intent.putExtra("img-save", savePath);

        if (deletePath != null)
            intent.putExtra("img-delete", deletePath);

        getBaseActivity().startActivityForResult(intent, Utils.ACTIVITY_SIGN);
    }

    /**
     * Chooses the file browser for the current orientation. Any orientation other than portrait or
     * landscape uses the generic browser, and the picked file comes back through
     * ACTIVITY_PICK_FILE.
     */
    private void loadAttachmentIntent(String sExt, boolean isPicture) {
        Intent photoI = new Intent();

        int orientation = getBaseActivity().getOrientation();
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            photoI.setClass(xoneApp.getContext(), XoneFileBrowserPortrait.class);
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            photoI.setClass(xoneApp.getContext(), XoneFileBrowserLandscape.class);
        else
            photoI.setClass(xoneApp.getContext(), XoneFileBrowser.class);

        photoI.setAction(Intent.ACTION_MAIN);
        photoI.putExtra("extensions", sExt);
        photoI.putExtra("pictureonly", isPicture);
        getBaseActivity().startActivityForResult(photoI, Utils.ACTIVITY_PICK_FILE);
    }

    private void loadVideoIntent () {
        try {
            // A fresh random UUID gives each recording its own name, such as "vd_<uuid>.3gp" in
            // "xone/tmpfolder" under external storage.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/tmpfolder/vd_" + UUID.randomUUID().toString() + ".3gp";

            File photo = new File(path);
            File parent = photo.getParentFile();
            if (!parent.exists() && !parent.mkdirs())
                throw new IOException("Cannot create parent folder " + parent.getAbsolutePath());
            // The path is kept on the activity, not in the capture intent, so the
            // ACTIVITY_VIDEO_CAMERA result handler can find where the video belongs.
            getBaseActivity().setPhotoPath(photo);

            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            getBaseActivity().startActivityForResult(takeVideoIntent, Utils.ACTIVITY_VIDEO_CAMERA);
        } catch (Exception e) {
            // Any failure, including the folder not being creatable, is shown as a message titled
            // "Error" and no capture starts.
            ErrorsJobs.ErrorMessage(handler, 0, "Error", e.getMessage());
        }
    }

    /**
     * Opens an attached file in a viewer. The field value is resolved with getFilesPath, and an
     * empty property, an empty value or a missing file returns silently. The MIME type comes from
     * the extension and may be null, and the viewer is started from the main entry activity.
     */
    private void viewAttachIntent(String sProp) throws Exception {

        if (TextUtils.isEmpty(sProp))
            return;

        String sFilePath = dataObject.GetRawStringField(sProp);
        if (TextUtils.isEmpty(sFilePath))
            return;

        IXoneAndroidApp app = xoneApp.get();

        File file = new File(app.getFilesPath(sFilePath));
        if (!file.exists())
            return;

        String sExtension = Utils.getFileExtension(file.getAbsolutePath());
        String sType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);
        Uri uri = Uri.fromFile(file);

        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uri, sType);
        IMainEntry mainEntry = app.getMainEntry();
        if (mainEntry == null) {
            throw new NullPointerException("Cannot obtain mainEntryActivity");
        }
        mainEntry.startActivity(intent);
    }

    /**
     * Each property is looked up in the group layout. Names that are not found, or that resolve to
     * the group layout itself, are left in the set, while the refreshed ones are removed, so the
     * caller only sees the names this method did not handle.
     */
    public void RefreshByProps(boolean isLandscape, HashSet<String> propertiesToUpdate, int nZoomX, int nZoomY) throws Exception {
        // We have to call the Refresh all the times we update because, if we have a frame with 2 properties inside (tablet p & l)
        // and one of both is invisible, the code only refresh the visible one an the other not.
        if (propertiesToUpdate != null && propertiesToUpdate.size() > 0) {

            List<String> lstFound = new ArrayList<String>();
            for (String sProp : propertiesToUpdate) {
                XoneDataLayout propLayout = XoneViewLayoutV2.findLayoutWithCache(dataLayout, sProp);
                if (propLayout != null && !dataLayout.equals(propLayout)) {
                    lstFound.add(sProp);
                    refreshItem(isLandscape, propLayout, sProp, 1, nZoomX, nZoomY);
                }
            }

            propertiesToUpdate.removeAll(lstFound);
        }
    }

    public void refreshItem(boolean isLandscape, XoneDataLayout subLayout, String sPropName, int position, int nZoomX, int nZoomY) throws Exception {
        // Containers are found by the tag "##FRAME##" followed by their name, for example
        // "##FRAME##frm1", and other properties by their plain name. When no view has the tag,
        // nothing is refreshed.
        View knownView = findViewWithTag((subLayout.isContainer() ? "##FRAME##"
                + subLayout.getPropData().getPropName() : subLayout.getPropData().getPropName()));

        if (knownView instanceof EditFramePage) {
            EditFramePage editFramePage = (EditFramePage) knownView;
            // Refresh the known frame
            editFramePage.refreshThisView(sPropName, nZoomX, nZoomY);

            // In landscape the frame's children are refreshed one by one as well, recursing
            // through nested frames.
            if (isLandscape) {
                // Now refresh the properties inside the frame if exists
                for (String sPropI : subLayout.getOrderedKeys()) {
                    XoneDataLayout subLayoutI = XoneViewLayoutV2.findLayoutWithCache(subLayout, sPropI);
                    refreshItem(true, subLayoutI, sPropI, position, nZoomX, nZoomY);
                }
            }

        }

        else if (knownView instanceof IXoneView) {
            // Get the parent frame to calculate the size to refresh.
            EditFramePage editFramePage = findParentEditFramePage(knownView);
            // An ordinary property is redrawn with the real size of the frame page that encloses
            // it.
            int nWidth = editFramePage.getRealWidth();
            int nHeight = editFramePage.getRealHeight();
            ((IXoneView) knownView).Refresh(getContext(), xoneApp.get(), this,
                    dataObject, subLayout, false, null, nWidth, nHeight,
                    nScreenWidth, nScreenHeight, position, null, nZoomX, nZoomY);
        }
    }

    private EditFramePage findParentEditFramePage(View view) {
        // Starts at the view's parent and stops at the root view, so only an enclosing page below
        // the root can be returned. Otherwise the result is null.
        ViewParent parent = view.getParent();
        View root = view.getRootView();
        return findParentEditFramePageRecursive(parent, root);
    }

    private EditFramePage findParentEditFramePageRecursive(ViewParent viewParent, View root) {

        // The walk ends with null when the chain runs out or reaches the root, and with the first
        // EditFramePage found otherwise.
        if (viewParent == null)
            return null;

        if (viewParent == root)
            return null;

        if (viewParent instanceof EditFramePage)
            return (EditFramePage)viewParent;

        return findParentEditFramePageRecursive(viewParent.getParent(), root);
    }

    public void RefreshEditFramePageByPosition(int nPosition, HashSet<String> propertiesToUpdate, int nZoomX, int nZoomY) throws Exception {
        PagerAdapter pagerAdapter = this.getAdapter();
        if (pagerAdapter != null) {
            // The adapter returns the page object for that position, and only an EditFramePage
            // gets the full refresh at position 1.
            Object pageItem = pagerAdapter.instantiateItem(this, nPosition);
            if (pageItem instanceof EditFramePage) {
                ((EditFramePage) pageItem).refreshView(1, propertiesToUpdate, nZoomX, nZoomY);
            }
        }
    }

    /**
     * For example, with page 2 shown and page 3 selected, the old page becomes 2 and the last
     * becomes 3. Page 3 is refreshed now, and page 2 is refreshed later on the handler. Negative
     * positions and selections while moving are ignored.
     */
    public void RefreshSelectedPages (final int nSelectedPage, final int nZoomX, final int nZoomY) throws Exception {
        // Already moved, do not recalculate.
        if (nSelectedPage < 0 || bIsMoving)
            return;

        // Now refresh the whole page
        nOldPageSelected = nLastPageSelected;
        nLastPageSelected = nSelectedPage;

        if (nOldPageSelected >= 0)
            RefreshEditFramePageByPosition(nLastPageSelected, null, nZoomX, nZoomY);

        // The posted runnable reads nOldPageSelected when it runs. If another page is selected
        // before that, it refreshes the newer old page.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final int nZoomXFinal = nZoomX;
                    final int nZoomYFinal = nZoomY;

                    RefreshEditFramePageByPosition(nOldPageSelected, null, nZoomXFinal, nZoomYFinal);

                } catch(Exception ex) {
                    EditContentPager.this.handleError(ex);
                }
            }
        });
    }

    public String getGroup() {
        return this.sGroup;
    }

    public void setIsMoving(boolean isMoving) {
        // While true, page selections do not trigger any refresh.
        bIsMoving = isMoving;
    }

    public XoneDataLayout getXoneDataLayout() {
        return this.dataLayout;
    }

    private InputMethodManager getInputMethodManager () {
        // Taken from the application context; onClick uses it to show the keyboard after a delete.
        return (InputMethodManager)getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public void goToOriginalUrl() {

    }

    @SuppressWarnings("unchecked")
    public <T extends XoneBaseActivity> T getBaseActivity() {
        return (T)getContext();
    }

    private void handleError (Exception ex) {
        // Sent to the activity when there is one. Otherwise the exception is only printed.
        IXoneActivity xoneActivity = getXoneActivity();
        if (xoneActivity != null)
            xoneActivity.handleError(ex);
        else
            ex.printStackTrace();
    }
    /**
     * Keeps a strong reference to the pager. Only page selection does any work, while scroll
     * callbacks are ignored.
     */
    private static class EditContentPagerOnPageChangeListener implements ViewPager.OnPageChangeListener
    {
        private final EditContentPager vEditContentPager;

        public EditContentPagerOnPageChangeListener (EditContentPager vEditContentPager) {
            this.vEditContentPager = vEditContentPager;
        }

        @Override
        public void onPageScrolled(int nPosition, float fPositionOffset, int nPositionOffsetPixels)
        {
        }

        /**
         * When the adapter yields an EditFramePage, the dispatcher is retargeted to it first.
         * RefreshSelectedPages and cleanWebViews then run for every page change.
         */
        @Override
        public void onPageSelected(int nPosition) {
            try {
                final PagerAdapter vPagerAdapter = vEditContentPager.getAdapter();
                if (vPagerAdapter != null) {
                    final Object objView = vPagerAdapter.instantiateItem(vEditContentPager, nPosition);
                    if (objView instanceof EditFramePage) {
                        // Sets the position to the client. The asynctasks must know which page they belong to. This prevents a bug when the user
                        // executes an async event and during the event opens another screen and in the meanwhile the user changes the page. When this happens
                        // the code assigns the wrong page to the execution after the script ends.

                        if (vEditContentPager.getBaseActivity().getDispatcher() != null)
                            vEditContentPager.getBaseActivity().getDispatcher().setCurrentParentHashCode(objView.hashCode());
                    }
                }

                // We refresh forcing a full refresh
                vEditContentPager.RefreshSelectedPages(nPosition, vEditContentPager.nZoomX, vEditContentPager.nZoomY);
                // Runs after the refresh: every video WebView is blanked, and the visible autoplay
                // ones start again.
                vEditContentPager.cleanWebViews(true);
            }
            catch (Exception e)
            {
                vEditContentPager.handleError (e);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
