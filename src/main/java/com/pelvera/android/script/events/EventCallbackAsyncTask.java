/*
 * Runs a list of script event callbacks for one data object on a background thread, then restores
 * the calling screen. onPreExecute registers the task with the app. doInBackground runs each
 * callback as JavaScript or VBScript and collects its return value. It then either opens an object
 * the scripts left on the app's value stack, or turns a recorded app error into an exit, a login
 * or an error message. onPostExecute and onCancelled both call finishTheTask, which dismisses the
 * loading UI, re-enables the button and unregisters the task. Only onPostExecute passes the
 * results to the finish callback.
 */
package com.pelvera.android.script.events;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.ILoadingScreen;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.Function;

import xone.runtime.core.CXoneNameValuePair;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class EventCallbackAsyncTask extends AsyncTask<Void, Void, Void> implements IDisposable
{
    private static final     String      TAG                         = "EventCallbackAsyncTask";

    /**
     * Reflected handle on Throwable's detailMessage, looked up once per class load.
     * setThrowableDetails uses it to rewrite an exception's message in place, so the same
     * exception object is rethrown.
     */
    private static final        Field   fieldDetailMessage          = WrapReflection.SafeGetField(Throwable.class,"detailMessage");

    /**
     * Held weakly so a running task does not keep the activity or button alive; getActivity and
     * getButton return null once either is collected.
     */
    private final   WeakReference<IXoneActivity>    baseActivityWeakReference;
    private final   WeakReference<Button>           buttonWeakReference;
    /**
     * The object the scripts run against; for a list item the constructor stores the real object
     * behind it.
     */
    private final   IXoneObject                     dataObject;
    private final   Handler                         handler;
    private final   EventHolderList                 lstCallbacks;
    /**
     * Cleared in onPreExecute; doInBackground posts a refresh only while this is true.
     */
    private         boolean                         bRefresh    = true;
    /**
     * Set by handleErrors when the error text asks to exit, end, quit the app or start login; a
     * true value suppresses the final refresh.
     */
    private         boolean                         bExit;
    private final   OnEventFinishedCallback         onEventFinishedCallback;
    private final   Object[]                        params;
    /**
     * One entry per callback that ran, in list order, handed to onEventFinishedCallback from
     * onPostExecute.
     */
    private final   ArrayList<Object>               lstScriptResults;

    public EventCallbackAsyncTask(@NonNull IXoneActivity baseActivity,
                                  @NonNull IXoneObject dataObject,
                                  @NonNull Handler handler,
                                  @NonNull EventHolderList lstCallbacks,
                                  @Nullable Object[] params,
                                  @Nullable Button button,
                                  @Nullable OnEventFinishedCallback onEventFinishedCallback){

        this.baseActivityWeakReference = new WeakReference<>(baseActivity);
        this.buttonWeakReference = new WeakReference<>(button);

        if (dataObject instanceof IListItem)
            this.dataObject = ((IListItem) dataObject).getRealDataObject();
        else
            this.dataObject = dataObject;

        this.handler = handler;
        this.lstCallbacks = lstCallbacks;
        this.bExit = false;
        this.onEventFinishedCallback = onEventFinishedCallback;

        // A null params stays null rather than becoming an empty array.
        if (params != null) {

            ArrayList<Object> lstParams = new ArrayList<>();

            for (Object objItem : params) {

                // Each List argument is copied into a new Vector, so later changes to the caller's
                // list do not reach the scripts; e.g. {"a", [1,2]} becomes {"a", Vector[1,2]}.
                if (objItem instanceof List) {

                    List objList = (List) objItem;
                    lstParams.add(new Vector(objList));
                } else lstParams.add(objItem);
            }

            this.params = lstParams.toArray();
        } else this.params = null;

        lstScriptResults = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        final IXoneApp appData = getAppData();

        // Registered on the UI thread before doInBackground starts; dispose removes it again.
        if (appData != null) appData.addToRunningThreads(this);

        bRefresh = false;
    }

    @Override
    protected Void doInBackground(Void... p) {

        Thread.currentThread().setName(TAG);

        final IXoneApp appData = getAppData();

        // With no app or object nothing runs, but onPostExecute still calls finishTheTask and
        // passes the empty result list to the callback.
        if ((appData == null) || (dataObject == null)) return null;

        if (isCancelled()) return null;

        try {

            final Utils.ScriptLanguage scriptLanguage = lstCallbacks.getLanguage();

            // The holder list's language picks the runner; any language other than JavaScript or
            // VBScript throws and is reported through handleErrors.
            if (scriptLanguage == Utils.ScriptLanguage.JAVASCRIPT)
                executeJavascriptCallbacks(lstCallbacks);
            else if (scriptLanguage == Utils.ScriptLanguage.VBSCRIPT)
                executeVbscriptCallbacks(lstCallbacks);
            else
                throw new IllegalArgumentException(EventCallbackAsyncTask.class.getSimpleName() + "(): Unknown script language " + scriptLanguage.name());

            if (isCancelled()) return null;

            // A non-null value on the app's stack after the scripts is opened in the activity
            // instead of reporting errors or refreshing.
            final XoneDataObject dataObjectPushed = (XoneDataObject) dataObject.getOwnerApp().PopValue();

            if (dataObjectPushed != null) {

                final IXoneActivity baseActivity = getActivity();

                if (baseActivity != null) {

                    // With push-exit set, the object is opened with the extra argument 1, the flag
                    // is reset, and the current edit view closes with its result code.
                    if (dataObject.getOwnerApp().getPushExit()) {

                        baseActivity.editCustomObject(dataObjectPushed, 1);
                        dataObject.getOwnerApp().setPushExit(false);
                        baseActivity.finishEditViewActivity(baseActivity.getResultCode());

                    } else baseActivity.editCustomObject(dataObjectPushed);
                }

                // This early return skips the refresh but still runs the finally block that clears
                // the busy flag.
                return null;
            }

            if (isCancelled()) return null;

            // Script errors can be recorded on the app without being thrown, so a pending error is
            // handled here with no exception.
            if (dataObject.getOwnerApp().getError() != null) handleErrors(null);

        } catch (Exception error) {

            handleErrors(error);

        } finally {

            // Runs on every exit from the try, including the early returns, so the busy flag is
            // cleared whenever the app is still reachable.
            final IXoneApp appLocal = getAppData();
            if (appLocal != null) appLocal.setisbusy(false);
        }

        // The hasMessages check keeps at most one REFRESH_VIEW pending in the handler queue.
        if (!bExit && bRefresh && !handler.hasMessages(Utils.REFRESH_VIEW)) {

            final Message msg = handler.obtainMessage(Utils.REFRESH_VIEW);
            msg.what = Utils.REFRESH_VIEW;
            msg.arg2 = 1;
            handler.sendMessage(msg);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // finishTheTask runs first, so the loading UI is gone and the task is unregistered before
        // the callback sees the results.
        finishTheTask();

        if (onEventFinishedCallback != null) onEventFinishedCallback.onEventFinished(lstScriptResults);
    }

    @Override
    protected void onCancelled() {

        super.onCancelled();

        // Cancellation restores the UI the same way but never calls onEventFinishedCallback.
        finishTheTask();
    }

    private void finishTheTask() {

        final IXoneActivity baseActivity = getActivity();

        // Returning before dispose loses nothing, because without the activity getAppData finds no
        // app to unregister from.
        if (baseActivity == null) return;

        final ILoadingScreen loadingScreen = baseActivity.getLoadingScreen();
        if (loadingScreen != null) loadingScreen.dismiss();

        final ProgressDialog progressDialog = baseActivity.getProgressDialog();

        if (progressDialog != null && progressDialog.isShowing()) {

            // A dismiss failure is only printed, so the dialog reference is still cleared and the
            // button re-enabled.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            baseActivity.setProgressDialog(null);
        }

        final Button button = getButton();
        if (button != null) button.setClickable(true);

        dispose();
    }

    /**
     * Acts on the app's recorded error before the exception. Marker tokens in its description are
     * tested in order: ##EXIT## or ##END##, then ##EXITAPP##, then ##LOGIN_START##, and anything
     * else shows a plain error message. E.g. "##EXITAPP## ##STARTREPLICA##" starts the replicator,
     * flags app exit and finishes the view with 14.
     */
    private void handleErrors(@Nullable Exception error) {

        // During cancellation errors are only logged; no dialog or exit follows and the app error
        // is not cleared.
        if (isCancelled()) {

            if (error != null) {
                error.printStackTrace();
                Utils.DebugLog("XoneAndroidFramework", TAG + "(): An exception has happened while the task was being cancelled.");
            } else Utils.DebugLog("XoneAndroidFramework", TAG + "(): An exception has happened while the task was being cancelled.");

            return;
        }

        IXoneAndroidApp baseApp = getApp();

        if (baseApp == null) return;

        final IXoneApp appData = getAppData();

        if (appData == null) return;

        final IXoneError errorObj = appData.getError();

        if (errorObj != null) {

            final String strDetail = errorObj.getDescription();

            if (!StringUtils.IsEmptyString(strDetail)) {

                final IXoneActivity baseActivity = getActivity();

                if ((strDetail.contains("##EXIT##")) || (strDetail.contains("##END##"))) {

                    if (strDetail.contains("##STARTREPLICA##")) startReplicator();

                    bExit = true;

                    if (baseActivity != null) baseActivity.finishEditViewActivity(baseActivity.getResultCode());

                } else if (strDetail.contains("##EXITAPP##")) {

                    if (strDetail.contains("##STARTREPLICA##")) startReplicator();

                    bExit = true;
                    baseApp.setExitApp(true);
                    if (baseActivity != null) baseActivity.finishEditViewActivity(14);

                } else if (strDetail.contains("##LOGIN_START##")) {

                    bExit = true;
                    MacroTools.handleLoginStartMacro(dataObject, strDetail, baseActivity);

                } else {

                    // A plain error keeps bExit false, so the refresh can still follow; the
                    // message comes from the app error, with no exception passed.
                    bExit = false;

                    ErrorsJobs.ErrorMessage(handler, "", null, getAppData());
                }

                // Only an error with a non-empty description is cleared here; one with an empty
                // description stays recorded.
                errorObj.Clear();

            } else if (error != null) {

                // An app error with an empty description falls back to reporting the thrown
                // exception.
                ErrorsJobs.ErrorMessage(handler, "", error, getAppData());
            }

        } else if (error != null) {

            ErrorsJobs.ErrorMessage(handler, "", error, getAppData());
        }
    }

    private void startReplicator() {

        final IXoneActivity baseActivity = getActivity();
        if (baseActivity != null) baseActivity.startReplicator();
    }

    /**
     * Returns true whether or not the app was reachable to unregister from.
     */
    @Override
    public boolean dispose() {

        final IXoneApp appData = getAppData();

        if (appData != null) appData.removeFromRunningThreads(this);

        return true;
    }

    /**
     * Runs callbacks in list order and stops at the first failure. A Function holder is called
     * directly; any other holder's first value is run as JavaScript source text.
     */
    private void executeJavascriptCallbacks(@Nullable EventHolderList eventHolderList) throws Exception {

        if (eventHolderList == null) return;

        for (EventHolder eventHolder : eventHolderList) {

            // For each callback, its own data is put into the event object passed as the first
            // parameter before the callback runs, when params holds such an event object.
            if (eventHolder.getSecond() != null
                    && params != null
                    && params.length > 0
                    && params[0] instanceof CXoneNameValuePair
                    && ((CXoneNameValuePair) params[0]).Value instanceof EventParamObject)
                ((EventParamObject) ((CXoneNameValuePair) params[0]).Value).data = eventHolder.getSecond();

            // Checked before each callback, so cancelling skips the remaining ones while results
            // already collected are kept.
            if (isCancelled()) return;

            try {

                if (eventHolder.getFirst() instanceof Function)
                    lstScriptResults.add(dataObject.DoRunScriptFunction(eventHolder, params));
                else
                    lstScriptResults.add(dataObject.DoRunScriptFunction("javascript", "Anonymous function", (String) eventHolder.getFirst(), params));

            } catch (PluginNotInstalledException e) {

                // Plugin-missing errors pass through unchanged, with no event or control names
                // appended.
                throw e;

            } catch (Exception e) {

                final CharSequence eventName = eventHolder.getEventName();
                final CharSequence controlName = eventHolder.getControlName();

                // With neither name there is nothing to add, so the exception is rethrown as is.
                if (TextUtils.isEmpty(eventName) && TextUtils.isEmpty(controlName)) throw e;

                // E.g. message "x is undefined", event "onclick" and control "btn1" give "x is
                // undefined\nIn event: onclick\nIn control: btn1"; a null message gives only the
                // suffix lines.
                final StringBuilder stringBuilder = new StringBuilder();
                final String messageOriginal = e.getMessage();

                if (messageOriginal != null) stringBuilder.append(messageOriginal);

                if (!TextUtils.isEmpty(eventName)) {

                    stringBuilder.append("\nIn event: ");
                    stringBuilder.append(eventName);
                }

                if (!TextUtils.isEmpty(controlName)) {

                    stringBuilder.append("\nIn control: ");
                    stringBuilder.append(controlName);
                }

                // Rewriting the same exception keeps its type and stack trace for doInBackground's
                // catch.
                setThrowableDetails(e, stringBuilder);

                throw e;
            }
        }
    }

    /**
     * Cancellation is checked once before the loop, so once started every VBScript callback runs.
     * Each function text is wrapped in CRLF breaks and run under its event name.
     */
    private void executeVbscriptCallbacks(@Nullable EventHolderList eventHolderList) throws Exception {

        if (eventHolderList == null) return;

        if (isCancelled()) return;

        for (EventHolder eventHolder : eventHolderList)
            lstScriptResults.add(dataObject.DoRunScriptFunction("vbscript", eventHolder.getEventName(), "\r\n" + eventHolder.getFunctionText() + "\r\n", params));
    }

    @Nullable
    private IXoneActivity getActivity() {

        if (baseActivityWeakReference != null) return baseActivityWeakReference.get();

        return null;
    }

    @Nullable
    private Button getButton() {

        if (buttonWeakReference != null) return buttonWeakReference.get();

        return null;
    }

    /**
     * Resolves activity, then application, then appData, returning null at the first missing link;
     * all app access in this class goes through it.
     */
    @Nullable
    private IXoneApp getAppData() {

        final IXoneAndroidApp app = getApp();

        if (app == null) return null;

        return app.appData();
    }

    @Nullable
    private IXoneAndroidApp getApp() {

        final IXoneActivity baseActivity = getActivity();

        if (baseActivity == null) return null;

        // The application context is cast to IXoneAndroidApp, so the host Application must
        // implement that interface.
        return (IXoneAndroidApp) baseActivity.getApplicationContext();
    }

    private void setThrowableDetails(	@NonNull Throwable error,
                                         @NonNull CharSequence message) {

        // A null message becomes an empty string despite the @NonNull annotation.
        String sMessage = (message != null) ? message.toString() : "";

        WrapReflection.SafeInvokeSetField(error, fieldDetailMessage, sMessage);
    }

    /**
     * Receives lstScriptResults itself after a completed run, on the UI thread where onPostExecute
     * runs.
     */
    public interface OnEventFinishedCallback {

        void onEventFinished(@Nullable ArrayList<Object> results);
    }
}
