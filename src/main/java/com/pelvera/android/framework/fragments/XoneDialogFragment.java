/*
 * Shows a message box as a dialog fragment whose content is built from a collection's view layout
 * for one data object. Construction either creates a new object in the named collection or takes
 * the given one, copies the collection's layout bound to that object, and reads the cancel flags
 * from collection properties. setArguments then supplies the title and text, which onCreateView
 * writes into the properties carrying the msgbox-title and msgbox-text attributes before it builds
 * an EditFramePage sized to the base activity's screen. A click on a button with a button-option
 * value reports that number to the global UI and dismisses the dialog; a cancel reports 0. Other
 * button clicks run onclick scripts or an executenode method.
 */
package com.pelvera.android.framework.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.features.SoundManager;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IRuntimeObject;
import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * The fragment passes itself to EditFramePage.initEditFrame as the content host, so the click,
 * focus, check and touch callbacks below receive events from the views built there. The refresh,
 * animation, web view and cleanup members of IEditBaseContent do nothing or return null here.
 */
@SuppressWarnings("ConstantConditions")
public class XoneDialogFragment extends DialogFragment implements IEditBaseContent {
    /**
     * Attribute names, not property names: onCreateView finds which properties carry these
     * attributes and writes the title and text into them.
     */
    public static final String CUSTOM_DIALOG_PROP_TITLE = "msgbox-title";
    public static final String CUSTOM_DIALOG_PROP_TEXT = "msgbox-text";
    /**
     * Collection property names, each parsed as a boolean with false as the default.
     */
    public static final String CUSTOM_DIALOG_ATTR_CANCELABLE = "cancelable";
    public static final String CUSTOM_DIALOG_ATTR_CANCELABLE_OUTSIDE = "cancelable-outside";
    public static final String FRAGMENT_CUSTOM_TAG = "fragment_custom_dialog";

    /**
     * Field property read from a clicked view's property; a non-empty value turns the view into an
     * option button that closes the dialog with that number.
     */
    private final static String[] extendedProperties = new String[]{"button-option"};

    /**
     * Rebuilt in setArguments with the title and text attributes; onCreateView resolves them to
     * property names on the data object.
     */
    private final ArrayList<AttributeData> lstAttributes = new ArrayList<>();
    /**
     * Null when there was no app data or the fragment came from the no-argument constructor;
     * onCreateView then returns null and onStart cancels.
     */
    private final IXoneObject dataObject;

    /**
     * Copy of the collection's view layout with dataObject set as its host; onCreateView renders
     * its first root entry.
     */
    private final XoneViewLayoutV2 dataLayout;
    /**
     * Used for error messages and onfocuschanged tasks; click scripts and node tasks use the
     * parent activity's handler instead.
     */
    private final Handler handler;
    private boolean bCancelable;
    /**
     * Only applied when bCancelable is true.
     */
    private boolean bCancelableTouchOutside;
    private String sTitle;
    private String sText;
    /**
     * Set when writing the title or text fails. It is not cleared afterwards, so a later
     * onCreateView on the same instance also returns null.
     */
    private Exception error;
    /**
     * Latest ACTION_DOWN event seen by onTouch, handed to onclick scripts inside EventOnClick;
     * null until the first touch.
     */
    private MotionEvent lastDownEvent;
    /**
     * Set in onAttach; the host activity must implement IXoneActivity or the cast there throws
     * ClassCastException.
     */
    private IXoneActivity vParent;
    /**
     * Property and view of the edit text that last gained focus, kept so updateLastFocusedView can
     * write its text back before a click is handled.
     */
    private String sPropSelected;
    private View vSelected;

