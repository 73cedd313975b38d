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

    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
    public static final IntentFilter INTENT_FILTER = createIntentFilter();

    private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);
    private final BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver(this);

    protected int nSpecialWindowFlags;

    /**
     * Base object representing this activity. If defined, it's used to get/set
     * values to fields
     */
    private IXoneObject dataObject;
    /**
     * A value of -1 means no orphan object hash has been recorded.
     */
    protected int nOrphanObjectHashCode = -1;

    protected View vLastEditText;

    private View vSelected;
    private String sPropSelected;

    /**
     * Base collection representing this activity.
     */
    protected IXoneCollection dataCollection;

    private IXmlNode onRefreshNode;

    private IXmlNode extExecuteNode;
    protected boolean bSaveAndQuit;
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

    private int nMaxScreenHeight;
    private int nMaxScreenWidth;

    private EditTabHeaderItem vTabSelected;
    private EditTabHeaderItem vTabNewSelected;

    /**
     * Define if an error occurs, the screen should be closed
     */
    protected boolean bExitAfterError;

    private boolean bHasDropOnTargetNode;

    private int nCurrentProgress;
    /**
     * A value of -1 means no maximum has been set yet for the progress dialog.
     */
    private int nCurrentMax = -1;
    /**
     * Counts nested show requests for the loading dialog. Atomic because calls may come from
     * worker threads.
     */
    private final AtomicInteger nLoadingDialogShowCounter = new AtomicInteger(0);

    private ViewDispatcher viewDispatcher;

    /**
     * Holds information about MsgBox to show
     */
    private int nCodeMessage = 0;
    protected int _msgOptions = 0;
    private CharSequence sTitleMessage = null;
    private CharSequence sTextMessage = null;
    protected String _msgSound = null;
    protected String _msgVibrate = null;
    protected int _msgRepeat = 0;

    protected boolean bIsWaitDialog;

    private ArrayList<IActivityLifecycleListener> lstActivityLifecycleListeners;
    private int nEditMask;
    private int nResultCode;
    private IXoneObject pickFileDataObject;
    private String sPickFilePropName;
    private String sSubClassName;
    private XoneDialogFragment vCustomMessageBox;
    private AlertDialog vErrorDialog;
    private LoadingScreenDialog vLoadingScreen;
    private ProgressDialog vProgressDialog;

    private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<>();

    public void addOnPermissionsGrantedListener(@NonNull PermissionsRequestTask permissionsRequestTask) {
        // Duplicate registrations are ignored, so each task is notified at most once per
        // registration list. Equality is decided by the task's equals method.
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

    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final Hashtable<String, IRuntimePropertyManager> lstPropManagers = new Hashtable<>();

    public void createDispatcher() {
        // Only one dispatcher runs at a time. An existing one has its thread cancelled before the
        // replacement is created and started.
        if (viewDispatcher == null)
            viewDispatcher = new ViewDispatcher(handler);
        else {
            viewDispatcher.CancelThread();
            viewDispatcher = new ViewDispatcher(handler);
        }

        viewDispatcher.start();
    }

    public void showCustomMessageBox(IXoneObject xoTarget, CharSequence sOptions, CharSequence title, CharSequence text) throws Exception {
        if (getAppData() == null)
            return;

        FragmentManager fm;

        fm = getSupportFragmentManager();

        // A target object takes precedence over the options string. If neither is given, the
        // previously created message box, if any, is shown again with the new arguments.
        if (xoTarget != null)
            vCustomMessageBox = new XoneDialogFragment(getHandler(), xoTarget);
        else if (!TextUtils.isEmpty(sOptions))
            vCustomMessageBox = new XoneDialogFragment(getHandler(), sOptions);

        if (vCustomMessageBox == null)
            return;

        // Arguments are replaced only when a title or text is present. Otherwise the fragment
        // keeps any arguments it already had.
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

            // Adding the dialog through a transaction committed with state loss lets it appear
            // even after state was saved. If the activity is later recreated, the dialog may not
            // be restored.
            FragmentTransaction ft = fm.beginTransaction();

            ft.add(vCustomMessageBox, "fragment_custom_dialog");
            ft.commitAllowingStateLoss();
        }
    }

    private UpdateFieldAsyncTask barcodeTask;
    /**
     * Holds the field that a scan result should be written to. It may be null when startScanner is
     * given no target.
     */
    public String sCurrentBarcodeTarget;

    public void startScanner(@NonNull String sKeyFormats, @Nullable String sTarget)
            throws Exception {
        // The target is stored before the scan starts, so it is already in place when the result
        // arrives.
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
     * Same as updateLastFocusedView, but failures propagate to the caller instead of being shown
     * as an error message.
     */
    public void updateLastFocusedViewWithException() throws Exception {
        View lastFocused = getSelectedView();
        String sTarget = getPropSelected();

        // Only views whose id is the edittext id are treated as text input. Their current text is
        // written to the field named by the selected property on the activity's data object.
        if (lastFocused != null && lastFocused.getId() == R.id.edittext) {
            String newText =
                    ((EditText) lastFocused).getText().toString();

            FrameworkUtils.setDataObjectValue(this, getDataObject(), sTarget,
                    newText);
        }
    }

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
            // On failure the error is reported through the handler, and the method returns the
            // result of ErrorsJobs.ErrorMessage rather than true.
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

        // List-type views apply the value themselves and ignore oTarget and sTarget. Every other
        // view goes through the threaded object update.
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
        // Runs the update on a new thread, so the call returns before the value is stored. Callers
        // must not read the field right after expecting the new value.
        new UpdateDataObjectValueThread(new UpdateDataObjectValueRunnable(this,
                oTarget, sTarget, newVal, isReadOnly)).start();
    }

    public synchronized void UpdateDataObjectValue(final IXoneObject oTarget, final String sTarget,
                                                   final Object[] newVal, final boolean isReadOnly, final String[] filter) {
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
        // Runs the same update on the calling thread, so the value is stored when this returns.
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

    public void doAnalyzeOnChangeAndRefreshIfNeeded(IXoneObject oTarget, String sTarget, String[] filter) throws Exception {

        // A null object or an empty field name does nothing, so no refresh is triggered.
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
            lstRelationships = oTarget.getOwnerCollection().GetNodeList("prop", "linkedto", sTarget);

            // No linked fields: refresh just the changed field itself, as the plain no-onchange
            // path does below.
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

                    if (filter != null) {
                        // Arrays.binarySearch needs the filter sorted in ascending natural order.
                        // A non-negative result means the linked field is excluded from the
                        // refresh. If the filter is unsorted, the search may miss names that are
                        // present.
                        int nPos = Arrays.binarySearch(filter, sRefresh);

                        if (nPos >= 0)
                            continue;
                    }

                    lstRefresh.add(sRefresh);
                }

                // If every linked field was filtered out, no refresh is issued at all. The method
                // still returns, so the generic single-field refresh below is skipped.
                if (!lstRefresh.isEmpty())
                    Refresh(true, lstRefresh);

                return;
            }
        }

        // A field with no onchange (and not handled as mapped above) refreshes only itself.
        if (TextUtils.isEmpty(sOnChange)) {
            HashSet<String> vRefresh = new HashSet<>(1);
            vRefresh.add(sTarget);
            Refresh(true, vRefresh);
            return;
        }

        // Onchange holds several actions separated by semicolons. For example,
        // "executenode(a);refresh(b,c)" starts node "a" and then refreshes fields b and c.
        String[] vOnChange = sOnChange.split(";");

        for (String sFunc : vOnChange) {
            if (TextUtils.isEmpty(sOnChange))
                continue;

            // Only the first entry containing "refresh" is acted on, because the method returns
            // right after it. Entries after it are never run, including later "executenode" ones.
            // Entries before it may already have started node executions.
            if (sFunc.toLowerCase().contains("refresh")) {
                // Requires a '(' after at least one leading character. With one, only the fields
                // listed inside are refreshed. Without it, the whole screen is refreshed through
                // Refresh(null).
                if (sFunc.indexOf('(') > 0) {
                    Refresh(true, Utils.getRefreshFields(sFunc, true));
                } else
                    Refresh(null);

                return;
            } else if (sFunc.toLowerCase().contains("executenode") && !StringUtils.IsEmptyString(sFunc)) {
                ExecuteNodeAsyncTask executeNodeTask = new ExecuteNodeAsyncTask(this,
                        oTarget, handler, sFunc, 0, false, null, null);

                // Node executions use the serial executor, so several executenode entries from one
                // onchange run one after another in the order they were listed.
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
        // If storing the value fails, no onchange analysis or refresh happens.
        boolean bSuccess = FrameworkUtils.setDataObjectValue(this, oTarget, sTarget, newVal);

        if (!bSuccess)
            return;

        if (skipAnalyze)
            return;

        // A final update refreshes the whole screen. Otherwise only the field's onchange and
        // mapping rules decide what to refresh.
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
        // Ids are zero-based positions in the comma-separated list. For example, "a,b,c" gives ids
        // 0, 1 and 2. Empty segments between commas become titles too, but trailing empty segments
        // are dropped by split.
        ArrayList<HashMap<String, Object>> lstValues = new ArrayList<>();
        String[] vProducts = sValues.split(",");
        int nStart = 0;

        for (String str : vProducts) {
            HashMap<String, Object> item = new HashMap<>();

            item.put("title", str);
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
        oCollection.StartBrowse();

        int nCont = 0;

        try {
            while (true) {
                IXoneObject obj = oCollection.getCurrentItem();

                // Stops at the end of the collection or after nLimitBetweenLoad items. A limit of
                // zero or less returns nothing.
                if (obj == null
                        || nCont >= nLimitBetweenLoad)
                    break;

                StringBuilder sbBuilder = new StringBuilder();

                for (int i = 0; i < lstFields.size(); i++) {

                    // The separator goes only between fields, never before the first one.
                    // "##CARRETURN##" and an empty or null separator both mean a newline. For
                    // example, fields "x" and "y" with separator " - " give "x - y".
                    if (sbBuilder.length() > 0) {

                        if (TextUtils.equals(sSeparator, "##CARRETURN##"))
                            sbBuilder.append("\n");
                        else if (!TextUtils.isEmpty(sSeparator))
                            sbBuilder.append(sSeparator);
                        else
                            sbBuilder.append("\n");
                    }

                    sbBuilder.append(obj.GetRawStringField(lstFields.get(i)));
                }

                // The id comes from sColumnId, while the title joins raw string values of
                // lstFields. The two may come from different columns.
                Object objId = obj.get(sColumnId);
                HashMap<String, Object> item = new HashMap<>();

                item.put("title", sbBuilder.toString());
                item.put("id", objId);

                arReturn.add(item);

                // The cursor is advanced only after the current item has been read. A failure
                // while reading stops the browse, and EndBrowse still runs in the finally block.
                oCollection.MoveNext();
                nCont++;
            }
        } finally {
            // EndBrowse runs even when reading fails, so the collection is never left in browse
            // mode.
            oCollection.EndBrowse();
        }
    }

    protected void getMapCollDataFromLoadAll(@NonNull IXoneCollection oCollection,
                                             @NonNull ArrayList<String> lstFields,
                                             @NonNull ArrayList<HashMap<String, Object>> arReturn,
                                             String sSeparator, String sColumnId) throws Exception {
        // Loads the whole collection only if it is not already full, so repeated calls reuse the
        // loaded items instead of reloading them.
        if (!oCollection.getFull())
            oCollection.LoadAll();

        for (int i = 0; i < oCollection.getCount(); i++) {
            IXoneObject obj = oCollection.get(i);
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

                sbBuilder.append(obj.GetRawStringField(lstFields.get(j)));
            }

            Object objId = obj.get(sColumnId);
            HashMap<String, Object> item = new HashMap<>();

            item.put("title", sbBuilder.toString());
            item.put("id", objId);

            arReturn.add(item);
        }
    }
}
