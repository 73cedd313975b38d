/*
 * Binds one property of a data object to a horizontal row made of an optional label, a text widget
 * and optional phone and barcode buttons, and keeps that row in step with the property. createView
 * stores its inputs and calls init once to build the children; Refresh either falls back to
 * createView or updates the stored inputs and re-applies state to the existing children through
 * doInternalRefresh. Values flow in through refreshValue, which formats by the property's "type",
 * while user edits and IME actions flow out as script event callbacks queued on AsyncTask's serial
 * executor. A script-started chronometer advances a calendar once a second on a single worker
 * thread, writes the formatted time into the property and redisplays it, until stopChronometer or
 * detaching shuts its executor down.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.inputfilters.AllLowerCase;
import com.pelvera.android.framework.listeners.DecimalDigitsKeyListener;
import com.pelvera.android.framework.listeners.NextFocusEditor;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnEditorAction;
import com.pelvera.android.script.events.EventOnTextChanged;
import com.pelvera.android.script.events.EventOnTextLengthChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;
import com.pelvera.interfaces.XoneViewInfo;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.utils.LocalizationUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * The class registers itself on the inner text view as TextWatcher and, when a next-focus target
 * or an editor-action callback exists, as OnEditorActionListener, so those framework callbacks
 * become script events.
 */