    /**
     * A non-empty collection name takes precedence over the object. The new object is added to its
     * collection before anything else can fail. Throws when no object results or when the owner
     * collection has no view layout.
     */
    private XoneDialogFragment(@NonNull Handler handler, @Nullable CharSequence collectionName, @Nullable IXoneObject dataObject) throws Exception {

        final IXoneApp app = xoneApp.getAppData();

        // With no app data the fragment is left with null fields; onCreateView then returns null
        // and onStart closes the dialog.
        if (app == null) {
            this.dataObject = null;
            this.dataLayout = null;
            this.handler = null;
            return;
        }

        this.error = null;
        this.handler = handler;

        this.sTitle = null;
        this.sText = null;


        // For example, a name of "MsgBox" creates and adds a fresh object in that collection; a
        // null or empty name falls back to the given object.
        if (!TextUtils.isEmpty(collectionName)) {
            final IXoneCollection collection = app.GetCollection(collectionName.toString());
            this.dataObject = collection.CreateObject();
            collection.AddItem(this.dataObject);
        } else {
            this.dataObject = dataObject;
        }

        if (this.dataObject == null)
            throw new NullPointerException("Error, dataObject is null");

        IXoneCollection iCollection = this.dataObject.getOwnerCollection();
        XoneViewLayoutV2 iLayout = iCollection.getViewLayout();

        if (iLayout == null) {
            throw new NullPointerException("View layout data not found for message box collection " + iCollection.getName());
        }

        // The layout is copied rather than used directly so that setHost below binds only this
        // copy to the object.
        this.dataLayout = iLayout.clone(1);
        this.dataLayout.setHost(this.dataObject);

        // A missing value falls back to false, so by default neither the back key nor an outside
        // touch closes the dialog.
        this.bCancelable = StringUtils.ParseBoolValue(iCollection.CollPropertyValue(CUSTOM_DIALOG_ATTR_CANCELABLE), false);
        this.bCancelableTouchOutside = StringUtils.ParseBoolValue(iCollection.CollPropertyValue(CUSTOM_DIALOG_ATTR_CANCELABLE_OUTSIDE), false);
    }

    /**
     * Used by the fragment manager to recreate the fragment after rotation or process restore. The
     * data object, layout and handler are not kept, so the recreated dialog closes in onStart.
     */
    public XoneDialogFragment() {
        this.dataObject = null;
        this.dataLayout = null;
        this.handler = null;
    }

    /**
     * Instantiates a new Xone dialog fragment.
     *
     * @param handler        the handler
     * @param collectionName the collection name
     * @throws Exception the exception
     */
    public XoneDialogFragment(@NonNull Handler handler, @NonNull CharSequence collectionName) throws Exception {
        this(handler, collectionName, null);
    }

