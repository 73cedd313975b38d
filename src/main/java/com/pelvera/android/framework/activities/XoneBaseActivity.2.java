package com.pelvera.android.framework.activities;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.LocalizationUtils;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import xone.interfaces.IRuntimeObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
@TargetApi(9)
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, View.OnClickListener,
                                                                            IRuntimeObject, IBindable,
                                                                            DatePickerDialog.OnDateSetListener,
                                                                            TimePickerDialog.OnTimeSetListener,
                                                                            Observer<DataObjectHolder> {
    private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);
    private IXoneObject dataObject;
    private LoadingScreenDialog vLoadingScreen;
    private final AtomicInteger nLoadingDialogShowCounter = new AtomicInteger(0);
    private static final String TITLE = "title";
    private static final String ID = "id";
    private static final String BLANK_STRING = "";

    private static class SetBackgroundRunnable implements Runnable{

        private final WeakReference<View> weakReferenceView;
        private final Drawable drawable;

        public SetBackgroundRunnable(View pView, Drawable pDrawable) {
            weakReferenceView = new WeakReference<>(pView);
            drawable = pDrawable;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run() {

            // Only a weak reference is held, so a view that has gone away before this runs is
            // skipped.
            View view = weakReferenceView.get();
            if (view == null) {
                return;
            }
                view.setBackgroundDrawable(drawable);

        }
    }

    @NonNull
    @SuppressWarnings("SameReturnValue")
    private ArrayList<HashMap<String,Object>> getMapColData(@NonNull IXoneObject pDataObject, @NonNull String propSelected) throws Exception {

        // pDataObject is marked @NonNull, but this check still turns a null into a clear error
        // message.
        if (pDataObject == null)
            throw new IllegalArgumentException("Empty data object");


        if (TextUtils.isEmpty(propSelected))
            throw new IllegalArgumentException("Empty field name for object " + pDataObject.toString());

        IXoneObject propObject = pDataObject;

        // The linkedto attribute names the field whose mapcol, mapfld, filter and mapcol-values
        // settings drive the lookup. The linkedfield attribute, by contrast, is read from
        // propSelected.
        String sLinkedto = propObject.FieldPropertyValue(propSelected, "linkedto");

        if (TextUtils.isEmpty(sLinkedto))
            throw new IllegalArgumentException("Empty linkedto attribute for field " + propSelected + " in object " + pDataObject.toString());

        String mapColValues = pDataObject.FieldPropertyValue(sLinkedto, "mapcol-values");

        // A fixed list in mapcol-values short-circuits the lookup, so linkedfield, mapcol and
        // mapfld are not required in that case.
        if (!TextUtils.isEmpty(mapColValues)) {
            return getMapCollFromValues(mapColValues);
        }

        String sLinkedfield = pDataObject.FieldPropertyValue(propSelected, "linkedfield");

        if (TextUtils.isEmpty(sLinkedfield))
            throw new IllegalArgumentException("Empty linkedfield attribute for field " + propSelected + " in object " + pDataObject.toString());

        // Datos locales
        String mapcol = pDataObject.FieldPropertyValue(sLinkedto, "mapcol");

        if (TextUtils.isEmpty(mapcol))
            throw new IllegalArgumentException("Empty mapcol attribute for field " + propSelected + " in object " + pDataObject.toString());

        String mapfld = pDataObject.FieldPropertyValue(sLinkedto, "mapfld");

        if (TextUtils.isEmpty(mapfld))
            throw new IllegalArgumentException("Empty mapfld attribute for field " + propSelected + " in object " + pDataObject.toString());

        String filter = pDataObject.FieldPropertyValue(sLinkedto, "filter", false);

        IXoneCollection dataSource = pDataObject.getOwnerCollection().getOwnerApp().GetCollection(mapcol);

        if (dataSource == null)
            throw new NullPointerException("Cannot find collection " + mapcol);

        if (!StringUtils.IsEmptyString(filter)) {
            String sPreparedFilter = pDataObject.PrepareSqlString(filter);

            // The collection is cleared only when the prepared filter changes, so repeated calls
            // with the same filter keep the rows already loaded. With no filter, any earlier
            // filter on this shared collection is removed.
            if (!StringUtils.StringsAreEqual(dataSource.getFilter(), sPreparedFilter)) {
                dataSource.setFilter(pDataObject.PrepareSqlString(filter));
                dataSource.Clear();
            }
        }
        else
            dataSource.setFilter(null);


        final ArrayList<String> fieldList = new ArrayList<>();

        // The list columns are the props whose visible attribute is "15". If there are none, the
        // single linkedfield is used instead.
        final IXmlNodeList propNodes = dataSource.GetNodeList("prop", "visible", "15");

        if (propNodes == null)
            fieldList.add(sLinkedfield);
        else {

            final int nodeCount = propNodes.count();

            if (nodeCount == 0)
                fieldList.add(sLinkedfield);
            else
                for(int i = 0; i < nodeCount; i++)
                    fieldList.add(propNodes.get(i).getAttrValue("name"));

        }

        final ArrayList<HashMap<String,Object>> itemList = new ArrayList<>();

        String sShowInlineCleaner = pDataObject.FieldPropertyValue(propSelected, "showinline-cleaner");

        // With showinline-cleaner on, the list starts with an empty-title entry whose id is 0, so
        // the user can clear the selection.
        if (StringUtils.ParseBoolValue(sShowInlineCleaner, false)) {
            HashMap<String,Object> itemCleaner = new HashMap<>();

            itemCleaner.put(TITLE, BLANK_STRING);
            itemCleaner.put(ID, 0);

            itemList.add(itemCleaner);
        }


        String sShowInlineSep = pDataObject.FieldPropertyValue(propSelected, "showinline-prop-separator");
        String sLoadAll = dataSource.CollPropertyValue("loadall");

        boolean bLoadAllCollection = StringUtils.ParseBoolValue(sLoadAll, false);

        if (bLoadAllCollection)
            getMapCollDataFromLoadAll(dataSource, fieldList, itemList, sShowInlineSep, mapfld);
        else {

            String sRecordsLimit = pDataObject.FieldPropertyValue(propSelected, "records-limit");
            // Unless the collection sets loadall, at most records-limit rows are read, with a
            // default of 1000 when the value is missing or cannot be parsed.
            int nLimit = NumberUtils.SafeToInt(sRecordsLimit, 1000);
            getMapCollDataFromStartBrowse(dataSource, fieldList, itemList, sShowInlineSep, mapfld, nLimit);

        }

        fieldList.clear();

        if (propNodes != null)
            propNodes.clear();

        return itemList;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        try {

            View currentView = getSelectedView();
            String sPropSelected = getPropSelected();

            if (currentView != null) {

                Calendar date = Calendar.getInstance();

                date.set(year, monthOfYear, dayOfMonth);

                StringBuilder sNewDate = new StringBuilder(Utils.toDeviceLocaleDate(this, date));
                ViewGroup parent = (ViewGroup) currentView.getParent();

                // Any time already shown in the sibling time box is kept, so picking a date does
                // not wipe the time part of a date-time field.
                TextView everySecondsScrollText = parent.findViewById(R.id.edittimetext);

                StringBuilder sNewTime = new StringBuilder();


                if (everySecondsScrollText != null)
                    sNewTime.append(everySecondsScrollText.getText());

                if (currentView instanceof ICollectionListView) {

                    ICollectionListView listView = (ICollectionListView) currentView;

                    listView.setCurrentViewDataValue(new String[] {sNewDate.toString(), sNewTime.toString()}, true);

                }
                else {

                    if (sPropSelected != null)
                        setCurrentViewDataValue(getDataObject(), sPropSelected, new String[] {sNewDate.toString(), sNewTime.toString()}, false);
                    else
                        ErrorsJobs.ErrorMessage(handler, -1, "Propiedad no seteada", "No se ha encontrado valor para propSelected");

                    IXoneObject dataObject = getDataObject();

                    // This check runs after the value has already been written through
                    // getDataObject().
                    if (dataObject == null)
                        throw new NullPointerException("Error in onDateSet(), data object is null");

                    String sOnchange = dataObject.FieldPropertyValue(sPropSelected, "onchange");

                    // The visible text is set here only when no onchange handler exists; when one
                    // exists, the view is left for that handler to refresh.
                    if (StringUtils.IsEmptyString(sOnchange)) {

                        TextView editBox = (TextView) currentView;
                        editBox.setText(sNewDate.toString());

                    }

                }

            }

        }
        catch (Exception e) {
            ErrorsJobs.ErrorMessage(handler, "", e, getAppData());
        }

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        try {

            View currentView = getSelectedView();
            String sPropSelected = getPropSelected();
            IXoneObject pDataObject = getDataObject();

            if (currentView != null) {

                int nInterval = 1; // 60 segundos...

                if (sPropSelected != null) {
                    String sInterval = pDataObject.FieldPropertyValue(sPropSelected, "time-interval");
                    nInterval = NumberUtils.SafeToInt(sInterval, 1);
                }

                Point fixedValues = fixTimerInterval(hourOfDay, minute, nInterval);

                StringBuilder sNewTime = new StringBuilder();

                // Both parts are zero-padded to two digits, for example 9 and 5 give "09:05".
                sNewTime.append(Utils.ceroLeftPaddingString(String.valueOf(fixedValues.x), 2));
                sNewTime.append(":");
                sNewTime.append(Utils.ceroLeftPaddingString(String.valueOf(fixedValues.y), 2));

                if (currentView instanceof ICollectionListView) {
                    ICollectionListView listView = (ICollectionListView) currentView;
                    listView.setCurrentDateTimeValue(null, sNewTime.toString(), false);
                }
                else {

                    if (sPropSelected != null) {

                        String sType = pDataObject.FieldPropertyValue(sPropSelected, "type");
                        // Only fields whose type starts with "T" and whose mask is "Hh#:#Mm" store
                        // the time alone. Any other field combines it with the date text in the
                        // sibling date box.
                        boolean bIsOnlyTime = sType.startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", pDataObject.FieldPropertyValue(sPropSelected, "mask"));

                        if (bIsOnlyTime)
                            setCurrentViewDataValue(pDataObject, sPropSelected, new String[] {sNewTime.toString()}, false);

                        else {

                            LinearLayout parent = (LinearLayout) currentView.getParent();

                            TextView editBox = parent.findViewById(R.id.editdatetext);

                            String sDate = editBox.getText().toString();

                            setCurrentViewDataValue(pDataObject, sPropSelected, new String[] {sDate, sNewTime.toString()}, false);

                        }

                        String sOnchange = pDataObject.FieldPropertyValue(sPropSelected, "onchange");

                        if (StringUtils.IsEmptyString(sOnchange)) {

                            TextView editBox = (TextView) currentView;
                            editBox.setText(sNewTime.toString());

                        }

                    }

                }

            }
        }
        catch (Exception e) {
            ErrorsJobs.ErrorMessage(handler, "", e, getAppData());
        }
    }

    public static Point fixTimerInterval(int hourOfDay, int minute, int nInterval) {

        // An interval of 0, 1 or a negative number means no rounding, and this guard also prevents
        // the modulo and division below from being done by zero.
        if (nInterval <= 1)
            return new Point(hourOfDay, minute);

        // +- Forma para ajustar el tiempo al intervalo seteado
        if (minute % nInterval > 0)
            minute = (minute / nInterval) * nInterval;

        // Rounding down never lifts the minute above its input, so this branch only runs when the
        // caller passes a minute of 60 or more; the time then rolls over to the top of the next
        // hour.
        if (minute >= 60) {

            minute = 0;
            hourOfDay++;
        }

        // The hour wraps after 23, so 23:60 becomes 00:00 on the same date; the date itself is not
        // advanced here.
        if (hourOfDay >= 24)
            hourOfDay -= 24;

        return new Point(hourOfDay, minute);
    }

    public void setLoadingScreen(LoadingScreenDialog loadingScreen)
    {
        vLoadingScreen = loadingScreen;
    }

    @Override
    public LoadingScreenDialog getLoadingScreen() {
        return vLoadingScreen;
    }

    public void showLoadingScreen(final String sWaitDialogText) {

        if (vLoadingScreen == null)
            return;

        if (Utils.isUiThread()) {

            if (!TextUtils.isEmpty(sWaitDialogText))
                vLoadingScreen.setLoadingText(sWaitDialogText);
            else
                vLoadingScreen.setLoadingText(R.string.loading);

            if (vLoadingScreen == null)
                return;

            // The counter is raised only when the dialog is really shown; the early return above
            // means a missing dialog is never counted.
            nLoadingDialogShowCounter.incrementAndGet();
            vLoadingScreen.show();

        }
        else {

        	// Off the UI thread the dialog is touched only inside runOnUiThread, so the text and
        	// the counter change later, in the order the calls were posted.
        	runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (!TextUtils.isEmpty(sWaitDialogText))
                        vLoadingScreen.setLoadingText(sWaitDialogText);
                    else
                        vLoadingScreen.setLoadingText(R.string.loading);

                    if (vLoadingScreen == null)
                        return;

                    nLoadingDialogShowCounter.incrementAndGet();
                    vLoadingScreen.show();

                }
            });
        }

    }

    public void setLoadingScreenText(final String sWaitDialogText) {

        if (vLoadingScreen == null)
            return;

        if (Utils.isUiThread()) {

            if (!TextUtils.isEmpty(sWaitDialogText))
                vLoadingScreen.setLoadingText(sWaitDialogText);
            else
                vLoadingScreen.setLoadingText(R.string.loading);

        }
        else {

        	runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (!TextUtils.isEmpty(sWaitDialogText))
                        vLoadingScreen.setLoadingText(sWaitDialogText);
                    else
                        vLoadingScreen.setLoadingText(R.string.loading);

                }
            });
        }

    }

    public void hideLoadingScreen() {

        if (Utils.isUiThread()) {

            // Each show increments the counter and each hide decrements it, so nested show and
            // hide pairs keep the dialog open until the last hide. Extra hides push the counter
            // below zero, and later shows then have to climb back above zero before a hide leaves
            // the dialog up.
            if (nLoadingDialogShowCounter.decrementAndGet() <= 0)
                SafeDismissDialog(vLoadingScreen);

        }
        else {

        	runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (nLoadingDialogShowCounter.decrementAndGet() <= 0)
                        SafeDismissDialog(vLoadingScreen);

                }
            });
        }

    }

    @ScriptAllowed
    @SuppressWarnings("unused")
    public void showWaitDialog(Object... args) {

        String sText = null;

        if (args != null) {
            Utils.CheckIncorrectParamRange("ShowWaitDialog", args, 1, 3);
            sText = StringUtils.SafeToString(args[0]);
        }

        showLoadingScreen(sText);
    }

    @ScriptAllowed
    @SuppressWarnings("unused")
    public void setWaitDialogText(Object... args) {
        Utils.CheckNullParameters("SetWaitDialogText", args);
        Utils.CheckIncorrectParamCount("SetWaitDialogText", args, 1);


        setLoadingScreenText(StringUtils.SafeToString(args[0]));
    }

    @ScriptAllowed
    @SuppressWarnings("unused")
    public void hideWaitDialog() {
        hideLoadingScreen();
    }

    @ScriptAllowed
    @SuppressWarnings("unused")
    public int msgBox(Object... args) throws Exception {

        Utils.CheckNullParameters("MessageBox", args);
        Utils.CheckIfUserInterfaceThread("MessageBox");

        // A single argument is either a data object, which gives a custom box, or a message
        // string. With three arguments it is text, title and options. A fourth argument adds a
        // data object or message string to the text and title.
        if (args.length == 1) {

            if (args[0] == null)
                throw new IllegalArgumentException("MessageBox" + "(): Empty parameter");
            else if (args[0] instanceof IXoneObject)
                return doInternalMessageBox((IXoneObject)args[0], "", "", "");
            else if (args[0] instanceof String)
                return doInternalMessageBox(null, (String)args[0], "", "");
            else
                throw new IllegalArgumentException("MessageBox" + "(): Unknown parameter of type " + args[0].getClass().getName());

        }
        else {

            Utils.CheckIncorrectParamRange("MessageBox", args, 3, 4);

            String sText = StringUtils.SafeToString(args[0]);
            String sTitle = StringUtils.SafeToString(args[1]);
            int nOptions = NumberUtils.SafeToInt(args[2]);

            if (args.length == 3)
                return doInternalMessageBox(sText, sTitle, nOptions);
            else {

                if (args[3] == null)
                    throw new IllegalArgumentException("MessageBox" + "(): Empty parameter");
                else if (args[3] instanceof IXoneObject)
                    return doInternalMessageBox((IXoneObject)args[3], "", sText, sTitle);
                else if (args[3] instanceof String)
                    return doInternalMessageBox(null, (String)args[3], sText, sTitle);
                else
                    throw new IllegalArgumentException("MessageBox" + "(): Unknown parameter of type " + args[3].getClass().getName());
            }
        }
    }

    @ScriptAllowed
    @SuppressWarnings("unused")
    public int msgBoxWithSound(Object... args) throws InterruptedException {
        Utils.CheckNullParameters("MessageBoxWithSound", args);
        Utils.CheckIncorrectParamCount("MessageBoxWithSound", args, 6);

        String sText = StringUtils.SafeToString(args[0]);
        String sTitle = StringUtils.SafeToString(args[1]);
        int nOptions = NumberUtils.SafeToInt(args[2]);
        String sSound = StringUtils.SafeToString(args[3]);
        String sVibrate = StringUtils.SafeToString(args[4]);
        int nRepeat = NumberUtils.SafeToInt(args[5]);
        return doInternalMessageBox(sText, sTitle, nOptions, sSound, sVibrate, nRepeat);

    }
    
    /**
     * The method is synchronized, so only one scripted message box per activity waits at a time; a
     * second caller waits until the first gets its answer.
     */
    private synchronized int doInternalMessageBox(String text, String title, int options) throws InterruptedException {

        final IXoneApp appData = getAppData();

        if (appData == null)
            throw new NullPointerException("AppData is not present");

        final XoneGlobalUI dispatcher = (XoneGlobalUI)appData.getUserInterface();

        dispatcher.setMessageBoxResponseButton(-1);
        // "##DEFAULT##" is passed as the sound argument for the plain message box.
        showMessageBox(options, title, text, "##DEFAULT##", null, 0);
        int res = dispatcher.getMessageBoxResponseButton();

        // This blocks the calling thread, checking every 100 ms, until the dialog stores a button
        // index of 0 or more. The value is reset to -1 first so an earlier answer cannot end the
        // wait. Called on the UI thread this loop would never return, because the dialog is shown
        // through that same thread.
        while (res < 0) {
            Thread.sleep(100);
            res = dispatcher.getMessageBoxResponseButton();
        }

        return res;

    }

    private synchronized int doInternalMessageBox(String text, String title, int options, String sound, String vibrate, int repeat) throws InterruptedException {

        final IXoneApp appData = getAppData();

        if (appData == null)
            throw new NullPointerException("AppData is not present");

        final XoneGlobalUI dispatcher = (XoneGlobalUI)appData.getUserInterface();

        dispatcher.setMessageBoxResponseButton(-1);
        showMessageBox(options, title, text, sound, vibrate, repeat);
        int res = dispatcher.getMessageBoxResponseButton();

        while (res < 0) {
            Thread.sleep(100);
            res = dispatcher.getMessageBoxResponseButton();
        }

        return res;

    }

    private synchronized int doInternalMessageBox(IXoneObject xoneObject, String message, String text, String title) throws Exception {

        final IXoneApp appData = getAppData();

        if (appData == null)
            throw new NullPointerException("AppData is not present");

        final XoneGlobalUI dispatcher = (XoneGlobalUI)appData.getUserInterface();

        dispatcher.setMessageBoxResponseButton(-1);

        showMessageBox(xoneObject, message, title, text);

        int res = dispatcher.getMessageBoxResponseButton();

        while (res < 0) {
            Thread.sleep(100);
            res = dispatcher.getMessageBoxResponseButton();
        }

        return res;

    }

    public void showMessageBox(int options, final String title, final String text,
                               final String sound, String vibrate, int repeat) {

        setMessageOptions(options);
        setTitleMessage(title);
        setTextMessage(text);
        setMessageSound(sound);
        setMessageVibrate(vibrate);
        setMessageRepeat(repeat);

        // Dialog id 2027 is the message box. The options, title, text, sound, vibration and repeat
        // values are stored before it is shown, so they must be in place before showDialog runs.
        if (Utils.isUiThread())
            showDialog(2027);
        else {

        	runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        showDialog(2027);
                    }
                    catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }


    }

    public void showMessageBox(IXoneObject xoneObject, String message, final String title,
                               final String text) throws Exception {

        // A data object takes priority over the message; with neither present an exception is
        // raised.
        if (xoneObject != null)
            showCustomMessageBox(xoneObject, null, title, text);
        else if (!TextUtils.isEmpty(message))
            showCustomMessageBox(null, message, title, text);
        else
            throw new IllegalArgumentException("Empty data object");

    }

    public void applyFormatToMainEdit(String sFileName) throws IOException {

        final View mainFrame = findView(R.id.editmainframe);

        if (TextUtils.isEmpty(sFileName) || (mainFrame == null))
            return;

        final xoneApp appData = getApp();
        final String formatPar = LocalizationUtils.getLocaleFileName(this, Utils.getAbsolutePath(appData.getAppName(), appData.getExecutionPath(),
                sFileName, false, 2), appData.useTranslation());

        final Drawable fsIcon = appData.loadExternalFixedDrawableFile(this, formatPar, 0, getMaxScreenWidth(),
                getMaxScreenHeight());

        if (fsIcon != null) {

            // The background must be set on the UI thread; from other threads it is posted with a
            // weak reference to the frame.
            if (Utils.isUiThread())
                mainFrame.setBackgroundDrawable(fsIcon);
            else
                runOnUiThread(new SetBackgroundRunnable(mainFrame, fsIcon));

        }

    }

    private boolean isContentSelected() {
        return getSelectedView() instanceof ICollectionListView;
    }

    public void setMapValueFromAdapter(BaseAdapter adapter, IXoneObject xoneObject, String sPropName, int nPosition) {

        try {

            View currentView = getSelectedView();

            if (adapter == null || xoneObject == null || StringUtils.IsEmptyString(sPropName))
                return;

            String sLinkedfield = xoneObject.FieldPropertyValue(sPropName, "linkedfield");
            String sLinkedto = xoneObject.FieldPropertyValue(sPropName, "linkedto");

            if (StringUtils.IsEmptyString(sLinkedfield) || StringUtils.IsEmptyString(sLinkedto))
                return;

            // For a mapcol-values field the stored value is the selected item's title, not an id.
            if (!TextUtils.isEmpty(xoneObject.FieldPropertyValue(sLinkedto, "mapcol-values"))) {

                Object item = adapter.getItem(nPosition);

                if (item instanceof Map) {

                    Map itemMap = (Map) item;

                    if (isContentSelected())
                        ((ICollectionListView) currentView).setCurrentViewDataValue(new Object[] {itemMap.get(TITLE)}, true);
                    else
                        UpdateDataObjectValue(xoneObject, sPropName, new Object[] {itemMap.get(TITLE)}, false);

                }

                return;
            }

            String mapcol = xoneObject.FieldPropertyValue(sLinkedto, "mapcol");
            String mapfld = xoneObject.FieldPropertyValue(sLinkedto, "mapfld");

            if (StringUtils.IsEmptyString(mapcol) || StringUtils.IsEmptyString(mapfld))
                return;

            Object itemId = null;
            Object item = adapter.getItem(nPosition);

            // Items may be maps built by getMapColData or ListItemProperties; any other type
            // leaves the id null, and that null is still written.
            if (item instanceof Map)
                itemId = ((Map) item).get(ID);
            else if (item instanceof ListItemProperties)
                itemId = ((ListItemProperties) item).getID();

            // When the selected view is a collection list, the value goes to that list's current
            // row rather than to xoneObject.
            if (isContentSelected()) {
                ((ICollectionListView) currentView).setCurrentViewDataValue(sLinkedto, new Object[] {itemId}, true);
                return;
            }

            UpdateDataObjectValue(xoneObject, sLinkedto, new Object[] {itemId});

        }
        catch (Exception e) {
            ErrorsJobs.ErrorMessage(handler, "", e, ((xoneApp) getApplication()).appData());
        }

    }

}
