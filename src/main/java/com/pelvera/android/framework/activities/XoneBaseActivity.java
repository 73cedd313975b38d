/*
 * Serves as the common base for screens that edit one data object. It holds the current object and
 * collection and writes values chosen in the UI back into fields, mostly on new threads. It then
 * refreshes the affected controls through abstract hooks that subclasses implement. Date, time,
 * inline-list, info and message-box dialogs are built through the id-based
 * onCreateDialog/onPrepareDialog pair, which read the view and property stored by setSelectedView
 * and setPropSelected, so both must be set before such a dialog is shown. Scripts reach the
 * activity through Invoke, which matches lower-cased names against the static type table, and
 * errors funnel through handleError into one themed alert after app-level error macros get first
 * say. A local broadcast receiver, registered in onCreate and removed in onDestroy, finishes the
 * screen on request.
 */
package com.pelvera.android.framework.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.UpdateDataObjectValueRunnable;
import com.pelvera.android.framework.asynctasks.UpdateDataObjectValueRunnableV3;
import com.pelvera.android.framework.asynctasks.UpdateFieldAsyncTask;
import com.pelvera.android.framework.data.ValueCallbackWrapper;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.features.XoneBarcodeManager;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.threads.UpdateDataObjectValueThread;
import com.pelvera.android.framework.threads.UpdateDataObjectValueThreadV3;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import org.mozilla.javascript.Function;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.StringUtils;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.list.ListItemProperties;
import com.pelvera.utils.LocalizationUtils;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Map;
import xone.utils.NumberUtils;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog_2_3;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.ui.runtime.UiUtils;
import java.util.Locale;
import android.content.ContentResolver;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneViewContainer;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import xone.utils.Base64;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import com.pelvera.android.framework.data.RefreshMode;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.exceptions.XoneGenericException;
import java.util.LinkedHashSet;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.core.XoneApplication;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import android.content.res.Configuration;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.activities.XoneFileBrowserLandscape;
import com.pelvera.android.browser.activities.XoneFileBrowserPortrait;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.views.ExtendedWebView;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.interfaces.IMapScriptObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.json.JSONException;
import org.mozilla.javascript.NativeObject;
import android.app.Activity;
import android.content.BroadcastReceiver;
import androidx.lifecycle.ViewModelProviders;
import com.pelvera.android.framework.exceptions.LayoutException;
import xone.runtime.core.XoneDataObject;
import xone.runtime.viewmodel.XOneViewModel;
import android.graphics.Typeface;
import androidx.core.content.res.ResourcesCompat;
import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.utils.MacroTools;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;
import xone.runtime.core.XoneValidationException;
import xone.utils.IntentUtils;

/**
 * Base Activity to any activity that needs to support Xone Framework Base
 * features.
 *
 * @see IXoneActivity
 */