    /**
     * Instantiates a new Xone dialog fragment.
     *
     * @param handler    the handler
     * @param dataObject the data object
     * @throws Exception the exception
     */
    public XoneDialogFragment(@NonNull Handler handler, @NonNull final IXoneObject dataObject) throws Exception {
        // The given object is used as is; its owner collection supplies the layout and the cancel
        // flags.
        this(handler, null, dataObject);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.vParent = (IXoneActivity) context;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Cleared first so that a second call does not add duplicate attribute entries.
        this.lstAttributes.clear();
        this.lstAttributes.add(new AttributeData(CUSTOM_DIALOG_PROP_TITLE, true, false));
        this.lstAttributes.add(new AttributeData(CUSTOM_DIALOG_PROP_TEXT, true, false));

        // A missing key, or no arguments at all as on a restore, keeps the earlier value, null
        // from construction, rather than overwriting it.
        if (args != null && args.containsKey(CUSTOM_DIALOG_PROP_TITLE)) {
            this.sTitle = args.getString(CUSTOM_DIALOG_PROP_TITLE);
        }

        if (args != null && args.containsKey(CUSTOM_DIALOG_PROP_TEXT)) {
            this.sText = args.getString(CUSTOM_DIALOG_PROP_TEXT);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No frame on a dialog theme; onStart also makes the window background transparent so only
        // the built frame shows.
        int style = DialogFragment.STYLE_NO_FRAME, theme = android.R.style.Theme_Dialog;
        setStyle(style, theme);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // getDialog is null when the fragment is not being shown as a dialog, and then there is no
        // window to style.
        if (dialog == null)
            return;

        // Without a data object there is nothing to show; the dialog closes as a cancel does, so
        // a script waiting on it gets button 0.
        if (this.dataObject == null) {
            dialog.cancel();
            return;
        }
        Window window = dialog.getWindow();

        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // A light 0.1 dim behind the dialog.
            params.dimAmount = 0.1F;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // With cancelable false the back key and outside touches never close the dialog, and the
        // outside flag is left unset.
        dialog.setCancelable(this.bCancelable);

        if (this.bCancelable)
            dialog.setCanceledOnTouchOutside(this.bCancelableTouchOutside);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, whether from dismiss() after an option button or from a cancel.
        xoneApp.get().setMessageBoxCreated(false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // The button number is only recorded when the app's user interface object is an
        // XoneGlobalUI.
        IXoneApp app = xoneApp.getAppData();

        if (app != null) {
            IRuntimeObject iRuntimeObject = app.getUserInterface();

            if (iRuntimeObject instanceof XoneGlobalUI) {
                final XoneGlobalUI ui = (XoneGlobalUI) iRuntimeObject;
                // A cancel, by back key, by touching outside or on a restore, is reported as
                // button 0.
                ui.setMessageBoxButtonClick(0);
            }
        }

        xoneApp.get().setMessageBoxCreated(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IXoneApp app = xoneApp.getAppData();
        // The check comes before the created flag is set, so a restored fragment with no data
        // object leaves the flag untouched.
        if (app == null || dataObject == null)
            return null;

        // Mark that a message box is currently being shown
        xoneApp.get().setMessageBoxCreated(true);

        try {
            // Maps each attribute name to the property that carries it. For example, if property
            // MSG has the msgbox-text attribute, the map holds msgbox-text to MSG, and sText is
            // written into MSG.
            HashMap<String, String> listaAttrProp = XoneRuntimeUtils.getListPropFromObjectAttrValue(dataObject, lstAttributes);

            // Attributes that no property carries are skipped. A null title or text is still
            // written when its attribute is present.
            if (listaAttrProp.size() > 0) {
                try {
                    if (listaAttrProp.containsKey(CUSTOM_DIALOG_PROP_TITLE))
                        dataObject.put(listaAttrProp.get(CUSTOM_DIALOG_PROP_TITLE), sTitle);

                    if (listaAttrProp.containsKey(CUSTOM_DIALOG_PROP_TEXT))
                        dataObject.put(listaAttrProp.get(CUSTOM_DIALOG_PROP_TEXT), sText);

                } catch (Exception e) {
                    this.error = e;
                }
            }

            // The error is shown through ErrorsJobs and no view is returned, leaving an empty
            // dialog.
            if (this.error != null) {
                ErrorsJobs.ErrorMessage(handler, "Error", error, app);
                return null;
            }

            // Only the first key in the root layout's ordered keys is rendered.
            XoneDataLayout layout = this.dataLayout.getRootLayout().get(this.dataLayout.getRootLayout().getOrderedKeys().get(0));
            Context ctx = getContext();

            // getContext is null once the fragment is detached; the container's context is the
            // fallback.
            if (ctx == null)
                ctx = container.getContext();

            final int screenWidth;
            final int screenHeight;

            // The usable size is refreshed first so the width and height read next are current.
            // Each of these three calls throws IllegalStateException without a base activity, and
            // the catch below passes that exception to handleError.
            updateBaseActivityUsableScreenSize();
            screenWidth = getScreenWidth();
            screenHeight = getScreenHeight();

            EditFramePage ll = new EditFramePage(ctx);
            // The frame wraps its content in both directions and is given the current screen width
            // and height.
            ll.initEditFrame(layout, this, dataObject, false, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, screenWidth, screenHeight, 1, 100, 100);
            ll.createView();
            return ll;
        } catch (Exception e) {
            handleError(e);
        }

        return null;
    }

    @Override
    public Handler getUiHandler() {
        return handler;
    }

    @Override
    public int getScreenWidth() {
        // Delegates to the base activity's maximum width, and throws rather than returning a
        // default when there is no activity.
        final XoneBaseActivity baseActivity = getBaseActivity();

        if (baseActivity == null) {
            throw new IllegalStateException("Cannot obtain base activity");
        }
        return baseActivity.getMaxScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        final XoneBaseActivity baseActivity = getBaseActivity();

        if (baseActivity == null) {
            throw new IllegalStateException("Cannot obtain base activity");
        }
        return baseActivity.getMaxScreenHeight();
    }

    @Override
    public IXoneActivity getXoneActivity() {
        return vParent;
    }

    /**
     * The property name comes from the tag of the check box's parent view, not from the box
     * itself. The box is disabled while the value is written and re-enabled in finally, even when
     * the update throws.
     */
    @Override
    public void onCheckedChanged(final CompoundButton checkCompound, boolean isChecked) {
        try {
            XoneBaseActivity xoneActivity = getBaseActivity();

            if (xoneActivity != null) {
                checkCompound.setEnabled(false);
                View pView = (View) checkCompound.getParent();
                CharSequence propName = (CharSequence) pView.getTag();

                xoneActivity.UpdateDataObjectValue(dataObject, (String) propName, new Object[]{isChecked});
            }
        } catch (Exception e) {
            handleError(e);
        } finally {
            checkCompound.setEnabled(true);
        }
    }

    /**
     * A click first commits the focused edit text. If that write fails and the error reporter
     * returns false, the click is dropped.
     */
    @Override
    public void onClick(View v) {

        final IXoneApp iXoneApp = xoneApp.getAppData();

        if (iXoneApp == null) {
            return;
        }

        final XoneGlobalUI ui = (XoneGlobalUI) iXoneApp.getUserInterface();

        if (ui == null) {
            return;
        }

        try {
            Utils.DebugLog("XoneAndroidFramework", "+++ Edit Dialog Message Box OnClick");

            if (updateLastFocusedView()) {
                String propName = (String) v.getTag();

                if (!TextUtils.isEmpty(propName)) {
                    // For example, a button-option of "2" records button 2 and dismisses the
                    // dialog, and a value SafeToInt cannot parse records 0. A view without this
                    // property goes on to doEditViewItemClick.
                    String option = dataObject.FieldPropertyValue(propName, extendedProperties[0]);

                    if (!TextUtils.isEmpty(option)) {
                        ui.setMessageBoxButtonClick(NumberUtils.SafeToInt(option, 0));
                        dismiss();
                    } else
                        doEditViewItemClick(v);
                }

            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Does nothing while vParent reports a refresh. Only views with the edittext id reach the
     * onfocuschanged scripts at the end.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onFocusChange(final View v, boolean hasFocus) {

        final IXoneApp iXoneApp = xoneApp.getAppData();

        if (iXoneApp == null) {
            return;
        }

        XoneCSSTextBox css_basic = null;
        String propName = "";

        try {

            if (vParent.isRefreshing())
                return;

            // Plain edit text: losing focus writes its text to the property named by its tag, and
            // gaining focus records it as the selected view for updateLastFocusedView.
            if (v.getId() == R.id.edittext) {
                EditText editTxt = (EditText) v;
                propName = (String) v.getTag();

                try {
                    // If the style cannot be built, css_basic stays null and the formatting calls
                    // below still run with it.
                    css_basic = new XoneCSSTextBox(dataObject, propName, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!hasFocus) {
                    String strValue = editTxt.getText().toString();
                    XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText) v, css_basic, false);

                    try {
                        vParent.UpdateDataObjecValue(dataObject, propName, strValue);
                    } catch (Exception e) {
                        ErrorsJobs.ErrorMessage(handler, "", e, iXoneApp);
                    }
                } else {

                    try {
                        // Only a clear-on-edit value of "true" in any case empties the field. A
                        // missing value parses as false. The listener is detached while the text
                        // is cleared and then reattached to this fragment.
                        if (Boolean.parseBoolean(dataObject.FieldPropertyValue(propName, "clear-on-edit"))) {
                            editTxt.setOnFocusChangeListener(null);
                            editTxt.setText("");
                            editTxt.setOnFocusChangeListener(this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    setViewSelected(v);
                    setPropSelected(propName);
                    XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText) v, css_basic, true);
                }
            } else {
                // Map-collection text fields only get focus styling and selection tracking. They
                // and views with any other id return before the event lookup, so onfocuschanged
                // scripts never run for them.
                if (v.getId() == R.id.editmapcolltext) {
                    CharSequence mapCollPropName = (CharSequence) v.getTag();

                    css_basic = new XoneCSSTextBox(dataObject, (String) mapCollPropName, 1);

                    if (!hasFocus) {
                        XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText) v, css_basic, false);
                    } else {
                        setViewSelected(v);
                        setPropSelected((String) mapCollPropName);
                        XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText) v, css_basic, true);
                    }
                }
                return;
            }

            // Scripts registered for onfocuschanged on this property get the event as parameter
            // "e". From HONEYCOMB on they run on the serial AsyncTask executor, one task at a
            // time.
            EventHolderList eventList = dataObject.getEventCallback("onfocuschanged", propName);

            if (eventList != null) {
                List<Object> lstParameters = new ArrayList<>();
                EventOnFocusChanged event = new EventOnFocusChanged(dataObject.getOwnerApp(), dataObject, propName, hasFocus);

                lstParameters.add(new CXoneNameValuePair("e", event));
                EventCallbackAsyncTask callbackAsyncTask = new EventCallbackAsyncTask(vParent, dataObject, handler, eventList, lstParameters.toArray(), null, null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    callbackAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    callbackAsyncTask.execute();
                }
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the touch is not consumed and the click still fires; only the down
        // event is kept, to feed EventOnClick.
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            lastDownEvent = event;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves long clicks unhandled.
        return false;
    }

    /**
     * The dialog's content comes only from onCreateView, so this and the following refresh,
     * animation, full-screen and content-list hooks do nothing.
     */
    @Override
    public void refreshContentView(Context ctx, XoneDataLayout dataSource, int defaultWidth, int defaultHeight, boolean refreshImagesOnly, HashSet<String> excludedProperties, int widthLayout, int heightLayout) {}

    @Override
    public void refreshContentView(Context ctx, List<PropData> lstContent, IXoneObject iDataObject, int defaultWidth, int defaultHeight, HashSet<String> excludedProperties, int widthLayout, int heightLayout) {}

    @Override
    public void animateProperty(Context ctx, View animableProp, IXoneObject dataObject, String propName, boolean bHide, int nCurrentVisibility) {}

    @Override
    public void animateFrame(Context ctx, View animableFrame, IXoneObject dataObject, String propName, boolean bHide, int nCurrentVisibility) {}

    @Override
    public void showFrameInFullScreen(Context ctx, View v, String propName) {}

    @Override
    public void addViewToContentList(View v) {}

    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public void goToOriginalUrl() {}

    /**
     * Both cleanup overloads and both web view cleanups do nothing, since the dialog holds no
     * players or web views.
     */
    @Override
    public void cleanAll() {}

    @Override
    public void cleanWebViews(boolean keepOpen) {}

    @Override
    public void createView(final Handler handler, final String dataSetName,
                           final XoneDataLayout dataLayout, final IXoneObject currentItem,
                           final int defaultWidth, final int defaultHeight, final int maxTableCellWidth,
                           final boolean useSchedulerAdapter, final int renderDays,
                           final int renderMonths) {
        // Do nothing.
    }

    @Override
    public void cleanAll(boolean keepPlayersOpen, boolean keepCalendarCanceled) {}

    @Override
    public void cleanWebViews(boolean keepOpen, boolean keepRemovedPlayersOpen) {
    }

    private void updateBaseActivityUsableScreenSize() {
        // Throws IllegalStateException when the fragment has no activity, so onCreateView stops
        // before building the frame.
        final XoneBaseActivity baseActivity = getBaseActivity();

        if (baseActivity == null) {
            throw new IllegalStateException("Cannot obtain base activity");
        }
        baseActivity.updateUsableScreenSizeSync();
    }

    private void handleError(Exception e) {
        // When the fragment is detached from any activity, the stack trace is printed instead.
        final XoneBaseActivity baseActivity = getBaseActivity();

        if (baseActivity != null) {
            baseActivity.handleError(e);
        } else {
            e.printStackTrace();
        }
    }

    private void setPropSelected(String prop) {
        sPropSelected = prop;
    }

    private String getPropSelected() {
        return sPropSelected;
    }

    private void setViewSelected(View selected) {
        vSelected = selected;
    }

    /**
     * Writes the text of the last focused edit text to its property before a click is handled,
     * because a field that still has focus has not yet had its focus-loss write. Returns true when
     * there is nothing to write or the write succeeds. On failure it returns
     * ErrorsJobs.ErrorMessage's result, and onClick uses that to decide whether to go on.
     */
    private boolean updateLastFocusedView() {
        IXoneApp app = xoneApp.getAppData();

        if (app == null) return false;

        final String propEmpty = "";

        try {
            if (vSelected != null) {
                if (vSelected.getId() == R.id.edittext) {
                    EditText editTxt = (EditText) vSelected;
                    String strValue = editTxt.getText().toString();
                    FrameworkUtils.setDataObjectValue(getContext(), dataObject, sPropSelected, strValue);
                }
            }
        } catch (Exception e) {
            return ErrorsJobs.ErrorMessage(handler, propEmpty, e, app);
        }

        return true;
    }

    private void doEditViewItemClick(View view) throws Exception {
        // Only XOneButton views run actions; any other clicked view is ignored and left clickable.
        if (!(view instanceof XOneButton))
            return;

        String propName = (String) view.getTag();
        // The button stays unclickable while its action runs. It is re-enabled here whenever no
        // script or node task is started; those paths leave it disabled.
        view.setClickable(false);

        if (!StringUtils.IsEmptyString(propName)) {
            // The parent activity also records the pressed property and view.
            vParent.setPropSelected(propName);
            vParent.setSelectedView(view);

            SoundManager.playSoundSimple(((XOneButton) view).getSound());

            EventHolderList eventList = dataObject.getEventCallback("onclick", propName);

            // onclick scripts take precedence over the method property; the button is passed to
            // the task and stays unclickable here.
            if (eventList != null) {
                List<Object> lstParameters = new ArrayList<>();
                EventOnClick event = new EventOnClick(dataObject.getOwnerApp(), dataObject, propName, lastDownEvent);

                lstParameters.add(new CXoneNameValuePair("e", event));
                EventCallbackAsyncTask callbackAsyncTask = new EventCallbackAsyncTask(vParent, dataObject, vParent.getHandler(), eventList, lstParameters.toArray(), (Button) view, null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    callbackAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    callbackAsyncTask.execute();
                }
            } else {
                // A missing method is treated as empty, which only re-enables the button.
                String sFunction = dataObject.FieldPropertyValue(propName, "method");

                if (sFunction == null) sFunction = "";

                if (!StringUtils.IsEmptyString(sFunction)) {
                    String strMethod = sFunction.trim();

                    if (strMethod.toLowerCase(Locale.US).startsWith("executenode")) {
                        // Marked dirty before parsing, so even a malformed executenode call sets
                        // the result code.
                        vParent.setResultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);

                        // For example, in "executeNode(save)" the "(" is at index 11 and the ")"
                        // at 16, giving the argument "save". The iPos > 10 test requires "(" to
                        // come after the eleven-letter name. "executeNode()" yields an empty
                        // argument, so the button is just re-enabled.
                        int iPos = strMethod.indexOf("(");
                        int iLastPos = strMethod.lastIndexOf(")");

                        if ((iPos > 10) && (iPos < iLastPos)) {
                            String strArgument = strMethod.substring(iPos + 1, iLastPos);

                            if (!StringUtils.IsEmptyString(strArgument)) {
                                // Runs on the inner message box executor, not on the serial
                                // executor used for scripts.
                                new ExecuteNodeAsyncTask(vParent, dataObject, vParent.getHandler(), strArgument, (Button) view).executeOnExecutor(XOneExecutor.getInnerMessageBoxExecutor());
                            } else
                                view.setClickable(true);
                        } else
                            view.setClickable(true);
                    } else
                        view.setClickable(true);
                } else
                    view.setClickable(true);
            }

        } else
            view.setClickable(true);
    }

    /**
     * Obtains base activity needed for some internal operations.
     *
     * @return {@link XoneBaseActivity}
     */
    @Nullable
    public <T extends XoneBaseActivity> T getBaseActivity() {
        // Returns null when the fragment is not attached. The cast is unchecked, so a T that does
        // not match the real activity class fails with ClassCastException in the caller.
        final FragmentActivity activity = getActivity();

        //noinspection unchecked
        return (T) activity;
    }
}
