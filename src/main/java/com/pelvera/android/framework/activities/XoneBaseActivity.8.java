package com.pelvera.android.framework.activities;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.utils.MacroTools;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneValidationException;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.IntentUtils;

@ScriptAllowed
@TargetApi(9)
public abstract class XoneBaseActivity extends FragmentActivity
        implements   View.OnClickListener, IXoneActivity,
        IRuntimeObject
        ,IBindable
        ,
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        Observer<DataObjectHolder> {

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

    private IXoneObject dataObject;

    protected boolean bIsWaitDialog;
    private int nCodeMessage = 0;
    private CharSequence sTitleMessage = null;

    private int nResultCode;

    private IXmlNode extExecuteNode;
    private int nEditMask;
    private IXmlNode onRefreshNode;

    private CharSequence sTextMessage = null;

    private int nMaxScreenWidth;
    private int nMaxScreenHeight;
    private boolean bHasMenu;

    private LoadingScreenDialog vLoadingScreen;
    private EditTabHeaderItem vTabSelected, vTabNewSelected;
    private ProgressDialog vProgressDialog;
    private boolean bIsActivityVisible;

    private String sSubClassName;

    @Override
    public final void setResultCode(int nResultCode) {
        this.nResultCode = nResultCode;
    }

    @Override
    public final int getResultCode() {
        return nResultCode;
    }

    public static AlertDialog.Builder getErrorDialogBuilder(@NonNull final Activity context,
                                                            @Nullable final Throwable t,
                                                            @Nullable CharSequence title,
                                                            final DialogInterface.OnClickListener buttonOnClickListener) {
        final AlertDialog.Builder builder;
        // The incoming title is used as the message text; the title slot is reused below to carry
        // the stack trace passed to the bug reporter, so it starts as null.
        CharSequence message = title;
        title = null;
        boolean enableBugReporter = false;

        builder = UiUtils.getNewThemedAlertDialogBuilder(context);

        // These exception types carry a message meant for the user, so it is shown as is and no
        // bug report button is offered.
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
            // A permission error dialog can only be closed with its button, not by back or an
            // outside tap.
            if(t instanceof  PermissionsException)
                builder.setCancelable(false);
        } else if (t instanceof XoneScriptException) {
            // Script errors always replace any caller message and always offer a bug report with
            // the stack trace.
            message = getVbscriptErrorMessage((XoneScriptException) t);
            title = Utils.getThrowableStackTrace(t);
            enableBugReporter = true;
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
        } else if (t instanceof XoneGenericException) {
            final XoneGenericException xoneException = (XoneGenericException) t;
            // Only an error code ErrorsJobs knows is treated as a user-facing message; any other
            // code is handled like an unexpected failure.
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

                // Outside debuggable builds the generic error text replaces any detail, so
                // internal messages are not shown; the stack trace still goes to the bug report.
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
                // A LayoutException with an empty message gets fixed text, so the debug dialog
                // never shows a blank body.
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
            // With no throwable at all, the dialog still offers a bug report and falls back to the
            // generic error text below.
            enableBugReporter = true;
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
        }

        // Final fallback: whatever branch ran, the dialog never shows an empty message.
        if (TextUtils.isEmpty(message)) {
            message = getApp().getText(R.string.generic_error);
        }
        builder.setMessage(message);

        // Without a listener, the accept button only dismisses the dialog.
        builder.setPositiveButton(R.string.aceptar, (buttonOnClickListener == null)
                ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        } : buttonOnClickListener);

        if (enableBugReporter) {
            // The report carries the shown message and, in the stack trace branches, the trace
            // held in title.
            final DialogInterface.OnClickListener reportOnClickListener = new SendBugReportListener(
                    context, message, title);
            builder.setNeutralButton(R.string.send_bug_report, reportOnClickListener);
        }

        return builder;
    }

    /**
     * Builds the message for a script runtime error: generic text in non-debuggable builds,
     * otherwise a fixed header followed by the error message.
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
     * Returns true when the error was fully handled here and the caller should not show its own
     * dialog. A fail-with-message exception takes priority over the error stored in the app data.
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
     * Looks for control markers inside the error text. Order matters: the exit markers are checked
     * before the login marker, so a message holding both exits. A null message is treated as
     * empty, so only the error number switch can apply.
     */
    private boolean handleAppDataError(@Nullable String errorMessage,
                                       @Nullable final IXoneError appError) {
        if (errorMessage == null) {
            errorMessage = "";
        }

        if (errorMessage.contains("##EXIT##") || errorMessage.contains("##END##")) {
            // The replicator is started before the activity or app is closed, so it still runs
            // after the exit.
            if (errorMessage.contains("##STARTREPLICA##")) {
                startReplicator();
            }

            final Intent intent = getIntent();
            // Activities started with request code 511 or 502 quit the whole app through the main
            // entry; any other activity only closes itself with its current result code.
            final int requestCode = intent.getIntExtra("requestCode", -1);
            if (requestCode == 511 || requestCode == 502) {
                xoneApp.get().setExitApp(true);
                final IMainEntry mainEntry = xoneApp.get().getMainEntry();
                if (mainEntry != null) {
                    mainEntry.quitApp();
                }
            } else {
                finishEditViewActivity(getResultCode());
            }
            // The stored error is cleared after it is handled, so the same marker does not fire
            // again on a later check.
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
            // Unlike the other exit marker, this one always flags the app to exit and closes with
            // result code 14, whatever the request code.
            finishEditViewActivity(14);

            if (appError != null) {
                appError.Clear();
            }

            return true;
        }
        if (errorMessage.contains("##LOGIN_START##")) {
            if (appError != null) {
                appError.Clear();
            }
            // The error is cleared before the login macro runs, so an error raised by the macro is
            // not wiped out.
            MacroTools.handleLoginStartMacro(dataObject, errorMessage, this);
            return true;
        }
        if (appError != null) {
            final int nAppErrorNumber = appError.getNumber();
            // These error numbers are cleared but still reported as not handled, so the caller
            // shows them; -666 is reported as handled without being cleared; every other number is
            // left as it is.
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
     * Returns the app data error only when one is pending, so callers never get an error object
     * without an error.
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

    public final void updateUsableScreenSizeAsync() {
        updateUsableScreenSizeAsync(null);
    }

    public final void updateUsableScreenSizeAsync(@Nullable final UpdateUsableScreenSizeCallback callback) {
        updateUsableScreenSizeAsync(callback, 0);
    }

    /**
     * Measures the content view after the next layout pass and stores any positive size. Zero or
     * negative readings keep the previous value. The callback is always called once, even when
     * nothing is measured.
     */
    public final void updateUsableScreenSizeAsync(@Nullable final UpdateUsableScreenSizeCallback  callback,
                                                  final long delay) {
        if (nMaxScreenWidth > 0 && nMaxScreenHeight > 0) {
            // Hyper edit views keep the first size they measure; later calls return at once so the
            // stored size does not change.
            if (this instanceof EditViewHyperPortrait || this instanceof EditViewHyperLandscape) {
                if (callback != null) {
                    callback.onFinished();
                }
                return;
            }
        }

        final View vContent = findViewById(android.R.id.content);
        // Before a content view exists there is nothing to measure; the callback still fires so
        // the caller is not left waiting.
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

        // A delay of zero or less posts to the next message loop turn instead of waiting.
        if (delay <= 0) {
            vContent.post(updateSizesRunnable);
        } else {
            vContent.postDelayed(updateSizesRunnable, delay);
        }
    }

    /**
     * Same rules as the async version but reads the current size at once, which is zero before the
     * first layout.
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

    @Override
    public boolean isDestroyedCompat() {
        // Before API 17 there is no way to ask, so the activity is reported as not destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        }

        return false;
    }

    /**
     * Logs only in debuggable builds. The subclass name is computed once and cached; anonymous
     * classes have an empty simple name, so a fixed name is used instead.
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

    @Override
    public final void setResultCodeAndData(int resultCode, Intent data) {
        setResultCode(resultCode);
        setResult(resultCode, data);
    }

    /**
     * The progress dialog is created once and reused; each show resets max and progress to zero.
     * The wait screen is shown only when a loading screen already exists.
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
     * Uses the same branch order as showScriptDialogs, so a status with both flags only hides the
     * progress dialog.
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
     * ProgressDialog must be touched on the UI thread, so calls from other threads are posted
     * there.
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
     * Runs a script callback with the global "self" bound to the given object. The old value is
     * put back in finally, so an exception thrown by the script cannot leave "self" pointing to
     * this object. Without a global scope the callback runs with no rebinding.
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

    public void showTabContent(boolean bApply, String sMethodReturnName, int nTotalChildren, String sTabId, int nTabIndex, String jsCallback) throws Exception {
    }

    @Override
    public abstract boolean isRefreshing();

    public abstract void setIsRefreshing(boolean value);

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
     * Holds the view weakly so a pending post does not keep a closed screen in memory; the
     * drawable is held strongly.
     */
    private static class SetBackgroundRunnable implements Runnable {
        private final WeakReference<View> weakReferenceView;
        private final Drawable drawable;

        public SetBackgroundRunnable(final View view, final Drawable drawable) {
            this.weakReferenceView = new WeakReference<>(view);
            this.drawable = drawable;
        }

        @Override
        public void run() {
            final View view = weakReferenceView.get();
            if (view == null) {
                return;
            }
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Holds the activity weakly and ignores broadcasts once it is gone or destroyed, so a receiver
     * that was not unregistered cannot act on a dead activity.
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

            switch (sAction) {
                case "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION":
                    final boolean bExcludeEntryPoint =
                            IntentUtils.SafeGetBoolean(intent, "bExcludeEntryPoint", false);
                    final boolean bExcludeMainEntry =
                            IntentUtils.SafeGetBoolean(intent, "bExcludeMainEntry", false);

                    // The request code is read from the activity's own start intent, not from the
                    // broadcast.
                    final int nRequestCode = IntentUtils.SafeGetInteger(baseActivity, "requestCode", -1);
                    // For request code 511: if only the main entry is excluded, the activity
                    // finishes with RESULT_OK and passes the flag back to its caller. If the entry
                    // point is excluded, it stays open. Every other activity always finishes.
                    if (nRequestCode == 511) {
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

    private static class SelectedProperty {
        private final IXoneObject dataObject;
        private final String sPropertyName;

        public SelectedProperty(@NonNull final IXoneObject dataObject,
                                @NonNull final String sPropertyName) {
            this.dataObject = dataObject;
            this.sPropertyName = sPropertyName;
        }

        public IXoneObject getDataObject() {
            return dataObject;
        }

        public String getPropertyName() {
            return sPropertyName;
        }
    }
}