@ScriptAllowed
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, View.OnClickListener, IRuntimeObject, IBindable,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {

    /**
     * Action handled by BaseActivityReceiver; createIntentFilter and the receiver's switch repeat
     * the same literal, so all three must change together.
     */
    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
    /**
     * Built once for the class and passed to LocalBroadcastManager in onCreate; it matches only
     * the finish-all action.
     */
    public static final IntentFilter INTENT_FILTER = createIntentFilter();

    /**
     * Handler bound to this activity, handed to the view dispatcher, execute-node tasks and
     * ErrorsJobs so that their results and errors come back to this screen.
     */
    private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);
    /**
     * Holds the activity only weakly; registered in onCreate and unregistered in onDestroy.
     */
    private final BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver(this);

    protected int nSpecialWindowFlags;

    /**
     * Base object representing this activity. If defined, it's used to get/set
     * values to fields
     */
    private IXoneObject dataObject;
    /**
     * -1 means no orphan object; any other value is passed to dropEditObject when the activity is
     * destroyed.
     */
    protected int nOrphanObjectHashCode = -1;

    /**
     * Last focused edit view as recorded by setLastEditText; kept apart from vSelected, which
     * drives dialogs.
     */
    protected View vLastEditText;

    /**
     * View that dialogs and picker callbacks write into; onDateSet, onTimeSet, onCreateDialog,
     * onPrepareDialog and setCurrentViewDataValue all read it.
     */
    private View vSelected;
    /**
     * Field name paired with vSelected; onDateSet reports an error when it is null.
     */
    private String sPropSelected;

    /**
     * Base collection representing this activity.
     */
    protected IXoneCollection dataCollection;

    private IXmlNode onRefreshNode;

    private IXmlNode extExecuteNode;
    protected boolean bSaveAndQuit;
    /**
     * True between onResume and onPause; returned by isVisible.
     */
    private boolean bIsActivityVisible;
    protected boolean bIsCreating;
    /**
     * This object knows how the this activity should be manipulated
     */
    protected XoneViewLayoutV2 _XoneViewLayout;
    /**
     * Use panel?
     */
    protected boolean bIsPanel;

    /**
     * Panel/screen had onBeforeEdit event?
     */
    protected boolean bBeforeEditOk;

    /**
     * Default id for this activity
     */
    private int nActivityId;
    private boolean bHasMenu;
    /**
     * Last group selected
     */
    protected String _lastGroupSelected;

    /**
     * Default parameters for scrolling
     */
    protected int _scrollXSelected;
    protected int _scrollYSelected;

    /**
     * Usable content size in pixels, 0 until one of the updateUsableScreenSize methods measures a
     * positive value; applyFormatToMainEdit scales background images to it.
     */
    private int nMaxScreenHeight;
    private int nMaxScreenWidth;

    /**
     * Current and pending tab headers; EnsureVisible sets the current one before asking the
     * subclass to show the tab content.
     */
    private EditTabHeaderItem vTabSelected;
    private EditTabHeaderItem vTabNewSelected;

    /**
     * Define if an error occurs, the screen should be closed
     */
    protected boolean bExitAfterError;

    private boolean bHasDropOnTargetNode;

    /**
     * Last progress given to updateWaitDialog, kept even without a dialog so it can be reapplied
     * when the progress dialog is prepared.
     */
    private int nCurrentProgress;
    /**
     * -1 means no maximum chosen yet; updateWaitDialog then falls back to 100 and stores it.
     */
    private int nCurrentMax = -1;
    /**
     * Counts showLoadingScreen calls not yet matched by hideLoadingScreen, so nested waits keep
     * the screen up until the last hide. Atomic because shows and hides may be requested from
     * several threads, though the changes themselves run on the UI thread.
     */
    private final AtomicInteger nLoadingDialogShowCounter = new AtomicInteger(0);

    /**
     * Created or replaced by createDispatcher; its cycle follows onStart/onStop and its thread is
     * cancelled in onDestroy.
     */
    private ViewDispatcher viewDispatcher;

    /**
     * Holds information about MsgBox to show
     */
    private int nCodeMessage = 0;
    /**
     * Message-box settings staged by showMessageBox; the id-based dialog API passes only an id, so
     * onPrepareDialog reads these fields to fill the MessageBoxDialog.
     */
    protected int _msgOptions = 0;
    private CharSequence sTitleMessage = null;
    private CharSequence sTextMessage = null;
    protected String _msgSound = null;
    protected String _msgVibrate = null;
    protected int _msgRepeat = 0;

    /**
     * Set when the scripted progress dialog is prepared and cleared when updateWaitDialog reaches
     * the maximum.
     */
    protected boolean bIsWaitDialog;

    /**
     * Created on the first addLifecycleListener call, so null means no listeners; cleared in
     * onDestroy.
     */
    private ArrayList<IActivityLifecycleListener> lstActivityLifecycleListeners;
    private int nEditMask;
    private int nResultCode;
    /**
     * Target object and field of a pending file pick; pickFile sets them and
     * updateAttachmentProperty consumes them and resets both to null in every outcome.
     */
    private IXoneObject pickFileDataObject;
    private String sPickFilePropName;
    private String sSubClassName;
    /**
     * Last custom message box; kept between calls, so a call with neither object nor options shows
     * the previous box again, and returns only if there never was one.
     */
    private XoneDialogFragment vCustomMessageBox;
    /**
     * Error dialog last shown; handleError(Throwable) ignores new errors while it is still
     * showing.
     */
    private AlertDialog vErrorDialog;
    private LoadingScreenDialog vLoadingScreen;
    private ProgressDialog vProgressDialog;

    /**
     * Permission requests waiting for the system answer; onRequestPermissionsResult finds and
     * removes the matching one by request code.
     */
    private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<>();

    /**
     * Adds the task unless an equal one is already waiting, so repeated requests do not produce
     * duplicate callbacks.
     */
    public void addOnPermissionsGrantedListener(@NonNull PermissionsRequestTask permissionsRequestTask) {
        if (lstPermissionsRequestTasks.contains(permissionsRequestTask)) {
            return;
        }

        lstPermissionsRequestTasks.add(permissionsRequestTask);
    }

    public void setHasDropOnTargetNode(boolean val) {
        this.bHasDropOnTargetNode = val;
    }

    public boolean hasDropOnTargetNode() {
        return bHasDropOnTargetNode;
    }

    @Override
    public void setPropSelected(String propName) {
        this.sPropSelected = propName;
    }

    @Override
    public String getPropSelected() {
        return this.sPropSelected;
    }

    /**
     * Saves the selected view to set removing locks on selected values
     *
     * @param vTemp Selected view to unlock
     */
    @Override
    public final void setSelectedView(View vTemp) {
        this.vSelected = vTemp;
    }

    /**
     * Get selected view (locked)
     *
     * @return Selected view to unlock
     */
    public final View getSelectedView() {
        return this.vSelected;
    }

    /**
     * Save the last view focused
     *
     * @param view The Edit field focused
     */
    public void setLastEditText(View view) {
        this.vLastEditText = view;
    }

    /**
     * Web view file-chooser callback paired with the class its result must be delivered as; each
     * setWebViewFileCallback call replaces it.
     */
    private ValueCallbackWrapper webViewFileCallback;

    public ValueCallbackWrapper getWebViewFileCallback() {
        return webViewFileCallback;
    }

    public void setWebViewFileCallback(ValueCallback callback, Class<?> classTarget) {
        webViewFileCallback = new ValueCallbackWrapper(callback, classTarget);
    }

    /**
     * Return edittext focused
     *
     * @return vLastEditText Last Editext field focused
     */
    public View getLastEditText() {
        return this.vLastEditText;
    }
    /**
     * Script signatures shared by all instances, keyed by lower-cased method name; GetTypeInfo
     * reads it and Invoke dispatches the same names.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * This cache belongs to this activity instance. It is keyed by the
     * lower-cased object name, and the first manager created for a name is returned from then on,
     * together with the activity and parameters it was built with.
     */
    private final Hashtable<String, IRuntimePropertyManager> lstPropManagers = new Hashtable<>();

    /**
     * Keeps one running dispatcher: an existing one has its thread cancelled before a replacement
     * is built on the same handler, and the new one is started in both cases.
     */
    public void createDispatcher() {
        if (viewDispatcher == null)
            viewDispatcher = new ViewDispatcher(handler);
        else {
            viewDispatcher.CancelThread();
            viewDispatcher = new ViewDispatcher(handler);
        }

        viewDispatcher.start();
    }

    /**
     * Shows a dialog fragment bound either to a data object or to an options string. A non-empty
     * title or text travels in the fragment arguments under msgbox-title and msgbox-text. Returns
     * without showing anything when no app data is loaded.
     */
    public void showCustomMessageBox(IXoneObject xoTarget, CharSequence sOptions, CharSequence title, CharSequence text) throws Exception {
        if (getAppData() == null)
            return;

        FragmentManager fm;

        fm = getSupportFragmentManager();

        // The object wins when both an object and options are given.
        if (xoTarget != null)
            vCustomMessageBox = new XoneDialogFragment(getHandler(), xoTarget);
        else if (!TextUtils.isEmpty(sOptions))
            vCustomMessageBox = new XoneDialogFragment(getHandler(), sOptions);

        // No object, no options and no earlier box to show again.
        if (vCustomMessageBox == null)
            return;

        // Arguments are set only when there is a title or text, otherwise a reused box keeps its
        // previous arguments.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(text)) {
            Bundle args = new Bundle();

            if (!TextUtils.isEmpty(title))
                args.putCharSequence("msgbox-title", title);

            if (!TextUtils.isEmpty(text))
                args.putCharSequence("msgbox-text", text);

            vCustomMessageBox.setArguments(args);
        }

        try {
            /*
             * The tag name can be used later to find this dialog via
             * findFragmentByTag.
             */
            vCustomMessageBox.show(fm, "fragment_custom_dialog");

        } catch (IllegalStateException ex) {
            /*
             * Showing after onSaveInstanceState fails; in that case add the
             * dialog allowing state loss, rethrow anything else
             */
            if (!Utils.getThrowableMessage(ex).contains("Can not perform this action after onSaveInstanceState"))
                throw ex;

            // Adding through a transaction committed with state loss allowed still shows the
            // dialog, but it may not be restored if the activity is recreated.
            FragmentTransaction ft = fm.beginTransaction();

            ft.add(vCustomMessageBox, "fragment_custom_dialog");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Last barcode update task, checked by updateBarcodePropertySerialTask when skip-if-running is
     * set.
     */
    private UpdateFieldAsyncTask barcodeTask;
    /**
     * Target property of the current scan, stored before scanning starts so that code handling the
     * result can read it.
     */
    public String sCurrentBarcodeTarget;

    /**
     * Records the target first, then starts scanning for the given formats; a null target is
     * stored as given.
     */
    public void startScanner(@NonNull String sKeyFormats, @Nullable String sTarget)
            throws Exception {
        sCurrentBarcodeTarget = sTarget;

        XoneBarcodeManager.doScan(this, sKeyFormats);
    }

    @Override
    public void setPhotoPath(File fPhoto) {
        this.fPhoto = fPhoto;
    }

    public void setCameraOnSuccess(Function jsPhoto) {
        this.jsCameraOnSuccess = jsPhoto;
    }

    public void setCameraOnCancelled(Function jsPhoto) {
        this.jsCameraOnCancelled = jsPhoto;
    }

    public void setCameraSelfObject(IXoneObject xoSelf) {
        this.cameraSelfObject = xoSelf;
    }

    public void setCameraFileMaxSize(int nSize) {
        this.nFileMaxSize = nSize;
    }

    public void setCameraFileMaxWidth(int nSize) {
        this.nFileMaxWidth = nSize;
    }

    public void setCameraFileMaxHeight(int nSize) {
        this.nFileMaxHeight = nSize;
    }

    public void setCameraFileCompressQuality(int nValue) {
        this.nFileCompressQuality = nValue;
    }

    /**
     * Camera capture state set before a photo is taken: output file, script callbacks for success
     * and cancel, the object used as self, and size, dimension and compression limits. This class
     * only stores and returns these values.
     */
    private File fPhoto;
    private Function jsCameraOnSuccess;
    private Function jsCameraOnCancelled;
    private IXoneObject cameraSelfObject;
    private int nFileMaxSize;
    private int nFileMaxWidth;
    private int nFileMaxHeight;
    private int nFileCompressQuality;

    @Override
    public File getPhotoPath() {
        return fPhoto;
    }

    public Function getCameraOnSuccess() {
        return jsCameraOnSuccess;
    }

    public Function getCameraOnCancelled() {
        return jsCameraOnCancelled;
    }

    public IXoneObject getCameraSelfObject() {
        return cameraSelfObject;
    }

    public int getFileMaxSize() {
        return nFileMaxSize;
    }

    public int getFileMaxWidth() {
        return nFileMaxWidth;
    }

    public int getFileMaxHeight() {
        return nFileMaxHeight;
    }

    public int getFileCompressQuality() {
        return nFileCompressQuality;
    }

    /**
     * Writes the text of the selected view into the selected property, but only when that view
     * carries the standard edittext id; any other view is left alone. Exceptions propagate, unlike
     * updateLastFocusedView.
     */
    public void updateLastFocusedViewWithException() throws Exception {
        View lastFocused = getSelectedView();
        String sTarget = getPropSelected();

        if (lastFocused != null && lastFocused.getId() == R.id.edittext) {
            String newText =
                    ((EditText) lastFocused).getText().toString();

            FrameworkUtils.setDataObjectValue(this, getDataObject(), sTarget,
                    newText);
        }
    }

    /**
     * Same write as updateLastFocusedViewWithException, but a failure goes to ErrorsJobs and its
     * result is returned instead of throwing; true on success or when nothing had to be written.
     */
    public boolean updateLastFocusedView() {
        try {
            View lastFocused = getSelectedView();
            String sTarget = getPropSelected();

            if (lastFocused != null && lastFocused.getId() == R.id.edittext) {
                String newText =
                        ((EditText) lastFocused).getText().toString();

                FrameworkUtils.setDataObjectValue(this, getDataObject(), sTarget,
                        newText);
            }

            return true;
        } catch (Exception ex) {
            return ErrorsJobs.ErrorMessage(handler, "", ex, getAppData());
        }
    }

    /**
     * Set the value of a defined field
     *
     * @param oTarget    Object affected
     * @param sTarget    Field to update in the object
     * @param newVal     Value to set into the field
     * @param isReadOnly Should be field read only?
     */
    public synchronized void setCurrentViewDataValue(IXoneObject oTarget,
                                                     String sTarget, Object[] newVal, boolean isReadOnly) {
        final View vFocused = getSelectedView();

        // A selected collection list takes the value into its current row; any other view has the
        // value written into oTarget's field on a new thread.
        if (vFocused instanceof ICollectionListView) {
            final ICollectionListView vAdapterView = (ICollectionListView) vFocused;

            vAdapterView.setCurrentViewDataValue(newVal, isReadOnly);
        } else
            UpdateDataObjectValue(oTarget, sTarget, newVal, isReadOnly);
    }

    /**
     * Updates _dataObject object values
     *
     * @param oTarget Object to update
     * @param sTarget Field to update in the object
     * @param newVal  Value to set into the field
     */
    @Override
    public synchronized void UpdateDataObjecValue(final IXoneObject oTarget, final String sTarget,
                                                  final CharSequence newVal) {
        // Wraps the single value in a one-element array and writes it as not read-only.
        UpdateDataObjectValue(oTarget, sTarget, new CharSequence[]{newVal}, false);
    }

    public synchronized void UpdateDataObjectValue(final IXoneObject oTarget, final String sTarget,
                                                   final String newVal, final boolean isReadOnly) {
        UpdateDataObjectValue(oTarget, sTarget, new String[]{newVal}, isReadOnly);
    }

    /**
     * Record field on object
     *
     * @param oTarget Object to update
     * @param sTarget Field to update in the object
     * @param newVal  Value to set into the field
     */
    public synchronized void UpdateDataObjectValue(final IXoneObject oTarget, final String sTarget,
                                                   final Object[] newVal) {
        UpdateDataObjectValue(oTarget, sTarget, newVal, false);
    }

    /**
     * Record field on object as readOnly (just update the value and removes the
     * dirty field)
     *
     * @param oTarget    Object to update
     * @param sTarget    Field to update in the object
     * @param newVal     Value to set into the field
     * @param isReadOnly Should be field read only?
     */
    public synchronized void UpdateDataObjectValue(final IXoneObject oTarget, final String sTarget,
                                                   final Object[] newVal, final boolean isReadOnly) {
        // The write runs on a new thread, so this returns before the field changes;
        // UpdateSyncDataObjectValue runs the same runnable when the caller needs the value in
        // place.
        new UpdateDataObjectValueThread(new UpdateDataObjectValueRunnable(this,
                oTarget, sTarget, newVal, isReadOnly)).start();
    }

    public synchronized void UpdateDataObjectValue(final IXoneObject oTarget, final String sTarget,
                                                   final Object[] newVal, final boolean isReadOnly, final String[] filter) {
        // Same as above, with a filter of property names passed along to the runnable.
        new UpdateDataObjectValueThread(new UpdateDataObjectValueRunnable(this,
                oTarget, sTarget, newVal, isReadOnly, filter)).start();
    }

    /**
     * Update value of defined field on defined object
     *
     * @param oTarget    Object to update
     * @param sTarget    Field to update in the object
     * @param newVal     Value to set into the field
     * @param isReadOnly Should be field read only?
     */
    public synchronized void UpdateSyncDataObjectValue(final IXoneObject oTarget,
                                                       final String sTarget, final Object[] newVal, final boolean isReadOnly) {
        // Runs the same runnable directly on the calling thread, while holding this activity's
        // lock.
        new UpdateDataObjectValueRunnable(this, oTarget, sTarget, newVal, isReadOnly).run();
    }

    /**
     * Update value of defined field on defined object
     *
     * @param oTarget    Object to update
     * @param sTarget    Field to update in the object
     * @param newVal     Value to set into the field
     * @param isReadOnly Should be field read only?
     */
    public synchronized void UpdateDataObjectValueV3(final IXoneObject oTarget,
                                                     final String sTarget, final Object[] newVal, final boolean isReadOnly, final boolean skipAnalyze) {
        // V3 write with a skipAnalyze flag, also on its own thread.
        new UpdateDataObjectValueThreadV3(new UpdateDataObjectValueRunnableV3(this, oTarget, sTarget, newVal, isReadOnly, skipAnalyze)).start();
    }

    /**
     * @param oTarget Object to update
     * @param sTarget Field to update in the object
     * @throws Exception Issues updating the value taken from the view
     */
    public void doAnalyzeOnChangeAndRefreshIfNeeded(IXoneObject oTarget, String sTarget) throws Exception {
        doAnalyzeOnChangeAndRefreshIfNeeded(oTarget, sTarget, null);
    }

    /**
     * Decides what to refresh after oTarget.sTarget changes, from its onchange, mapcol and mapfld
     * attributes. A mapped field without onchange refreshes the properties linked to it, or itself
     * when none are; a plain field without onchange refreshes itself; otherwise the onchange
     * entries are scanned for refresh or executenode.
     */
    public void doAnalyzeOnChangeAndRefreshIfNeeded(IXoneObject oTarget, String sTarget, String[] filter) throws Exception {

        // Nothing to analyze without an object and a field name.
        if (oTarget == null || TextUtils.isEmpty(sTarget))
            return;

        String sOnChange = oTarget.FieldPropertyValue(sTarget, "onchange");
        String sMap = oTarget.FieldPropertyValue(sTarget, "mapcol");
        String sMapField = oTarget.FieldPropertyValue(sTarget, "mapfld");

        /*
         * Mapped field without onchange: refresh the fields linked to it
         */
        if (!TextUtils.isEmpty(sMapField) && !TextUtils.isEmpty(sMap) && TextUtils.isEmpty(sOnChange)) {
            IXmlNodeList lstRelationships;
            // Properties whose linkedto attribute names this field.
            lstRelationships = oTarget.getOwnerCollection().GetNodeList("prop", "linkedto", sTarget);

            // No linked properties: fall back to refreshing the field itself.
            if (lstRelationships == null || lstRelationships.count() <= 0) {
                if (TextUtils.isEmpty(sOnChange)) {
                    HashSet<String> vRefresh = new HashSet<>(1);
                    vRefresh.add(sTarget);
                    Refresh(true, vRefresh);

                    return;
                }

            } else {
                HashSet<String> lstRefresh = new HashSet<>(lstRelationships.count());

                for (int i = 0; i < lstRelationships.count(); i++) {
                    String sRefresh = lstRelationships.get(i).getAttrValue("name");

                    // filter names properties to leave out; Arrays.binarySearch requires it sorted
                    // in natural order. Example: filter {"A","C"} with linked properties B and C
                    // refreshes only B.
                    if (filter != null) {
                        int nPos = Arrays.binarySearch(filter, sRefresh);

                        if (nPos >= 0)
                            continue;
                    }

                    lstRefresh.add(sRefresh);
                }

                // Refreshes only if something remains after filtering; the method returns either
                // way, so onchange is not examined for mapped fields.
                if (!lstRefresh.isEmpty())
                    Refresh(true, lstRefresh);

                return;
            }
        }

        // A field without onchange and without a mapping refreshes just itself.
        if (TextUtils.isEmpty(sOnChange)) {
            HashSet<String> vRefresh = new HashSet<>(1);
            vRefresh.add(sTarget);
            Refresh(true, vRefresh);
            return;
        }

        // Example: onchange "refresh(a,b);executenode(x)" splits into two entries; the first
        // contains refresh and a '(', so Refresh runs with the names Utils.getRefreshFields
        // extracts, and the method returns before executenode is reached.
        String[] vOnChange = sOnChange.split(";");

        for (String sFunc : vOnChange) {
            if (TextUtils.isEmpty(sOnChange))
                continue;

            // Matching is case-insensitive and by substring; a refresh entry without '(' at
            // position 1 or later does a full Refresh(null).
            if (sFunc.toLowerCase().contains("refresh")) {
                if (sFunc.indexOf('(') > 0) {
                    Refresh(true, Utils.getRefreshFields(sFunc, true));
                } else
                    Refresh(null);

                return;
            } else if (sFunc.toLowerCase().contains("executenode") && !StringUtils.IsEmptyString(sFunc)) {
                // Each executenode entry starts its own task on the serial executor, so several
                // nodes run one after another rather than in parallel.
                ExecuteNodeAsyncTask executeNodeTask = new ExecuteNodeAsyncTask(this,
                        oTarget, handler, sFunc, 0, false, null, null);

                executeNodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    /**
     * Record field val (just update the value and removes the dirty field)
     *
     * @param oTarget Object to update
     * @param sTarget Field to update in the object
     * @param newVal  Value to set into the field
     */
    public synchronized void UpdateSyncDataObjecValueV3(IXoneObject oTarget,
                                                        String sTarget, Object[] newVal, boolean isFinal, boolean skipAnalyze) throws Exception {
        // Synchronous write; a failed write triggers no refresh, and isFinal replaces the onchange
        // analysis with a full refresh.
        boolean bSuccess = FrameworkUtils.setDataObjectValue(this, oTarget, sTarget, newVal);

        if (!bSuccess)
            return;

        if (skipAnalyze)
            return;

        if (isFinal)
            Refresh(null);
        else
            this.doAnalyzeOnChangeAndRefreshIfNeeded(oTarget, sTarget);
    }

    /**
     * Create a list of maps with the string values as titles and their
     * positions as ids
     *
     * @param sValues Values separated by commas
     * @return List by map index -> value
     */
    private @NonNull
    ArrayList<HashMap<String, Object>> getMapCollFromValues(@NonNull String sValues) {
        // Example: "Red,Green" gives [{title:Red,id:0},{title:Green,id:1}]; ids are positions, not
        // stored values.
        ArrayList<HashMap<String, Object>> lstValues = new ArrayList<>();
        String[] vProducts = sValues.split(",");
        int nStart = 0;

        for (String sProduct : vProducts) {
            HashMap<String, Object> item = new HashMap<>();

            item.put("title", sProduct);
            item.put("id", nStart++);

            lstValues.add(item);
        }

        return lstValues;
    }

    /**
     * Start browse data
     *
     * @param oCollection       Collection
     * @param lstFields         Fields from collection to be parsed
     * @param arReturn          Result array of hashmaps
     * @param sSeparator        Separator between fields
     * @param sColumnId         Column to be taken for id
     * @param nLimitBetweenLoad Max limit to be collected
     * @throws Exception Issues into the data marshall
     */
    protected void getMapCollDataFromStartBrowse(@NonNull IXoneCollection oCollection,
                                                 @NonNull ArrayList<String> lstFields,
                                                 @NonNull ArrayList<HashMap<String, Object>> arReturn,
                                                 String sSeparator, String sColumnId, int nLimitBetweenLoad)
            throws Exception {
        // Browse mode walks the collection with a cursor; EndBrowse in finally releases it even
        // when reading a row throws.
        oCollection.StartBrowse();

        int nCont = 0;

        try {
            while (true) {
                IXoneObject oItem = oCollection.getCurrentItem();

                // Stops at the end of the collection or after nLimitBetweenLoad rows; a limit of 0
                // or less yields no rows.
                if (oItem == null
                        || nCont >= nLimitBetweenLoad)
                    break;

                StringBuilder sbBuilder = new StringBuilder();

                for (int i = 0; i < lstFields.size(); i++) {

                    // A separator goes only between fields, and both ##CARRETURN## and an empty
                    // separator mean a newline. Example: fields name and city with separator " - "
                    // give "Ann - Rome".
                    if (sbBuilder.length() > 0) {

                        if (TextUtils.equals(sSeparator, "##CARRETURN##"))
                            sbBuilder.append("\n");
                        else if (!TextUtils.isEmpty(sSeparator))
                            sbBuilder.append(sSeparator);
                        else
                            sbBuilder.append("\n");
                    }

                    sbBuilder.append(oItem.GetRawStringField(lstFields.get(i)));
                }

                // The id comes from the sColumnId column, unlike getMapCollFromValues, which uses
                // positions.
                Object objId = oItem.get(sColumnId);
                HashMap<String, Object> item = new HashMap<>();

                item.put("title", sbBuilder.toString());
                item.put("id", objId);

                arReturn.add(item);

                oCollection.MoveNext();
                nCont++;
            }
        } finally {
            oCollection.EndBrowse();
        }
    }

    /**
     * Same row format as the browse variant, but the whole collection is read and there is no row
     * limit.
     */
    protected void getMapCollDataFromLoadAll(@NonNull IXoneCollection oCollection,
                                             @NonNull ArrayList<String> lstFields,
                                             @NonNull ArrayList<HashMap<String, Object>> arReturn,
                                             String sSeparator, String sColumnId) throws Exception {
        // Loads everything only when the collection is not already full, so rows already loaded
        // are reused.
        if (!oCollection.getFull())
            oCollection.LoadAll();

        for (int i = 0; i < oCollection.getCount(); i++) {
            IXoneObject oItem = oCollection.get(i);
            StringBuilder sbBuilder = new StringBuilder();

            for (int j = 0; j < lstFields.size(); j++) {

                if (sbBuilder.length() > 0) {

                    if (TextUtils.equals(sSeparator, "##CARRETURN##"))
                        sbBuilder.append("\n");
                    else if (!TextUtils.isEmpty(sSeparator))
                        sbBuilder.append(sSeparator);
                    else
                        sbBuilder.append("\n");
                }

                sbBuilder.append(oItem.GetRawStringField(lstFields.get(j)));
            }

            Object objId = oItem.get(sColumnId);
            HashMap<String, Object> item = new HashMap<>();

            item.put("title", sbBuilder.toString());
            item.put("id", objId);

            arReturn.add(item);
        }
    }

    private static final String TITLE = "title";
    private static final String ID = "id";
    private static final String BLANK_STRING = "";

    /**
     * Sets a background from another thread without keeping the view alive; does nothing once the
     * view has been collected.
     */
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

            // The weak reference is cleared when the view has been collected in the meantime.
            View view = weakReferenceView.get();
            if (view == null) {
                return;
            }
                view.setBackgroundDrawable(drawable);

        }
    }

    /**
     * Builds the items of an inline pick list for propSelected. The field's linkedto names another
     * field; a mapcol-values list there gives a fixed list. Otherwise rows come from the mapcol
     * collection, titled by its props whose visible attribute is "15" (or by linkedfield) and
     * identified by the mapfld column, optionally after a blank cleaner row.
     */
    @NonNull
    @SuppressWarnings("SameReturnValue")
    private ArrayList<HashMap<String,Object>> getMapColData(@NonNull IXoneObject pDataObject, @NonNull String propSelected) throws Exception {

        // Each missing input or attribute throws IllegalArgumentException naming the field and
        // object.
        if (pDataObject == null)
            throw new IllegalArgumentException("Empty data object");


        if (TextUtils.isEmpty(propSelected))
            throw new IllegalArgumentException("Empty field name for object " + pDataObject.toString());

        IXoneObject propObject = pDataObject;

        String sLinkedto = propObject.FieldPropertyValue(propSelected, "linkedto");

        if (TextUtils.isEmpty(sLinkedto))
            throw new IllegalArgumentException("Empty linkedto attribute for field " + propSelected + " in object " + pDataObject.toString());

        // A fixed comma list on the linked field wins over any collection lookup, and linkedfield
        // is not required in that case.
        String mapColValues = pDataObject.FieldPropertyValue(sLinkedto, "mapcol-values");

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

        // The source collection is looked up by mapcol name in the object's app; not found throws.
        IXoneCollection dataSource = pDataObject.getOwnerCollection().getOwnerApp().GetCollection(mapcol);

        if (dataSource == null)
            throw new NullPointerException("Cannot find collection " + mapcol);

        // The filter is prepared against this object; the collection is cleared only when the
        // prepared text differs from its current filter, so reopening with the same filter keeps
        // loaded rows. Without a filter any previous filter is removed.
        if (!StringUtils.IsEmptyString(filter)) {
            String sPreparedFilter = pDataObject.PrepareSqlString(filter);

            if (!StringUtils.StringsAreEqual(dataSource.getFilter(), sPreparedFilter)) {
                dataSource.setFilter(pDataObject.PrepareSqlString(filter));
                dataSource.Clear();
            }
        }
        else
            dataSource.setFilter(null);


        final ArrayList<String> fieldList = new ArrayList<>();

        // Title columns: the source collection's props whose visible attribute is "15", else
        // linkedfield alone.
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

        // showinline-cleaner adds a blank first row with id 0 so the user can pick an empty value.
        String sShowInlineCleaner = pDataObject.FieldPropertyValue(propSelected, "showinline-cleaner");

        if (StringUtils.ParseBoolValue(sShowInlineCleaner, false)) {
            HashMap<String,Object> itemCleaner = new HashMap<>();

            itemCleaner.put(TITLE, BLANK_STRING);
            itemCleaner.put(ID, 0);

            itemList.add(itemCleaner);
        }


        String sShowInlineSep = pDataObject.FieldPropertyValue(propSelected, "showinline-prop-separator");
        String sLoadAll = dataSource.CollPropertyValue("loadall");

        // loadall on the source collection reads every row; otherwise browsing stops after
        // records-limit rows, 1000 when unset or not a number.
        boolean bLoadAllCollection = StringUtils.ParseBoolValue(sLoadAll, false);

        if (bLoadAllCollection)
            getMapCollDataFromLoadAll(dataSource, fieldList, itemList, sShowInlineSep, mapfld);
        else {

            String sRecordsLimit = pDataObject.FieldPropertyValue(propSelected, "records-limit");
            int nLimit = NumberUtils.SafeToInt(sRecordsLimit, 1000);
            getMapCollDataFromStartBrowse(dataSource, fieldList, itemList, sShowInlineSep, mapfld, nLimit);

        }

        // Only the temporary lists are cleared; itemList is what the caller hands to the adapter.
        fieldList.clear();

        if (propNodes != null)
            propNodes.clear();

        return itemList;
    }

    /**
     * Date picker callback. A collection list gets both date and time strings in its current row;
     * otherwise they go to the selected field, and the view text is set here only when that field
     * has no onchange.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        try {

            View currentView = getSelectedView();
            String sPropSelected = getPropSelected();

            if (currentView != null) {

                Calendar date = Calendar.getInstance();

                // Calendar months are 0-based, the same as DatePicker's monthOfYear, so no
                // conversion is needed.
                date.set(year, monthOfYear, dayOfMonth);

                StringBuilder sNewDate = new StringBuilder(Utils.toDeviceLocaleDate(this, date));
                ViewGroup parent = (ViewGroup) currentView.getParent();

                // A sibling time text, when present, supplies the time so that changing the date
                // keeps the time already chosen.
                TextView everySecondsScrollText = parent.findViewById(R.id.edittimetext);

                StringBuilder sNewTime = new StringBuilder();


                if (everySecondsScrollText != null)
                    sNewTime.append(everySecondsScrollText.getText());

                // Collection lists store the value as read-only in their current row.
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

                    if (dataObject == null)
                        throw new NullPointerException("Error in onDateSet(), data object is null");

                    // With an onchange attribute the view text is not set here.
                    String sOnchange = dataObject.FieldPropertyValue(sPropSelected, "onchange");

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

    /**
     * Time picker callback. The minute is first floored to the field's time-interval; the result
     * goes to a collection row, to the field alone for time-only fields, or together with the
     * sibling date text for date-time fields.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        try {

            View currentView = getSelectedView();
            String sPropSelected = getPropSelected();
            IXoneObject pDataObject = getDataObject();

            if (currentView != null) {

                // Interval 1 leaves the minute as picked.
                int nInterval = 1; // 60 segundos...

                if (sPropSelected != null) {
                    String sInterval = pDataObject.FieldPropertyValue(sPropSelected, "time-interval");
                    nInterval = NumberUtils.SafeToInt(sInterval, 1);
                }

                Point fixedValues = fixTimerInterval(hourOfDay, minute, nInterval);

                StringBuilder sNewTime = new StringBuilder();

                // Pads to two digits, so 9:05 becomes "09:05".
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
                        // Time-only means a type starting with T and a mask of exactly Hh#:#Mm;
                        // any other field is treated as date plus time.
                        boolean bIsOnlyTime = sType.startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", pDataObject.FieldPropertyValue(sPropSelected, "mask"));

                        if (bIsOnlyTime)
                            setCurrentViewDataValue(pDataObject, sPropSelected, new String[] {sNewTime.toString()}, false);

                        else {

                            // The selected view must sit in a LinearLayout that also holds
                            // editdatetext; the cast fails otherwise.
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

    /**
     * Rounds minute down to a multiple of nInterval. Example: 10:37 with interval 15 gives 10:30
     * and 10:45 stays; an interval of 1 or less returns the time unchanged.
     */
    public static Point fixTimerInterval(int hourOfDay, int minute, int nInterval) {

        if (nInterval <= 1)
            return new Point(hourOfDay, minute);

        // +- Forma para ajustar el tiempo al intervalo seteado
        if (minute % nInterval > 0)
            minute = (minute / nInterval) * nInterval;

        // Carries into the next hour if the minute reaches 60.
        if (minute >= 60) {

            minute = 0;
            hourOfDay++;
        }

        // Wraps hour 24 back to 0.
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

    /**
     * Shows the loading screen from any thread with the given text, or the default loading string
     * when empty; each show raises the counter that hideLoadingScreen lowers. Does nothing when no
     * loading screen is attached.
     */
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

            nLoadingDialogShowCounter.incrementAndGet();
            vLoadingScreen.show();

        }
        else {

        	// Off the UI thread the work is posted, so the counter rises when the runnable runs,
        	// not when this method returns.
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

    /**
     * Changes only the text; neither the counter nor visibility is touched.
     */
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

    /**
     * Lowers the counter once per call and dismisses only when no show is still outstanding.
     * Example: two shows then one hide leave the screen up; the second hide dismisses it.
     */
    public void hideLoadingScreen() {

        if (Utils.isUiThread()) {

            // More hides than shows push the counter below zero; it is reset to 0 only in
            // onDestroy.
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

    /**
     * Script ShowWaitDialog: when arguments are given, 1 to 3 are accepted and only the first, the
     * text, is used.
     */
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

    /**
     * Script SetWaitDialogText: exactly one argument, the new text.
     */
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

    /**
     * Script MessageBox, returning the button pressed. One argument: a data object or options
     * string for a custom box. Three: text, title, options for the standard box. Four: text,
     * title, options, then an object or options string for a custom box that receives the text and
     * title.
     */
    @ScriptAllowed
    @SuppressWarnings("unused")
    public int msgBox(Object... args) throws Exception {

        Utils.CheckNullParameters("MessageBox", args);
        Utils.CheckIfUserInterfaceThread("MessageBox");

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

            // Three arguments show the standard box with these options.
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

    /**
     * Script MessageBoxWithSound: text, title, options, sound, vibrate and repeat count, all six
     * required.
     */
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
     * Blocks until a button is pressed: the response is reset to -1, the dialog is shown, then the
     * global UI is polled every 100 ms until the value is non-negative. Synchronized, so one box
     * at a time per activity.
     */
    private synchronized int doInternalMessageBox(String text, String title, int options) throws InterruptedException {

        final IXoneApp appData = getAppData();

        if (appData == null)
            throw new NullPointerException("AppData is not present");

        final XoneGlobalUI dispatcher = (XoneGlobalUI)appData.getUserInterface();

        // Reset before showing so an answer left from an earlier box is not returned.
        dispatcher.setMessageBoxResponseButton(-1);
        showMessageBox(options, title, text, "##DEFAULT##", null, 0);
        int res = dispatcher.getMessageBoxResponseButton();

        // Loops forever if no button ever sets a non-negative response; an interrupt ends it with
        // InterruptedException.
        while (res < 0) {
            Thread.sleep(100);
            res = dispatcher.getMessageBoxResponseButton();
        }

        return res;

    }

    /**
     * Same wait loop, with the sound, vibration and repeat settings passed on.
     */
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

    /**
     * Custom-box variant: the loop ends only when something sets a non-negative response on the
     * global UI.
     */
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

    /**
     * Stages every setting in fields first, then shows the id-based dialog; onPrepareDialog copies
     * the staged values into the MessageBoxDialog on each show.
     */
    public void showMessageBox(int options, final String title, final String text,
                               final String sound, String vibrate, int repeat) {

        setMessageOptions(options);
        setTitleMessage(title);
        setTextMessage(text);
        setMessageSound(sound);
        setMessageVibrate(vibrate);
        setMessageRepeat(repeat);

        // showDialog must run on the UI thread; off it the call is posted and any failure shown
        // through handleError.
        if (Utils.isUiThread())
            showDialog(Utils.SHOW_MESSAGEBOX_DIALOG);
        else {

        	runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        showDialog(Utils.SHOW_MESSAGEBOX_DIALOG);
                    }
                    catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }


    }

    /**
     * The object wins over the message string; with neither an IllegalArgumentException is thrown.
     */
    public void showMessageBox(IXoneObject xoneObject, String message, final String title,
                               final String text) throws Exception {

        if (xoneObject != null)
            showCustomMessageBox(xoneObject, null, title, text);
        else if (!TextUtils.isEmpty(message))
            showCustomMessageBox(null, message, title, text);
        else
            throw new IllegalArgumentException("Empty data object");

    }

    /**
     * Loads the named image, localized and resolved against the app's execution path, scaled to
     * the measured screen size, as the editmainframe background. An empty name or missing frame
     * does nothing, and a null drawable leaves the background as it is.
     */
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

            // setBackgroundDrawable must run on the UI thread; off it the weak-reference runnable
            // is posted.
            if (Utils.isUiThread())
                mainFrame.setBackgroundDrawable(fsIcon);
            else
                runOnUiThread(new SetBackgroundRunnable(mainFrame, fsIcon));

        }

    }

    private boolean isContentSelected() {
        return getSelectedView() instanceof ICollectionListView;
    }

    /**
     * Writes the item picked at nPosition into the object. With mapcol-values the item title goes
     * into the field itself; with a mapped collection the item id goes into the linkedto field. A
     * selected collection list receives the value in its current row instead. Errors are shown,
     * not thrown.
     */
    public void setMapValueFromAdapter(BaseAdapter adapter, IXoneObject xoneObject, String sPropName, int nPosition) {

        try {

            View currentView = getSelectedView();

            if (adapter == null || xoneObject == null || StringUtils.IsEmptyString(sPropName))
                return;

            String sLinkedfield = xoneObject.FieldPropertyValue(sPropName, "linkedfield");
            String sLinkedto = xoneObject.FieldPropertyValue(sPropName, "linkedto");

            // Both linkage attributes are required; without them nothing is written.
            if (StringUtils.IsEmptyString(sLinkedfield) || StringUtils.IsEmptyString(sLinkedto))
                return;

            // For a fixed list only map items carry a title; other items write nothing.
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

            // Items may be maps from getMapColData or ListItemProperties; any other item writes a
            // null id.
            if (item instanceof Map)
                itemId = ((Map) item).get(ID);
            else if (item instanceof ListItemProperties)
                itemId = ((ListItemProperties) item).getID();

            // Collection lists take the id as read-only for the linkedto property of their current
            // row.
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

	  
	/*EditInline dialog related functions on activity*/

	@NonNull
	private AlertDialog createCustomEditInline (@Nullable String sEditInlineTheme) throws Exception
	{
		// Builds the inline picker with a search box: typing jumps the list to the first matching
		// title, a keyboard button opens the soft input, and tapping a row writes it and removes
		// the dialog. Uses the activity's data object and selected property.
		final String sPropSelected = getPropSelected();
		final IXoneObject dataObject = getDataObject();
		
		String sPropertyTitle = dataObject.PropertyTitle(sPropSelected);
		ArrayList <HashMap<String, Object>> vMapColData = getMapColData ( getDataObject(), sPropSelected);
		
		AlertDialog.Builder vBuilder =  UiUtils.getNewThemedAlertDialogBuilder(this, sEditInlineTheme);
		
		vBuilder.setCancelable(true);

		// Removing the dialog by id makes onCreateDialog build it again next time, so the list is
		// never stale.
		vBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				removeDialog(Utils.EDITINLINE_DIALOG_ID); // Edit inline dialog
			}
		});
		
    	// The layout must contain the title, input, keyboard button and list ids looked up below.
    	LinearLayout cInflater = (LinearLayout)View.inflate(this, R.layout.editinlinecustom, null);
    	
    	TextView vTitleText = (TextView)cInflater.findViewById(R.id.editinlinetitle);
    	vTitleText.setText(sPropertyTitle);

		final EditText vEditInlineInput = (EditText) cInflater.findViewById(R.id.editinlineinput);
		// Cursor hidden: the field serves as a type-to-search box rather than a value editor.
		vEditInlineInput.setCursorVisible(false);
		ImageButton vKeyboardBtn = (ImageButton) cInflater.findViewById(R.id.editinlinekeyboardbt);
		
    	final ListView vEditInlineListView = (ListView)cInflater.findViewById(R.id.editinlinelistview);
    	
    	// Soft input is requested explicitly because the input field alone does not open it.
    	vKeyboardBtn.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View view) 
			{
				try 
				{
					getInputMethodManager().showSoftInput(vEditInlineInput, InputMethodManager.SHOW_IMPLICIT);
				}
				catch (Exception ex) 
				{
					handleError(ex);
				}
				
			}
			
		});
    	
    	vBuilder.setView(cInflater);

		// Rows show only the title key of each map.
		vEditInlineListView.setAdapter(new SimpleAdapter(	this, vMapColData, R.layout.simple_list_item_1, new String[] {"title"}, new int[]{android.R.id.text1}));
		vEditInlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{
				try 
				{
					setMapValueFromAdapter((SimpleAdapter)adapterView.getAdapter(), dataObject, sPropSelected, position);
					// Dismiss then remove, so the next showDialog rebuilds the list.
					dismissDialog(Utils.EDITINLINE_DIALOG_ID);
					removeDialog(Utils.EDITINLINE_DIALOG_ID);
				}
				catch (Exception ex) 
				{
					handleError(ex);
				}				
			} 			
		});    		
		
		vEditInlineInput.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count)
			{
				try 
				{
					String sInput = cs.toString();
					if (TextUtils.isEmpty(sInput))
						return;
					
					// Case-insensitive prefix match in the default locale. Example: typing "ma"
					// over Lima, Madrid, Malaga selects Madrid at position 1; no match leaves the
					// selection alone.
					sInput = sInput.toLowerCase(Locale.getDefault());
					
		            ListAdapter cAdapter = vEditInlineListView.getAdapter();
		            int nSubMapCount = cAdapter.getCount();
		            Object cObject = null;
		            int i = 0;
		            for (i = 0; i< nSubMapCount; i++)
		            {
		            	Object cSubMap = cAdapter.getItem(i);
		            	if (cSubMap instanceof Map)
		            		cObject = ((Map<?, ?>)cSubMap).get("title");
						else if (cSubMap instanceof ListItemProperties){
							cObject = ((ListItemProperties) cSubMap).getsID();
						}
		            	if (cObject instanceof CharSequence && cObject.toString().toLowerCase().startsWith(sInput))
		            	{
		            		vEditInlineListView.setSelection(i);
		            		return;
		            	}	            	
		            }
					
				}
				catch (Exception ex) 
				{
					handleError(ex);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}
		    
		});      
  
        // The dialog is returned unshown; the id-based dialog machinery shows it.
        return vBuilder.create();
	}

	private InputMethodManager getInputMethodManager() 
	{
		return (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/*Dialog related functions on activity*/
	@Override
	protected Dialog onCreateDialog (int id)
	{
		// Builds each id-based dialog once per creation; per-show values are filled in by
		// onPrepareDialog. Unknown ids and failures return null, with the failure shown.
		try
		{
			View vListItem = getSelectedView();
			IXoneObject dataObject = getDataObject(); 
	
			if (id == Utils.DATE_DIALOG_ID) // Date picker
			{
	    		// The selected view's tag holds the field name, which supplies the date-mode
	    		// attribute.
	    		String sTagName = (String) vListItem.getTag(); 
	            Calendar c = Calendar.getInstance();
	            
	            int nThemeResId = resolveDatePickerDialogTheme(dataObject, sTagName);
	            
	            // The themed constructor is available from Honeycomb on.
	            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
	            	return new DatePickerDialog(this, nThemeResId, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
	            else
	            	return new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
	
			}
			else if(id == 2003) // Plain date picker
	        {
	            // This id gets an unthemed picker opened on today's date, without any field
	            // lookup.
	            Calendar c = Calendar.getInstance();
	            return new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
	        }
	        else if (id == Utils.EDITINLINE_DIALOG_ID) // Edit inline
	    	{
	    		// The list is built for the selected row's property when a collection list is
	    		// selected, else for the activity's field.
	    		SelectedProperty cSelectedProp = getSelectedProperty();
	    		return createEditInlineDialog (cSelectedProp);
	    	}
	    	else if (id == Utils.TIME_DIALOG_ID) // Time picker
	        {
	    		String sTagName; 
	    		Calendar c = Calendar.getInstance();
	    		int nInterval = 1;
	    		int nTimeMode = 0;
	    		// Without a selected view the picker opens at the current time with interval 1.
	    		if (vListItem!=null)
	    		{
		    		sTagName = (String) vListItem.getTag();
		    		nInterval = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sTagName, "time-interval"), 1);
		    		nTimeMode = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sTagName, "time-mode"), 0);
					Calendar vCalendarFromText = null;
	
					StringBuilder sbReadString = new StringBuilder();
	
					sbReadString.append(((TextView)vListItem).getText());
	
					// Starts from the time shown in the view when it yields a non-negative hour
					// and minute, otherwise from now.
					if (sbReadString.length() > 0) 
					{			
						String sTime = sbReadString.toString();
						int nHour = Utils.getTimePartFromString(sTime, 0);
						int nMinute = Utils.getTimePartFromString(sTime, 1);
	
						if (nHour >= 0 && nMinute >= 0)
						{	
							vCalendarFromText = Calendar.getInstance();
			    			vCalendarFromText.set(Calendar.HOUR_OF_DAY, nHour);
			    			vCalendarFromText.set(Calendar.MINUTE, nMinute);
						}
	
					}
					if (null != vCalendarFromText)
						c = vCalendarFromText;
	    		}
	    		
	        	int nThemeResId = resolveTimePickerDialogTheme(nTimeMode);

	        	// An interval above 1 uses the custom picker, which steps minutes by that
	        	// interval.
	        	if (nInterval<=1)
	    		{
	    			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		    			return new TimePickerDialog(this, nThemeResId, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
		    		else
		    			return new TimePickerDialog(this, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);		    			
	    		}
	    		else
	    		{
	    			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		    			return new XoneTimePickerDialog(this, nThemeResId, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true, nInterval);
	    			return new XoneTimePickerDialog_2_3(this, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true, nInterval);
	    		}	
	        }
	    	else if (id == Utils.WAIT_DIALOG_ID) // Progress bar
	    	{
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    		progressDialog.setMessage(null);
	    		progressDialog.setTitle(null);
	    		progressDialog.setCancelable(false);
	    		return progressDialog;
	    	}    	
			else if (id == Utils.SHOW_INFO_DIALOG) // Info message
			{
	
				// Values are read then cleared, so the dialog carries this message and a later
				// message starts from empty fields.
				int nCodeMessage = getCodeMessage();
	    		CharSequence sTitleMessage = getTitleMessage();
	    		CharSequence sTextMessage = getTextMessage();
	    		
	    		setCodeMessage(0);
	    		setTitleMessage(null);
	    		setTextMessage(null);
	
				return getInfoMessageDialog(nCodeMessage, sTitleMessage, sTextMessage);
			}
			else if(id == Utils.SHOW_MESSAGEBOX_DIALOG) // Message box
			{
				return new MessageBoxDialog(this);
			}
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
		return null;  
	}

    /**
     * Resolves the title resource, then shows the info dialog directly instead of through the
     * dialog id.
     */
    public void showInfoMessageDialog (int nCodeMessage, int nTitleId, CharSequence sTextMessage) 
    {
    	showInfoMessageDialog(nCodeMessage, getString(nTitleId), sTextMessage);
    }

    public void showInfoMessageDialog (int nCodeMessage, CharSequence sTitleMessage, CharSequence sTextMessage) 
    {

    	AlertDialog vAlertDialog = getInfoMessageDialog (nCodeMessage, sTitleMessage, sTextMessage);
    	vAlertDialog.show();
		
		// The message view exists only after show(), so the typeface is applied afterwards.
		TextView vTextView = (TextView)vAlertDialog.findViewById(android.R.id.message);
		if (vTextView!=null)
			vTextView.setTypeface(getDefaultTypeface()); 
	}

	/**
	 * Alert icon for any non-zero code, info icon for 0. The single accept button also finishes
	 * the screen with the error result when before-edit did not succeed or bExitAfterError is set.
	 */
	@NonNull
	public AlertDialog getInfoMessageDialog (int nCodeMessage, CharSequence sTitleMessage, CharSequence sTextMessage)
	{
		xoneApp vclApp = xoneApp.get();
    	AlertDialog.Builder vAlertDialog = UiUtils.getNewThemedAlertDialogBuilder(this, vclApp.getAppTheme());
    	
		if (nCodeMessage != 0)
			vAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		else
			vAlertDialog.setIcon(android.R.drawable.ic_dialog_info);

		
		if (!StringUtils.IsEmptyString(sTitleMessage))
			vAlertDialog.setTitle(sTitleMessage);
		vAlertDialog.setMessage(sTextMessage);
		vAlertDialog.setCancelable(false);
		
		vAlertDialog.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() 
		{ 
			@Override 
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (!bBeforeEditOk || bExitAfterError)
					finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_ERROR);
			}
		});

		return vAlertDialog.create();
	}

	/**
	 * Maps date-mode to a dialog theme. Up to Android M the value is a small theme number chosen
	 * by mode and platform level, 3 by default; later it is a framework style id, with mode 0
	 * giving 0. Example: date-mode 2 on API 30 gives Theme_DeviceDefault_Light_Dialog_Alert. A
	 * null object counts as mode 0.
	 */
	@SuppressLint("InlinedApi")
	public static int resolveDatePickerDialogTheme (@Nullable IXoneObject dataObject, String sTagName) throws Exception
	{
		int nTheme = 0;

		int nDtPickerMode = 0;
		if (dataObject!=null)
			nDtPickerMode = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sTagName,"date-mode"), 0);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
		{
			switch (nDtPickerMode)
			{
			case 1: 
				nTheme = 2;
				break;
			case 2:
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					nTheme = 5;
				else
					nTheme = 3;
				break;
			case 3: 
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					nTheme = 4;
				else
					nTheme = 2;
				break;
			default: //Default
				nTheme = 3;
				break;
			}
		}
		else
		{
			switch (nDtPickerMode)
			{
			case 0:
				nTheme = 0;
				break;
			case 1: 
				nTheme = android.R.style.Theme_Holo_Dialog;
				break;
			case 2:
				nTheme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
				break;
			default: //Default
				nTheme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
				break;
			}		
		}
		return nTheme;		
	}

	/**
	 * Same mapping as resolveDatePickerDialogTheme, driven by time-mode.
	 */
	@SuppressLint("InlinedApi")
	public static int resolveTimePickerDialogTheme (int nTimeMode)
	{
		int nTheme;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
		{
			switch (nTimeMode)
			{
			case 1: 
				nTheme = 2;
				break;
			case 2:
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					nTheme = 5;
				else
					nTheme = 3;
				break;
			case 3: 
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					nTheme = 4;
				else
					nTheme = 2;
				break;
			default: //Default
				nTheme = 3;
				break;
			}
		}
		else
		{
			switch (nTimeMode)
			{
			case 0:
				nTheme = 0;
				break;
			case 1: 
				nTheme = android.R.style.Theme_Holo_Dialog;
				break;
			case 2:
				nTheme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
				break;
			default: //Default
				nTheme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
				break;
			}
		}
		
		return nTheme;
	}
	
	/**
	 * Shared click handler: the clicked view's tag, parsed as an integer, is reported as the
	 * message box button, and an empty tag reports 0. A non-numeric tag throws and is shown as an
	 * error.
	 */
	@Override
	public void onClick(View view)
	{
		
		IXoneApp vclApp = xoneApp.getAppData();
		if (vclApp==null)
			return;
		
        try 
        {   	
        	XoneGlobalUI vGlobalUI = (XoneGlobalUI)vclApp.getUserInterface();
			if (!TextUtils.isEmpty((String)view.getTag()))
            	vGlobalUI.setMessageBoxButtonClick(Integer.valueOf((String)view.getTag()));
			else
				vGlobalUI.setMessageBoxButtonClick(0);
        }
		catch (Exception e) 
		{
			handleError(e);
		}
	}

	
	@Override
	public ViewDispatcher getDispatcher()
	{
		return viewDispatcher;
	}

    /**
     * Registers the finish-all receiver, takes a random activity id used for the app's activity
     * stack, and clears any pending file pick.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(baseActivityReceiver, INTENT_FILTER);
        
        nActivityId = getApp().getRandomNumberGenerator().nextInt();
        pickFileDataObject = null;
        sPickFilePropName = null;
        
		try
		{
			// While code is being hot-swapped the screen is kept on; any failure here is ignored.
			if (xoneApp.get().isHotswappingCode())
			{
				Window vWindow = getWindow();
				if (vWindow!=null)
					vWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch (Exception ignored)
		{
		}
    }


    /**
     * Visibility flag first, then every registered listener in the order added.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
    	bIsActivityVisible = true;
    	if (lstActivityLifecycleListeners == null)
    		return;
    	
    	for (IActivityLifecycleListener currentListener :lstActivityLifecycleListeners)
    		currentListener.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
    	bIsActivityVisible = false;
    	if (lstActivityLifecycleListeners == null)
    		return;
    	
    	for (IActivityLifecycleListener currentListener :lstActivityLifecycleListeners)
    		currentListener.onPause();    	
    }
	
	/**
	 * The dispatcher cycle follows the started lifetime, paused between onStop and the next
	 * onStart.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		if(viewDispatcher != null)
			viewDispatcher.StartCycle();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if(viewDispatcher != null)
			viewDispatcher.StopCycle();
	}
	
	/**
	 * Checks the task's non-system permissions. All granted: onPermissionsGranted gets the
	 * requested list at once. Any permanently denied: the request message is shown with a button
	 * that opens the app's settings and finishes this screen, and those are reported as denied.
	 * Otherwise the task is queued and the system is asked.
	 */
	@Override
	@TargetApi(9)
	public void requestNeededPermissions(PermissionsRequestTask permissionsRequestTask) throws Exception
	{
		ArrayList<PermissionStatus> lstNotGrantedPermissions = PermissionManager.getAllNotGrantedNonSystemPermissions(this, permissionsRequestTask);
		if (lstNotGrantedPermissions.size() > 0)
		{
			ArrayList<String> lstPermanentDeniedPermissions = new ArrayList<>();
			for (PermissionStatus currentDeniedPermission:lstNotGrantedPermissions)
			{
				String sPermissionName = currentDeniedPermission.getPermissionName();
				if (TextUtils.isEmpty(sPermissionName))
					sPermissionName = "";
				Utils.DebugLog("XoneAndroidFramework", "Permission denied: " + sPermissionName);
				// Only permanently denied names are collected; other denials are left for the
				// system prompt.
				if (currentDeniedPermission.userHasDeniedPermissionPermanently())
					lstPermanentDeniedPermissions.add(currentDeniedPermission.getPermissionName());
			}
			
			if(lstPermanentDeniedPermissions.size() > 0)
			{
				StringBuilder vMessage = new StringBuilder(permissionsRequestTask.getRequestMessage());
				Throwable vPermissionsException = new PermissionsException(vMessage);
				handleError(vPermissionsException, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt)
					{
						try
						{
							Intent cSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						    Uri cAppSettingsUri = Uri.fromParts("package", getPackageName(), null);
						    cSettingsIntent.setData(cAppSettingsUri);
						    startActivity(cSettingsIntent);
							finish();
						}
						catch (Exception vException)
						{
							handleError(vException);
						}
						
					}
				});
				
				permissionsRequestTask.onPermissionsDenied(lstPermanentDeniedPermissions);
			}
			else
			{
				addOnPermissionsGrantedListener(permissionsRequestTask);
				PermissionManager.askPermissions(this, permissionsRequestTask);
			}
		}
		else
		{
			if (permissionsRequestTask!=null)
				permissionsRequestTask.onPermissionsGranted(Arrays.asList(permissionsRequestTask.getRequestedPermissions()));
		}
		
	}

	/**
	 * Matches the answer to its queued task by request code and removes it, ignoring unknown
	 * codes. permissions and grantResults are paired by index.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		final PermissionsRequestTask currentRequestTask = PermissionManager.findAndRemovePermissionRequestTask(requestCode, lstPermissionsRequestTasks);
		if (currentRequestTask == null)
			return;
		
		ArrayList<String> lstGrantedPermissions = new ArrayList<>();
		ArrayList<String> lstDeniedPermissions = new ArrayList<>();
		if (grantResults != null)
		{
			for(int nIndex = 0; nIndex < grantResults.length; nIndex++)
			{
				if (grantResults[nIndex] == PackageManager.PERMISSION_GRANTED)
					lstGrantedPermissions.add(permissions[nIndex]);
				else
					lstDeniedPermissions.add(permissions[nIndex]);
			}
		}
		
		try
		{
			if( lstDeniedPermissions.size() > 0 )
			{
				StringBuilder sbRequestMessage = new StringBuilder(currentRequestTask.getRequestMessage());
				
				// Mandatory tasks show the message and ask again when its button is pressed;
				// onPermissionsDenied runs in both cases, before any new request.
				if (currentRequestTask.isMandatory())
				{
					Throwable vPermissionsException = new PermissionsException(sbRequestMessage);
					
					handleError(vPermissionsException, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt)
						{
							try
							{
								requestNeededPermissions(currentRequestTask);
							}
							catch (Exception vException)
							{
								handleError(vException);
							}
							
						}
					});
				}
				
				currentRequestTask.onPermissionsDenied(lstDeniedPermissions);
			}
			else
				currentRequestTask.onPermissionsGranted(lstGrantedPermissions);
		}
		catch (Exception vException)
		{
			handleError(vException);
		}
	}
	
    /**
     * Tears down in order: listeners, receiver, dispatcher thread, removal from the app stack,
     * dropping any orphan object, then dialogs, before super.
     */
    @Override
    protected void onDestroy()
    {
    	if (lstActivityLifecycleListeners != null)
    		lstActivityLifecycleListeners.clear();
        SafeUnregisterReceiver (baseActivityReceiver);
		
    	if (viewDispatcher!= null)
    		viewDispatcher.CancelThread();
    	
    	xoneApp.get().removeActivityFromStack(getActivityID());
    	if (nOrphanObjectHashCode!=-1)
    		xoneApp.get().dropEditObject(nOrphanObjectHashCode);

    	// The loading counter is zeroed next, before the screen is dismissed, so outstanding shows
    	// do not matter after destruction.
    	SafeDismissDialog (vErrorDialog);

    	//Comprobación de Loading screen al salir
        nLoadingDialogShowCounter.set(0);
    	SafeDismissDialog (vLoadingScreen);
    	
        super.onDestroy();
    }

    /**
     * Handles only the file-pick request with RESULT_OK and data; any failure is shown as an
     * error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 517: file picker request
        if (requestCode == Utils.ACTIVITY_PICK_FILE_MANUALLY && resultCode == RESULT_OK && data != null){
            try {
                updateAttachmentProperty(data);
            }
            catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Routes the picked file. Non-content URIs are copied by path; content URIs are dumped to a
     * temp file unless dump-file is false, in which case the URI itself is stored and the field
     * refreshed. The pick target is cleared in finally, even on failure.
     */
    private void updateAttachmentProperty(@Nullable Intent data) throws Exception {
        try {
            if (data == null) {
                Utils.DebugLog("XoneAndroidFramework", "updateAttachmentProperty() called with null intent parameter");
                return;
            }

            if (pickFileDataObject == null) {
                throw new IllegalArgumentException("updateAttachmentProperty(): Empty target");
            }

            Uri oSource = data.getData();
            if (oSource == null) {
                throw new IllegalStateException("updateAttachmentProperty(): Cannot obtain source data");
            }

            String sScheme = oSource.getScheme();
            // An empty scheme is treated as a file path.
            if (TextUtils.isEmpty(sScheme) || sScheme.compareTo(ContentResolver.SCHEME_CONTENT) != 0){
                updateAttachmentPropertyWithFileUri(oSource);
                return;
            }

            String sDumpFile = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "dump-file");
            // dump-file defaults to true when unset.
            boolean bDumpFile = StringUtils.ParseBoolValue(sDumpFile, true);
            if (bDumpFile){
                File oDump = dumpContentUriToFile(oSource);
                // The dump path is written on a new thread through UpdateDataObjectValue.
                UpdateDataObjectValue(pickFileDataObject, sPickFilePropName, new String []{ oDump.getAbsolutePath() }, false);
            } else {
                // Si no tenemos que hacer el dump del content uri, entonces le seteamos el objeto uri directamente...
                pickFileDataObject.SetPropertyValue(sPickFilePropName, oSource);
                refresh(sPickFilePropName);
            }

        } finally {
            pickFileDataObject = null;
            sPickFilePropName = null;
        }
    }

    /**
     * Copies a content URI into the files path as attach_ plus a random UUID, adding the extension
     * mapped from its MIME type when one is known, e.g. image/png gives .png. Both streams are
     * closed in finally.
     */
    private File dumpContentUriToFile(@NonNull Uri oSource) throws IOException {
        InputStream oInputStream = null;
        FileOutputStream oOutputStream = null;

        try {
            ContentResolver oResolver = getContentResolver();
            oInputStream = oResolver.openInputStream(oSource);
            if (oInputStream == null) {
                throw new IOException("Cannot obtain input stream from content resolver");
            }

            String sExt = null;

            String sMimeType = oResolver.getType(oSource);
            if (!TextUtils.isEmpty(sMimeType)) {
                MimeTypeMap oMimeTypes = MimeTypeMap.getSingleton();
                sExt = oMimeTypes.getExtensionFromMimeType(sMimeType);
            }

            String sTempFileName = TextUtils.isEmpty(sExt) ? "attach_" + UUID.randomUUID().toString() : "attach_" + UUID.randomUUID().toString() + "." + sExt;

            File oDump = new File(xoneApp.get().getFilesPath(sTempFileName));
            oOutputStream = new FileOutputStream(oDump);

            // 1,000,000-byte buffer; read returns -1 at end of stream.
            byte [] b = new byte[1000 * 1000];
            int nRead;
            while ((nRead = oInputStream.read(b)) != -1) {
                oOutputStream.write(b, 0, nRead);
            }

            return oDump;

        } finally {
            Utils.closeSafely(oInputStream, oOutputStream);
        }
    }

    /**
     * Copies a local file into the files path under its own name after checking file-maxsize,
     * where 0 or unset means no limit. The field gets the file name, or the Base64 of the copy
     * when embed is true. A file that is too large shows file-msgfail or the default size error; a
     * missing file is only logged.
     */
    private void updateAttachmentPropertyWithFileUri(@NonNull Uri oSourceFileUri) throws Exception {
        String sSourceAbsoluteFile = oSourceFileUri.getPath();
        if (sSourceAbsoluteFile == null){
            throw new NullPointerException("Cannot update attachment property, path from uri is empty");
        }

        File oSourceFile = new File(sSourceAbsoluteFile);
        if (!oSourceFile.exists()) {
            Utils.DebugLog("XoneAndroidFramework", "updateAttachmentPropertyWithFileUri() called, but file does not exist");
            return;
        }

        String sPropMaxSize = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "file-maxsize");
        long lMaxSize = NumberUtils.SafeToLong(sPropMaxSize, 0L);

        boolean bSizeOk = true;

        // Example: file-maxsize 1048576 rejects a 2 MB file; directories skip the size check.
        if (lMaxSize > 0 && oSourceFile.isFile()){
            long lFileSize = oSourceFile.length();
            bSizeOk = lFileSize <= lMaxSize;
        }

        if (bSizeOk) {
            String sFinalFileName = oSourceFile.getName();
            File oDestFile = new File(getApp().getFilesPath(sFinalFileName));

            Utils.copyFile(oSourceFile, oDestFile);

            String sPropEmbed = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "embed");
            boolean bEmbed = StringUtils.ParseBoolValue(sPropEmbed, false);

            String sFinalValue = bEmbed ? Base64.encodeFromFile(oDestFile.getAbsolutePath()) : sFinalFileName;
            UpdateDataObjecValue(pickFileDataObject, sPickFilePropName, sFinalValue);
        } else {
            String sMsgFail = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "file-msgfail");
            showInfoMessageDialog(-1, R.string.error, TextUtils.isEmpty(sMsgFail) ? getString(R.string.file_size_error) : sMsgFail);
        }
    }

    /**
     * Walks up from v's parent, returning the first IXoneViewContainer; v itself is not tested,
     * and null gives null.
     */
    @Nullable
    public static IXoneViewContainer findViewContainer(View v) {
        if (v == null)
            return null;

        final ViewParent vp = v.getParent();

        return findViewContainer(vp);
    }

    @Nullable
    public static Object findViewContainerObjectId(View v) {

        IXoneViewContainer xoneViewContainer = findViewContainer(v);

        if (xoneViewContainer == null)
            return null;

        return xoneViewContainer.getObjectId();
    }

    /**
     * Recursion ends at the root, whose getParent returns null.
     */
    @Nullable
    public static IXoneViewContainer findViewContainer(ViewParent vp) {
        if (vp == null)
            return null;

        if (vp instanceof IXoneViewContainer)
            return (IXoneViewContainer) vp;

        return findViewContainer(vp.getParent());
    }

    /**
     * For a selected collection list, the list's selected row object and property; otherwise the
     * activity's data object and stored property.
     */
    @NonNull
    private SelectedProperty getSelectedProperty() throws Exception {

        View selectedView = getSelectedView();
        String sSelectedProperty = getPropSelected();

        if (selectedView instanceof ICollectionListView) {

            ICollectionListView vCollectionListView = (ICollectionListView) selectedView;

            final IXoneObject selectedObject = vCollectionListView.getSelectedObject();
            sSelectedProperty = vCollectionListView.getSelectedProperty();

            return new SelectedProperty(selectedObject, sSelectedProperty);
        }

        return new SelectedProperty(getDataObject(), sSelectedProperty);
    }

    /**
     * Immutable pair of target object and field passed to the inline dialog builder.
     */
    private static class SelectedProperty {

        private final IXoneObject dataObject;
        private final String sPropertyName;

        public SelectedProperty(@NonNull IXoneObject object, @NonNull String propName){
            dataObject = object;
            sPropertyName = propName;
        }

        public IXoneObject getDataObject(){
            return dataObject;
        }

        public String getPropertyName(){
            return sPropertyName;
        }

    }

    /**
     * Plain inline list, or the searchable variant when showinline-keyboard is true; the theme
     * comes from the field, else the app theme.
     */
    @NonNull
    private AlertDialog createEditInlineDialog(@NonNull SelectedProperty selectedProperty) throws Exception {
        final IXoneObject dataObject = selectedProperty.getDataObject();
        final String sPropName = selectedProperty.getPropertyName();

        String themeName = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "theme"), xoneApp.get().getAppTheme());
        String showInlineTitleProperty = dataObject.FieldPropertyValue(sPropName, "showinline-keyboard");
        boolean bShowInlineKeyboard = StringUtils.ParseBoolValue(showInlineTitleProperty, false);

        if (bShowInlineKeyboard){
            return createCustomEditInline(themeName);
        }

        String sPropTitle = dataObject.PropertyTitle(sPropName);
        final ArrayList<HashMap<String, Object>> oList = getMapColData(dataObject, sPropName);

        AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(this, themeName);

        builder.setCancelable(true);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                removeDialog(Utils.EDITINLINE_DIALOG_ID);
            }
        });

        final SimpleAdapter adapter = new SimpleAdapter(
                this,
                oList,
                R.layout.simple_list_item_1,
                new String[] { "title" },
                new int[] { android.R.id.text1 });

        // -1 preselects nothing. A tap writes the choice, then removes the dialog so the next show
        // rebuilds it.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                try{

                    setMapValueFromAdapter(adapter, dataObject, sPropName, which);
                    dialog.dismiss();
                    removeDialog(Utils.EDITINLINE_DIALOG_ID);

                }catch(Exception e){
                    handleError(e);
                }
            }
        });

        builder.setTitle(sPropTitle);

        return builder.create();
    }

    /**
     * Runs before each show of a cached dialog, refreshing it with the current field value or
     * staged message.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        try {
            String sSelectedProperty = getPropSelected();
            View vSelectedView = getSelectedView();
            IXoneObject oDataObject = getDataObject();

            switch (id) {
                case Utils.DATE_DIALOG_ID:
                {
                    final DatePickerDialog oDateTime = (DatePickerDialog)dialog;

                    Calendar c = Calendar.getInstance();
                    // Initial date from the field value: a Date, a Calendar, or a string parsed
                    // with a format chosen from the string itself; null or other types keep today.
                    if (sSelectedProperty != null && oDataObject != null) {
                        Object oVal = oDataObject.get(sSelectedProperty);

                        if (oVal != null) {
                            if (oVal instanceof Date) {
                                c.setTime((Date)oVal);
                            } else if (oVal instanceof Calendar){
                                c = (Calendar)oVal;
                            } else if (oVal instanceof String){
                                SimpleDateFormat oFormat = new SimpleDateFormat(Utils.getCorrectFormatFromStringDate((String) oVal));
                                c.setTime(oFormat.parse((String) oVal));
                            }
                        }
                    }

                    // Seteamos la fecha/hora actual.
                    oDateTime.updateDate(
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DATE)
                    );

                    break;
                }

                case Utils.TIME_DIALOG_ID:

                    String sCurTime;
                    Calendar c = Calendar.getInstance();

                    // Time comes from the view text, as in onCreateDialog, so reopening shows the
                    // time chosen last.
                    if (vSelectedView != null) {
                        sCurTime = new StringBuilder( ((TextView)vSelectedView).getText()).toString();

                        if (sCurTime != null && sCurTime.length() > 0) {
                            int nHour = Utils.getTimePartFromString(sCurTime, 0);
                            int nMinute = Utils.getTimePartFromString(sCurTime, 1);

                            if (nHour >= 0 && nMinute >= 0) {
                                c.set(java.util.Calendar.HOUR_OF_DAY, nHour);
                                c.set(java.util.Calendar.MINUTE, nMinute);
                            }
                        }
                    }

                    int nHour = c.get(java.util.Calendar.HOUR_OF_DAY);
                    int nMinute = c.get(java.util.Calendar.MINUTE);

                    ((TimePickerDialog)dialog).updateTime(nHour, nMinute);
                    break;

                case Utils.SHOW_INFO_DIALOG:

                    // Same icon rule as getInfoMessageDialog, since the cached dialog keeps its
                    // first icon otherwise.
                    if (getCodeMessage() == 0)
                        ((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_info);
                    else
                        ((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_alert);

                    if (!StringUtils.IsEmptyString(getTitleMessage()))
                        dialog.setTitle(getTitleMessage());

                    ((AlertDialog)dialog).setMessage(getTextMessage());

                    break;

                case Utils.SHOW_MESSAGEBOX_DIALOG:

                    ((MessageBoxDialog)dialog).refresh(_msgOptions, false, _msgSound, _msgVibrate, _msgRepeat, getTitleMessage(), getTextMessage());
                    break;

                // This id is prepared as the scripted horizontal progress dialog and marks a wait
                // dialog active; the cast requires a ScriptProgressDialog.
                case 2023:

                    bIsWaitDialog = true;

                    vProgressDialog = (ScriptProgressDialog)dialog;
                    vProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    vProgressDialog.setProgress(nCurrentProgress);
                    vProgressDialog.setMessage("");
                    vProgressDialog.setTitle(null);
                    vProgressDialog.setCancelable(false);

                    break;
            }
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ProgressDialog> T getProgressDialog() {
        return (T)vProgressDialog;
    }

    @Override
    public void setProgressDialog(ProgressDialog dialog) {
        vProgressDialog = dialog;
    }

    /**
     * Creates the scripted progress dialog on first use, then shows it reset to 0 of 0.
     */
    public synchronized void showProgressDialog() {
        if (vProgressDialog == null)
            vProgressDialog = ScriptProgressDialog.getNew(this);

        vProgressDialog.setMax(0);
        vProgressDialog.setProgress(0);
        vProgressDialog.show();
    }

    /**
     * -1 means 100. The dialog is shown first and the maximum applied after, because
     * showProgressDialog resets it to 0.
     */
    public void setMaxWaitDialog(int nMax) {
        if (nMax == -1)
            nMax = 100;

        nCurrentMax = nMax;

        showProgressDialog();

        if (vProgressDialog != null)
            vProgressDialog.setMax(nCurrentMax);
    }

    /**
     * Stores the progress even without a dialog. When progress equals the maximum the dialog is
     * dismissed and dropped. Example: maximum 50 and updates 10, 30, 50 close it on the third.
     */
    public void updateWaitDialog(String sTitle, String sText, int nProgress) {
        nCurrentProgress = nProgress;

        if (vProgressDialog != null) {
            vProgressDialog.setTitle(sTitle);
            vProgressDialog.setMessage(sText);
            vProgressDialog.setProgress(nCurrentProgress);

            // No maximum yet: fall back to 100 and remember it.
            if (nCurrentMax == -1) {
                vProgressDialog.setMax(100);
                nCurrentMax = 100;
            }
            else
                vProgressDialog.setMax(nCurrentMax);

            if (nCurrentProgress == nCurrentMax) {
                bIsWaitDialog = false;
                vProgressDialog.dismiss();
                vProgressDialog = null;
            }
        }
    }

    @Nullable
    public XoneDialogFragment getMessageBox() {
        return vCustomMessageBox;
    }

    /**
     * Reads animation-in, animation-out and their delays, 600 ms when unset, from the field and
     * animates toward the requested visibility; returns at once when the view is already there.
     */
    @Override
    public void AnimateProp(Context vContext, View vAnimatedView, IXoneObject oDataObject, String propName, boolean bHide, int nCurrentVisibility) {
        // bHide asks for the view to be hidden; if the view already has the target
        // visibility, nothing is animated.
        int nVisibility = bHide ? View.GONE : View.VISIBLE;

        if (nVisibility == nCurrentVisibility)
            return;

        final String sAnimationIn = SafeFieldPropertyValue(oDataObject, propName,"animation-in", null);
        final String sAnimationOut = SafeFieldPropertyValue(oDataObject, propName,"animation-out", null );

        final int nAnimationInDelay = NumberUtils.SafeToInt(SafeFieldPropertyValue(oDataObject, propName, "animation-in-delay"), 600);
        final int nAnimationOutDelay = NumberUtils.SafeToInt(SafeFieldPropertyValue(oDataObject, propName, "animation-out-delay"), 600);

        AnimateView(vContext, vAnimatedView, sAnimationIn, sAnimationOut, bHide, nCurrentVisibility, nAnimationInDelay, nAnimationOutDelay );
    }

    /**
     * Frame version reading the frame's attributes; with no animation attribute the visibility is
     * set immediately.
     */
    @Override
    public void AnimateFrame(Context vContext, View vAnimatedView, IXoneObject oDataObject, String frame, boolean bHide, int nCurrentVisibility) {
        int finalVisibility = bHide ? View.GONE : View.VISIBLE;

        if (finalVisibility == nCurrentVisibility)
            return;

        final String sAnimationIn = SafeFramePropertyValue(oDataObject, frame, "animation-in");
        final String sAnimationOut = SafeFramePropertyValue(oDataObject, frame,"animation-out");

        if (!hasAnimation(sAnimationIn) && !hasAnimation(sAnimationOut)){
            vAnimatedView.setVisibility(finalVisibility);
            return;
        }

        final int nAnimationInDelay = NumberUtils.SafeToInt(SafeFramePropertyValue(oDataObject, frame, "animation-in-delay"), 600);
        final int nAnimationOutDelay = NumberUtils.SafeToInt(SafeFramePropertyValue(oDataObject, frame, "animation-out-delay"), 600);

        AnimateView(vContext, vAnimatedView, sAnimationIn, sAnimationOut, bHide, nCurrentVisibility, nAnimationInDelay, nAnimationOutDelay );
    }

    private boolean hasAnimation(String sAnimation) {
        return !TextUtils.isEmpty(sAnimation);
    }

    /**
     * Becoming visible from a non-visible state plays animation-in after making the view visible;
     * hiding from a non-gone state plays animation-out and sets GONE only when it ends.
     */
    @Override
    public void AnimateView(Context vContext, final View vAnimatedView, String sAnimationIn, String sAnimationOut, boolean bHide, int nCurrentVisibility, int nAnimationInDelay, int nAnimationOutDelay) {
        int nVisibility = bHide ? View.GONE : View.VISIBLE;

        if (nVisibility == nCurrentVisibility)
            return;

        if (hasAnimation(sAnimationIn) && nCurrentVisibility != View.VISIBLE) {
            // Visible before starting, otherwise the in-animation would not be drawn.
            vAnimatedView.setVisibility(View.VISIBLE);
            String sAni = StringUtils.getString(sAnimationIn, "##LEFT_IN##");
            Animation a = TransitionManager.createAnimation(vContext, sAni, nAnimationInDelay);
            vAnimatedView.startAnimation(a);
        }
        else if (hasAnimation(sAnimationOut) && nCurrentVisibility != View.GONE) {
            Animation a = TransitionManager.createAnimation(vContext, StringUtils.getString(sAnimationOut, "##LEFT_OUT##"), nAnimationOutDelay);
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    vAnimatedView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationStart(Animation animation) { }
            });

            vAnimatedView.startAnimation(a);
        }
        else vAnimatedView.setVisibility(nCurrentVisibility);
    }

    /**
     * Finds the group holding a frame: through a prop placed in that frame, else through an
     * enclosing frame, recursing outward. Not found, or any error, gives an empty string.
     */
    public String getGroupFromFrame(IXoneObject vDataObject, String frame) {
        try {
            IXmlNode node = vDataObject.getOwnerCollection().GetNode("prop", "frame", frame);

            if (node != null)
                return vDataObject.FieldPropertyValue(node.getAttrValue("name"), "group");

            node = vDataObject.getOwnerCollection().GetNode("frame", "frame", frame);

            if (node == null)
                return "";

            return getGroupFromFrame(vDataObject, node.getAttrValue("name"));
        }
        catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Brings the tab holding a frame or field to the front. Built tab pages are searched first by
     * tag, with frames tagged ##FRAME##name; if none holds it, the group is taken from metadata
     * and its tab header selected when it exists.
     */
    public void EnsureVisible(IXoneObject dataObject, String frame, String sType) throws Exception {

        ViewGroup tabContainer = findView(R.id.tabcontent);

        String sObj = "frame".equals(sType) ? "##FRAME##" + frame : frame;

        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            final View vChild = tabContainer.getChildAt(i);
            final View vObj = vChild.findViewWithTag(sObj);

            if (vObj != null) {
                // Tab pages are tagged ##GROUP##id; removing the prefix gives the header's tag.
                String sGroup = ((String) vChild.getTag()).replace("##GROUP##", "");
                EditTabHeaderItem tabHeaderItem = findView(R.id.tabs_container_horizontal_scroll).findViewWithTag(sGroup);

                setTabSelected(tabHeaderItem);

                showTabContent(false, null, -1, null, -1, sObj);

                return;
            }
        }

        String sGroup = "frame".equals(sType) ? getGroupFromFrame(dataObject, frame) : dataObject.FieldPropertyValue(sObj, "group");

        if (TextUtils.isEmpty(sGroup))
            return;

        EditTabHeaderItem tabHeaderItem = findView(R.id.tabs_container_horizontal_scroll).findViewWithTag(sGroup);

        if (tabHeaderItem != null) {
            setTabSelected(tabHeaderItem);
            showTabContent(false, null, -1, null, -1, sObj);
        }
    }

    @Override
    public Integer getActivityID() {
        return nActivityId;
    }

    public void setXoneViewLayout(XoneViewLayoutV2 xoneViewLayoutV2){
        _XoneViewLayout = xoneViewLayoutV2;
    }

    public XoneViewLayoutV2 getXoneViewLayout(){
        return _XoneViewLayout;
    }

    /**
     * Drops only bitmap backgrounds; other drawables stay. Edit contents are also asked to clean
     * themselves.
     */
    private static void removeBitmapBackground(View child) throws Exception {
        Drawable bg = child.getBackground();

        if (bg != null && bg instanceof BitmapDrawable) {
            child.setBackgroundDrawable(null);
        }

        if (child instanceof IEditBaseContent) {
            ((IEditBaseContent) child).cleanAll(false, true);
        }
    }

    /**
     * Depth-first cleanup: children first, then every view removed except from AdapterViews, which
     * do not support removeAllViews, then the group's own bitmap background.
     */
    public static void removeChilds(@Nullable ViewGroup vGroup) throws Exception {

        if (vGroup == null)
            return;

        for (int i = 0; i < vGroup.getChildCount(); i++) {
            if (vGroup.getChildAt(i) instanceof ViewGroup) {
                removeChilds((ViewGroup)vGroup.getChildAt(i));

            } else {
                removeBitmapBackground(vGroup.getChildAt(i));
            }
        }

        if (!(vGroup instanceof AdapterView)) {
            vGroup.removeAllViews();
        }

        //Elimino el background si existe.
        removeBitmapBackground(vGroup);
    }

    //region GPS methods
    public void startGpsConfigActivity() {

        // Opens the setup-wizard security settings when that system setting key can be read, else
        // the standard security settings screen.
        Intent vIntent = null;

        try {
            Settings.System.getInt(getContentResolver(), "android.settings.SECURITY_SETTINGS_SETUPWIZARD");

            vIntent = new Intent("android.settings.SECURITY_SETTINGS_SETUPWIZARD");
        }
        catch (Settings.SettingNotFoundException ignored) {}


        if (vIntent == null)
            vIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);

        startActivity(vIntent);
    }
    //endregion

    public void doExecuteNodeFromMessage(Message msg) {
        // Runs the node named by nodename in the message bundle on this screen's data object.
        // Parameters come from the keys listed in params, in that order, or else from every other
        // key in bundle order.
        Bundle data = msg.getData();

        if (data == null) return;
        if (!data.containsKey("nodename")) return;

        String nodeName = data.getString("nodename");
        ArrayList<Object> parameters = new ArrayList<>();

        // A bundle holding only nodename gives no parameters.
        if (data.keySet().size() > 1) {
            if (data.containsKey("params")) {
                String[] pNames = data.getStringArray("params");

                if (pNames != null) {
                    for (String pName : pNames) if (!pName.equals("nodename")) parameters.add(data.get(pName));
                }
            } else {
                for (String pName : data.keySet()) if (!pName.equals("nodename")) parameters.add(data.get(pName));
            }
        }

        if (TextUtils.isEmpty(nodeName)) {
            Utils.DebugLog("XoneAndroidFramework", "doExecuteNodeFromMessage(): No node to execute");
            return;
        }

        IXoneObject o = getDataObject();

        if (o == null) {
            throw new NullPointerException("Error in doExecuteNodeFromMessage(), data object is null");
        }

        EditViewExecuteNode.getThread(this, o, handler, nodeName, 0, false, parameters.toArray(new Object[0]), null).start();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Captures into a field of this screen's data object.
     */
    public void captureImage(String propName, String viewName) {
        captureImage(getDataObject(), propName, viewName);
    }

    /**
     * Saves a JPEG of the view tagged viewName, of its frame tag, or of the whole content when the
     * name is empty, as capture_ plus the current milliseconds in the files path; the field then
     * gets the file name, or Base64 when embed is true. A missing view throws; later errors are
     * shown.
     */
    public void captureImage(@Nullable IXoneObject o, @NonNull String propName, @Nullable String viewName) {
        if (o == null) throw new NullPointerException("Cannot obtain data object");

        View root = findView(android.R.id.content);
        View target;

        if (TextUtils.isEmpty(viewName)) {
            target = root;
        } else {
            target = root.findViewWithTag(viewName);
        }

        if (target == null) target = root.findViewWithTag("##FRAME##" + viewName);
        if (target == null) {
            if (TextUtils.isEmpty(viewName)) throw new NullPointerException("Cannot obtain root view");
            throw new NullPointerException("Cannot obtain view " + viewName);
        }

        Bitmap b = null;

        // The drawing cache is enabled only for the capture and switched back off in finally when
        // it was off before.
        boolean drawingEnabled = target.isDrawingCacheEnabled();

        try {
            if (!drawingEnabled) target.setDrawingCacheEnabled(true);

            target.buildDrawingCache();

            String fileName = "capture_" + String.format("%d.jpg", System.currentTimeMillis());
            String filePath;
            File fOut = new File(xoneApp.get().getFilesPath(fileName));
            File sDir = fOut.getParentFile();

            if (sDir != null && !sDir.exists()) {
                if (!sDir.mkdirs()) throw new IOException("captureImage(): Cannot create parent directory " + sDir.getAbsolutePath());
            }

            FileOutputStream fos = null;

            try {
                b = target.getDrawingCache();
                fos = new FileOutputStream(fOut);
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                // The cached bitmap is recycled right after compressing, and the stream closed.
                Utils.recycleBitmapSafely(b);
                Utils.closeSafely(fos);
            }

            if (StringUtils.ParseBoolValue(o.FieldPropertyValue(propName, "embed"), false)) {
                filePath = Base64.encodeFromFile(fOut.getAbsolutePath());
            } else {
                filePath = fOut.getName();
            }

            o.SetPropertyValue(propName, filePath);
        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getAppData());
        } finally {
            if (!drawingEnabled) target.setDrawingCacheEnabled(false);
        }
    }

    /**
     * First property in collection order whose barcode attribute is true; null when none or on
     * error.
     */
    @Nullable
    public static String getPropertyWithBarcode(IXoneObject o) {
        try {
            int numProperties = o.getOwnerCollection().getPropertyCount();

            for (int i = 0; i < numProperties; i++) {
                if (StringUtils.ParseBoolValue(o.FieldPropertyValue(o.getOwnerCollection().PropertyName(i), "barcode"), false)) {
                    return o.getOwnerCollection().PropertyName(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes a scanned value into the barcode property through an async task on the serial
     * executor, then refreshes that property. An empty value or a missing barcode property only
     * logs.
     */
    public void updateBarcodePropertySerialTask(String sValue) {
        Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask() invoked");

        if (TextUtils.isEmpty(sValue)) {
            Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), empty value passed to barcode property");
            return;
        }

        final IXoneObject o = getDataObject();

        try {
            final String sBarcodeProperty = getPropertyWithBarcode(o);

            if (TextUtils.isEmpty(sBarcodeProperty)) {
                Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), could not find barcode property. " +
                        "Is attribute barcode=\"true\" present on the collection?");
                return;
            }

            // With skip-if-running true, a scan arriving while the previous task is unfinished is
            // dropped.
            if (barcodeTask != null && StringUtils.ParseBoolValue(SafeFieldPropertyValue(o, sBarcodeProperty, "skip-if-running"), false)) {
                if (!barcodeTask.isFinished()) {
                    Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), barcode property is currently being updated. Skipping.");
                    return;
                }
            }

            barcodeTask = new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
                @Override
                public void update() {
                    new UpdateDataObjectValueRunnable(XoneBaseActivity.this, o, sBarcodeProperty, new String[] {sValue}, false).run();
                }

                @Override
                public void onSuccessfulUpdate() {
                    XoneBaseActivity.this.refresh(sBarcodeProperty);
                }

                @Override
                public void onError(Exception e) {
                    XoneBaseActivity.this.handleError(e);
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                barcodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                barcodeTask.execute();
            }

            Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), updating barcode property");
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Script signatures; keys are lower-cased so lookups ignore case, and every name added here
     * has a matching branch in Invoke.
     */
    @NonNull
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> h = new Hashtable<>();

        XoneVBSTypeInfoHolder i = new XoneVBSTypeInfoHolder("Refresh", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("PropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("RefreshAll", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("PropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("bind", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("PropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        i.AddParam("EventName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        i.AddParam("FunctionName", RuntimeParameterType.RTTI_PARAM_VARIANT, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("setFocus", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("PropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("pickFile", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("PropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        i.AddParam("Extension", RuntimeParameterType.RTTI_PARAM_STRING, false);
        i.AddParam("PictureOnly", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("InjectJavascript", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("WebPropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        i.AddParam("Script", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("RefreshContentRow", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("ContentPropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("RefreshContentSelectedRow", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("ContentPropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("DrawMapRoute", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("sMapPropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        i.AddParam("nDestinationLatitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        i.AddParam("nDestinationLongitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        i.AddParam("sSourceLatitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        i.AddParam("sSourceLongitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        i.AddParam("sMode", RuntimeParameterType.RTTI_PARAM_STRING, true);
        i.AddParam("sStrokeColor", RuntimeParameterType.RTTI_PARAM_STRING, true);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("ShowGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("GroupId", RuntimeParameterType.RTTI_PARAM_STRING, false);
        i.AddParam("InAnimation", RuntimeParameterType.RTTI_PARAM_STRING, false);
        i.AddParam("InAnimationDuration", RuntimeParameterType.RTTI_PARAM_INT, false);
        i.AddParam("OutAnimation", RuntimeParameterType.RTTI_PARAM_STRING, false);
        i.AddParam("OutAnimationDuration", RuntimeParameterType.RTTI_PARAM_INT, false);
        // Default-locale lower-casing here; none of these names contains an uppercase I, so the
        // keys equal their Locale.US forms.
        h.put(i.getName().toLowerCase(), i);

        i = new XoneVBSTypeInfoHolder("HideGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("GroupId", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(), i);

        i = new XoneVBSTypeInfoHolder("ToggleGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("GroupId", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(), i);

        i = new XoneVBSTypeInfoHolder("LockGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("GroupId", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(), i);

        i = new XoneVBSTypeInfoHolder("UnlockGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("GroupId", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(), i);

        i = new XoneVBSTypeInfoHolder("RefreshValue", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("propertiesandframes", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("SetSelection", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("position", RuntimeParameterType.RTTI_PARAM_INT, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("SetBottomSheetState", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("state", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("Relayout", RuntimeTypeInfoType.RTTI_FUNCTION);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("GetControl", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("propertyName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("Exit", RuntimeTypeInfoType.RTTI_FUNCTION);
        h.put(i.getName().toLowerCase(Locale.US), i);

        return h;
    }

    /**
     * Script scope of the data object's application; null before a data object is set.
     */
    @Override
    public IRuntimeScope getScope() {
        IXoneObject o = getDataObject();

        if (o == null) return null;

        return ((XoneApplication)o.getOwnerApp()).getScope();
    }

    /**
     * Case-insensitive dispatch of script calls to the methods below.
     */
    @Override
    public Object Invoke(String name, int flags, Object[] arguments) throws Exception {
        String sName = name.toLowerCase(Locale.US);

        if (sName.equals("refresh")) {
            return refresh(arguments);
        }
        if (sName.equals("refreshall")) {
            return refreshAll(arguments);
        }
        if (sName.equals("bind")) {
            return WrapBindFunction(arguments);
        }
        if (sName.equals("setfocus")) {
            return setFocus(arguments);
        }
        if (sName.equals("pickfile")) {
            return pickFile(arguments);
        }
        if (sName.equals("injectjavascript")) {
            return injectJavascript(arguments);
        }
        if (sName.equals("refreshcontentrow")) {
            return refreshContentRow(arguments);
        }
        if (sName.equals("refreshcontentselectedrow")) {
            return refreshContentSelectedRow(arguments);
        }
        if (sName.equals("drawmaproute")) {
            return drawMapRoute(arguments);
        }
        if (sName.equals("showgroup")) {
            return showGroup(arguments);
        }
        if (sName.equals("hidegroup")) {
            return hideGroup(arguments);
        }
        if (sName.equals("togglegroup")) {
            return toggleGroup(arguments);
        }
        if (sName.equals("lockgroup")) {
            return lockGroup(arguments);
        }
        if (sName.equals("unlockgroup")) {
            return unlockGroup(arguments);
        }
        if (sName.equals("refreshvalue")) {
            return refreshValue(arguments);
        }
        if (sName.equals("setselection")) {
            return setSelection(arguments);
        }
        if (sName.equals("setbottomsheetstate")) {
            return setBottomSheetState(arguments);
        }
        if (sName.equals("relayout")) {
            return relayout();
        }
        if (sName.equals("getcontrol")) {
            return getControl(arguments);
        }
        if (sName.equals("exit")) {
            return exit();
        }

        // Unknown names throw XoneScriptException carrying the current script line when the app
        // reports one, else 0.
        int lineNumber = 0;

        IXoneApp appData = xoneApp.getAppData();

        if (appData instanceof XoneApplication) lineNumber = ((XoneApplication)appData).getCurrentCodeLine();

        throw new XoneScriptException("Function/Method/Property '" + name + "' not implemented.", -1, lineNumber);
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        String sName = name.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sName)) return lstTypeInfoList.get(sName);

        return null;
    }

    /**
     * One manager per lower-cased name, created on first request with that call's parameters;
     * later parameters are ignored. Requires a data object.
     */
    @Override
    public Object GetPropertyManager(String sObjectName, Object[] parameters) {
        if (lstPropManagers.containsKey(sObjectName.toLowerCase(Locale.US))) return lstPropManagers.get(sObjectName.toLowerCase(Locale.US));

        XoneVBSPropertyManager p = new XoneVBSPropertyManager(sObjectName, this,
                                                                (XoneApplication) getDataObject().getOwnerApp(),
                                                                GetTypeInfo(sObjectName));

        p.setParameters(parameters);

        lstPropManagers.put(sObjectName.toLowerCase(Locale.US), p);

        return p;
    }

    /**
     * No arguments: full refresh. One argument is split on commas; several are names each; quotes
     * are stripped. Example: refresh("a,b") refreshes a and b. Skipped in FullAuto mode, where the
     * view-model observer set up by setDataObject refreshes changed fields.
     */
    @ScriptAllowed
    public int refresh(Object... arguments) {
        if (xoneApp.get().getRefreshMode() == RefreshMode.FullAuto) return 0;

        if (arguments == null || arguments.length == 0) { //Full Refresh
            Refresh(null);
            return 0;
        }

        //Refresh by property name
        LinkedHashSet<String> hNames = new LinkedHashSet<>();
        int nTotArgs = arguments.length;

        if (nTotArgs == 1) { //Comma separated names in first parameter
            String sNames = StringUtils.SafeToString(arguments[0]);
            String[] aNames = sNames.split(",");

            for (String aName : aNames) {
                hNames.add(XoneGlobalUI.cleanScriptStringValue(aName));
            }
        } else {
            for (Object argument : arguments) {
                hNames.add(XoneGlobalUI.cleanScriptStringValue(StringUtils.SafeToString(argument)));
            }
        }

        Refresh(hNames);
        return 0;
    }

    /**
     * Same parsing as refresh, but also runs in FullAuto mode and enables child refresh before a
     * named refresh.
     */
    @ScriptAllowed
    public int refreshAll(Object... arguments) {
        if (arguments == null || arguments.length == 0) { //Full Refresh
            Refresh(null);
            return 0;
        }

        //Refresh by property name
        LinkedHashSet<String> hNames = new LinkedHashSet<>();
        int nTotArgs = arguments.length;

        if (nTotArgs == 1) { //Comma separated names in first parameter
            String sNames = StringUtils.SafeToString(arguments[0]);
            String[] aNames = sNames.split(",");

            for (String aName : aNames) {
                hNames.add(XoneGlobalUI.cleanScriptStringValue(aName));
            }
        } else {
            for (Object argument : arguments) {
                hNames.add(XoneGlobalUI.cleanScriptStringValue(StringUtils.SafeToString(argument)));
            }
        }

        // Child refresh is enabled only for named refreshes; a full refresh returns earlier.
        setRefreshChildren(true);
        Refresh(hNames);

        return 0;
    }

    /**
     * Throws XoneGenericException with the function name substituted into the message.
     */
    private void CheckIncorrectParamCount(String func, Object[] params, int nParamCount) {
        if (params.length != nParamCount) {
            String sMsg = "Runtime Error. Incorrect number of parameters for '{0}'";
            sMsg = sMsg.replace("{0}", func);
            throw new XoneGenericException(-92119, sMsg);
        }
    }

    private void CheckNullParameters(String func, Object[] params) {
        if (params == null) {
            String sMsg = "Runtime Error. Expected parameters for '{0}'";
            sMsg = sMsg.replace("{0}", func);
            throw new XoneGenericException(-92113, sMsg);
        }
    }

    /**
     * Script bind(functionName, eventName, propertyName): the event name is lower-cased and all
     * three are handed to the data object as a non-assignment bind.
     */
    private boolean WrapBindFunction(Object[] varargs) {
        CheckNullParameters("bind", varargs);
        CheckIncorrectParamCount("bind", varargs, 3);

        String eventName = StringUtils.SafeToString(varargs[1], null).toLowerCase();
        String functionName = StringUtils.SafeToString(varargs[0], null);
        String sPropertyName = StringUtils.SafeToString(varargs[2], null);

        bindVbscript(false, functionName, eventName, sPropertyName);
        return true;
    }

    /**
     * Forwards as a non-assignment bind.
     */
    @ScriptAllowed
    public void bind(Object... varargs) {
        bind(false, varargs);
    }

    /**
     * Bindings live on the data object, so binding before setDataObject throws.
     */
    @Override
    public final void bindVbscript(boolean isAssignation, String functionName, String eventName, String sPropertyName) {
        IBindable bindable = getDataObject();

        if (bindable == null)
            throw new NullPointerException("Error in bindVbscript(), data object is null");

        bindable.bindVbscript(isAssignation, functionName, eventName, sPropertyName);
    }

    @Override
    public final void bind(boolean isAssignation, Object... varargs) {
        IBindable bindable = getDataObject();

        if (bindable == null)
            throw new NullPointerException("Error in bind(), data object is null");

        bindable.bind(isAssignation, varargs);
    }

    @Override
    public final EventHolderList getEventCallback(String sPropertyName, String sNewEvent) {
        IBindable bindable = getDataObject();

        if (bindable == null)
            throw new NullPointerException("Error in getEventCallback(), data object is null");

        return bindable.getEventCallback(sPropertyName, sNewEvent);
    }

    @Override
    public final EventHolderList getEventCallback(String sPropertyName) {
        IBindable bindable = getDataObject();

        if (bindable == null)
            throw new NullPointerException("Error in getEventCallback(), data object is null");

        return bindable.getEventCallback(sPropertyName);
    }

    /**
     * The single argument must be a String; the subclass's setControlFocus moves the focus.
     */
    @ScriptAllowed
    public boolean setFocus(Object... params) {
        CheckIncorrectParamCount("setFocus", params, 1);
        CheckNullParameters("setFocus", params);

        return setControlFocus((String) params[0]);
    }

    /**
     * Runs script in the web view tagged with the property name by loading a javascript: URL; both
     * arguments must be non-empty.
     */
    @ScriptAllowed
    public int injectJavascript(Object... params) {
        Utils.CheckNullParameters("InjectJavascript", params);
        Utils.CheckIncorrectParamCount("InjectJavascript", params, 2);

        String sWebViewPropName = StringUtils.SafeToString(params[0]);
        final String sScriptText = StringUtils.SafeToString(params[1]);

        if (TextUtils.isEmpty(sWebViewPropName))
            throw new IllegalArgumentException("InjectJavascript" + "(): Error, sWebViewPropName == null");
        if (TextUtils.isEmpty(sScriptText))
            throw new IllegalArgumentException("InjectJavascript" + "(): Error, sScriptText == null");

        ViewGroup content = findView(android.R.id.content);
        XOneWebView xwebview = content.findViewWithTag(sWebViewPropName);

        if (xwebview == null)
            throw new NullPointerException("InjectJavascript" + "(): Error, cannot find webview in view hierarchy");

        final ExtendedWebView webView = xwebview.getInnerWebView();
        if (webView == null)
            throw new NullPointerException("InjectJavascript" + "(): Error, cannot find inner webview in view hierarchy");

        // loadUrl is always posted to the UI thread, so this returns before the script runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + sScriptText);
            }
        });

        return 0;
    }

    /**
     * Refreshes the selected row of the collection list found by tag; views of other types are
     * ignored.
     */
    @ScriptAllowed
    public int refreshContentSelectedRow(Object... params) throws Exception {
        Utils.CheckNullParameters("RefreshContentSelectedRow", params);
        Utils.CheckIncorrectParamCount("RefreshContentSelectedRow", params, 1);

        String sPropertyName = StringUtils.SafeToString(params[0]);
        ViewGroup content = findView(android.R.id.content);
        View oView = content.findViewWithTag(sPropertyName);
        oView = Utils.getViewFirstTag(oView, sPropertyName);

        if (oView == null)
            throw new NullPointerException("RefreshContentSelectedRow" + "(): content == null");

        if (oView instanceof ICollectionListView) {
            final ICollectionListView listView = (ICollectionListView) oView;

            if (Utils.isUiThread())
                listView.refreshCurrentItem();
            else
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listView.refreshCurrentItem();
                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                });
        }

        return 0;
    }

    /**
     * Refreshes one row by index; an empty name returns -1.
     */
    @ScriptAllowed
    public int refreshContentRow(Object... params) throws Exception {
        Utils.CheckNullParameters("RefreshContentRow", params);
        Utils.CheckIncorrectParamCount("RefreshContentRow", params, 2);

        String sContentName = StringUtils.SafeToString(params[0]);

        if (TextUtils.isEmpty(sContentName))
            return -1;

        String tab = sContentName;
        // A name such as "orders->detail" uses only the part before ->, "orders".
        if (sContentName.indexOf("->") > 0)
            tab = sContentName.split("->")[0];

        final int row = NumberUtils.SafeToInt(params[1]);

        ViewGroup content = findView(android.R.id.content);
        View oView = content.findViewWithTag(tab);

        if (oView == null)
            throw new NullPointerException("RefreshContentRow" + "(): Content not found on view hierarchy");

        if (oView instanceof ICollectionListView) {
            final ICollectionListView listView = (ICollectionListView) oView;

            if (Utils.isUiThread())
                listView.refreshItem(row);
            else
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listView.refreshItem(row);
                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                });
        }

        return 0;
    }

    /**
     * Finds the map control by name and hands every remaining argument to drawRoute.
     */
    @ScriptAllowed
    public int drawMapRoute(Object... params) throws IOException, JSONException {
        Utils.CheckNullParameters("DrawMapRoute", params);

        String sPropName = StringUtils.SafeToString(params[0]);

        if (TextUtils.isEmpty(sPropName))
            throw new IllegalArgumentException("DrawMapRoute" + "(): Empty map control name");

        IMapScriptObject mapView = (IMapScriptObject) getControl(sPropName);

        if (mapView == null)
            throw new NullPointerException("DrawMapRoute(): Cannot find map control " + sPropName);

        mapView.drawRoute(Arrays.copyOfRange(params, 1, params.length));
        return 0;
    }

    /**
     * Records the target object, then opens the system picker for a script-object argument, or the
     * built-in file browser for positional arguments; the result arrives in onActivityResult.
     */
    @Override
    @ScriptAllowed
    public int pickFile(Object... params) throws IOException {
        Utils.CheckNullParameters("PickFile", params);
        Utils.CheckIncorrectParamRange("PickFile", params, 1, 5);

        pickFileDataObject = getDataObject();

        if (params[0] instanceof NativeObject) {
            doPickFileWithJavascriptObject("PickFile", (NativeObject) params[0]);
        } else {
            doPickFileWithMultipleParams(params);
        }

        return 0;
    }

    /**
     * Builds an ACTION_GET_CONTENT chooser for the targetProperty. mimeTypes wins over fileTypes,
     * and "all" in either disables filtering. On API 26 and later each extension is turned into a
     * MIME type by probing a dummy name, e.g. "pdf, png" probes test.pdf and test.png.
     */
    @TargetApi(19)
    private void doPickFileWithJavascriptObject(String sCallName, NativeObject properties) throws IOException {
        sPickFilePropName = RhinoUtils.SafeGetString(properties, "targetProperty");

        String fileTypes = RhinoUtils.SafeGetString(properties, "fileTypes", "");
        String mimeTypes = RhinoUtils.SafeGetString(properties, "mimeTypes", "");

        if (TextUtils.isEmpty(sPickFilePropName))
            throw new IllegalArgumentException(sCallName + "(): Empty targetProperty parameter");

        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.addCategory(Intent.CATEGORY_OPENABLE);
        target.setType("*/*");

        // No filters given: any file type.
        if (TextUtils.isEmpty(fileTypes) && TextUtils.isEmpty(mimeTypes)) {
            launchAndroidPickFile(target);
        } else {
            if (fileTypes.contains("all") || mimeTypes.contains("all")) {
                launchAndroidPickFile(target);
            } else {
                if (!TextUtils.isEmpty(mimeTypes)) {
                    addExtraMimeTypes(target, mimeTypes);
                    launchAndroidPickFile(target);
                    return;
                }

                // Extension filtering needs KitKat; below it any file type is offered.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || TextUtils.isEmpty(fileTypes)) {
                    launchAndroidPickFile(target);
                    return;
                }

                String[] fileTypesParts = fileTypes.split(",");

                if (fileTypesParts.length <= 0) {
                    launchAndroidPickFile(target);
                    return;
                }

                // Below API 26 the extensions are parsed but the chooser opens unfiltered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ArrayList<String> mimeTypesArray = new ArrayList<>();

                    for (String mimeType : fileTypesParts) {
                        if (!TextUtils.isEmpty(mimeType)) {
                            mimeType = mimeType.trim();
                            File file = new File("test." + mimeType);
                            Path path = Paths.get(file.getPath());

                            String mimeTypeStr = Files.probeContentType(path);
                            mimeTypesArray.add(mimeTypeStr);
                        }
                    }

                    target.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypesArray.toArray(new String[0]));
                }

                launchAndroidPickFile(target);
            }
        }
    }

    private void launchAndroidPickFile(Intent target) {
        Intent chooserIntent = Intent.createChooser(target, getString(R.string.choose_a_file));
        startActivityForResult(chooserIntent, Utils.ACTIVITY_PICK_FILE_MANUALLY);
    }

    private void addExtraMimeTypes(@NonNull Intent target, @NonNull String mimeTypes) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            return;

        ArrayList<String> mimeTypesArray = new ArrayList<>();
        String[] mimeTypesParts = mimeTypes.split(",");

        for (String mimeType : mimeTypesParts) {
            if (!TextUtils.isEmpty(mimeType))
                mimeTypesArray.add(mimeType.trim());
        }

        String[] mimeTypesArrayStr = mimeTypesArray.toArray(new String[0]);
        target.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypesArrayStr);
    }

    /**
     * Positional form: property, extensions, picture-only flag, start path resolved against the
     * app path, and flags. The browser activity variant follows the current orientation.
     */
    private void doPickFileWithMultipleParams(Object[] params) {
        sPickFilePropName = StringUtils.SafeToString(params[0]);

        String sExtensions = null;
        if (params.length > 1)
            sExtensions = StringUtils.SafeToString(params[1]);

        boolean isPictureOnly = false;
        if (params.length > 2)
            isPictureOnly = StringUtils.ParseBoolValue(StringUtils.SafeToString(params[2]), false);

        String path = "";
        if (params.length > 3) {
            path = StringUtils.SafeToString(params[3], "");
            if (!TextUtils.isEmpty(path)) {
                IXoneApp appData = xoneApp.getAppData();
                // Without app data the browser is not opened.
                if (appData == null)
                    return;
                path = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(), path, false);
            }
        }

        int flags = 0;
        if (params.length > 4)
            flags = NumberUtils.SafeToInt(params[4], 0);

        int screenOrientation = getOrientation();
        Intent filebrowser = new Intent();

        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT)
            filebrowser.setClass(xoneApp.getContext(), XoneFileBrowserPortrait.class);
        else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
            filebrowser.setClass(xoneApp.getContext(), XoneFileBrowserLandscape.class);
        else
            filebrowser.setClass(xoneApp.getContext(), XoneFileBrowser.class);

        filebrowser.setAction(Intent.ACTION_MAIN);
        filebrowser.putExtra("extensions", sExtensions);
        filebrowser.putExtra("pictureonly", isPictureOnly);
        filebrowser.putExtra("path", path);
        filebrowser.putExtra("flags", flags);

        startActivityForResult(filebrowser, Utils.ACTIVITY_PICK_FILE_MANUALLY);
    }

    /**
     * ShowGroup(tab[, tabId[, index[, back[, scroll]]]]). Script numbers arrive as Double and are
     * converted to int before becoming a string, so 2 becomes "2", not "2.0".
     */
    @Override
    @ScriptAllowed
    public int showGroup(Object... params) throws Exception {
        Utils.CheckNullParameters("ShowGroup", params);
        Utils.CheckIncorrectParamRange("ShowGroup", params, 1, 5);

        int caller = 0, flags = 0;
        Object oTabName = params[0];

        // Double to int conversion, repeated in the other group methods below.
        if (oTabName instanceof Double)
            oTabName = NumberUtils.SafeToInt(oTabName);

        String sTabName = StringUtils.SafeToString(oTabName);
        String sTabId = null;
        String sGroupName = null;

        // Each optional argument is read only when enough arguments were passed.
        if (params.length > 1) {
            sTabId = StringUtils.SafeToString(params[1]);
            if (params.length > 2)
                caller = NumberUtils.SafeToInt(params[2]);
            if (params.length > 3)
                sGroupName = StringUtils.SafeToString(params[3]);
            if (params.length > 4)
                flags = NumberUtils.SafeToInt(params[4]);
        }

        ShowTabById(sTabName, sTabId, caller, sGroupName, flags);
        return 0;
    }

    /**
     * Drawer-group wrappers: same number-to-name conversion, then act on the matching drawer.
     */
    @ScriptAllowed
    public int toggleGroup(Object... params) {
        Utils.CheckNullParameters("ToggleGroup", params);
        Utils.CheckIncorrectParamCount("ToggleGroup", params, 1);

        Object oTabName = params[0];
        if (oTabName instanceof Double)
            oTabName = NumberUtils.SafeToInt(oTabName);

        String groupId = StringUtils.SafeToString(oTabName);
        toggleDrawerGroup(groupId);

        return 0;
    }

    @ScriptAllowed
    public int hideGroup(Object... params) {
        Utils.CheckNullParameters("HideGroup", params);
        Utils.CheckIncorrectParamCount("HideGroup", params, 1);

        Object oTabName = params[0];
        if (oTabName instanceof Double)
            oTabName = NumberUtils.SafeToInt(oTabName);

        String groupId = StringUtils.SafeToString(oTabName);
        hideDrawerGroup(groupId);

        return 0;
    }

    /**
     * Optional second argument: true locks closed, false locks open; omitted locks the drawer in
     * its current state.
     */
    @ScriptAllowed
    public int lockGroup(Object... params) {
        Utils.CheckNullParameters("LockGroup", params);
        Utils.CheckIncorrectParamRange("LockGroup", params, 1, 2);

        Object oGroupId = params[0];
        if (oGroupId instanceof Double)
            oGroupId = NumberUtils.SafeToInt(oGroupId);

        String groupId = StringUtils.SafeToString(oGroupId);

        if (params.length == 1)
            lockDrawerGroup(groupId, null);
        else if (params.length == 2)
            lockDrawerGroup(groupId, StringUtils.UnsafeParseBoolValue(params[1]));

        return 0;
    }

    @ScriptAllowed
    public int unlockGroup(Object... params) {
        Utils.CheckNullParameters("UnlockGroup", params);
        Utils.CheckIncorrectParamCount("UnlockGroup", params, 1);

        Object oTabName = params[0];

        if (oTabName instanceof Double)
            oTabName = NumberUtils.SafeToInt(oTabName);

        String groupId = StringUtils.SafeToString(oTabName);

        unlockDrawerGroup(groupId);
        return 0;
    }

    /**
     * Names parsed as in refresh but handed to the subclass's refreshValueInternal; no arguments
     * pass an empty set.
     */
    @ScriptAllowed
    public int refreshValue(Object... params) throws Exception {
        Utils.CheckNullParameters("RefreshValue", params);

        LinkedHashSet<String> paramsSet = new LinkedHashSet<>();

        if (params.length > 0) {
            if (params.length == 1) {
                String input = StringUtils.SafeToString(params[0]);
                String[] inputParts = input.split(",");

                for (String part : inputParts) {
                    part = cleanScriptStringValue(part);
                    paramsSet.add(part);
                }
            } else {
                for (Object param : params) {
                    String part = StringUtils.SafeToString(param);
                    part = cleanScriptStringValue(part);
                    paramsSet.add(part);
                }
            }
        }

        refreshValueInternal(paramsSet);
        return 0;
    }

    /**
     * Places the cursor at nPosition inside the editable view of the XOneEditText tagged with the
     * property name.
     */
    @ScriptAllowed
    public int setSelection(Object... params) {
        Utils.CheckNullParameters("SetSelection", params);
        Utils.CheckIncorrectParamCount("SetSelection", params, 2);

        String sPropertyName = StringUtils.SafeToString(params[0]);
        final int nPosition = NumberUtils.SafeToInt(params[1]);

        ViewGroup content = findView(android.R.id.content);
        final View vTextView = content.findViewWithTag(sPropertyName);

        if (vTextView == null)
            throw new NullPointerException("SetSelection" + "(): Error, cannot find property " + sPropertyName + " in view hierarchy");

        if (!(vTextView instanceof XOneEditText))
            throw new NullPointerException("SetSelection" + "(): Error, property " + sPropertyName + " view is not an XoneEditText");

        final TextView vEditText = ((XOneEditText) vTextView).getEditableFieldView();

        if (!(vEditText instanceof EditText))
            throw new NullPointerException("SetSelection" + "(): Error, property " + sPropertyName + " inner view is not an EditText");

        // The selection is applied on the UI thread.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EditText) vEditText).setSelection(nPosition);
            }
        }, vEditText);

        return 0;
    }

    /**
     * Maps the state name to a BottomSheetBehavior constant and applies it to the named control,
     * which must have a bottom-sheet behavior.
     */
    @ScriptAllowed
    public boolean setBottomSheetState(Object... params) {
        Utils.CheckNullParameters("SetBottomSheetState", params);
        Utils.CheckIncorrectParamCount("SetBottomSheetState", params, 2);

        String sPropertyName = StringUtils.SafeToString(params[0]);
        String sStateName = StringUtils.SafeToString(params[1]);

        if (TextUtils.isEmpty(sPropertyName))
            throw new IllegalArgumentException("SetBottomSheetState" + "(): Empty property name");
        if (TextUtils.isEmpty(sStateName))
            throw new IllegalArgumentException("SetBottomSheetState" + "(): No state set");

        int nState = resolveBottomSheetState(sStateName);
        View vView = findControlByName(sPropertyName);
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(vView);
        sheetBehavior.setState(nState);

        return true;
    }

    @ScriptAllowed
    public <T extends View> T getControl(Object... params) {
        Utils.CheckNullParameters("GetControl", params);
        Utils.CheckIncorrectParamCount("GetControl", params, 1);

        String sControlName = StringUtils.SafeToString(params[0]);

        if (TextUtils.isEmpty(sControlName))
            throw new IllegalArgumentException( "GetControl" + "(): Empty control name");

        return findControlByName(sControlName);
    }

    /**
     * Finishes this screen and reports true.
     */
    @ScriptAllowed
    public boolean exit() {
        finish();
        return true;
    }

    /**
     * Strips one pair of matching quotes: 'abc' and "abc" become abc, while "abc' is returned
     * unchanged.
     */
    public static String cleanScriptStringValue(String sValue) {
        if (TextUtils.isEmpty(sValue))
            return sValue;

        if (sValue.startsWith("\"") && sValue.endsWith("\"") ||
                sValue.startsWith("'") && sValue.endsWith("'"))
            return sValue.substring(1, sValue.length() - 1);

        return sValue;
    }

    /**
     * Accepts only expanded, collapsed, dragging, settling and hidden, case-sensitive; any other
     * name throws.
     */
    public static int resolveBottomSheetState(@NonNull String sStateName) {
        int nState;

        switch(sStateName) {
            case "expanded":
                nState = BottomSheetBehavior.STATE_EXPANDED;
                break;
            case "collapsed":
                nState = BottomSheetBehavior.STATE_COLLAPSED;
                break;
            case "dragging":
                nState = BottomSheetBehavior.STATE_DRAGGING;
                break;
            case "settling":
                nState = BottomSheetBehavior.STATE_SETTLING;
                break;
            case "hidden":
                nState = BottomSheetBehavior.STATE_HIDDEN;
                break;
            default:
                throw new IllegalArgumentException("Invalid state " + sStateName);
        }

        return nState;
    }

    /**
     * Opens the first EditGroupView in the group drawer layout whose id matches; no match does
     * nothing.
     */
    public void openDrawerGroup(String groupId) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        int childCount = vDrawerLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);

            if (vChild instanceof EditGroupView) {
                EditGroupView editGroupView = (EditGroupView) vChild;
                if (groupId.equals(editGroupView.getGroupId())) {
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vDrawerLayout.openDrawer(vChild);
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

    /**
     * Closes the matching drawer in the same way.
     */
    public void hideDrawerGroup(String groupId) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        int childCount = vDrawerLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);

            if (vChild instanceof EditGroupView) {
                EditGroupView editGroupView = (EditGroupView) vChild;
                if (groupId.equals(editGroupView.getGroupId())) {
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vDrawerLayout.closeDrawer(vChild);
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

	/**
	 * Opens a closed drawer or closes an open one, decided on the UI thread.
	 */
	public void toggleDrawerGroup(final String sGroupId) {
		final DrawerLayout vDrawerLayout = (DrawerLayout) findView(R.id.group_drawer_layout);

		final int nLen = vDrawerLayout.getChildCount();
		for (int i = 0; i < nLen; i++) {
			View vChild = vDrawerLayout.getChildAt(i);
			if (vChild instanceof EditGroupView && sGroupId.equals(((EditGroupView) vChild).getGroupId())) {
				final View vFDrawer = vChild;
				Utils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (vDrawerLayout.isDrawerOpen(vFDrawer))
							vDrawerLayout.closeDrawer(vFDrawer);
						else
							vDrawerLayout.openDrawer(vFDrawer);
					}
				}, vDrawerLayout);

				break;
			}
		}
	}

	/**
	 * Example: bEnabled null with the drawer open gives LOCK_MODE_LOCKED_OPEN; with it closed,
	 * LOCK_MODE_LOCKED_CLOSED.
	 */
	public void lockDrawerGroup(final String sGroupId, Boolean bEnabled) {
		final DrawerLayout vDrawerLayout = (DrawerLayout) findView(R.id.group_drawer_layout);

		final int nLen = vDrawerLayout.getChildCount();
		for (int i = 0; i < nLen; i++) {
			View vChild = vDrawerLayout.getChildAt(i);
			if (vChild instanceof EditGroupView && sGroupId.equals(((EditGroupView) vChild).getGroupId())) {
				final View vFDrawer = vChild;

				if (bEnabled == null)
					bEnabled = !vDrawerLayout.isDrawerOpen(vFDrawer);

				final int nMode = (!bEnabled ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

				Utils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						vDrawerLayout.setDrawerLockMode(nMode, vFDrawer);
					}
				}, vDrawerLayout);

				break;
			}
		}
	}

	/**
	 * Releases any lock on the matching drawer.
	 */
	public void unlockDrawerGroup(final String sGroupId) {
		final DrawerLayout vDrawerLayout = (DrawerLayout) findView(R.id.group_drawer_layout);

		final int nLen = vDrawerLayout.getChildCount();
		for (int i = 0; i < nLen; i++) {
			View vChild = vDrawerLayout.getChildAt(i);
			if (vChild instanceof EditGroupView && sGroupId.equals(((EditGroupView) vChild).getGroupId())) {
				final View vFDrawer = vChild;
				Utils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						vDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, vFDrawer);
					}
				}, vDrawerLayout);

				break;
			}
		}
	}

	/**
	 * Stores the object. In Auto or FullAuto refresh mode a concrete data object is linked to this
	 * screen's view model, and its live data is observed for this activity's lifetime so that
	 * changed fields reach onChanged.
	 */
	public void setDataObject(IXoneObject dataObject) {
		this.dataObject = dataObject;

		RefreshMode enumMode = xoneApp.get().getRefreshMode();
		if ((enumMode == RefreshMode.Auto || enumMode == RefreshMode.FullAuto)
				&& dataObject instanceof XoneDataObject) {
			XOneViewModel vm = ViewModelProviders.of(this).get(XOneViewModel.class);
			((XoneDataObject)dataObject).setViewModel(vm);
			vm.getLiveData().observe(this, this);
		}
	}

	/**
	 * Refreshes only the field named in the change.
	 */
	@Override
	public void onChanged(@Nullable DataObjectHolder dataObjectHolder) {
		if (dataObjectHolder == null)
			return;

		try {
			HashSet<String> setColumns = new HashSet<>();
			setColumns.add(dataObjectHolder.getFieldName());
			Refresh(setColumns);
		} catch (Exception e) {
			handleError(e);
		}
	}

	public IXoneObject getDataObject() {
		return this.dataObject;
	}

	public IXoneCollection getDataCollection() {
		return this.dataCollection;
	}

	/**
	 * @deprecated  Use {@link #getDataObject()} instead.
	 * @return the current IXoneObject
	 */
	@Deprecated
	public IXoneObject getCurrentXoneObject() {
		return getDataObject();
	}

	/**
	 * Must match FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION and the receiver's switch.
	 */
	private static IntentFilter createIntentFilter() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");

		return filter;
	}

	public void setMessageSound(String value)  {
		_msgSound = value;
	}

	public void setMessageVibrate(String value)  {
		_msgVibrate = value;
	}

	public void setMessageRepeat(int value)  {
		_msgRepeat = value;
	}

	public void setMessageOptions(int value)  {
		_msgOptions = value;
	}

	/**
	 * Null and duplicates are ignored; the list is created on first add.
	 */
	@Override
	public final void addLifecycleListener(@NonNull IActivityLifecycleListener listener) {
		if (listener == null)
			return;

		if (lstActivityLifecycleListeners == null)
			lstActivityLifecycleListeners = new ArrayList<>();
		else if (lstActivityLifecycleListeners.contains(listener))
			return;

		lstActivityLifecycleListeners.add(listener);
	}

	@Override
	public final void removeLifecycleListener(@NonNull IActivityLifecycleListener listener) {
		if (listener == null)
			return;

		if (lstActivityLifecycleListeners == null)
			return;

		lstActivityLifecycleListeners.remove(listener);
	}

	/**
	 * A null parent gives null; the result cast to T is unchecked.
	 */
	public <T extends View> T findView(View vParent, int idControl) {
		if (vParent == null)
			return null;

		return vParent.findViewById(idControl);
	}
	public <T extends View> T findView(int idControl) {
		return findViewById(idControl);
	}

	public <T extends View> T findControlByName(String sControlName) {
		View vContent = findViewById(android.R.id.content);
		if (vContent == null)
			throw new NullPointerException("Error, no main view found for this activity");

		// Frames are tagged with a prefix, look for them first
		View vControl = vContent.findViewWithTag("##FRAME##" + sControlName);
		if (vControl != null)
			return (T) vControl;

		// Reached only when no frame has this name, so a frame shadows a field with the same name.
		vControl = vContent.findViewWithTag(sControlName);
		if (vControl != null)
			return (T) vControl;

		return null;
	}

	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * Null when app data is missing or the lookup fails, with the stack trace printed.
	 */
	@Nullable
	public static IXoneCollection SafeGetCollection(@Nullable String sCollName) {
		final IXoneApp xoneApp = com.pelvera.android.framework.xoneApp.getAppData();
		if (xoneApp == null)
			return null;

		try {
			return xoneApp.GetCollection(sCollName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String SafeCollPropertyValue(IXoneCollection xoneCollection, String sPropName) {
		return SafeCollPropertyValue(xoneCollection, sPropName, "");
	}

	/**
	 * An empty result also yields the default, so a property set to "" counts as unset.
	 */
	public static String SafeCollPropertyValue(IXoneCollection xoneCollection, String sPropName, String sDefaultValue) {
		String sResult;

		if (xoneCollection == null)
			return sDefaultValue;

		try {
			sResult = xoneCollection.CollPropertyValue(sPropName);
		} catch (Exception e) {
			e.printStackTrace();
			return sDefaultValue;
		}

		if (TextUtils.isEmpty(sResult))
			return sDefaultValue;

		return sResult;
	}

	public static String SafeGroupPropertyValue(IXoneCollection xoneCollection, String groupName, String propName, String defaultValue) {
		String sResult;

		if (xoneCollection == null)
			return defaultValue;

		try {
			sResult = xoneCollection.GroupPropertyValue(groupName, propName);
		} catch(Exception e) {
			e.printStackTrace();
			return defaultValue;
		}

		if (TextUtils.isEmpty(sResult))
			return defaultValue;

		return sResult;
	}

	public static String SafeFieldPropertyValue(IXoneObject xoneObject, String sFieldName, String sPropName) {
		return SafeFieldPropertyValue(xoneObject, sFieldName, sPropName, "");
	}

	/**
	 * Same fallbacks, plus the default for an empty field name.
	 */
	public static String SafeFieldPropertyValue(IXoneObject xoneObject, String sFieldName, String sPropName, String sDefaultValue) {
		String sResult;

		if (xoneObject == null)
			return sDefaultValue;

		if (TextUtils.isEmpty(sFieldName))
			return sDefaultValue;

		try {
			sResult = xoneObject.FieldPropertyValue(sFieldName, sPropName);
		} catch(Exception e) {
			return sDefaultValue;
		}

		if (TextUtils.isEmpty(sResult))
			return sDefaultValue;

		return sResult;
	}

	public static String SafeFramePropertyValue(IXoneObject xoneObject, String sFrameName, String sPropName) {
		return SafeFramePropertyValue(xoneObject, sFrameName, sPropName, null);
	}

	/**
	 * Reads the attribute from the named frame node; the three-argument form defaults to null.
	 */
	public static String SafeFramePropertyValue(IXoneObject xoneObject, String sFrameName, String sPropName, String sDefaultValue) {
		String sResult;

		if (xoneObject == null)
			return sDefaultValue;

		try {
			sResult = xoneObject.NodePropertyValue("frame", sFrameName, sPropName);
		} catch(Exception e) {
			return sDefaultValue;
		}

		if (TextUtils.isEmpty(sResult))
			return sDefaultValue;

		return sResult;
	}

	/**
	 * Dismisses only a showing dialog; exceptions are printed, not thrown.
	 */
	public static void SafeDismissDialog(@Nullable Dialog oDialog) {
		if (oDialog == null)
			return;

		try {
			if (oDialog.isShowing())
				oDialog.dismiss();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unregistering an unknown receiver throws IllegalArgumentException, ignored here.
	 */
	private void SafeUnregisterReceiver(@Nullable BroadcastReceiver receiver) {
		if (receiver == null)
			return;

		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);

        try {
            mgr.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore) {

        }
	}

	/**
	 * Picks the edit activity class from the collection's screen-orientation, else the app's, and
	 * passes keyboard behaviour and background color as extras.
	 */
	@NonNull
	public static Intent getTargetEditView(@NonNull IXoneCollection xoneCollection) {
		String sBgColor =  SafeCollPropertyValue(xoneCollection, "bgcolor");
		String sScreenOrientation =  SafeCollPropertyValue(xoneCollection, "screen-orientation", xoneApp.get().getScreenOrientation());
		String sKeyboardBehaviour =  SafeCollPropertyValue(xoneCollection, "window-keyboard-behaviour", "");
		xoneApp XoneApp = xoneApp.get();

		Intent targetIntent;

		if (sScreenOrientation.compareTo("portrait")==0)
			targetIntent = new Intent (XoneApp, EditViewHyperPortrait.class);
		else if (sScreenOrientation.compareTo("landscape")==0)
			targetIntent = new Intent (XoneApp, EditViewHyperLandscape.class);
		else
			targetIntent = new Intent (XoneApp, EditViewHyper.class);

		targetIntent.putExtra("window-keyboard-behaviour", sKeyboardBehaviour);
		targetIntent.putExtra("bgcolor", sBgColor);

		return targetIntent;
	}

	@NonNull
	public static Intent getTargetMainListCollection(@NonNull IXoneCollection xoneCollection) {
		String sScreenOrientation =  SafeCollPropertyValue(xoneCollection, "screen-orientation", xoneApp.get().getScreenOrientation());
		return getTargetMainListCollection(sScreenOrientation);
	}

	/**
	 * portrait and landscape are matched exactly; any other value picks the orientation-free
	 * activity.
	 */
	@NonNull
	public static Intent getTargetMainListCollection(@NonNull String sScreenOrientation) {
		Intent targetIntent;
		xoneApp XoneApp = xoneApp.get();

		if (sScreenOrientation.compareTo("portrait")==0)
			targetIntent = new Intent (XoneApp, MainListCollectionActivityPortrait.class);
		else if (sScreenOrientation.compareTo("landscape")==0)
			targetIntent = new Intent (XoneApp, MainListCollectionActivityLandscape.class);
		else
			targetIntent = new Intent (XoneApp, MainListCollectionActivity.class);

		return targetIntent;
	}

	/**
	 * Shows an error. Layout errors are dropped during hot-swap, app error macros may take it
	 * over, and a dialog is built on the UI thread unless the activity is destroyed or an error
	 * dialog is already showing.
	 */
	@Override
	public void handleError(@NonNull Throwable cause) {
		if (cause instanceof LayoutException) {
			if (xoneApp.get().isHotswappingCode())
			    return; // Layout errors are ignored while code is being hot-swapped
		}

		// Returns when the app error handling has closed the screen or suppresses the dialog.
		if (handleAppDataError(cause))
			return;

		cause.printStackTrace();
		if(isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
			return;
		}

		// One error dialog at a time for this overload; errors arriving while it shows are only
		// printed.
		if(vErrorDialog!=null && vErrorDialog.isShowing())
			return;

		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialog(cause);
			vErrorDialog.show();

			TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
			if (txtMessage != null)
				txtMessage.setTypeface(getDefaultTypeface());
		}
		else {
			// The destroyed state is checked again when the posted runnable runs, since the
			// activity may finish meanwhile.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
	                if(isDestroyedCompat()) {
	    				Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
	    				return;
	                }
					
					vErrorDialog = getErrorDialog(cause);
					vErrorDialog.show();

					TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
					if (txtMessage != null)
						txtMessage.setTypeface(getDefaultTypeface());
				}
			});
		}
	}

	/**
	 * Message variant: no macro handling and no open-dialog check, so any earlier dialog reference
	 * is replaced.
	 */
	@Override
	public void handleError(@NonNull final CharSequence sMessage) {
		if(isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
			return;
		}

		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialog(sMessage);
			vErrorDialog.show();

			TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
			if (txtMessage != null)
				txtMessage.setTypeface(getDefaultTypeface());
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(isDestroyedCompat()) {
						Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
						return;
					}
					vErrorDialog = getErrorDialog(sMessage);
					vErrorDialog.show();

					TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
					if (txtMessage != null)
						txtMessage.setTypeface(getDefaultTypeface());
				}
			});
		}
	}

	/**
	 * The listener replaces the default dismiss action of the accept button.
	 */
	@Override
	public void handleError(@NonNull final Throwable cause, final DialogInterface.OnClickListener closeErrorListener) {
		cause.printStackTrace();

		if(isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
			return;
		}

		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialogBuilder(this, cause, null, closeErrorListener).create();
			vErrorDialog.show();

			TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
			if (txtMessage != null)
				txtMessage.setTypeface(getDefaultTypeface());
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(isDestroyedCompat()) {
						Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
						return;
					}

					AlertDialog.Builder aBuilder = getErrorDialogBuilder(XoneBaseActivity.this, cause, null, closeErrorListener);
					vErrorDialog = aBuilder.create();
					vErrorDialog.show();

					TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
					if (txtMessage != null)
						txtMessage.setTypeface(getDefaultTypeface());
				}
			});
		}
	}

	@Override
	public void handleError(@NonNull final CharSequence sMessage, final DialogInterface.OnClickListener closeErrorListener) {
		if(isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
			return;
		}

		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialogBuilder(this, null, sMessage, closeErrorListener).create();
			vErrorDialog.show();
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(isDestroyedCompat()) {
						Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
						return;
					}

					AlertDialog.Builder aBuilder = getErrorDialogBuilder(XoneBaseActivity.this, null, sMessage, closeErrorListener);
					vErrorDialog = aBuilder.create();
					vErrorDialog.show();
				}
			});
		}
	}

	private AlertDialog getErrorDialog(@NonNull Throwable cause) {
		return getErrorDialog(this, cause, null);
	}

	private AlertDialog getErrorDialog(@NonNull CharSequence sMessage) {
		return getErrorDialog(this, null, sMessage);
	}

	private AlertDialog getErrorDialog(@NonNull Throwable cause, @NonNull CharSequence sMessage) {
		return getErrorDialog(this, cause, sMessage);
	}

	/**
	 * The owner activity is set so the dialog is tied to that activity.
	 */
	public static AlertDialog getErrorDialog(@NonNull Activity oActivity, @Nullable Throwable cause, @Nullable CharSequence message) {
		AlertDialog.Builder builder = getErrorDialogBuilder(oActivity, cause, message, null);

		AlertDialog oDialog = builder.create();
		oDialog.setOwnerActivity(oActivity);
		return oDialog;
	}

    @Override
    public String getDefaultMethod() {
        return "Refresh";
    }

    @Override
    public String getName() {
        return "ViewEditObject";
    }

    @Override
    public abstract void finishEditViewActivity();

    @Override
    public final void setResultCode(int nResultCode) {
        this.nResultCode = nResultCode;
    }

    @Override
    public final int getResultCode() {
        return nResultCode;
    }

    /**
     * Builds the error alert. The title parameter is used as the message, and title then carries
     * the stack trace for the bug reporter. Script, plugin, fail-with-message, validation and
     * permission errors show their message; VBScript, unknown generic and other errors show
     * details only in debuggable builds and get a send-bug-report button; generic errors with a
     * known code show their message plainly.
     */
    public static AlertDialog.Builder getErrorDialogBuilder(@NonNull final Activity context,
                                                            @Nullable final Throwable t,
                                                            @Nullable CharSequence title,
                                                            final DialogInterface.OnClickListener buttonOnClickListener) {
        final AlertDialog.Builder builder;
        CharSequence message = title;
        title = null;
        boolean enableBugReporter = false;

        builder = UiUtils.getNewThemedAlertDialogBuilder(context);

        if (t instanceof JavaScriptException
                || t instanceof PluginNotInstalledException
                || t instanceof XoneFailWithMessageException
                || t instanceof XoneValidationException
                || t instanceof PermissionsException) {

            if (TextUtils.isEmpty(message)) {
                message = t.getMessage();
            }
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
            // Permission errors cannot be cancelled with back; the button must be pressed.
            if(t instanceof  PermissionsException)
                builder.setCancelable(false);
        } else if (t instanceof XoneScriptException) {
            // The stack trace goes to the reporter, not the visible message.
            message = getVbscriptErrorMessage((XoneScriptException) t);
            title = Utils.getThrowableStackTrace(t);
            enableBugReporter = true;
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
        } else if (t instanceof XoneGenericException) {
            final XoneGenericException xoneException = (XoneGenericException) t;
            // Known codes show their message, or the throwable message when it is empty, with no
            // icon or title.
            final boolean isKnownError = ErrorsJobs.isKnownErrorCode(xoneException.getCode());
            if (isKnownError) {
                if (TextUtils.isEmpty(message)) {
                    message = xoneException.getMessage();
                }
                if (TextUtils.isEmpty(message)) {
                    message = Utils.getThrowableMessage(t);
                }
            } else {
                enableBugReporter = true;

                if (!Utils.isDebuggable(getApp())) {
                    message = getApp().getText(R.string.generic_error);
                } else if (TextUtils.isEmpty(message))
                    message = Utils.getThrowableMessage(t);

                title = Utils.getThrowableStackTrace(t);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.error);
            }
        } else if (t != null) {
            enableBugReporter = true;
            if (!Utils.isDebuggable(getApp())) {
                message = getApp().getText(R.string.generic_error);
            } else if (TextUtils.isEmpty(message)) {
                if (t instanceof LayoutException) {
                    message = t.getMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = "No details available";
                    }
                } else {
                    message = Utils.getThrowableMessage(t);
                }
            }
            title = Utils.getThrowableStackTrace(t);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
        } else {
            enableBugReporter = true;
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
        }

        // Final fallback, so the dialog never shows an empty message.
        if (TextUtils.isEmpty(message)) {
            message = getApp().getText(R.string.generic_error);
        }
        builder.setMessage(message);

        builder.setPositiveButton(R.string.aceptar, (buttonOnClickListener == null)
                ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        } : buttonOnClickListener);

        // The reporter receives the message and stack trace.
        if (enableBugReporter) {
            final DialogInterface.OnClickListener reportOnClickListener = new SendBugReportListener(
                    context, message, title);
            builder.setNeutralButton(R.string.send_bug_report, reportOnClickListener);
        }

        return builder;
    }

    /**
     * Release builds show only the generic error text.
     */
    private static CharSequence getVbscriptErrorMessage(final XoneScriptException e) {
        final StringBuilder result = new StringBuilder();
        if (!Utils.isDebuggable(getApp())) {
            result.append(getApp().getText(R.string.generic_error));
        } else {
            String message = e.getMessage();
            if (TextUtils.isEmpty(message)) {
                message = Utils.getThrowableMessage(e);
            }
            result.append("VBScript runtime exception.\n").append("Message: ").append(message);
        }
        return result;
    }

    /**
     * Gives app-level error state the first say: a fail-with-message exception uses its own
     * message, otherwise a pending app error's description is used. True means the error was
     * handled and no dialog should appear.
     */
    private boolean handleAppDataError(final Throwable t) {
        final IXoneError appError = SafeGetAppDataError();

        if (t instanceof XoneFailWithMessageException) {
            return handleAppDataError(t.getMessage(), appError);
        }

        if (appError != null) {
            return handleAppDataError(appError.getDescription(), appError);
        }

        return false;
    }

    /**
     * Macros in the message, checked by substring in this order: ##EXIT## or ##END## close this
     * screen, or quit the app from the entry point or custom login; ##EXITAPP## exits with the
     * exit-app result; ##STARTREPLICA## also starts the replicator; ##LOGIN_START## hands over to
     * the login macro. The app error is cleared in each case.
     */
    private boolean handleAppDataError(@Nullable String errorMessage,
                                       @Nullable final IXoneError appError) {
        if (errorMessage == null) {
            errorMessage = "";
        }

        if (errorMessage.contains("##EXIT##") || errorMessage.contains("##END##")) {
            if (errorMessage.contains("##STARTREPLICA##")) {
                startReplicator();
            }

            final Intent intent = getIntent();
            // requestCode comes from this screen's launch intent, -1 when absent.
            final int requestCode = intent.getIntExtra("requestCode", -1);
            if (requestCode == Utils.ACTIVITY_ENTRY_POINT || requestCode == Utils.ACTIVITY_CUSTOM_LOGIN) {
                xoneApp.get().setExitApp(true);
                final IMainEntry mainEntry = xoneApp.get().getMainEntry();
                if (mainEntry != null) {
                    mainEntry.quitApp();
                }
            } else {
                finishEditViewActivity(getResultCode());
            }
            if (appError != null) {
                appError.Clear();
            }

            return true;
        }
        if (errorMessage.contains("##EXITAPP##")) {
            if (errorMessage.contains("##STARTREPLICA##")) {
                startReplicator();
            }

            xoneApp.get().setExitApp(true);
            finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);

            if (appError != null) {
                appError.Clear();
            }

            return true;
        }
        if (errorMessage.contains("##LOGIN_START##")) {
            if (appError != null) {
                appError.Clear();
            }
            MacroTools.handleLoginStartMacro(dataObject, errorMessage, this);
            return true;
        }
        // Listed numbers are cleared and still shown; -666 suppresses the dialog and keeps the
        // error; any other number is shown and kept.
        if (appError != null) {
            final int nAppErrorNumber = appError.getNumber();
            switch (nAppErrorNumber) {
                case -11888:
                case -11822:
                case -11811:
                case -8100:
                    appError.Clear();
                    return false;
                case -666:
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Null when there is no app data or it holds no error.
     */
    @Nullable
    private IXoneError SafeGetAppDataError() {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null) {
            return null;
        }
        if (!appData.ContainsError()) {
            return null;
        }

        return appData.getError();
    }

    @Override
    public boolean isVisible() {
        return bIsActivityVisible;
    }

    public interface UpdateUsableScreenSizeCallback {
        void onFinished();
    }

    /**
     * Measures android.R.id.content once layout has run, by posting, and keeps only positive
     * sizes. Edit-view activities with both sizes already known skip measuring. The callback, if
     * given, runs on every path.
     */
    public final void updateUsableScreenSizeAsync() {
        updateUsableScreenSizeAsync(null);
    }

    public final void updateUsableScreenSizeAsync(@Nullable final UpdateUsableScreenSizeCallback callback) {
        updateUsableScreenSizeAsync(callback, 0);
    }

    public final void updateUsableScreenSizeAsync(@Nullable final UpdateUsableScreenSizeCallback  callback,
                                                  final long delay) {
        if (nMaxScreenWidth > 0 && nMaxScreenHeight > 0) {
            if (this instanceof EditViewHyperPortrait || this instanceof EditViewHyperLandscape) {
                if (callback != null) {
                    callback.onFinished();
                }
                return;
            }
        }

        final View vContent = findViewById(android.R.id.content);
        if (vContent == null) {
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }

        final Runnable updateSizesRunnable = new Runnable() {
            @Override
            public void run() {
                final int nWidth = vContent.getWidth();
                final int nHeight = vContent.getHeight();
                if (nWidth > 0) {
                    nMaxScreenWidth = nWidth;
                }
                if (nHeight > 0) {
                    nMaxScreenHeight = nHeight;
                }

                if (callback != null) {
                    callback.onFinished();
                }
            }
        };

        // A delay of 0 or less posts at once; otherwise after that many milliseconds.
        if (delay <= 0) {
            vContent.post(updateSizesRunnable);
        } else {
            vContent.postDelayed(updateSizesRunnable, delay);
        }
    }

    /**
     * Immediate version; before the first layout the widths read 0 and the old values stay.
     */
    public final void updateUsableScreenSizeSync() {
        if (nMaxScreenWidth > 0 && nMaxScreenHeight > 0) {
            if (this instanceof EditViewHyperPortrait || this instanceof EditViewHyperLandscape) {
                return;
            }
        }
        final View vContent = findViewById(android.R.id.content);
        if (vContent == null) {
            return;
        }
        final int nWidth = vContent.getWidth();
        final int nHeight = vContent.getHeight();
        if (nWidth > 0) {
            nMaxScreenWidth = nWidth;
        }
        if (nHeight > 0) {
            nMaxScreenHeight = nHeight;
        }
    }

    @Override
    public int getMaxScreenWidth() {
        return nMaxScreenWidth;
    }

    @Override
    public int getMaxScreenHeight() {
        return nMaxScreenHeight;
    }

    public void setCodeMessage(final int value) {
        nCodeMessage = value;
    }

    public CharSequence getTitleMessage() {
        return sTitleMessage;
    }

    public CharSequence getTextMessage() {
        return sTextMessage;
    }

    public int getCodeMessage() {
        return nCodeMessage;
    }

    public void setTitleMessage(@Nullable final CharSequence value) {
        sTitleMessage = value;
    }

    public void setTextMessage(@Nullable final CharSequence value) {
        sTextMessage = value;
    }

    /**
     * Before API 17 there is no isDestroyed, so this reports false.
     */
    @Override
    public boolean isDestroyedCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        }

        return false;
    }

    /**
     * Debug builds only: logs the subclass name, event, collection name and object id.
     */
    protected void logActivityEvent(@NonNull final String sEventDescription) {
        if (!Utils.isDebuggable(getApp())) {
            return;
        }
        final StringBuilder sbLog = new StringBuilder();

        if (TextUtils.isEmpty(sSubClassName)) {
            sSubClassName = this.getClass().getSimpleName();
        }
        if (TextUtils.isEmpty(sSubClassName)) {
            sSubClassName = "XoneBaseActivity";
        }

        sbLog.append(sSubClassName);

        if (TextUtils.isEmpty(sEventDescription)) {
            sbLog.append(" unknown event fired.");
        } else {
            sbLog.append(' ').append(sEventDescription).append(" event fired.");
        }

        final IXoneObject dataObject = getDataObject();
        if (dataObject == null) {
            sbLog.append(" No data object set yet.");
        } else {
            final IXoneCollection ownerCollection = dataObject.getOwnerCollection();
            if (ownerCollection != null) {
                final String sCollectionName = ownerCollection.getName();
                if (!TextUtils.isEmpty(sCollectionName)) {
                    sbLog.append(" Collection: ").append(sCollectionName);
                } else {
                    sbLog.append(" Collection: ").append("No owner collection found.");
                }
            }
            final long id = dataObject.getId();
            sbLog.append(" Object ID: ").append(id);
        }

        Utils.DebugLog("XoneAndroidFramework", sbLog);
    }

    public boolean getIsWaitDialog() {
        return bIsWaitDialog;
    }

	public void setIsWaitDialog(final boolean value) {
		bIsWaitDialog = value;
	}

    @NonNull
    protected static xoneApp getApp() {
        return xoneApp.get();
    }

    @Nullable
    protected static IXoneApp getAppData() {
        return xoneApp.getAppData();
    }

    public EditTabHeaderItem getTabSelected() {
		return vTabSelected;
	}


    public void setTabSelected(EditTabHeaderItem value) {
        this.vTabSelected = value;
    }

    public void setTabNewSelected(EditTabHeaderItem value) {
        this.vTabNewSelected = value;
    }

	public EditTabHeaderItem getTabNewSelected() {
		return vTabNewSelected;
	}


    public void setHasMenu(boolean bHasMenu) {
        this.bHasMenu = bHasMenu;
    }

    public boolean hasMenu() {
        return bHasMenu;
    }

    public void setExtExecuteNode(IXmlNode value) {
        extExecuteNode = value;
    }

    public IXmlNode getExtExecuteNode() {
        return extExecuteNode;
    }

    public void setEditMask(int value) {
        nEditMask = value;
    }

    public int getEditMask() {
        return nEditMask;
    }

    public void setOnRefreshNode(IXmlNode value) {
        onRefreshNode = value;
    }

    public IXmlNode getOnRefreshNode() {
        return onRefreshNode;
    }

    /**
     * Keeps nResultCode in step with the activity result.
     */
    @Override
    public final void setResultCodeAndData(int resultCode, Intent data) {
        setResultCode(resultCode);
        setResult(resultCode, data);
    }

    /**
     * The progress dialog is created once with the status theme and reset to 0 of 0; otherwise the
     * wait screen is shown if one is attached.
     */
    @Override
    public void showScriptDialogs(@NonNull final LoadingDialogStatus statusObject) {
        if (statusObject.isShowProgressDialog()) {
            if (vProgressDialog == null) {
                vProgressDialog = ScriptProgressDialog.getNew(this, statusObject.getProgressTheme());
                setProgressDialog(vProgressDialog);
            }
            resetProgressDialog(vProgressDialog);
        } else if (statusObject.isShowWaitDialog()) {
            if (vLoadingScreen != null) {
                showLoadingScreen(statusObject.getWaitDialogText());
            }
        }
	}

    /**
     * Mirrors showScriptDialogs: dismisses the progress dialog, or releases one loading-screen
     * show.
     */
    @Override
    public void hideScriptDialogs(@NonNull final LoadingDialogStatus statusObject) {
        if (statusObject.isShowProgressDialog()) {
            SafeDismissDialog(vProgressDialog);
        } else if (statusObject.isShowWaitDialog()) {
            hideLoadingScreen();
        }
    }

    @Override
    public Typeface getDefaultTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
    }

    /**
     * show() must run on the UI thread; off it the reset is posted.
     */
    private void resetProgressDialog(@NonNull final ProgressDialog vProgressDialog) {
        if (Utils.isUiThread()) {
            vProgressDialog.setMax(0);
            vProgressDialog.setProgress(0);
            vProgressDialog.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vProgressDialog.setMax(0);
                    vProgressDialog.setProgress(0);
                    vProgressDialog.show();
                }
            });
        }
    }

    /**
     * Runs a script callback with the global self set to dataObject, restoring the previous self
     * in finally even if the callback throws. Without a global scope it runs without touching
     * self.
     */
    public void invokeScriptCallback(@NonNull final Function callback, final IXoneObject dataObject, @NonNull final Object... args) {
        final ScriptableObject global = XOneJavascript.getGlobalScope();
        if (global == null) {
            XOneJavascript.run(callback, args);
            return;
        }
        final Object oldSelf = ScriptableObject.getProperty(global, "self");
        ScriptableObject.putProperty(global, "self", dataObject);

        try {
            XOneJavascript.run(callback, args);
        } finally {
            ScriptableObject.putProperty(global, "self", oldSelf);
        }
    }

    @Override
    public abstract void editCustomObject(IXoneObject xoneObject);

    public abstract void ShowTabById(String sParent, String sTabId, int nIndex, String sBack, int nScroll) throws Exception;

    public abstract void showTabContent(boolean bApply, String sMethodReturnName, int nTotalChildren, String sTabId, int nTabIndex) throws Exception;

    /**
     * Empty default; EnsureVisible calls this overload, so subclasses override it for that call to
     * act.
     */
    public void showTabContent(boolean bApply, String sMethodReturnName, int nTotalChildren, String sTabId, int nTabIndex, String jsCallback) throws Exception {
    }

    @Override
    public abstract boolean isRefreshing();

    public abstract void setIsRefreshing(boolean value);

    /**
     * No-op by default; isExecutingScript likewise always reports false here.
     */
    @Override
    public void setIsExecutingScript(boolean value, final boolean bLockUI) {

    }

    @Override
    public abstract void setRefreshChildren(boolean bRefresh);

    @Override
    public abstract void setScrollSeleted(int groupID, int index);

    @Override
    public boolean isExecutingScript() {
        return false;
    }

    public abstract void refreshValueInternal(LinkedHashSet<String> keysToShow) throws Exception;

    @Override
    public abstract void finishEditViewActivity(int nResultCode);

    public abstract int getFixedGroupsWidth();

    public abstract int getFixedGroupsHeight();

    public abstract boolean setControlFocus(String sPropertyName);

    /**
     * Receiver for the finish-all broadcast; the weak reference and destroyed check keep it from
     * acting on a dead activity.
     */
    private static class BaseActivityReceiver extends BroadcastReceiver {
        private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;

        private BaseActivityReceiver(final XoneBaseActivity baseActivity) {
            weakReferenceBaseActivity = new WeakReference<>(baseActivity);
        }

        @Nullable
        private XoneBaseActivity getBaseActivity() {
            final XoneBaseActivity baseActivity = weakReferenceBaseActivity.get();
            if (baseActivity == null) {
                return null;
            }
            if (baseActivity.isDestroyedCompat()) {
                return null;
            }
            return baseActivity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final XoneBaseActivity baseActivity = getBaseActivity();
            if (baseActivity == null) {
                return;
            }

            final String sAction = IntentUtils.SafeGetAction(intent);
            if (TextUtils.isEmpty(sAction)) {
                return;
            }

            // An entry-point screen finishes unless bExcludeEntryPoint is set; when
            // bExcludeMainEntry is also requested it first returns RESULT_OK with that flag to its
            // caller. Every other screen finishes.
            switch (sAction) {
                case "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION":
                    final boolean bExcludeEntryPoint =
                            IntentUtils.SafeGetBoolean(intent, "bExcludeEntryPoint", false);
                    final boolean bExcludeMainEntry =
                            IntentUtils.SafeGetBoolean(intent, "bExcludeMainEntry", false);

                    // requestCode is read through the activity, not from the broadcast intent.
                    final int nRequestCode = IntentUtils.SafeGetInteger(baseActivity, "requestCode", -1);
                    if (nRequestCode == Utils.ACTIVITY_ENTRY_POINT) {
                        if (bExcludeMainEntry && !bExcludeEntryPoint) {
                            final Intent returnIntent = new Intent();
                            returnIntent.putExtra("bExcludeMainEntry", true);
                            baseActivity.setResultCodeAndData(Activity.RESULT_OK, returnIntent);
                            baseActivity.finish();
                        } else if (!bExcludeEntryPoint) {
                            baseActivity.finish();
                        }
                    } else {
                        baseActivity.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
