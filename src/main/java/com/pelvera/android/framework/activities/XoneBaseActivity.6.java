package com.pelvera.android.framework.activities;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.activities.XoneFileBrowserLandscape;
import com.pelvera.android.browser.activities.XoneFileBrowserPortrait;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.views.ExtendedWebView;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IMapScriptObject;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
@TargetApi(9)
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, View.OnClickListener, IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {
    /**
     * Holds the target property between pickFile() and the result for request code 517; each new
     * pickFile call overwrites it.
     */
    private String sPickFilePropName;
    /**
     * Captured when pickFile() is called, so the result can be written to the data object that was
     * current at that moment, even if getDataObject() later returns a different one.
     */
    private IXoneObject pickFileDataObject;

    /**
     * Script argument order is function, event, property. The event name is lowercased so event
     * matching ignores case.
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

    @ScriptAllowed
    public void bind(Object... varargs) {
        bind(false, varargs);
    }

    @Override
    public final void bindVbscript(boolean isAssignation, String functionName, String eventName, String sPropertyName) {
        // All binding calls are delegated to the data object. With no data object, they throw
        // instead of dropping the binding.
        IBindable obj = getDataObject();

        if (obj == null)
            throw new NullPointerException("Error in bindVbscript(), data object is null");

        obj.bindVbscript(isAssignation, functionName, eventName, sPropertyName);
    }

    @Override
    public final void bind(boolean isAssignation, Object... varargs) {
        IBindable obj = getDataObject();

        if (obj == null)
            throw new NullPointerException("Error in bind(), data object is null");

        obj.bind(isAssignation, varargs);
    }

    @Override
    public final EventHolderList getEventCallback(String sPropertyName, String sNewEvent) {
        IBindable obj = getDataObject();

        if (obj == null)
            throw new NullPointerException("Error in getEventCallback(), data object is null");

        return obj.getEventCallback(sPropertyName, sNewEvent);
    }

    @Override
    public final EventHolderList getEventCallback(String sPropertyName) {
        IBindable obj = getDataObject();

        if (obj == null)
            throw new NullPointerException("Error in getEventCallback(), data object is null");

        return obj.getEventCallback(sPropertyName);
    }

    @ScriptAllowed
    public boolean setFocus(Object... params) {
        CheckIncorrectParamCount("setFocus", params, 1);
        CheckNullParameters("setFocus", params);

        return setControlFocus((String) params[0]);
    }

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

        // loadUrl must run on the UI thread. It is always posted, so the script runs after this
        // method has returned 0.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + sScriptText);
            }
        });

        return 0;
    }

    @ScriptAllowed
    public int refreshContentSelectedRow(Object... params) throws Exception {
        Utils.CheckNullParameters("RefreshContentSelectedRow", params);
        Utils.CheckIncorrectParamCount("RefreshContentSelectedRow", params, 1);

        String sPropertyName = StringUtils.SafeToString(params[0]);
        ViewGroup content = findView(android.R.id.content);
        View oView = content.findViewWithTag(sPropertyName);
        // The tag lookup is refined in case the found view wraps the actual tagged control. A null
        // result from either step ends in the exception below.
        oView = Utils.getViewFirstTag(oView, sPropertyName);

        if (oView == null)
            throw new NullPointerException("RefreshContentSelectedRow" + "(): content == null");

        // A view that is found but is not a collection list is silently ignored, and the call
        // still returns 0.
        if (oView instanceof ICollectionListView) {
            final ICollectionListView listView = (ICollectionListView) oView;

            // Refreshes synchronously when already on the UI thread. Otherwise the refresh is
            // posted, and any error is sent to handleError because it can no longer reach the
            // script caller.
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

    @ScriptAllowed
    public int refreshContentRow(Object... params) throws Exception {
        Utils.CheckNullParameters("RefreshContentRow", params);
        Utils.CheckIncorrectParamCount("RefreshContentRow", params, 2);

        String sContentName = StringUtils.SafeToString(params[0]);

        if (TextUtils.isEmpty(sContentName))
            return -1;

        String tab = sContentName;
        // "->" must come after at least one character. A name that starts with "->" is used whole
        // as the tag.
        if (sContentName.indexOf("->") > 0)
            tab = sContentName.split("->")[0];

        // The row index is passed to refreshItem unchanged, and no range check is done here.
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

    @Override
    @ScriptAllowed
    public int pickFile(Object... params) throws IOException {
        // Between 1 and 5 arguments are accepted. A single script object as the first argument
        // selects the object form, and any extra arguments are then ignored.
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

    @TargetApi(19)
    private void doPickFileWithJavascriptObject(String sCallName, NativeObject properties) throws IOException {
        sPickFilePropName = RhinoUtils.SafeGetString(properties, "targetProperty");

        String fileTypes = RhinoUtils.SafeGetString(properties, "fileTypes", "");
        String mimeTypes = RhinoUtils.SafeGetString(properties, "mimeTypes", "");

        // This is checked only after targetProperty is stored, so a failed call still leaves the
        // field set to the empty value.
        if (TextUtils.isEmpty(sPickFilePropName))
            throw new IllegalArgumentException(sCallName + "(): Empty targetProperty parameter");

        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.addCategory(Intent.CATEGORY_OPENABLE);
        target.setType("*/*");

        if (TextUtils.isEmpty(fileTypes) && TextUtils.isEmpty(mimeTypes)) {
            launchAndroidPickFile(target);
        } else {
            // "all" anywhere in either string turns off filtering. Because this is a substring
            // check, a value that merely contains "all" also matches.
            if (fileTypes.contains("all") || mimeTypes.contains("all")) {
                launchAndroidPickFile(target);
            } else {
                // When explicit MIME types are given they win, and fileTypes is ignored.
                if (!TextUtils.isEmpty(mimeTypes)) {
                    addExtraMimeTypes(target, mimeTypes);
                    launchAndroidPickFile(target);
                    return;
                }

                if (Build.VERSION.SDK_INT < 19 || TextUtils.isEmpty(fileTypes)) {
                    launchAndroidPickFile(target);
                    return;
                }

                // Each comma-separated entry is an extension. Blank entries are skipped in the
                // loop below.
                String[] fileTypesParts = fileTypes.split(",");

                if (fileTypesParts.length <= 0) {
                    launchAndroidPickFile(target);
                    return;
                }

                if (Build.VERSION.SDK_INT >= 26) {
                    ArrayList<String> mimeTypesArray = new ArrayList<>();

                    for (String mimeType : fileTypesParts) {
                        if (!TextUtils.isEmpty(mimeType)) {
                            mimeType = mimeType.trim();
                            // A dummy file name is used so the MIME type can be probed from the
                            // extension alone. For example "pdf" becomes "test.pdf". Only the name
                            // is used and no file is created.
                            File file = new File("test." + mimeType);
                            Path path = Paths.get(file.getPath());

                            // probeContentType may return null for an unknown extension, and that
                            // null goes into the EXTRA_MIME_TYPES array unchanged.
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
        // Both picker paths use request code 517, so the result handler cannot tell the system
        // chooser from the internal file browser by code alone.
        startActivityForResult(chooserIntent, 517);
    }

    private void addExtraMimeTypes(@NonNull Intent target, @NonNull String mimeTypes) {
        if (Build.VERSION.SDK_INT <= 19)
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
     * Positional form: targetProperty, [extensions], [pictureOnly], [path], [flags]. Each optional
     * value is read only when enough arguments were passed.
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
            // A relative path is resolved against the application's path. If app data is
            // unavailable, the method returns without starting the browser, and sPickFilePropName
            // has already been overwritten.
            if (!TextUtils.isEmpty(path)) {
                IXoneApp appData = xoneApp.getAppData();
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

        // The browser activity is chosen to match the current orientation. An undefined or square
        // orientation falls back to the generic browser.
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

        startActivityForResult(filebrowser, 517);
    }

    @Override
    @ScriptAllowed
    public int showGroup(Object... params) throws Exception {
        Utils.CheckNullParameters("ShowGroup", params);
        Utils.CheckIncorrectParamRange("ShowGroup", params, 1, 5);

        int caller = 0, flags = 0;
        Object oTabName = params[0];

        // Script numbers arrive as Double. Converting to int first makes 2.0 become "2" rather
        // than "2.0", so it can match a group id.
        if (oTabName instanceof Double)
            oTabName = NumberUtils.SafeToInt(oTabName);

        String sTabName = StringUtils.SafeToString(oTabName);
        String sTabId = null;
        String sGroupName = null;

        // With more than one argument, indices 2 to 4 are read without a length check. That means
        // a two- or three-argument call depends on the range check above, and on how params[]
        // behaves beyond its length.
        if (params.length > 1) {
            sTabId = StringUtils.SafeToString(params[1]);
            caller = NumberUtils.SafeToInt(params[2]);
            sGroupName = StringUtils.SafeToString(params[3]);
            flags = NumberUtils.SafeToInt(params[4]);
        }

        ShowTabById(sTabName, sTabId, caller, sGroupName, flags);
        return 0;
    }

    @ScriptAllowed
    public int toggleGroup(Object... params) {
        Utils.CheckNullParameters("ToggleGroup", params);
        Utils.CheckIncorrectParamCount("ToggleGroup", params, 1);

        Object oTabName = params[0];
        // Same as above: a numeric group id passed from script is normalised to an integer string.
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

    @ScriptAllowed
    public int lockGroup(Object... params) {
        Utils.CheckNullParameters("LockGroup", params);
        Utils.CheckIncorrectParamRange("LockGroup", params, 1, 2);

        Object oGroupId = params[0];
        // Same as above: a numeric group id passed from script is normalised to an integer string.
        if (oGroupId instanceof Double)
            oGroupId = NumberUtils.SafeToInt(oGroupId);

        String groupId = StringUtils.SafeToString(oGroupId);

        // With one argument, null is passed as the lock flag, so the callee decides the default.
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

    @ScriptAllowed
    public int refreshValue(Object... params) throws Exception {
        Utils.CheckNullParameters("RefreshValue", params);

        LinkedHashSet<String> paramsSet = new LinkedHashSet<>();

        // A single argument is treated as a comma-separated list, for example "A,'B'" gives {A,
        // B}. With several arguments, each is taken whole and commas are not split. The
        // LinkedHashSet drops duplicates but keeps the first-seen order. With no arguments, an
        // empty set is passed on.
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

        // The inner field might be a non-editable TextView, and setSelection exists only on
        // EditText.
        if (!(vEditText instanceof EditText))
            throw new NullPointerException("SetSelection" + "(): Error, property " + sPropertyName + " inner view is not an EditText");

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EditText) vEditText).setSelection(nPosition);
            }
        }, vEditText);

        return 0;
    }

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
        // BottomSheetBehavior.from throws if the view is not a child of a CoordinatorLayout with a
        // BottomSheetBehavior set.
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

    @ScriptAllowed
    public boolean exit() {
        finish();
        return true;
    }

    /**
     * Removes one pair of matching surrounding quotes. For example "\"abc\"" gives "abc" and "'x'"
     * gives "x". Mismatched quotes are left as they are. A one-character string of a single quote
     * also counts as both starting and ending with it, so substring(1, 0) throws.
     */
    public static String cleanScriptStringValue(String sValue) {
        if (TextUtils.isEmpty(sValue))
            return sValue;

        if (sValue.startsWith("\"") && sValue.endsWith("\"") ||
                sValue.startsWith("'") && sValue.endsWith("'"))
            return sValue.substring(1, sValue.length() - 1);

        return sValue;
    }

    public static int resolveBottomSheetState(@NonNull String sStateName) {
        int nState;

        // Only these lowercase names are accepted. Any other value, including a different case,
        // throws.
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
     * Only the first EditGroupView child whose id matches is opened. If nothing matches, nothing
     * happens. groupId must not be null.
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
     * This mirrors openDrawerGroup but closes the matching drawer instead.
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
}
