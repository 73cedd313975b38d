package com.pelvera.android.framework.activities;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.asynctasks.UpdateDataObjectValueRunnable;
import com.pelvera.android.framework.asynctasks.UpdateFieldAsyncTask;
import com.pelvera.android.framework.data.RefreshMode;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneApplication;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.Base64;
import xone.utils.StringUtils;

@TargetApi(value = Build.VERSION_CODES.GINGERBREAD)
@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, View.OnClickListener, IRuntimeObject, IBindable, 
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {
    /**
     * Keys are stored lower-cased so that GetTypeInfo and Invoke can match script names without
     * regard to case.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * This cache is static, so it is shared by every activity instance. It is keyed by the
     * lower-cased object name, and the first manager created for a name is returned from then on,
     * together with the activity and parameters it was built with.
     */
    private static final Hashtable<String, IRuntimePropertyManager> lstPropManagers = new Hashtable<>();
    private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);
    private UpdateFieldAsyncTask barcodeTask;

    public void doExecuteNodeFromMessage(Message msg) {
        Bundle data = msg.getData();

        // Messages without a Bundle or without a "nodename" entry are ignored without any log.
        if (data == null) return;
        if (!data.containsKey("nodename")) return;

        String nodeName = data.getString("nodename");
        ArrayList<Object> parameters = new ArrayList<>();

        // When a "params" array is present it fixes which extras are passed and in what order.
        // Otherwise every extra except "nodename" is passed, in the Bundle's own key order.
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

        // An empty node name is logged and ignored. This check runs only after the parameters have
        // already been collected.
        if (TextUtils.isEmpty(nodeName)) {
            Utils.DebugLog("XoneAndroidFramework", "doExecuteNodeFromMessage(): No node to execute");
            return;
        }

        IXoneObject o = getDataObject();

        // A missing data object is a hard failure here, unlike a missing node name, which is only
        // logged.
        if (o == null) {
            throw new NullPointerException("Error in doExecuteNodeFromMessage(), data object is null");
        }

        // The node runs on its own thread, with results posted back through this activity's
        // handler.
        EditViewExecuteNode.getThread(this, o, handler, nodeName, 0, false, parameters.toArray(new Object[0]), null).start();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public void captureImage(String propName, String viewName) {
        captureImage(getDataObject(), propName, viewName);
    }

    public void captureImage(@Nullable IXoneObject o, @NonNull String propName, @Nullable String viewName) {
        if (o == null) throw new NullPointerException("Cannot obtain data object");

        View root = findView(android.R.id.content);
        View target;

        if (TextUtils.isEmpty(viewName)) {
            target = root;
        } else {
            target = root.findViewWithTag(viewName);
        }

        // This is a fallback to the frame wrapper tagged "##FRAME##" plus the view name. With an
        // empty name this looks up "##FRAME##null" or "##FRAME##", and it is only reached when the
        // root itself was not found.
        if (target == null) target = root.findViewWithTag("##FRAME##" + viewName);
        if (target == null) {
            if (TextUtils.isEmpty(viewName)) throw new NullPointerException("Cannot obtain root view");
            throw new NullPointerException("Cannot obtain view " + viewName);
        }

        Bitmap b = null;

        // The caller's drawing cache setting is remembered so that the finally block turns the
        // cache off again only when this method turned it on.
        boolean drawingEnabled = target.isDrawingCacheEnabled();

        try {
            if (!drawingEnabled) target.setDrawingCacheEnabled(true);

            target.buildDrawingCache();

            // For example, this produces "capture_1700000000000.jpg", so two captures in the same
            // millisecond would write to the same file.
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
                // The bitmap and the stream are released even when compression fails, so a failed
                // capture leaves neither open.
                Utils.recycleBitmapSafely(b);
                Utils.closeSafely(fos);
            }

            // With embed="true" on the property, the Base64 text of the JPEG is stored in the
            // property. Otherwise only the bare file name is stored, not the full path.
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
     * Empty scan values are ignored, so they never start or replace a task.
     */
    public void updateBarcodePropertySerialTask(String sValue) {
        Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask() invoked");

        if (TextUtils.isEmpty(sValue)) {
            Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), empty value passed to barcode property");
            return;
        }

        // This object is captured by the task callback, so the update applies to the object that
        // was current when the scan arrived.
        final IXoneObject o = getDataObject();

        try {
            final String sBarcodeProperty = getPropertyWithBarcode(o);

            if (TextUtils.isEmpty(sBarcodeProperty)) {
                Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), could not find barcode property. " +
                        "Is attribute barcode=\"true\" present on the collection?");
                return;
            }

            // "skip-if-running" is only consulted once a barcode task has existed. The first scan
            // always starts a task, and later scans are dropped only while the previous task is
            // unfinished.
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

            // The serial executor runs scans one at a time in arrival order, so a later value
            // cannot be overwritten by an earlier one that finishes late.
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

    @NonNull
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> h = new Hashtable<>();

        XoneVBSTypeInfoHolder i = new XoneVBSTypeInfoHolder("Refresh", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("PropName", 1, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("RefreshAll", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("PropName", 1, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("bind", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("PropName", 1, false);
        i.AddParam("EventName", 1, false);
        i.AddParam("FunctionName", 255, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("setFocus", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("PropName", 1, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("pickFile", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("PropName", 1, false);
        i.AddParam("Extension", 1, false);
        i.AddParam("PictureOnly", 1, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("InjectJavascript", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("WebPropName", 1, false);
        i.AddParam("Script", 1, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("RefreshContentRow", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("ContentPropName", 1, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("RefreshContentSelectedRow", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("ContentPropName", 1, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("DrawMapRoute", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("sMapPropName", 1, false);
        i.AddParam("nDestinationLatitude", 5, false);
        i.AddParam("nDestinationLongitude", 5, false);
        i.AddParam("sSourceLatitude", 5, false);
        i.AddParam("sSourceLongitude", 5, false);
        i.AddParam("sMode", 1, true);
        i.AddParam("sStrokeColor", 1, true);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("ShowGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("GroupId", 1, false);
        i.AddParam("InAnimation", 1, false);
        i.AddParam("InAnimationDuration", 2, false);
        i.AddParam("OutAnimation", 1, false);
        i.AddParam("OutAnimationDuration", 2, false);
        // These keys use the default locale rather than Locale.US. That still matches Invoke's
        // lookup for these names because they contain no letter whose lower case changes with
        // locale.
        h.put(i.getName().toLowerCase(), i);

        i = new XoneVBSTypeInfoHolder("HideGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("GroupId", 1, false);
        h.put(i.getName().toLowerCase(), i);

        i = new XoneVBSTypeInfoHolder("ToggleGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("GroupId", 1, false);
        h.put(i.getName().toLowerCase(), i);

        i = new XoneVBSTypeInfoHolder("LockGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("GroupId", 1, false);
        h.put(i.getName().toLowerCase(), i);

        i = new XoneVBSTypeInfoHolder("UnlockGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("GroupId", 1, false);
        h.put(i.getName().toLowerCase(), i);

        i = new XoneVBSTypeInfoHolder("RefreshValue", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("propertiesandframes", 1, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("SetSelection", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("position", 2, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("SetBottomSheetState", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("state", 1, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("Relayout", RuntimeTypeInfoType.RTTI_FUNCTION);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("GetControl", RuntimeTypeInfoType.RTTI_FUNCTION);
        i.AddParam("propertyName", 1, false);
        h.put(i.getName().toLowerCase(Locale.US), i);

        i = new XoneVBSTypeInfoHolder("Exit", RuntimeTypeInfoType.RTTI_FUNCTION);
        h.put(i.getName().toLowerCase(Locale.US), i);

        return h;
    }

    @Override
    public IRuntimeScope getScope() {
        // Returns null when there is no data object, instead of failing.
        IXoneObject o = getDataObject();

        if (o == null) return null;

        return ((XoneApplication)o.getOwnerApp()).getScope();
    }

    @Override
    public Object Invoke(String name, int flags, Object[] arguments) throws Exception {
        // Names are matched case-insensitively, in the same lower-case form used as keys in the
        // type info table.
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

        // The current script line is attached when the application can supply one. Otherwise it is
        // reported as 0.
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

    @Override
    public Object GetPropertyManager(String sObjectName, Object[] parameters) {
        if (lstPropManagers.containsKey(sObjectName.toLowerCase(Locale.US))) return lstPropManagers.get(sObjectName.toLowerCase(Locale.US));

        // Requires a data object, because its owner application is passed to the new manager.
        XoneVBSPropertyManager p = new XoneVBSPropertyManager(sObjectName, this,
                                                                (XoneApplication) getDataObject().getOwnerApp(),
                                                                GetTypeInfo(sObjectName));

        p.setParameters(parameters);

        lstPropManagers.put(sObjectName.toLowerCase(Locale.US), p);

        return p;
    }

    @ScriptAllowed
    public int refresh(Object... arguments) {
        // In FullAuto refresh mode, script-driven refresh does nothing. refreshAll does not make
        // this check.
        if (xoneApp.get().getRefreshMode() == RefreshMode.FullAuto) return 0;

        if (arguments == null || arguments.length == 0) { //Full Refresh
            Refresh(null);
            return 0;
        }

        //Refresh by property name
        LinkedHashSet<String> hNames = new LinkedHashSet<>();
        int nTotArgs = arguments.length;

        // A single argument is read as a comma-separated list, for example "a,b,a" refreshes a
        // then b. The LinkedHashSet drops repeats and keeps the order of first appearance.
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

    @ScriptAllowed
    public int refreshAll(Object... arguments) {
        if (arguments == null || arguments.length == 0) { //Full Refresh
            Refresh(null);
            return 0;
        }

        //Refresh by property name
        LinkedHashSet<String> hNames = new LinkedHashSet<>();
        int nTotArgs = arguments.length;

        // Names are split and de-duplicated the same way as in refresh.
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

        // The flag is set before Refresh so that this refresh also reaches child views.
        setRefreshChildren(true);
        Refresh(hNames);

        return 0;
    }

    /**
     * Throws error -92119 when the argument count differs from the expected count, naming the
     * function in the message.
     */
    private void CheckIncorrectParamCount(String func, Object[] params, int nParamCount) {
        if (params.length != nParamCount) {
            String sMsg = "Runtime Error. Incorrect number of parameters for '{0}'";
            sMsg = sMsg.replace("{0}", func);
            throw new XoneGenericException(-92119, sMsg);
        }
    }

    /**
     * Throws error -92113 when no argument array was supplied at all.
     */
    private void CheckNullParameters(String func, Object[] params) {
        if (params == null) {
            String sMsg = "Runtime Error. Expected parameters for '{0}'";
            sMsg = sMsg.replace("{0}", func);
            throw new XoneGenericException(-92113, sMsg);
        }
    }
}