@ScriptAllowed
public class XOneEditText extends LinearLayout implements IXoneView, IViewAssignable, NestedScrollingChild, IXoneViewInfo, IFloatingView,
        TextView.OnEditorActionListener, TextWatcher {
    /**
     * Computed once at class load from the application context; addPhoneButton uses them to inset
     * a generated pressed image by four dip on each side, eight dip per dimension in total.
     */
    private static final int FOUR_DIP_AS_PIXELS = (int) Utils.toPixels(xoneApp.get(), 4);
    private static final int EIGHT_DIP_AS_PIXELS = (int) Utils.toPixels(xoneApp.get(), 8);

    /**
     * Built by instanceNewEditText and null until init reaches it, which refreshValue checks for;
     * depending on lock state and wrapper needs it is an editable EditText subclass or a read-only
     * text view.
     */
    private TextView vTextView;
    /**
     * Created only when the "phone" attribute parses as true in addOtherFunctionsButtons.
     */
    private ImageButton vPhoneButton;

    /**
     * Present only when labelwidth is above zero and the floating tooltip is off, so the refresh
     * paths null-check it before use.
     */
    private XOneLabelOnly vLabel;

    /**
     * Resolved from the CSS width and height in init and refreshSize before zoom; the zoomed
     * values size this layout, and the raw ones size the inner text view.
     */
    private int nWidth;
    private int nHeight;

    private int nParentWidth;
    private int nParentHeight;
    /**
     * True when the parent is an ICollectionListView; onTouchEvent then skips starting and
     * stopping nested scrolling.
     */
    private boolean bIsInContentsMode;
    /**
     * Set only by createView; when Refresh has to build the view it passes false for all three,
     * and they are forwarded to the label.
     */
    private boolean bStart;
    private boolean bEnd;
    private boolean bLast;
    private boolean bShowCounter;
    private boolean bShowPasswordVisibilityToggle;
    /**
     * Name of the bound property, read from the layout's prop data in init; it is also the tag of
     * this layout and of the text view, which the next-focus lookup in onEditorAction relies on.
     */
    private String sProp;

    private IEditBaseContent vParent;
    private IXoneObject dataObject;

    /**
     * Reassigned from the argument on every createView and Refresh; init and doInternalRefresh
     * only ever turn it from false to true.
     */
    private boolean bDisableEdit;
    /**
     * Defaults to true; after setExternalEnabled(false) the next init or doInternalRefresh
     * disables editing.
     */
    private boolean bExternalEnabled = true;
    /**
     * Decided in init and used there to pick the widget type; doInternalRefresh works on a local
     * of the same name, so a refresh never changes this field.
     */
    private boolean bIsLocked;

    private XoneDataLayout dataLayout;
    private XoneCSSTextBox cssItem;

    /**
     * Looked up in init and null when the data object defines no such event for the property.
     */
    private EventHolderList mOnTextChangedCallback, mOnTextLengthChangedCallback, mOnEditorActionCallback;

    private int nScreenWidth;
    private int nScreenHeight;
    private int nFactor;
    /**
     * Kept only to be forwarded to the label's createView and Refresh.
     */
    private List<FrameBitmapData> lstBitmaps;
    private int nZoomX;
    private int nZoomY;
    /**
     * Width taken by the label and the extra buttons, accumulated in init and subtracted from
     * nWidth when sizing the text view; it only grows, and init runs once per instance.
     */
    private int nElementsWidth;

    /**
     * The property's "type" attribute; refreshValue replaces an empty value with "T", and the
     * prefixes "THTML", "N" and "X" change formatting or masking.
     */
    private String sType;

    private boolean bFloating;

    /**
     * Set only after init returns; if init throws it stays false and the next Refresh retries
     * createView.
     */
    private boolean bIsCreated;

    private XoneViewInfo info;
    private boolean bFloatingTooltip;
    /**
     * Value of the "next-focus" attribute: the property name whose control should get focus on the
     * IME next action.
     */
    private String sNextPropertyFocus;

    /**
     * Single-thread executor created by startChronometer and nulled by stopChronometer; each
     * ChronometerCallable reads it to resubmit the next tick, so nulling it ends the chain.
     */
    private ExecutorService executorChronometer;

    /**
     * Snapshot taken in beforeTextChanged and compared in onTextChanged to drop edits that leave
     * the text the same.
     */
    private CharSequence sTextBeforeChange;

    /**
     * The constructors build no content; createView must run before the view shows anything.
     */
    public XOneEditText(final Context context) {
        super(context);
    }

    public XOneEditText(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneEditText(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public XOneEditText(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void createView(final Context context, final IXoneAndroidApp app, final IEditBaseContent parent,
            final IXoneObject data, final XoneDataLayout layout, final Boolean bPropStart, final Boolean bPropEnd,
            final Boolean bPropLast, final Boolean disableEdit, final IXoneCSSBaseObject css, final int npWidth,
            final int npHeight, final int nw, final int nh, final int iFactor, final List<FrameBitmapData> bitmaps,
            final int nZoomX, final int nZoomY) throws Exception {
        // Every input is stored in a field first because init and its helpers read them from
        // fields, not from arguments.
        this.vParent = parent;
        dataObject = data;
        dataLayout = layout;
        bStart = bPropStart;
        bEnd = bPropEnd;
        bLast = bPropLast;
        bDisableEdit = disableEdit;
        if (css instanceof XoneCSSTextBox) {
            cssItem = (XoneCSSTextBox) css;
        }
        nParentWidth = npWidth;
        nParentHeight = npHeight;
        nScreenWidth = nw;
        nScreenHeight = nh;
        nFactor = iFactor;
        lstBitmaps = bitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        init();

        bIsCreated = true;
    }

    @Override
    public void setFloating(final boolean bValue) {
        bFloating = bValue;
    }

    @Override
    public boolean isFloating() {
        return bFloating;
    }

    @Override
    public void Refresh(final Context context, final IXoneAndroidApp app, final IEditBaseContent parent,
            final IXoneObject data, final XoneDataLayout layout, final Boolean disableEdit,
            final IXoneCSSBaseObject css, final int npWidth, final int npHeight, final int nw, final int nh,
            final int iFactor, final List<FrameBitmapData> arlBitmaps, final int nZoomX, final int nZoomY)
            throws Exception {
        // Before the first createView a Refresh builds the whole view instead, passing false for
        // the start, end and last flags it does not receive.
        if (!bIsCreated) {
            createView(getContext(), app, parent, data, layout, false, false, false, disableEdit, css, npWidth, npHeight,
                    nw, nh, iFactor, arlBitmaps, nZoomX, nZoomY);
            return;
        }

        // Unlike createView, the start, end and last flags keep their earlier values here.
        this.vParent = parent;
        dataObject = data;
        dataLayout = layout;
        bDisableEdit = disableEdit;
        if (css instanceof XoneCSSTextBox) {
            cssItem = (XoneCSSTextBox) css;
        }
        nParentWidth = npWidth;
        nParentHeight = npHeight;
        nScreenWidth = nw;
        nScreenHeight = nh;
        nFactor = iFactor;
        lstBitmaps = arlBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // Copiado de Init para el refresh
        doInternalRefresh();
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(final boolean enabled) {
        bExternalEnabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // getActionMasked strips the pointer index, so down and up events match the constants
        // below even with several pointers.
        final int action = event.getActionMasked();
        // Outside collection lists a touch-down starts vertical nested scrolling and an up or
        // cancel stops it; the event is always passed on to the superclass.
        if (!bIsInContentsMode) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    stopNestedScroll();
                    break;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Used for nested scrolling only below Lollipop; from Lollipop the View class has built-in
     * support, which the overrides below call instead.
     */
    private final NestedScrollingChildHelper mChildHelper = new NestedScrollingChildHelper(this);

    @Override
    public void setNestedScrollingEnabled(final boolean enabled) {
        try {
            // The same version split as in startNestedScroll and stopNestedScroll: Lollipop and
            // later use the View implementation, earlier versions go through mChildHelper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                super.setNestedScrollingEnabled(true);
            } else {
                mChildHelper.setNestedScrollingEnabled(true);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean startNestedScroll(final int axes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.startNestedScroll(axes);
        }

        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.stopNestedScroll();
        } else {
            mChildHelper.stopNestedScroll();
        }
    }

    @Override
    public void refreshValue(final IXoneObject data, final String property) throws Exception {
        // Called by init, doInternalRefresh and the chronometer; it logs and returns without
        // change while the text view has not been built.
        if (vTextView == null) {
            Utils.DebugLog("XoneAndroidFramework", "refreshValue(): Error refreshing " + property + ", vTextView == null");
            return;
        }

        // Empty type, set Text type
        if (TextUtils.isEmpty(sType)) {
            sType = "T";
        }

        CharSequence cData;
        // "THTML" parses the raw stored string as HTML into styled text.
        if (sType.equals("THTML")) { // if text expect HTML format
            cData = Html.fromHtml(data.GetRawStringField(property));
        }
        // If has number format, compact format
        else if (sType.startsWith("N")) { // if is numeric
            if (!sType.equals("N")) {
                try {
                    final int precision = Integer.valueOf(sType.substring(1));
                    final DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
                    format.setMinimumFractionDigits(precision);
                    format.setMaximumFractionDigits(precision);
                    cData = format.format(data.get(property));
                } catch (final Exception e) {
                    cData = data.GetRawStringField(property);
                }
            } else {
                cData = data.GetRawStringField(property);
            }
        } else {
            cData = data.GetRawStringField(property);
        }
        // Text is replaced only when its characters differ, so an unchanged value does not run
        // setText and its text watchers again.
        if (areStringsDifferent(vTextView.getText(), cData)) {
            // Calls from a worker, such as the chronometer thread, post the update to the text
            // view's message queue, since the view may only be touched on the UI thread.
            if (Utils.isUiThread()) {
                vTextView.setText(cData);
            } else {
                vTextView.post(new SetTextRunnable(vTextView, cData));
            }
        }
    }

    @Override
    public XoneViewInfo getXoneViewInfo() {
        if (info == null) {
            // Built on first use from the current property name and data object, then cached for
            // later calls.
            info = new XoneViewInfo("prop", sProp, dataObject);
        }

        return info;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        try {
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT: {
                    if (!TextUtils.isEmpty(sNextPropertyFocus)) { // Se tiene una propiedad a la cual llevar el foco
                        // Se buscara la View con ese Tag a ver si la encuentra o existe en la caja
                        final View viewNextFocus = getRootView().findViewWithTag(sNextPropertyFocus);
                        // Si se encontro la View de la siguiente propiedad a hacer foco.
                        if (viewNextFocus instanceof XOneEditText) {
                            final TextView textViewNextFocus = ((XOneEditText) viewNextFocus).getEditableFieldView();
                            // Si el control actual lo contiene se limpia el foco para poder pedirlo luego
                            if (viewNextFocus == this) {
                                textViewNextFocus.clearFocus();
                            }
                            // Se pide foco a al View
                            textViewNextFocus.requestFocus();
                            return true;
                        }
                    }
                    // Falls through to the editor action callback
                }
                // Search, send and a next action with no usable target fire the script callback;
                // returning true consumes the action, while false leaves the IME's default
                // handling in place.
                case EditorInfo.IME_ACTION_SEARCH:
                case EditorInfo.IME_ACTION_SEND: {
                    if (hasOnEditorActionCallback()) {
                        fireOnEditorActionCallback();
                        return true;
                    }
                    return false;
                }
                default: {
                    return false;
                }
            }
        } catch (final Exception e) {
            // Errors go to the host activity's error handling when one is found, and to the stack
            // trace otherwise.
            final XoneBaseActivity activity = getActivity();
            if (activity != null) {
                activity.handleError(e);
            } else {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Fires the script callback only when the new text differs from the text before the change.
     * Callbacks run in order on AsyncTask's serial executor, so rapid typing queues events instead
     * of running them at the same time.
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        if (TextUtils.equals(sTextBeforeChange, s)) {
            return;
        }

        if (mOnTextChangedCallback != null) {
            final ArrayList<CXoneNameValuePair> params = new ArrayList<>();

            // The event carries the new text and how many characters it replaced.
            final EventOnTextChanged event = new EventOnTextChanged(dataObject.getOwnerApp(), dataObject, sProp);
            event.translateEvent(s, before);

            params.add(new CXoneNameValuePair("e", event));

            // Runs with the parent's UI handler, unlike the text-length callback, which passes no
            // handler.
            final EventCallbackAsyncTask callbackEvent =
                    new EventCallbackAsyncTask(vParent.getXoneActivity(), dataObject, vParent.getUiHandler(),
                            mOnTextChangedCallback, params.toArray(), null, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                callbackEvent.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                callbackEvent.execute();
            }
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Copied to a String because s is the live edit buffer that the change is about to modify;
        // keeping the reference would make the comparison in onTextChanged always find equal text.
        sTextBeforeChange = s != null ? s.toString() : null;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Fires after every edit, including ones onTextChanged ignores; a null Editable is
        // reported as length 0.
        if (mOnTextLengthChangedCallback != null) {
            final ArrayList<CXoneNameValuePair> params = new ArrayList<>();

            final EventOnTextLengthChanged event =
                    new EventOnTextLengthChanged(dataObject.getOwnerApp(), dataObject, sProp);
            if (s != null) {
                event.translateEvent(s.length());
            } else {
                event.translateEvent(0);
            }

            params.add(new CXoneNameValuePair("e", event));

            final EventCallbackAsyncTask callbackEvent =
                    new EventCallbackAsyncTask(vParent.getXoneActivity(), dataObject, null, mOnTextLengthChangedCallback,
                            params.toArray(), null, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                callbackEvent.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                callbackEvent.execute();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Shuts the chronometer down before detaching so its worker stops writing to the property
        // and updating a view that is off screen.
        stopChronometer();

        super.onDetachedFromWindow();
    }

    //<editor-fold defaultstate="collapsed" desc="Private Ui Functions">
    @SuppressWarnings("unchecked")
    private void init() throws Exception {
        setOrientation(LinearLayout.HORIZONTAL);
        setPadding(0, 0, 0, 0);
        // Decided first because the nested-scroll handling and the read-only branch below depend
        // on the parent type.
        bIsInContentsMode = (vParent instanceof ICollectionListView);

        // Get initial settings from property
        sProp = dataLayout.getPropData().getPropName();
        // Taken before the external-enabled and disabled-rule checks below, so only the
        // disableEdit argument and the "locked" attribute choose the widget type in
        // instanceNewEditText.
        bIsLocked = bDisableEdit | StringUtils
                .ParseBoolValue(dataObject.FieldPropertyValue(sProp, "locked"), false);
        sType = dataObject.FieldPropertyValue(sProp, "type");
        // With no attributes both sizes are 14; "size" falls back to "fieldsize", and the result
        // only matters when fixed-text adds a length filter.
        final int nSize =
                NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "fieldsize"),
                        14);
        final int nMaxSize =
                NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "size"),
                        nSize);
        // Defaults to 10, so a label is added unless labelwidth is set to zero or less or the
        // floating tooltip is on.
        final int nLabelWidth =
                NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp,
                        "labelwidth"), 10);
        final boolean bFixedText =
                StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp,
                        "fixed-text"), false);
        final boolean bIsNumeric =
                StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "numeric"),
                        false);
        // Boolean.parseBoolean accepts only "true", in any case, whereas the other flags go
        // through StringUtils.ParseBoolValue.
        final boolean bUpper =
                Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "upper"));
        final boolean bLower =
                Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "lower"));

        final boolean bSelectAllTextOnFocus = StringUtils.ParseBoolValue(
                dataObject.FieldPropertyValue(sProp, "select-all-text-on-focus"), true
        );

        final boolean bAutolink = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "autolink"), false);

        String sInputType = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "input-type"));

        sNextPropertyFocus = dataObject.FieldPropertyValue(sProp, "next-focus");
        bFloatingTooltip = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "floating-tooltip"), false);
        bShowCounter = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "show-counter"), false);
        bShowPasswordVisibilityToggle = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "show-password-visibility-toggle"), false);

        final boolean bHidden = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp);

        // Editing is disabled by the argument, the external flag or the layout's disabled rule,
        // checked in that order, each only while editing is still on.
        if (!bDisableEdit) {
            bDisableEdit = !bExternalEnabled;
        }
        if (!bDisableEdit) {
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
        }
        ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth,
                nScreenHeight, nZoomX, nZoomY);

        // Por defecto, no se inserta CSS en IListItem
        if (!(dataObject instanceof IListItem)) {
            if (cssItem != null) {
                XoneCSS.fillEvaluatedProps(dataObject, cssItem, sProp);
            } else {
                cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
            }
        }

        // Add a Label if needed
        if (nLabelWidth > 0 && !bFloatingTooltip) {
            vLabel = new XOneLabelOnly(getContext());
            vLabel.setEmbedded(true);
            final LayoutParams params =
                    new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // LabelAlign, when set, gives the label's gravity; otherwise it sits at the start,
            // vertically centred.
            if (!TextUtils.isEmpty(cssItem.LabelAlign)) {
                ControlsUtils.applyGravityToLayout(params, cssItem.LabelAlign, 0);
            } else {
                params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }

            vLabel.setId(R.id.labelview);
            // The label is attached before its createView so its layout params already exist when
            // they are read just below.
            addView(vLabel, params);
            vLabel.createView(getContext(), xoneApp.get(), vParent, dataObject, dataLayout, bStart, bEnd, bLast,
                    bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor,
                    lstBitmaps, nZoomX, nZoomY);
            // An explicit positive width counts first, then the measured width; a view that has
            // not been laid out yet reports a width of zero, so in practice only an explicit width
            // adds to nElementsWidth.
            if (vLabel.getLayoutParams().width > 0) {
                nElementsWidth += vLabel.getLayoutParams().width;
            } else if (vLabel.getWidth() > 0) {
                nElementsWidth += vLabel.getWidth();
            }
            vLabel.setPadding(0, 0, 0, 0);
        }

        // Must come after bIsLocked, the tooltip, counter and toggle flags and cssItem are set,
        // because instanceNewEditText reads all of them.
        instanceNewEditText();

        // Set padding
        vTextView.setPadding(0, 0, 0, 0);

        // Dimensions
        nWidth = Utils.getDimensionFromString(getContext(),
                StringUtils.getString(cssItem.sWidth, "-2"),
                xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(),
                StringUtils.getString(cssItem.sHeight, "-2"),
                xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);

        // The label is given the same fixed height as the row when one resolved above zero.
        if (nHeight > 0) {
            if (vLabel != null) {
                vLabel.setHeight(nHeight);
            }
        }

        // Weight 1 lets the text widget take the width left over by the label and the buttons; its
        // height fills the row unless nHeight is negative.
        LayoutParams vParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT,
                        nHeight >= 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT);
        vParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        vParams.weight = 1;

        final View textViewToAdd;
        // A TextInputLayout wrapper is used only for a floating hint, a counter or a password
        // toggle; the text view's background is made transparent so only the wrapper's decoration
        // shows.
        if (needsTextInputLayout()) {
            final TextInputLayout textInputLayout = new TextInputLayout(getContext());

            textInputLayout.addView(vTextView);
            textInputLayout.setHintAnimationEnabled(bFloatingTooltip);
            textInputLayout.setCounterEnabled(bShowCounter);

            textInputLayout.setPasswordVisibilityToggleEnabled(bShowPasswordVisibilityToggle);

            vTextView.setBackgroundColor(Color.TRANSPARENT);
            textViewToAdd = textInputLayout;
        } else {
            textViewToAdd = vTextView;
        }

        // With label-position "right" the text goes in at index 0, ahead of the label already
        // added, so the label ends up after it.
        if ("right".equals(dataObject.FieldPropertyValue(sProp, "label-position"))) {
            addView(textViewToAdd, 0, vParams);
        } else {
            addView(textViewToAdd, vParams);
        }

        applyTextViewFilters(bUpper, bLower, bFixedText, nMaxSize);
        mOnTextChangedCallback = dataObject.getEventCallback("ontextchanged", sProp);
        mOnTextLengthChangedCallback = dataObject.getEventCallback("ontextlengthchanged", sProp);
        mOnEditorActionCallback = dataObject.getEventCallback("oneditoraction", sProp);
        // The watcher is registered only when at least one text callback exists, so plain fields
        // skip the per-keystroke work.
        if (mOnTextChangedCallback != null || mOnTextLengthChangedCallback != null) {
            vTextView.addTextChangedListener(this);
        }

        // The property name as tag lets other controls find this one through findViewWithTag, as
        // the next-focus lookup does.
        setTag(sProp);
        // Added after the text view, so the buttons sit at the end of the row; their widths add to
        // nElementsWidth.
        nElementsWidth += addOtherFunctionsButtons();
        // Without params from a parent a generic ViewGroup.LayoutParams is created; either way the
        // zoomed width and height are applied.
        ViewGroup.LayoutParams vLayoutParams = getLayoutParams();
        if (vLayoutParams == null) {
            vLayoutParams = new ViewGroup.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
        } else {
            vLayoutParams.width = Utils.getZoom(nWidth, nZoomX);
            vLayoutParams.height = Utils.getZoom(nHeight, nZoomY);
        }
        setLayoutParams(vLayoutParams);

        if (cssItem.fixedLines) {
            // Necesario para el scroll
            setNestedScrollingEnabled(true);
        }
        // Set links to linkable
        if (bAutolink) {
            vTextView.setAutoLinkMask(Linkify.ALL);
        }
        // Runs after the text view exists and before the formatting below; it also turns an empty
        // sType into "T", which the password check further down relies on.
        refreshValue(dataObject, sProp);
        vTextView.setTag(sProp);
        vTextView.setId(R.id.edittext);
        // nZoomX is a percentage: 100 gives a horizontal text scale of 1.0 and 150 gives 1.5.
        vTextView.setTextScaleX(nZoomX / 100.0f);

        if (dataObject instanceof IListItem) {
            XoneCSS
                    .applyFormatToTextBox(getContext(), vTextView, cssItem,
                            ((IListItem) dataObject).getEvaluatedAttrs(), !bDisableEdit, false,
                            xoneApp.get().isEmsCompatibilityMode(), getScaleFontSize(dataObject));
        } else {
            XoneCSS.applyFormatToTextBoxV3(getContext(), this, vTextView, cssItem, !bDisableEdit,
                    getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());
        }

        // For example nWidth 300 with a 100 px label and a 32 px phone button leaves the text 168
        // px.
        if (nWidth > 0) {
            vTextView.setWidth(nWidth - nElementsWidth);
        }
        if (nHeight > 0) {
            vTextView.setHeight(nHeight);
        }
        vTextView.setEnabled(!bDisableEdit);
        if (!bDisableEdit) {
            vTextView.setClickable(true);
            vTextView.setFocusable(true);
            vTextView.setFocusableInTouchMode(true);
            vTextView.setSelectAllOnFocus(bSelectAllTextOnFocus);

            // Clears the private mListeners list of TextView through reflection. Only the
            // immediate superclass is searched, which for the edit texts made here is not
            // TextView, so the TextWatcher added above for the script callbacks stays.
            final ArrayList<TextWatcher> mListeners =
                    (ArrayList<TextWatcher>) WrapReflection.getSuperPrivateField(vTextView,
                            "mListeners");
            if (mListeners != null) {
                mListeners.clear();
            }

            // Numeric fields get a signed decimal keyboard plus a key listener restricting input
            // to digits.
            if (bIsNumeric && vTextView instanceof EditText) {
                vTextView.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                ((EditText) vTextView).setKeyListener(new DecimalDigitsKeyListener());
            }
            // Focus changes of an editable field are reported to the parent as its focus-change
            // listener.
            if (vTextView instanceof EditText) {
                vTextView.setOnFocusChangeListener(vParent);
            }
        } else {
            // Read-only fields cannot take focus; outside collection lists they stay enabled and
            // scrollable unless locked.
            vTextView.setFocusable(false);
            vTextView.setFocusableInTouchMode(false);
            if (!(vParent instanceof ICollectionListView)) {
                vTextView.setEnabled(!bIsLocked);
                vTextView.setVerticalScrollBarEnabled(!bIsLocked);
                if (!bIsLocked) {
                    vTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
                }
            }
        }

        // Inner padding is applied only when at least one side is set in the CSS.
        if (!TextUtils.isEmpty(cssItem.lPadding) || !TextUtils.isEmpty(cssItem.tPadding)
                || !TextUtils.isEmpty(cssItem.rPadding) || !TextUtils.isEmpty(cssItem.bPadding)) {

            ControlsUtils.setInsidePadding(xoneApp.get(), getContext(), vTextView, cssItem.lPadding, cssItem.tPadding,
                    cssItem.rPadding, cssItem.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        }
        // Type starting with X or password input type hides the text
        if (sType.startsWith("X") || sInputType.compareTo("password") == 0) {
            vTextView.setTransformationMethod(new PasswordTransformationMethod());
        }
        // Locked fields get no editor action handling at all.
        if (!bIsLocked) {
            setOnEditorActionListeners();
        }

        // The expanded hint colour exists only with the TextInputLayout wrapper.
        if (textViewToAdd instanceof TextInputLayout) {
            final String expandedHintColor = dataObject.FieldPropertyValue(sProp, "expanded-hint-color");

            if (!TextUtils.isEmpty(expandedHintColor)) {
                final int color = StringUtils.SafeToColor(expandedHintColor, Color.TRANSPARENT);
                // A single entry with an empty state set matches every state, so the colour
                // applies in all states; a value SafeToColor cannot parse yields the transparent
                // default passed to it.
                ColorStateList list = new ColorStateList(
                        new int[][]{
                                new int[0]
                        },
                        new int[]{
                                color
                        }
                );

                ((TextInputLayout) textViewToAdd).setDefaultHintTextColor(list);
            }
        }

        // Runs last so any animation acts on the fully built row, with the hidden flag computed
        // near the start.
        vParent.animateProperty(getContext(), this, dataObject, sProp, bHidden, this.getVisibility());
    }

    private void doInternalRefresh() throws Exception {
        // This local shadows the field; unlike init it also becomes true when the layout's
        // disabled rule applies, but the field, and so the widget type, keeps what init chose.
        boolean bIsLocked = bDisableEdit;
        bIsLocked |=
                StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "locked"), false);
        boolean bIsNumeric =
                StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "numeric"),
                        false);
        String sInputType =
                StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "input-type"));
        final boolean bHidden = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp);

        final boolean bSelectAllTextOnFocus = StringUtils.ParseBoolValue(
                dataObject.FieldPropertyValue(sProp, "select-all-text-on-focus"), true
        );

        if (!bDisableEdit) {
            bDisableEdit = !bExternalEnabled;
        }
        if (!bDisableEdit) {
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
            if (bDisableEdit) {
                bIsLocked = true;
            }
        }
        ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth,
                nScreenHeight, nZoomX, nZoomY);

        // Por defecto, no se inserta CSS en IListItem
        if (!(dataObject instanceof IListItem)) {
            // While code is being hot-swapped the CSS is always rebuilt from the prop data so
            // changed definitions take effect; otherwise an existing css object is re-evaluated in
            // place.
            if (getApp().isHotswappingCode()) {
                cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
            } else {
                if (cssItem != null) {
                    XoneCSS.fillEvaluatedProps(dataObject, cssItem, sProp);
                } else {
                    cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
                }
            }
        }

        // The label is refreshed with the new css and disable state.
        if (vLabel != null) {
            vLabel.Refresh(getContext(), xoneApp.get(), vParent, dataObject, dataLayout, bDisableEdit, cssItem,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
        }

        // The value is set before the size and formatting passes, matching the order used in init.
        refreshValue(dataObject, sProp);
        refreshSize();

        if (dataObject instanceof IListItem) {
            XoneCSS
                    .applyFormatToTextBox(getContext(), vTextView, cssItem,
                            ((IListItem) dataObject).getEvaluatedAttrs(), !bDisableEdit, false,
                            xoneApp.get().isEmsCompatibilityMode(), getScaleFontSize(dataObject));
        } else {
            XoneCSS.applyFormatToTextBoxV3(getContext(), this, vTextView, cssItem, !bDisableEdit,
                    getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());
        }

        if (nWidth > 0) {
            vTextView.setWidth(nWidth - nElementsWidth);
        }
        if (nHeight > 0) {
            vTextView.setHeight(nHeight);
        }
        vTextView.setEnabled(!bDisableEdit);
        if (!bDisableEdit) {
            vTextView.setClickable(true);
            vTextView.setFocusable(true);
            vTextView.setFocusableInTouchMode(true);
            vTextView.setSelectAllOnFocus(bSelectAllTextOnFocus);
            @SuppressWarnings("unchecked") final ArrayList<TextWatcher> mListeners =
                    (ArrayList<TextWatcher>) WrapReflection.getSuperPrivateField(vTextView,
                            "mListeners");
            if (mListeners != null) {
                mListeners.clear();
            }

            if (bIsNumeric && vTextView instanceof EditText) {
                vTextView.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                ((EditText) vTextView).setKeyListener(new DecimalDigitsKeyListener());
            }
            if (vTextView instanceof EditText) {
                if (vParent != null) {
                    vTextView.setOnFocusChangeListener(vParent);
                }
            }
        } else {
            vTextView.setFocusable(false);
            vTextView.setFocusableInTouchMode(false);
            if (!(vParent instanceof ICollectionListView)) {
                vTextView.setEnabled(!bIsLocked);
                vTextView.setVerticalScrollBarEnabled(!bIsLocked);
                if (!bIsLocked) {
                    vTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
                }
            }
        }

        if (!TextUtils.isEmpty(cssItem.lPadding) || !TextUtils.isEmpty(cssItem.tPadding)
                || !TextUtils.isEmpty(cssItem.rPadding) || !TextUtils.isEmpty(cssItem.bPadding)) {

            ControlsUtils.setInsidePadding(xoneApp.get(), getContext(), vTextView, cssItem.lPadding, cssItem.tPadding,
                    cssItem.rPadding, cssItem.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        }
        // sType is non-null here because refreshValue above replaces an empty type with "T".
        if (sType.startsWith("X") || sInputType.compareTo("password") == 0) {
            vTextView.setTransformationMethod(new PasswordTransformationMethod());
        }

        if (vParent != null) {
            vParent.animateProperty(getContext(), this, dataObject, sProp, bHidden, this.getVisibility());
        }
    }

    /**
     * Upper case wins over lower case when both are set, and a length filter is added for
     * fixed-text; for example upper plus fixed-text with nMaxSize 14 sets AllCaps then
     * LengthFilter(14). When no flag is set the widget's filters are left untouched, otherwise
     * setFilters replaces them.
     */
    private void applyTextViewFilters(final boolean bUpper, final boolean bLower, final boolean bFixedText, final int nMaxSize) {
        ArrayList<InputFilter> arlFilters = null;
        if (bUpper) {
            arlFilters = new ArrayList<>();
            arlFilters.add(new InputFilter.AllCaps());
        } else if (bLower) {
            arlFilters = new ArrayList<>();
            arlFilters.add(new AllLowerCase());
        }
        if (bFixedText) {
            if (arlFilters == null) {
                arlFilters = new ArrayList<>();
            }
            arlFilters.add(new InputFilter.LengthFilter(nMaxSize));
        }
        if (arlFilters != null) {
            final InputFilter[] filters = new InputFilter[arlFilters.size()];
            vTextView.setFilters(arlFilters.toArray(filters));
        }
    }

    /**
     * A null object yields false; otherwise the collection's "scale-fontsize" attribute wins and
     * the app-wide setting is the fallback when the object has no collection or the attribute is
     * not set.
     */
    private static boolean getScaleFontSize(final IXoneObject dataObject) throws Exception {
        if (dataObject == null) {
            return false;
        }

        final IXoneAndroidApp xoneApp = dataObject.getOwnerApp().getAndroidApp();
        final IXoneCollection xoneCollection = dataObject.getOwnerCollection();

        if (xoneCollection == null) {
            return xoneApp.isScaleFontsize();
        }

        // Si no esta definido, utiliza el mismo valor que la APP en general
        return StringUtils.ParseBoolValue(xoneCollection.CollPropertyValue("scale-fontsize"),
                xoneApp.isScaleFontsize());
    }

    /**
     * Unlocked fields get an edit widget; locked ones get an edit widget only when a
     * TextInputLayout wraps it, and a plain or auto-resizing text view otherwise.
     */
    private void instanceNewEditText() {
        final boolean needsTextInputLayout = needsTextInputLayout();
        final boolean needsLollipopTextInputEditTextHack = needsLollipopTextInputEditTextHack();
        final Context context = getNewThemedContext();

        // TextInputEditText is chosen only when a wrapper is needed and the parent is also an
        // IXoneView, ClearableEditText otherwise; the hacked variants replace them on API 21 and
        // 22.
        if (!bIsLocked) {
            final TextView actualView;
            if (needsTextInputLayout && vParent instanceof IXoneView) {
                if (needsLollipopTextInputEditTextHack) {
                    actualView = new HackedLollipopTextInputEditText(context);
                } else {
                    actualView = new TextInputEditText(context);
                }
            } else {
                if (needsLollipopTextInputEditTextHack) {
                    actualView = new HackedLollipopClearableEditText(context);
                } else {
                    actualView = new ClearableEditText(context);
                }
            }
            vTextView = actualView;
            // Turns off suggestions; a phone button or the numeric flag later replaces this input
            // type, and since init applies numeric after the buttons, numeric wins when both are
            // set.
            vTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else {
            if (needsTextInputLayout) {
                final TextView clearableEditText;
                if (vParent instanceof IXoneView) {
                    if (needsLollipopTextInputEditTextHack) {
                        clearableEditText = new HackedLollipopTextInputEditText(context);
                    } else {
                        clearableEditText = new TextInputEditText(context);
                    }
                } else {
                    if (needsLollipopTextInputEditTextHack) {
                        clearableEditText = new HackedLollipopClearableEditText(context);
                    } else {
                        clearableEditText = new ClearableEditText(context);
                    }
                }

                // A locked field in a wrapper still uses an edit widget, the one the wrapper is
                // built around in init, but disabled.
                clearableEditText.setEnabled(false);
                vTextView = clearableEditText;
            } else {
                // Without a wrapper a locked field is display-only: an AutoResizeTextView when the
                // CSS asks for automatic font size, an AppCompatTextView otherwise.
                if (cssItem.autoFontsize) {
                    AutoResizeTextView textView = new AutoResizeTextView(context);
                    textView.setAutoSize(cssItem.autoFontsize);
                    vTextView = textView;
                } else {
                    vTextView = new AppCompatTextView(context);
                }
            }

            vTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }

    private void setOnEditorActionListeners() {
        // Preguntar si hay evento on editor action o se debe determinar la siguente propiedad a hacer foco.
        if (TextUtils.isEmpty(sNextPropertyFocus) && mOnEditorActionCallback == null) {
            vTextView.setOnEditorActionListener(new NextFocusEditor());
        } else {
            vTextView.setOnEditorActionListener(this);
        }
    }

    /**
     * The cast is unchecked, so asking for a subclass the widget is not fails with
     * ClassCastException at the caller's assignment.
     */
    public <T extends TextView> T getEditableFieldView() {
        //noinspection unchecked
        return (T) vTextView;
    }

    private boolean hasOnEditorActionCallback() {
        return mOnEditorActionCallback != null;
    }

    private void fireOnEditorActionCallback() {

        // The callback runs on the activity's handler, so getActivity must find the host activity
        // here.
        XoneBaseActivity vActivity = getActivity();

        final ArrayList<CXoneNameValuePair> params = new ArrayList<>();

        final EventOnEditorAction event = new EventOnEditorAction(dataObject.getOwnerApp(), dataObject, sProp);

        params.add(new CXoneNameValuePair("e", event));
        final EventCallbackAsyncTask callbackEvent =
                new EventCallbackAsyncTask(vActivity, dataObject,
                        vActivity.getHandler(), mOnEditorActionCallback, params.toArray(), null, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            callbackEvent.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            callbackEvent.execute();
        }
    }

    /**
     * Builds the phone button's background: the "img-phone" image for the normal state, with
     * R.drawable.phone as fallback, and a pressed image from "img-phone-sel" or, failing that,
     * "img-phonesel".
     */
    private void addPhoneButton(final IXoneObject DataObject, final String propName, final int width,
            final int height) throws Exception {

        String image = DataObject.FieldPropertyValue(propName, "img-phone");
        String image_sel = DataObject.FieldPropertyValue(propName, "img-phone-sel");

        if (TextUtils.isEmpty(image_sel)) {
            image_sel = DataObject.FieldPropertyValue(propName, "img-phonesel");
        }

        Drawable drawableSelected = null, tempSelDraw;
        final Drawable drawable =
                xoneApp.get()
                        .loadExternalFixedDrawableFile(xoneApp.get(), LocalizationUtils.getLocaleFileName(xoneApp.get(),
                                Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(),
                                        image, false, 2), xoneApp.get().useTranslation()), R.drawable.phone, width,
                                height);

        // If no drawable can be loaded the button keeps its default background.
        if (drawable == null) {
            return;
        }

        final StateListDrawable sld = new StateListDrawable();
        // The negated attribute means "not pressed", so this entry covers the normal state.
        sld.addState(new int[]{-android.R.attr.state_pressed}, drawable);

        if (!TextUtils.isEmpty(image_sel)) {
            // The same file name for both states reuses the loaded drawable instead of loading it
            // twice.
            if (image_sel.equals(image)) {
                tempSelDraw = drawable.getCurrent();
            } else {
                tempSelDraw =
                        xoneApp.get()
                                .loadExternalFixedDrawableFile(xoneApp.get(),
                                        LocalizationUtils.getLocaleFileName(
                                                xoneApp.get(),
                                                Utils.getAbsolutePath(xoneApp.get().getAppName(),
                                                        xoneApp.get().getExecutionPath(), image_sel, false
                                                        , 2), xoneApp.get().useTranslation()), 0, width, height);
            }
            drawableSelected = tempSelDraw;
            if (drawableSelected != null) {
                sld.addState(new int[]{android.R.attr.state_pressed}, drawableSelected);
            }
        } else {
            // Without a pressed image one is generated: a gray canvas of the same size with the
            // image shrunk by eight dip and drawn at a four-dip offset with alpha 60. At density
            // 2, a 96 px image is drawn as 80 px at (8, 8), leaving an 8 px gray border.
            if (drawable instanceof BitmapDrawable) {
                final Bitmap bMap = ((BitmapDrawable) drawable).getBitmap();
                if (bMap != null) {
                    drawableSelected =
                            new BitmapDrawable(
                                    xoneApp.get().getResources(),
                                    Bitmap.createBitmap(bMap.getWidth(), bMap.getHeight(), bMap.getConfig()));
                    final Paint paint = new Paint();
                    paint.setAlpha(60);
                    final Canvas c = new Canvas(((BitmapDrawable) drawableSelected).getBitmap());
                    c.drawColor(Color.GRAY);
                    c.drawARGB(0, 255, 255, 255);
                    c.drawBitmap(
                            Bitmap.createScaledBitmap(bMap, bMap.getWidth() - EIGHT_DIP_AS_PIXELS,
                                    bMap.getHeight() - EIGHT_DIP_AS_PIXELS, true), FOUR_DIP_AS_PIXELS, FOUR_DIP_AS_PIXELS,
                            paint);
                    drawableSelected.invalidateSelf();
                    if (drawableSelected != null) {
                        sld.addState(new int[]{android.R.attr.state_pressed}, drawableSelected);
                    }
                }
            }
        }

        vPhoneButton.setBackgroundDrawable(sld);
    }

    /**
     * Returns the width the buttons take from the row: the phone width whenever the phone button
     * is present, the barcode width only when editing is enabled. At density 2 with default sizes,
     * both buttons give 64 + 64 = 128 when editable and 64 when disabled.
     */
    private int addOtherFunctionsButtons() throws Exception {
        int nRet = 0;

        final boolean bUseBarcode = Boolean.parseBoolean(
                dataObject.FieldPropertyValue(sProp, "barcode"));
        final boolean bUsePhone = Boolean.parseBoolean(
                dataObject.FieldPropertyValue(sProp, "phone"));

        if (bUsePhone) {
            // The tag prefix lets the parent's shared click listener tell this button apart from
            // the field itself.
            final String phoneProp = "##PHONE##" + sProp;
            vPhoneButton = new ImageButton(getContext());
            vPhoneButton.setTag(phoneProp);
            vPhoneButton.setId(R.id.editextrabt);

            // Sizes are given in dip, 32 by default, and converted to pixels.
            final int phoneWidth = (int) Utils.toPixels(getContext(),
                    NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp,
                            "img-phone-width"), 32)
            );
            final int phoneHeight = (int) Utils.toPixels(getContext(),
                    NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp,
                            "img-phone-height"), 32)
            );

            addView(vPhoneButton, phoneWidth, phoneHeight);
            if (vParent != null) {
                vPhoneButton.setOnClickListener(vParent);
            }
            vPhoneButton.setVisibility(View.VISIBLE);

            vTextView.setInputType(InputType.TYPE_CLASS_PHONE);

            addPhoneButton(dataObject, sProp, phoneWidth, phoneHeight);

            nRet += phoneWidth;
        }

        if (bUseBarcode) {
            final ImageView ibBarCode = new ImageView(getContext());

            ibBarCode.setTag("##BARCODE##" + sProp);
            ibBarCode.setVisibility(View.VISIBLE);
            ibBarCode.setOnClickListener(new OnBarcodeButtonClick(this));


            // The img-barcode-* attributes take priority, then barcode-*, and then 32 dip.
            final String widthQuualifier = dataObject.FieldPropertyValue(sProp, "img-barcode-width");
            final String heightQualifier = dataObject.FieldPropertyValue(sProp, "img-barcode-height");

            final String widthDimension;
            if (TextUtils.isEmpty(widthQuualifier)) {
                widthDimension = dataObject.FieldPropertyValue(sProp, "barcode-width");
            } else {
                widthDimension = widthQuualifier;
            }

            final String heightDimension;
            if (TextUtils.isEmpty(heightQualifier)) {
                heightDimension = dataObject.FieldPropertyValue(sProp, "barcode-height");
            } else {
                heightDimension = heightQualifier;
            }

            final int barcodeWidth = (int) Utils.toPixels(getContext(),
                    NumberUtils.SafeToInt(widthDimension,
                            32)
            );
            final int barcodeHeight = (int) Utils.toPixels(getContext(),
                    NumberUtils.SafeToInt(heightDimension,
                            32)
            );

            final FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(barcodeWidth, barcodeHeight);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.topMargin = 0;
            params.bottomMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            // The barcode image is drawn as the view's background resource.
            ibBarCode.setBackgroundResource(R.drawable.barcode);
            ibBarCode.setClickable(true);
            addView(ibBarCode, params);
            // Centres every child of the row vertically once the barcode button is present.
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // A disabled field hides the barcode button and does not count its width.
            if (!bDisableEdit) {
                nRet += barcodeWidth;
                ibBarCode.setVisibility(View.VISIBLE);
            } else {
                ibBarCode.setVisibility(View.GONE);
            }
        }
        return nRet;
    }

    /**
     * On Ice Cream Sandwich and later the widgets are created with the device default theme.
     */
    private Context getNewThemedContext() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                ? getContext()
                : new ContextThemeWrapper(getContext(), android.R.style.Theme_DeviceDefault);
    }

    /**
     * Recomputes both dimensions from the CSS; layout params are replaced only when the zoomed
     * size changed, so an unchanged size does not request a new layout, and nothing is applied
     * while the view has no params.
     */
    private void refreshSize() {
        // Dimensions
        nWidth = Utils.getDimensionFromString(getContext(),
                StringUtils.getString(cssItem.sWidth, "-2"),
                xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(),
                StringUtils.getString(cssItem.sHeight, "-2"),
                xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);

        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (layoutParams != null) {
            int width = Utils.getZoom(nWidth, nZoomX);
            int height = Utils.getZoom(nHeight, nZoomY);
            if (layoutParams.width != width || layoutParams.height != height) {
                layoutParams.width = width;
                layoutParams.height = height;
                this.setLayoutParams(layoutParams);
            }
        }

        if (nHeight > 0) {
            if (vLabel != null) {
                vLabel.setHeight(nHeight);
            }
        }
    }

    /**
     * Returns false for the same reference or both null, true when only one is null, and otherwise
     * compares plain text; a styled "abc" and a String "abc" count as equal.
     */
    private boolean areStringsDifferent(final CharSequence s1, final CharSequence s2) {
        if (s1 == s2) {
            return false;
        }
        if (s1 == null || s2 == null) {
            return true;
        }
        return s1.toString().compareTo(s2.toString()) != 0;
    }
    //</editor-fold>

    private boolean needsTextInputLayout() {
        // Any of these three features needs the TextInputLayout wrapper.
        return bFloatingTooltip || bShowCounter || bShowPasswordVisibilityToggle;
    }

    /**
     * Carries a view and its new text into a Runnable so refreshValue can post the update to the
     * UI thread.
     */
    private static class SetTextRunnable implements Runnable {
        private final TextView vText;
        private final CharSequence sText;

        private SetTextRunnable(final TextView vText, final CharSequence sText) {
            this.vText = vText;
            this.sText = sText;
        }

        @Override
        public void run() {

            vText.setText(sText);
        }
    }

    /**
     * Returns the context directly when it is a XoneBaseActivity, otherwise unwraps ContextWrapper
     * layers until an Activity is found; the cast to T is unchecked.
     */
    @SuppressWarnings("unchecked")
    public <T extends XoneBaseActivity> T getActivity() {
        Context context = getContext();
        if (context instanceof XoneBaseActivity) {
            return (T) context;
        }
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (T) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (T) context;
    }

    /**
     * Treats the application context as the framework's app object.
     */
    public IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) (getContext().getApplicationContext());
    }

    /**
     * True only on API 21 and 22 when a TextInputLayout wrapper is needed; instanceNewEditText
     * then creates the hacked widget variants.
     */
    private boolean needsLollipopTextInputEditTextHack() {
        return needsTextInputLayout()
                && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    /**
     * True for ShapeDrawableBorder, InsetDrawable and any drawable that is not a ShapeDrawable,
     * including null; only a plain ShapeDrawable gives false.
     */
    public static boolean shouldNotBeIgnored(final Drawable background) {
        return background instanceof ShapeDrawableBorder
                || background instanceof InsetDrawable
                || !(background instanceof ShapeDrawable);
    }

    /**
     * Holds the field weakly so the listener alone does not keep it alive; a click records the
     * property as selected on the activity, then starts the scanner with the "barcode-type"
     * attribute.
     */
    private static class OnBarcodeButtonClick implements View.OnClickListener {
        private final WeakReference<XOneEditText> weakReferenceXOneEditText;

        private OnBarcodeButtonClick(@NonNull final XOneEditText editText) {
            weakReferenceXOneEditText = new WeakReference<>(editText);
        }

        @Override
        public void onClick(final View v) {
            final XOneEditText xOneEditText = weakReferenceXOneEditText.get();
            if (xOneEditText == null) {
                return;
            }
            final XoneBaseActivity xoneBaseActivity = xOneEditText.getActivity();
            if (xoneBaseActivity == null) {
                return;
            }
            try {
                xoneBaseActivity.setPropSelected(xOneEditText.sProp);
                xoneBaseActivity.startScanner(xOneEditText.dataObject.FieldPropertyValue(xOneEditText.sProp, "barcode-type"), null);
            } catch (Exception e) {
                xoneBaseActivity.handleError(e);
            }
        }
    }

    @Nullable
    private TextView getRealTextView() {
        return vTextView;
    }

    /**
     * Each call is one tick: it advances the shared calendar by a second, writes the formatted
     * time into the property, redisplays it, sleeps a second and submits a new callable to the
     * same executor. All ticks share one Calendar and SimpleDateFormat and run only on that
     * executor's single thread.
     */
    private static class ChronometerCallable implements Callable<Void> {
        @NonNull
        private final WeakReference<XOneEditText> weakReferenceEditText;
        @NonNull
        private final Calendar calendar;
        @NonNull
        private final SimpleDateFormat sdf;


        public ChronometerCallable(@NonNull XOneEditText editText, @NonNull Calendar calendar, @NonNull SimpleDateFormat sdf) {
            this.weakReferenceEditText = new WeakReference<>(editText);
            this.calendar = calendar;
            this.sdf = sdf;
        }

        @Nullable
        private XOneEditText getEditText() {
            // The chain ends when the field has been collected, no host activity is found or that
            // activity is destroyed.
            final XOneEditText editText = weakReferenceEditText.get();

            if (editText == null) {
                return null;
            }

            final XoneBaseActivity activity = editText.getActivity();

            if (activity == null) {
                return null;
            }
            if (activity.isDestroyedCompat()) {
                return null;
            }
            return editText;
        }

        @Override
        public Void call() throws Exception {
            final XOneEditText editText = getEditText();

            if (editText == null) {
                return null;
            }

            final TextView textView = editText.getRealTextView();
            final IXoneObject object = editText.dataObject;
            final String property = editText.sProp;
            final ExecutorService executorService = editText.executorChronometer;
            // A null executor field means stopChronometer has run, so no further tick is
            // submitted.
            if (textView != null &&
                    object != null &&
                    !TextUtils.isEmpty(property) &&
                    executorService != null) {
                // Calendar is lenient by default, so second 60 rolls over into the next minute:
                // with "mm:ss", 00:59 becomes 01:00.
                int second = calendar.get(Calendar.SECOND);
                second++;
                calendar.set(Calendar.SECOND, second);

                // The new time is stored before refreshValue reads it back; refreshValue posts the
                // display update because this runs off the UI thread.
                object.put(property, sdf.format(calendar.getTime()));

                editText.refreshValue(object, property);
                // shutdownNow interrupts this sleep, which throws InterruptedException out of call
                // and ends the chain.
                TimeUnit.SECONDS.sleep(1);
                executorService.submit(new ChronometerCallable(editText, calendar, sdf));
            }
            return null;
        }

    }

    @ScriptAllowed
    public void startChronometer(final Object... params) {
        // Accepts zero or one argument, an object with optional "fromDate" and "dateFormat", the
        // latter "mm:ss" by default.
        Utils.CheckIncorrectParamRange("StartChronometer", params, 0, 1);
        final NativeObject parameters = Utils.SafeGetParameter(params, 0, null);
        final NativeObject objParams = parameters != null ? parameters : new NativeObject();

        final Scriptable argFromDate = RhinoUtils.SafeGetObject(objParams, "fromDate", null);
        final String dateFormat = RhinoUtils.SafeGetObject(objParams, "dateFormat", "mm:ss");

        // Without fromDate the chronometer starts from the current time passed through
        // ObjUtils.ZeroCalendarTime.
        Calendar calendar = argFromDate != null ? TypeConverter.toJavaCalendar(argFromDate) :
                Calendar.getInstance();

        if (argFromDate == null) {
            ObjUtils.ZeroCalendarTime(calendar);
        }
        // An empty format is rejected with IllegalArgumentException; an invalid pattern makes the
        // SimpleDateFormat constructor throw instead.
        if (TextUtils.isEmpty(dateFormat)) {
            throw new IllegalArgumentException("StartChronometer" + "(): Empty date format");
        }

        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        // A live executor is reused, and a new one is created only when none exists or it has been
        // shut down.
        if (executorChronometer == null || executorChronometer.isShutdown()) {
            executorChronometer = Executors.newSingleThreadExecutor(new ChronometerThreadFactory());
        }

        executorChronometer.submit(new ChronometerCallable(this, calendar, sdf));
    }

    @ScriptAllowed
    public void stopChronometer() {
        // Read into a local so the null check and shutdown act on the same instance.
        final ExecutorService executorChronometer = this.executorChronometer;
        if (executorChronometer == null) {
            return;
        }

        try {
            // shutdownNow interrupts the running tick and drops queued ones; the field is cleared
            // even if it throws, so the next start creates a fresh executor.
            executorChronometer.shutdownNow();
            this.executorChronometer = null;
        } catch (final Exception ex) {
            ex.printStackTrace();
            this.executorChronometer = null;
        }
    }

    private static class ChronometerThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            // The thread takes its daemon status and priority from the thread that creates it, the
            // one making the first submit.
            Thread thread = new Thread(r);
            thread.setName("ChronometerThread");
            return thread;
        }
    }

}
