/*
 * Shows a data object's date and/or time property as a horizontal row: an optional label, a date
 * text view and a time text view, each optionally followed by a picker button. createView stores
 * the caller's context and runs init, which builds the children. Refresh then re-applies state to
 * the existing children through refreshInternal and refreshValue. Both paths turn the stored value
 * into the text buffers sDate and sTime first, and only then copy those buffers into the text
 * views. A button click first commits any pending text edit, then opens a picker; onDateSet and
 * onTimeSet write the chosen value back through the activity. A script-callable chronometer
 * reschedules a one-second tick on a single-thread executor and is stopped when the view is
 * detached.
 */
package com.pelvera.android.framework.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.UpdateFieldAsyncTask;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog_2_3;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * The class lays its children out horizontally with weights summing to 1. It is its own click
 * listener for the two picker buttons and the callback for both picker dialogs, so a picked value
 * always comes back to onDateSet or onTimeSet on this instance.
 */
@ScriptAllowed
public class XOneDateTime extends LinearLayout implements IXoneView, IViewAssignable, View.OnClickListener,
        TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * The optional label child, found by id through getEditDateLabel. init creates it only when
     * "labelwidth" is greater than zero.
     */
    private XOneLabelOnly vEditDateLabel;
    /**
     * Formatted date and time text produced by setDate and setTime and later copied into the text
     * views. An empty buffer is shown as an empty string.
     */
    private final StringBuilder sDate = new StringBuilder(), sTime = new StringBuilder();
    private List<FrameBitmapData> lstBitmaps;
    /**
     * Changed only by setExternalEnabled. It affects bDisableEdit only when refreshDisableEdit
     * next runs, so a change shows up on the next init or Refresh.
     */
    private boolean bExternalEnabled = true;
    private boolean bDisableEdit;
    private boolean bIsCreated;
    /**
     * Set in init from the nearest EditFramePage or ContentFramePage ancestor. If neither is
     * found, both keep their current values, which start as false.
     */
    private boolean bFromEditView, bFromContent;
    private String sProp;
    private XoneCSSTextBox cssItem;
    private XoneDataLayout dataLayout;
    private IEditBaseContent vParent;
    private IXoneObject dataObject;
    /**
     * Geometry handed in by the container. nWidth and nHeight are pixel sizes computed by
     * refreshSize; nHeight also decides the height mode of text views created later.
     */
    private int nZoomY, nZoomX, nFactor, nScreenHeight, nScreenWidth, nParentHeight, nParentWidth, nHeight, nWidth;

    private TextView vEditDateText;
    private TextView vEditTimeText;
    /**
     * Created lazily by startChronometer and set to null by stopChronometer. Each chronometer tick
     * reads this field to decide whether to schedule the next tick.
     */
    private ExecutorService executorChronometer;

    public XOneDateTime(Context context) {
        super(context);
    }

    public XOneDateTime(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneDateTime(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XOneDateTime(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Copies every argument into fields, reads the bound property name from the layout and runs
     * init. bIsCreated becomes true only after init returns, so if init throws, the next Refresh
     * calls createView again instead of refreshing a half-built row.
     */
    @Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent vp,
                           IXoneObject dataObject, XoneDataLayout dl, Boolean bExecuteOnBeforeZero,
                           Boolean bExecuteOnLoadData, Boolean bExecuteOnRefresh, Boolean bDisableEdit,
                           IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
                           int nScreenWidth, int nScreenHeight, int nFactor,
                           List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {
        vParent = vp;
        this.dataObject = dataObject;
        this.dataLayout = dl;
        this.bDisableEdit = bDisableEdit;
        // A CSS object of any other type leaves the field unchanged. For non-list data objects,
        // refreshCssItem builds a XoneCSSTextBox when the field is still null.
        if (cssItem instanceof XoneCSSTextBox)
            this.cssItem = (XoneCSSTextBox) cssItem;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        // sProp has to be set before init, because init uses it as the view tag and as the key for
        // every property lookup.
        sProp = this.dataLayout.getPropData().getPropName();
        init();

        bIsCreated = true;
    }

    /**
     * Before the first successful creation this delegates to createView, passing false for the
     * three execute flags. Afterwards it rebinds all fields and updates the existing children
     * without rebuilding them.
     */
    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent vp, IXoneObject dataObject,
                        XoneDataLayout dl, Boolean bDisableEdit, IXoneCSSBaseObject cssItem, int nParentWidth,
                        int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor,
                        List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {
        if (!isCreated()) {
            createView(getContext(), app, vp, dataObject, dl, false, false, false, bDisableEdit, cssItem,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
            return;
        }

        vParent = vp;
        this.dataObject = dataObject;
        this.dataLayout = dl;
        this.bDisableEdit = bDisableEdit;
        if (cssItem instanceof XoneCSSTextBox)
            this.cssItem = (XoneCSSTextBox) cssItem;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        sProp = this.dataLayout.getPropData().getPropName();
        refreshInternal();
    }

    /**
     * Always returns null; the stored cssItem is used only inside this class.
     */
    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping the chronometer here shuts down its executor, so no further ticks are queued
        // for a view that has left the window.
        stopChronometer();
        super.onDetachedFromWindow();
    }

    @Override
    public void setExternalEnabled(boolean bEnabled) {
        bExternalEnabled = bEnabled;
    }

    /**
     * The display mode comes from "type" and "mask". The field is time-only when the type starts
     * with "T" and the mask is exactly "Hh#:#Mm". The date is shown for any type starting with
     * "D", and the time for time-only fields or the type "DT". Example: "DT" shows both; "D" shows
     * the date and clears the time buffer. A "T" type with a different mask sets neither flag, so
     * the buffers change but no text view is touched.
     */
    @Override
    public void refreshValue(IXoneObject dataObject, String prop) throws Exception {
        String type = dataObject.FieldPropertyValue(prop, "type");
        boolean bIsTimeOnly = type.startsWith("T") &&
                StringUtils.StringsAreEqual("Hh#:#Mm",
                        dataObject.FieldPropertyValue(prop, "mask"));


        boolean bShowDate = type.startsWith("D");
        boolean bShowTime = bIsTimeOnly || type.equals("DT");

        // Accepted value types are Date, GregorianCalendar and CharSequence. A value of any other
        // type leaves both buffers as they were, so the previous text stays on screen.
        Object dataObjectPropValue = dataObject.get(prop);

        // A null value clears both buffers, so the text views end up showing an empty string.
        if (dataObjectPropValue == null) {
            setDate(null);
            setTime(null);
        }
        else if (dataObjectPropValue instanceof Date) {
            if (bIsTimeOnly) {
                updateOnlyTime(dataObject, prop, (Date)dataObjectPropValue);
            } else {
                updateDateTime(dataObject, prop, type.equals("DT"), (Date)dataObjectPropValue);
            }
        }
        else if (dataObjectPropValue instanceof GregorianCalendar) {
            if (bIsTimeOnly) {
                updateOnlyTime(dataObject, prop, ((GregorianCalendar)dataObjectPropValue).getTime());
            } else {
                updateDateTime(dataObject, prop, type.equals("DT"), ((GregorianCalendar)dataObjectPropValue).getTime());
            }
        }
        else if (dataObjectPropValue instanceof CharSequence) {
            String dataValue = dataObjectPropValue.toString();
            if (TextUtils.isEmpty(dataValue)) {
                setDate(null);
                setTime(null);
            }
            else if (bIsTimeOnly) {
                // Time-only strings are shown exactly as stored unless "utc" is true; for example,
                // a non-UTC "09:30" is displayed as "09:30". UTC strings are parsed and then
                // converted to local time.
                boolean bUtc = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(prop, "utc"), false);
                if (bUtc) {
                    // Parsing with "HH:mm" gives a Date on 1 January 1970 with only the hour and
                    // minute set. updateOnlyTime then converts that Date and re-formats it.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    Date date = sdf.parse(dataValue);
                    updateOnlyTime(dataObject, prop, date);
                }
                else {
                    setTime(dataValue);
                }
            }
            else {
                // Utils picks the pattern from the shape of the string. A string that does not
                // match makes parse throw, and the exception leaves refreshValue.
                String sFormat = Utils.getCorrectFormatFromStringDate(dataValue);
                SimpleDateFormat sdf = new SimpleDateFormat(sFormat);
                Date date = sdf.parse(dataValue);
                updateDateTime(dataObject, prop, type.equals("DT"), date);
            }
        }

        if (bShowDate) {
            vEditDateText = getEditDateText();
            if (vEditDateText != null) {
                String formattedDate = sDate.length() == 0 ? "" : sDate.toString();
                // refreshValue can run off the UI thread. In that case the text is posted to the
                // view's message queue instead of being set directly.
                if (Utils.isUiThread())
                    vEditDateText.setText(formattedDate);
                else
                    vEditDateText.post(new SetTextRunnable(vEditDateText, formattedDate));
            }
        }

        if (bShowTime) {
            vEditTimeText = getEditTimeText();
            if (vEditTimeText != null) {

                String formattedTime = sTime.length() == 0 ? "" : sTime.toString();
                // Read-only content has no buttons between the two text views, so a leading space
                // keeps the time apart from the date.
                if (bShowDate && isFromNotEditableContent())
                    formattedTime = " " + formattedTime;

                if (Utils.isUiThread())
                    vEditTimeText.setText(formattedTime);
                else
                    vEditTimeText.post(new SetTextRunnable(vEditTimeText, formattedTime));
            }
        }
    }

    /**
     * When "utc" is true the value is first converted from UTC to local time. The date is always
     * formatted in the device locale. The time uses Android's system time format, which follows
     * the user's 12/24-hour setting, and only when bHasTime is true; otherwise the time buffer is
     * cleared.
     */
    private void updateDateTime(IXoneObject dataObject, String prop,
                                boolean bHasTime, Date date) throws Exception {
        boolean bUtc = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(prop, "utc"), false);
        Date localDate = date;
        if (bUtc)
            localDate = Utils.fromUTCToLocalDate(getContext(), date);

        setDate(Utils.toDeviceLocaleDate(getContext(), localDate));
        if (bHasTime) {
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());
            setTime(timeFormat.format(localDate));
        }
        else {
            setTime(null);
        }
    }

    /**
     * Fills only sTime and leaves sDate as it was. It uses the same UTC conversion and system time
     * format as updateDateTime.
     */
    private void updateOnlyTime(IXoneObject dataObject, String prop, Date date) throws Exception {
        boolean bUtc = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(prop, "utc"), false);
        Date localDate = date;
        if (bUtc)
            localDate = Utils.fromUTCToLocalDate(getContext(), date);

        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());
        setTime(timeFormat.format(localDate));

    }

    /**
     * Both buttons follow the same steps. First an UpdateFieldAsyncTask commits the text of the
     * activity's selected view, if that view is an EditText with id edittext, to the activity's
     * selected property, so typing there is not lost. Once that succeeds, this field becomes the
     * activity's selection, focus is cleared from the page and the matching picker dialog is
     * shown.
     */
    @Override
    public void onClick(View view) {
        int vId = view.getId();
        if (vId == R.id.editdatebutton) {
            new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
                @Override
                public void update() throws Exception {
                    final XoneBaseActivity activity = getActivity();
                    final View currentFocus = activity.getSelectedView();
                    // The commit happens only when the selected view is a plain edit field; any
                    // other selection skips straight to opening the picker.
                    if (currentFocus != null && currentFocus.getId() == R.id.edittext) {
                        final String sValue = ((EditText)currentFocus).getText().toString();
                        activity.UpdateSyncDataObjecValueV3(activity.getDataObject(),
                                activity.getPropSelected(), new Object[] { sValue }, false, false);
                    }
                }

                @Override
                public void onSuccessfulUpdate() throws Exception {
                    final XoneBaseActivity activity = getActivity();
                    activity.setPropSelected(sProp);
                    // This text view is recorded as the selected view before the dialog opens, so
                    // the activity's selection points at this field while the picker is shown.
                    activity.setSelectedView(vEditDateText);

                    EditContentPager.loseFocus(getRootView());

                    final DatePickerDialog dialog = createDateDialog();
                    dialog.show();
                }

                // Errors go to the context cast to IXoneActivity; here, unlike the time branch,
                // there is no null check.
                @Override
                public void onError(final Exception ex) {
                    ((IXoneActivity)getContext()).handleError(ex);
                }
            }).run();
        }
        else if (vId == R.id.edittimebutton) {

            new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
                @Override
                public void update() throws Exception {
                    final XoneBaseActivity activity = getActivity();
                    final View currentFocus = activity.getSelectedView();
                    if (currentFocus != null && currentFocus.getId() == R.id.edittext) {
                        final String sValue = ((EditText)currentFocus).getText().toString();
                        activity.UpdateSyncDataObjecValueV3(activity.getDataObject(),
                                activity.getPropSelected(), new Object[] { sValue }, false, false);
                    }
                }

                @Override
                public void onSuccessfulUpdate() throws Exception {
                    final XoneBaseActivity activity = getActivity();
                    // The time picker is not opened when no property is bound; the date branch has
                    // no such check.
                    if (StringUtils.IsEmptyString(sProp)) {
                        return;
                    }

                    activity.setPropSelected(sProp);
                    activity.setSelectedView(vEditTimeText);

                    EditContentPager.loseFocus(getRootView());
                    final TimePickerDialog dialog = createTimeDialog();
                    dialog.show();
                }

                @Override
                public void onError(Exception ex) {
                    // If the activity lookup returns null, the error is only printed as a stack
                    // trace.
                    final XoneBaseActivity activity = getActivity();
                    if (activity != null)
                        activity.handleError(ex);
                    else
                        ex.printStackTrace();
                }
            }).run();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            final StringBuilder sb = new StringBuilder(Utils.toDeviceLocaleDate(getContext(), calendar));
            // The old text has to be read before the activity writes the new value, because it is
            // sent as the second element.
            final String previousValue = String.valueOf(vEditDateText.getText());
            getActivity().setCurrentViewDataValue(dataObject, sProp, new String[]{sb.toString(), previousValue}, false);

            // For cached list rows the same values are also written to the matching object in the
            // real collection.
            if (dataObject instanceof ListItemCachedV3)
                handleEditInRowContentOnValueSet((ListItemCachedV3)dataObject, sb.toString(), previousValue);


            String sOnChange = dataObject.FieldPropertyValue(sProp, "onchange");
            // The text view is set directly only when no "onchange" is configured for the
            // property.
            if (StringUtils.IsEmptyString(sOnChange))
                vEditDateText.setText(sb.toString());

        } catch (final Exception ex) {
            ErrorsJobs.ErrorMessage(getActivity().getHandler(), "", ex, xoneApp.getAppData());
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        try {
            // fixTimerInterval adjusts the picked time to "time-interval" (default 1) and returns
            // the hour in x and the minute in y. Both are zero-padded to two digits, so hour 9 and
            // minute 5 give "09:05".
            final Point point = XoneBaseActivity.fixTimerInterval(hourOfDay, minute,
                    NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "time-interval"), 1));
            final StringBuilder sb = new StringBuilder();
            sb.append(Utils.ceroLeftPaddingString(String.valueOf(point.x), 2));
            sb.append(":");
            sb.append(Utils.ceroLeftPaddingString(String.valueOf(point.y), 2));

            // The time-only test repeats the one in refreshValue. Time-only fields store only the
            // time string; other fields combine it with the date currently shown.
            final boolean bIsTimeOnly = dataObject.FieldPropertyValue(sProp, "type").startsWith("T") &&
                    StringUtils.StringsAreEqual("Hh#:#Mm",
                            dataObject.FieldPropertyValue(sProp, "mask"));

            if (bIsTimeOnly) {
                getActivity().setCurrentViewDataValue(dataObject, sProp, new String[]{sb.toString()}, false);

                if (dataObject instanceof ListItemCachedV3)
                    handleEditInRowContentOnValueSet((ListItemCachedV3)dataObject, sb.toString());
            }
            else {
                CharSequence charDate = vEditDateText.getText();
                boolean bUtc = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "utc"), false);
                // With "utc" true, the shown date and the new time are parsed together in the
                // device locale, converted to UTC, formatted back and stored as one string.
                // Otherwise the date and time are passed as two separate elements. The list-row
                // mirror receives charDate, which in the UTC case is the converted string.
                if (bUtc) {
                    Date currentDate = Utils.getDateFromLocale(getContext(), String.format("%s %s", charDate, sb));
                    Date currentUtcDate = Utils.fromLocalToUTCDate(getContext(), currentDate);
                    charDate = Utils.toDeviceLocaleDate(getContext(), currentUtcDate);
                    getActivity().setCurrentViewDataValue(dataObject, sProp, new String[]{charDate.toString()}, false);
                }
                else {
                    getActivity().setCurrentViewDataValue(dataObject, sProp, new String[]{charDate.toString(), sb.toString()}, false);
                }

                if (dataObject instanceof ListItemCachedV3)
                    handleEditInRowContentOnValueSet((ListItemCachedV3)dataObject, charDate.toString(), sb.toString());
            }

            String sOnChange = dataObject.FieldPropertyValue(sProp, "onchange");
            // As in onDateSet, the text is set directly only when no "onchange" is configured.
            if (StringUtils.IsEmptyString(sOnChange))
                vEditTimeText.setText(sb.toString());


        } catch (final Exception ex) {
            ErrorsJobs.ErrorMessage(getActivity().getHandler(), "", ex, xoneApp.getAppData());
        }
    }

    /**
     * Builds or refreshes the children in a fixed order. The disabled state is settled first,
     * because bDisableEdit flows into the CSS, the children and the buttons. The label is added
     * first so it sits at the start of the row. The buffers are filled before the text views are
     * created, and refreshSize runs last because its width fallback measures the text views and
     * the label.
     */
    private void init() throws Exception {
        final xoneApp app = xoneApp.get();

        setOrientation(HORIZONTAL);
        setWeightSum(1.0f);

        setTag(sProp);

        // The search starts at the current parent. If the view has no parent yet, findParentFrame
        // returns null and both origin flags keep their current values.
        final ViewParent parentFrame = findParentFrame(getParent());
        if (parentFrame instanceof EditFramePage) {
            bFromEditView = true;
            bFromContent = false;
        }
        else if (parentFrame instanceof ContentFramePage) {
            bFromEditView = false;
            bFromContent = true;
        }

        final String sType = dataObject.FieldPropertyValue(sProp, "type");
        final boolean bIsTimeOnly = sType.startsWith("T") &&
                StringUtils.StringsAreEqual("Hh#:#Mm", dataObject.FieldPropertyValue(sProp, "mask"));

        // Only the sign of this value is used here. A value greater than zero creates or refreshes
        // the label; otherwise an existing label is hidden and none is created.
        final int nLabelWidth = Utils.getIntegerValue(dataObject.FieldPropertyValue(sProp, "labelwidth"), 10);
        final boolean bIsHidden = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp);

        refreshDisableEdit();

        ControlsUtils.applyPaddingToView(this, dataObject, sProp,
                nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        refreshCssItem();

        //Label, create / refresh
        vEditDateLabel = getEditDateLabel();
        // The label is built only once, the first time it is missing. Later init calls refresh the
        // existing label instead.
        if (nLabelWidth > 0 && vEditDateLabel == null) {
            vEditDateLabel = new XOneLabelOnly(getContext());
            vEditDateLabel.setEmbedded(true);

            vEditDateLabel.setId(R.id.editdatelabel);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            addView(vEditDateLabel, params);
            vEditDateLabel.createView(getContext(), app, vParent, dataObject,
                    dataLayout,  false,  false,  false, bDisableEdit, cssItem,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,
                    nFactor, lstBitmaps, nZoomX, nZoomY);
            vEditDateLabel.setTag(null);
        }
        else if (nLabelWidth > 0) {
            vEditDateLabel.setVisibility(VISIBLE);
            vEditDateLabel.Refresh(getContext(), app, vParent, dataObject,
                    dataLayout, bDisableEdit, cssItem, nParentWidth,
                    nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
        }
        else if (vEditDateLabel != null) {
            vEditDateLabel.setVisibility(GONE);
        }

        //Fill default value
        final boolean bShowDate = sType.startsWith("D");
        final boolean bShowTime = bIsTimeOnly || sType.equals("DT");

        // Values are read as in refreshValue, with two differences. A null or empty value leaves
        // the buffers unchanged instead of clearing them, and time-only strings clear the date
        // buffer first.
        Object dataObjectPropValue = dataObject.get(sProp);

        if (dataObjectPropValue != null) {
            if (dataObjectPropValue instanceof Date) {
                if (bIsTimeOnly) {
                    updateOnlyTime(dataObject, sProp, (Date)dataObjectPropValue);
                } else {
                    updateDateTime(dataObject, sProp, sType.equals("DT"), (Date)dataObjectPropValue);
                }
            }
            else if (dataObjectPropValue instanceof GregorianCalendar) {
                if (bIsTimeOnly) {
                    updateOnlyTime(dataObject, sProp, ((GregorianCalendar)dataObjectPropValue).getTime());
                } else {
                    updateDateTime(dataObject, sProp, sType.equals("DT"), ((GregorianCalendar)dataObjectPropValue).getTime());
                }
            }
            else if (dataObjectPropValue instanceof CharSequence) {
                String dataValue = dataObjectPropValue.toString();
                if (!TextUtils.isEmpty(dataValue)) {
                    if (bIsTimeOnly) {
                        setDate(null);
                        boolean bUtc = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "utc"), false);
                        if (bUtc) {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date date = sdf.parse(dataValue);
                            updateOnlyTime(dataObject, sProp, date);
                        }
                        else {
                            setTime(dataValue);
                        }
                    }
                    else {
                        String sFormat = Utils.getCorrectFormatFromStringDate(dataValue);
                        SimpleDateFormat sdf = new SimpleDateFormat(sFormat);
                        Date date = sdf.parse(dataValue);
                        updateDateTime(dataObject, sProp, sType.equals("DT"), date);
                    }
                }
            }
        }

        String sValue;
        if (bShowDate) {
            sValue = sDate.length() == 0 ? "" : sDate.toString();
            // !bShowTime marks the date view as the only text view, which gives it the full
            // weight.
            createDateTextView(sProp, sValue, !bShowTime, bDisableEdit);
            // Picker buttons are added only when the row is not read-only content; read-only rows
            // show plain text only.
            if (!isFromNotEditableContent())
                //Create button
                ControlsUtils.createCustomButton(this, getContext(), dataObject,
                    this, sProp, R.id.editdatebutton, R.drawable.editdateselector,
                    "img-date-width", "img-date-height", "img-date",
                    bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);

            // Inner padding is applied to the text view only when at least one side is set in the
            // CSS item.
            if (!TextUtils.isEmpty(cssItem.lPadding) || !TextUtils.isEmpty(cssItem.tPadding) ||
                    !TextUtils.isEmpty(cssItem.rPadding) || !TextUtils.isEmpty(cssItem.bPadding)) {
                ControlsUtils.setInsidePadding(app, getContext(), vEditDateText, cssItem.lPadding, cssItem.tPadding,
                        cssItem.rPadding, cssItem.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
            }
        }

        if (bShowTime) {
            sValue = sTime.length() == 0 ? "" : sTime.toString();
            // The same leading space as in refreshValue, so the first render matches later
            // refreshes.
            if (bShowDate && isFromNotEditableContent())
                sValue = " " + sValue;

            createTimeTextView(sProp, sValue, !bShowDate, bDisableEdit);
            if (!isFromNotEditableContent()) {
                //Create button
                ControlsUtils.createCustomButton(this, getContext(), dataObject,
                        this, sProp, R.id.edittimebutton, R.drawable.edittimeselector,
                        "img-time-width", "img-time-height", "img-time",
                        bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
            }

            if (!TextUtils.isEmpty(cssItem.lPadding) || !TextUtils.isEmpty(cssItem.tPadding) ||
                    !TextUtils.isEmpty(cssItem.rPadding) || !TextUtils.isEmpty(cssItem.bPadding)) {
                ControlsUtils.setInsidePadding(app, getContext(), vEditTimeText, cssItem.lPadding, cssItem.tPadding,
                        cssItem.rPadding, cssItem.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
            }
        }

        // Size is computed only now, because the ems-based width fallback needs the text views and
        // the label to exist.
        refreshSize();
        // Visibility is set last, so a hidden row is still fully built and can later be shown by
        // refreshInternal.
        if (bIsHidden)
            setVisibility(View.GONE);
        else
            setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    private void createDateTextView(String sProp, String sValue,
                           boolean bIsDateOnly, boolean bDisableEdit) throws Exception {
        vEditDateText = getEditDateText();

        if (vEditDateText == null) {
            vEditDateText = new TextView(getContext());

            vEditDateText.setId(R.id.editdatetext);

            // refreshSize runs after this in init, so on the first build nHeight still holds its
            // initial 0 and the height becomes MATCH_PARENT.
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    nHeight >= 0 ?
                            ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            if (isFromNotEditableContent()) {
                if (bIsDateOnly)
                    params.weight= 1.0f;
                else
                    params.weight = 0.0f;
            }
            else {
                if (bIsDateOnly)
                    params.weight= 1.0f;
                else
                    params.weight= 0.5f;
            }

            addView(vEditDateText, params);
        }

        // The tag and the text are refreshed even when the view is reused.
        vEditDateText.setTag(sProp);

        if (TextUtils.isEmpty(sValue))
            vEditDateText.setText("");
        else
            vEditDateText.setText(sValue);

        // Formatting is re-applied on every call, with editability taken as the inverse of
        // bDisableEdit.
        XoneCSS.applyFormatToDateTimeFieldV3(getContext(), this, vEditDateText,
                cssItem, !bDisableEdit, getScaleFontSize(dataObject),
                xoneApp.get().getExecutionPath());

    }

    /**
     * Resolution order: null object gives false; an object with no collection uses the app
     * default; otherwise the collection's "scale-fontsize" is used, falling back to the app
     * default when it cannot be parsed.
     */
    private static boolean getScaleFontSize(final IXoneObject currentObject) throws Exception {
        if (currentObject == null)
            return false;

        final IXoneAndroidApp app = currentObject.getOwnerApp().getAndroidApp();
        final IXoneCollection currentCollection = currentObject.getOwnerCollection();
        if (currentCollection == null)
            return app.isScaleFontsize();

        return StringUtils.ParseBoolValue(
                currentCollection.CollPropertyValue("scale-fontsize"), app.isScaleFontsize());
    }

    @SuppressWarnings("deprecation")
    private void createTimeTextView(String sProp, String sValue,
                               boolean bIsTimeOnly, boolean bDisableEdit) throws Exception {
        vEditTimeText = getEditTimeText();

        if (vEditTimeText == null) {
            vEditTimeText = new TextView(getContext());

            vEditTimeText.setId(R.id.edittimetext);

            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    nHeight >= 0 ?
                            ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            if (isFromNotEditableContent())
                params.weight= 1.0f;
            else {
                if (bIsTimeOnly)
                    params.weight= 1.0f;
                else
                    params.weight= 0.5f;
            }

            addView(vEditTimeText, params);
        }

        vEditTimeText.setTag(sProp);
        vEditTimeText.setText(sValue);
        XoneCSS.applyFormatToDateTimeFieldV3(getContext(), this, vEditTimeText, cssItem, !bDisableEdit,
                getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());
    }

    /**
     * Updates an already built row. A hidden property sets GONE and returns at once, skipping the
     * value and style updates. Children that init did not create are not created here, so if the
     * "type" changes to show a part that has no text view, that part stays missing.
     */
    private void refreshInternal() throws Exception {
        final xoneApp app = xoneApp.get();
        final boolean bIsHidden = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp);
        if (bIsHidden) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        refreshDisableEdit();
        refreshCssItem();

        // Formatting is re-applied before the values are refreshed, using the bDisableEdit just
        // recomputed.
        if (vEditDateText != null) XoneCSS.applyFormatToDateTimeFieldV3(getContext(), this,
                vEditDateText, cssItem, !bDisableEdit, getScaleFontSize(dataObject),
                xoneApp.get().getExecutionPath());
        if (vEditTimeText != null) XoneCSS.applyFormatToDateTimeFieldV3(getContext(), this,
                vEditTimeText, cssItem, !bDisableEdit, getScaleFontSize(dataObject),
                xoneApp.get().getExecutionPath());

        refreshValue(dataObject, sProp);

        if (vEditDateLabel != null)
            vEditDateLabel.Refresh(getContext(), app, vParent, dataObject,
                    dataLayout, bDisableEdit, cssItem, nParentWidth,
                    nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);


        // Size is recomputed after the label refresh, because the width fallback includes the
        // label's layout width.
        refreshSize();
        refreshButtons();
        refreshTextViewStates();
    }

    /**
     * For non-list data objects, hot-swapping builds a fresh CSS item every time; otherwise an
     * existing item is re-evaluated, or a new one is built if none exists yet. For list items an
     * existing item is only re-evaluated, and none is ever built here.
     */
    private void refreshCssItem() throws Exception {
        if (!(dataObject instanceof IListItem)) {
            if (getApp().isHotswappingCode())
                this.cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
            else {
                if (cssItem != null) {
                    XoneCSS.fillEvaluatedProps(dataObject, cssItem, sProp);
                }
                else {
                    this.cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
                }
            }
        }
        else if (cssItem != null) {
            XoneCSS.fillEvaluatedProps(dataObject, cssItem, sProp);
        }
    }

    /**
     * Button visibility follows bDisableEdit. Read-only content has no buttons, so findViewById
     * returns null and both are skipped.
     */
    private void refreshButtons() {
        final ImageButton buttonDate = (ImageButton)findViewById(R.id.editdatebutton);
        if (buttonDate != null) {
            if (bDisableEdit) {
                buttonDate.setVisibility(View.GONE);
            } else {
                buttonDate.setVisibility(View.VISIBLE);
            }
        }

        final ImageButton buttonTime = (ImageButton)findViewById(R.id.edittimebutton);
        if (buttonTime != null) {
            if (bDisableEdit) {
                buttonTime.setVisibility(View.GONE);
            } else {
                buttonTime.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Enabled state follows bDisableEdit for whichever text views exist.
     */
    private void refreshTextViewStates() {
        final TextView textViewDate = getEditDateText();
        final TextView textViewTime = getEditTimeText();
        if (textViewDate != null) {
            textViewDate.setEnabled(!bDisableEdit);
        }
        if (textViewTime != null) {
            textViewTime.setEnabled(!bDisableEdit);
        }
    }

    /**
     * Can only switch editing off. Once bDisableEdit is true it stays true here; it becomes false
     * again only when createView or Refresh pass false. External disabling is checked before the
     * property's own disabled rule.
     */
    private void refreshDisableEdit() throws Exception {
        if (!bDisableEdit)
            bDisableEdit = !bExternalEnabled;

        if (!bDisableEdit)
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
    }

    /**
     * Width and height come from the "width" and "height" properties, defaulting to "-2", resolved
     * against the app's base size, the parent and the screen.
     */
    private void refreshSize() throws Exception {
        nWidth = Utils.getDimensionFromString(getContext(),
                    StringUtils.getString(dataObject.FieldPropertyValue(sProp, "width"), "-2"),
                    getApp().getBaseWidth(), nParentWidth, nScreenWidth);

        nHeight = Utils.getDimensionFromString(getContext(),
                    StringUtils.getString(dataObject.FieldPropertyValue(sProp, "height"), "-2"),
                    getApp().getBaseHeight(), nParentHeight, nScreenHeight);

        // A negative width falls back to "fieldsize" ems (default 14; 0 turns this off), measured
        // on the time text view or, if that is missing, the date text view, plus the label's
        // layout width.
        if (nWidth < 0) {
            int flagLoadSize = Utils.getIntegerValue(
                    dataObject.FieldPropertyValue(sProp, "fieldsize"), 14);
            if (flagLoadSize != 0) {
                final TextView textView = vEditTimeText != null ? vEditTimeText : vEditDateText;
                nWidth = XoneCSS.getEmsWidth(textView, flagLoadSize);

                if (vEditDateLabel != null)
                    nWidth += vEditDateLabel.getLayoutParams().width;
            }
        }

        // Zoom is applied only to the final values, after the ems fallback.
        final int nRealWidth = Utils.getZoom(nWidth, nZoomX);
        final int nRealHeight = Utils.getZoom(nHeight, nZoomY);

        ViewGroup.LayoutParams params = getLayoutParams();
        // Without existing params, RelativeLayout params are used when the parent content is an
        // XOneContentNormalView and LinearLayout params otherwise.
        if (params == null) {
            if (vParent instanceof XOneContentNormalView)
                params = new RelativeLayout.LayoutParams(nRealWidth, nRealHeight);
            else
                params = new LinearLayout.LayoutParams(nRealWidth, nRealHeight);
        }
        else {
            params.width = nRealWidth;
            params.height = nRealHeight;
        }
        // The params are set again even when edited in place, because setLayoutParams requests a
        // new layout.
        setLayoutParams(params);
    }

    /**
     * The three getters cache the child from the field and fall back to findViewById. They return
     * null until init has created the child.
     */
    private XOneLabelOnly getEditDateLabel() {
        if (vEditDateLabel != null)
            return vEditDateLabel;

        vEditDateLabel = findViewById(R.id.editdatelabel);
        return vEditDateLabel;
    }

    private TextView getEditDateText() {
        if (vEditDateText != null)
            return vEditDateText;

        vEditDateText = findViewById(R.id.editdatetext);
        return vEditDateText;
    }

    private TextView getEditTimeText() {
        if (vEditTimeText != null)
            return vEditTimeText;

        vEditTimeText = findViewById(R.id.edittimetext);
        return vEditTimeText;
    }

    /**
     * The generic cast is unchecked here and is checked only where the result is used, so a
     * context that is not a XoneBaseActivity fails at the caller.
     */
    @SuppressWarnings("unchecked")
    private <T extends XoneBaseActivity> T getActivity() {
        return (T)getContext();
    }

    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    @NonNull
    private DatePickerDialog createDateDialog() throws Exception {
        final Calendar caldate = getCalendarValue();
        final boolean bCalendarIsNull = caldate == null;
        final Calendar cal = bCalendarIsNull ? Calendar.getInstance() : caldate;

        DatePickerDialog dialog;
        final int nTheme = XoneBaseActivity.resolveDatePickerDialogTheme(dataObject, sProp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new DatePickerDialog(
                    getContext(), nTheme,
                    this,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
        } else {
            dialog = new DatePickerDialog(
                    getContext(),
                    this,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
        }
        return dialog;
    }

    @NonNull
    private TimePickerDialog createTimeDialog() throws Exception {
        final int nInterval = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "time-interval"), 1);
        int nTimeMode = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "time-mode"), 0);
        int nHourOfDay, nMinute;
        final CharSequence text = vEditTimeText.getText();
        if (!TextUtils.isEmpty(text)) {
            final String time = text.toString().trim();
            nHourOfDay = Utils.getTimePartFromString(time, 0);
            nMinute = Utils.getTimePartFromString(time, 1);
        }
        else {
            final Calendar cal = Calendar.getInstance();
            nHourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            nMinute = cal.get(Calendar.MINUTE);
        }

        TimePickerDialog dialog;
        final int nTheme = XoneBaseActivity.resolveTimePickerDialogTheme(nTimeMode);
        if (nInterval <= 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialog = new TimePickerDialog(getContext(), nTheme, this,
                        nHourOfDay,
                        nMinute,
                        true);
            } else {
                dialog = new TimePickerDialog(
                        getContext(),
                        this,
                        nHourOfDay,
                        nMinute,
                        true);
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialog = new XoneTimePickerDialog(getContext(), nTheme, this, nHourOfDay,
                        nMinute, true, nInterval);
            } else {
                dialog = new XoneTimePickerDialog_2_3(getContext(),
                        this, nHourOfDay, nMinute, true, nInterval);
            }
        }
        return dialog;
    }

    /**
     * Cached list rows hold a copy of the data. This resolves the row's real object, takes its
     * owner collection, looks up the entry by the row's id and writes the same values there. It
     * returns without writing when the real object or the collection is missing.
     */
    private void handleEditInRowContentOnValueSet(final ListItemCachedV3 listItem, final String ...values) throws Exception {
        final IXoneObject iXoneObject = listItem.getRealDataObject();
        if (iXoneObject == null)
            return;

        final IXoneCollection collection = iXoneObject.getOwnerCollection();
        if (collection == null)
            return;

        final IXoneObject currentDataObject = collection.get(listItem.getsID());
        final XoneBaseActivity activity = getActivity();
        activity.setCurrentViewDataValue(currentDataObject, sProp, values, false);
    }

    /**
     * Both setters clear the buffer first, so null or empty input leaves it empty instead of
     * keeping the old text.
     */
    private void setTime(@Nullable final CharSequence time) {
        sTime.setLength(0);
        if (!TextUtils.isEmpty(time))
            sTime.append(time);
    }

    private void setDate(@Nullable final CharSequence time) {
        sDate.setLength(0);
        if (!TextUtils.isEmpty(time))
            sDate.append(time);
    }

    /**
     * Walks up the parent chain recursively and stops at the first EditFramePage or
     * ContentFramePage, or returns null at the root.
     */
    @Nullable
    private ViewParent findParentFrame(final ViewParent parent) {
        if (parent == null)
            return null;

        if (parent instanceof EditFramePage)
            return parent;

        if (parent instanceof ContentFramePage)
            return parent;

        return findParentFrame(parent.getParent());
    }

    @SuppressWarnings("unused")
    private boolean isFromEditView() {
        return bFromEditView;
    }

    private boolean isFromContent() {
        return bFromContent;
    }

    private boolean isFromEditableContent() {
        return bFromContent && !bDisableEdit;
    }

    /**
     * True only inside a ContentFramePage with editing disabled. This removes the buttons, sets
     * the date weight to 0 and adds the leading space before the time.
     */
    private boolean isFromNotEditableContent() {
        return bFromContent && bDisableEdit;
    }

    /**
     * Returns null when there is no object, property or value, or when the value has an
     * unsupported type. A stored Calendar is returned as the same instance, not a new one. Strings
     * are parsed with the pattern Utils picks, with no UTC conversion.
     */
    @Nullable
    private Calendar getCalendarValue() throws Exception {

        if (dataObject == null)
            return null;

        if (TextUtils.isEmpty(sProp))
            return null;

        Object value = dataObject.get(sProp);

        if (value == null)
            return null;

        if (value instanceof Calendar) {
            return (Calendar)value;
        } else if (value instanceof Date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date)value);
            return cal;
        } else if (value instanceof CharSequence) {
            String dataValue = value.toString();
            Calendar d = Calendar.getInstance();
            String sFormat = Utils.getCorrectFormatFromStringDate(dataValue);
            SimpleDateFormat sdf = new SimpleDateFormat(sFormat);
            Date date = sdf.parse(dataValue);
            d.setTime(date);
            return d;
        }

        return null;
    }

    /**
     * The chronometer writes only to the time text view, so a row without a time view shows no
     * ticks.
     */
    @Nullable
    private TextView getRealTextView() {
        return vEditTimeText;
    }

    @ScriptAllowed
    public void startChronometer(Object... args) {
        Utils.CheckIncorrectParamRange("StartChronometer", args, 0, 1);
        NativeObject options = Utils.SafeGetParameter(args, 0, null);

        if (options == null)
            options = new NativeObject();

        Scriptable jsStartDate = RhinoUtils.SafeGetObject(options, "fromDate", null);
        String sFormat = RhinoUtils.SafeGetObject(options, "dateFormat", "mm:ss");
        final Calendar calendar;
        if (jsStartDate != null)
            calendar = TypeConverter.toJavaCalendar(jsStartDate);
        else {
            calendar = Calendar.getInstance();
            ObjUtils.ZeroCalendarTime(calendar);
        }

        // An explicitly empty "dateFormat" is rejected before any tick is scheduled.
        if (TextUtils.isEmpty(sFormat))
            throw new IllegalArgumentException("StartChronometer" + "(): Empty date format");

        SimpleDateFormat sdf = new SimpleDateFormat(sFormat);

        // A fresh executor replaces one that stopChronometer has shut down, so the chronometer can
        // be started again after a stop.
        if (executorChronometer == null || executorChronometer.isShutdown())
            executorChronometer = Executors.newSingleThreadExecutor(new ChronometerThreadFactory());

        executorChronometer.submit(new ChronometerCallable(this, calendar, sdf));
    }

    @ScriptAllowed
    public void stopChronometer() {
        if (executorChronometer == null)
            return;

        try {
            executorChronometer.shutdownNow();
            executorChronometer = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            executorChronometer = null;
        }
    }

    /**
     * Runs one tick of the chronometer and schedules the next. It holds the view only through a
     * weak reference, so queued ticks do not keep a detached view alive.
     */
    private static class ChronometerCallable implements Callable<Void> {

        @NonNull
        private final WeakReference<XOneDateTime> weakReferenceDateTime;
        @NonNull
        private final Calendar calendar;
        @NonNull
        private final SimpleDateFormat sdf;

        @SuppressWarnings("ConstantConditions")
        public ChronometerCallable(@NonNull final XOneDateTime dateTime,
                            @NonNull final Calendar calendar, @NonNull final SimpleDateFormat format) {
            weakReferenceDateTime = new WeakReference<>(dateTime);
            this.calendar = calendar;
            this.sdf = format;
        }

        @Override
        public Void call() throws Exception {
            final XOneDateTime dateTime = getDateTime();
            if (dateTime == null)
                return null;

            TextView textView = dateTime.getRealTextView();

            IXoneObject currentObject = dateTime.dataObject;
            String sProp = dateTime.sProp;
            // The executor is read once here; after stopChronometer it is null and the chain ends
            // without another tick.
            ExecutorService chronometerExecutor = dateTime.executorChronometer;

            if (textView != null && currentObject != null && !TextUtils.isEmpty(sProp) && chronometerExecutor != null) {
                int nSeconds = calendar.get(Calendar.SECOND);
                // Calendar is lenient by default, so setting second 60 rolls over into the next
                // minute. Example: 00:59 with "mm:ss" ticks to "01:00".
                calendar.set(Calendar.SECOND, ++nSeconds);
                // The same Calendar instance is stored in the data object on every tick.
                currentObject.put(sProp, calendar);
                String formattedText = sdf.format(calendar.getTime());
                if (Utils.isUiThread())
                    textView.setText(formattedText);
                else
                    textView.post(new SetTextRunnable(textView, formattedText));

                // The pause comes after the display update, so each tick takes one second plus the
                // work above. The next tick is then queued on the same executor.
                TimeUnit.SECONDS.sleep(1);
                chronometerExecutor.submit(new ChronometerCallable(dateTime, calendar, sdf));
            }
            return null;
        }

        /**
         * Returns null when the view has been collected, when it has no activity, or when that
         * activity is destroyed; any of these ends the chain.
         */
        @Nullable
        private XOneDateTime getDateTime() {
            final XOneDateTime dateTime = weakReferenceDateTime.get();
            if (dateTime == null)
                return null;

            final XoneBaseActivity activity = dateTime.getActivity();
            if (activity == null)
                return null;

            if (activity.isDestroyedCompat())
                return null;

            return dateTime;
        }
    }

    /**
     * Only sets the thread name, so chronometer threads can be identified in thread dumps.
     */
    private static class ChronometerThreadFactory implements ThreadFactory {


        @Override
        public Thread newThread(@NonNull Runnable r) {
            final Thread thread = new Thread(r);
            thread.setName("ChronometerThread");
            return thread;
        }

    }

    /**
     * Carries a text update to the view's UI thread when the caller is on a background thread.
     */
    private static class SetTextRunnable implements Runnable {

        private final TextView vText;
        private final CharSequence sText;

        public SetTextRunnable(final TextView vText, final CharSequence sText) {
            this.vText = vText;
            this.sText = sText;
        }

        @Override
        public void run() {
            vText.setText(sText);
        }
    }
}
