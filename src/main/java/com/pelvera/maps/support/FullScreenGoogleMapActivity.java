/*
 * Shows a map filling the whole activity and reports errors for it in alert dialogs. In onCreate
 * it reads address, coordinate and description lists, property and content names, and marker and
 * own-position icon names from the launching intent, then builds an XoneMapsViewEmbed with them
 * and sets it as the content. Each handleError overload returns early if the activity is
 * destroyed; otherwise it builds a dialog through getErrorDialogBuilder and shows it on the UI
 * thread, posting through runOnUiThread when called from another thread. The most recent dialog is
 * kept in vErrorDialog, and the Throwable-only overload checks it so that it never stacks a second
 * dialog over one still showing.
 */
package com.pelvera.maps.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.Utils;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.maps.R;
import com.pelvera.maps.XoneMapsViewEmbed;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;

import java.util.ArrayList;

import org.mozilla.javascript.JavaScriptException;

import xone.runtime.core.XoneValidationException;
import xone.utils.IntentUtils;

public class FullScreenGoogleMapActivity extends FragmentActivity implements IErrorHandler{
	public static final String GOOGLE_MAPS_API_KEY = "googlemaps-apikey";
	public static final String START_ZOOM = "start-zoom";
	/**
	 * Extra keys that onCreate reads, so code that launches this activity must put its values
	 * under these exact names.
	 */
	public static final String EXTRA_INTENT_PROP_NAME = "propname";
	public static final String EXTRA_INTENT_CONTENT_NAME = "contentname";
	public static final String EXTRA_INTENT_ADDRESS = "address";
	public static final String EXTRA_INTENT_COORDS = "coords";
	public static final String EXTRA_INTENT_DESCRIPTIONS = "descriptions";
	public static final String MARKER_ICON = "marker-icon";
	public static final String MYPOINT_ICON = "mypoint-icon";

	/**
	 * Set only on the UI thread, because every write is either in a UI-thread branch or inside a
	 * runOnUiThread runnable, so reads from the UI thread see a consistent value.
	 */
	private AlertDialog vErrorDialog;
	
	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // A missing list extra becomes an empty list, so the map view always gets non-null
            // lists; a missing string extra becomes null.
            ArrayList<String> addr = IntentUtils.SafeGetStringArrayList(intent,
                    EXTRA_INTENT_ADDRESS, new ArrayList<String>());

            ArrayList<String> coords =  IntentUtils.SafeGetStringArrayList(intent,
                    EXTRA_INTENT_COORDS, new ArrayList<String>());

            ArrayList<String> descriptions =  IntentUtils.SafeGetStringArrayList(intent,
                    EXTRA_INTENT_DESCRIPTIONS, new ArrayList<String>());

            String sPropName = IntentUtils.SafeGetString(intent, EXTRA_INTENT_PROP_NAME, null);
            String sContentName = IntentUtils.SafeGetString(intent, EXTRA_INTENT_CONTENT_NAME, null);

            String markerIcon = IntentUtils.SafeGetString(intent, MARKER_ICON, null);
            String myPointIcon= IntentUtils.SafeGetString(intent, MYPOINT_ICON, null);

            XoneMapsViewEmbed view = new XoneMapsViewEmbed(this);
            // Data must be loaded into the view before setContentView, so the first layout already
            // has the markers and icons.
            view.createViewWithPreloadedData(sPropName, sContentName, descriptions, coords, addr, markerIcon,myPointIcon );

            setContentView(view);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(this, Utils.getThrowableMessage(e));
            finish();
        }
    }

    /**
     * isDestroyed exists only from API 17, so on older devices this returns false and callers go
     * on to show the dialog.
     */
    public boolean isDestroyedCompat() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                isDestroyed());
    }

    @Override
    public void handleError(@NonNull final Throwable t) {
        t.printStackTrace();
        // A dialog cannot be attached to the window of a destroyed activity, so the error is only
        // logged.
        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }
        // A burst of exceptions produces one dialog: later ones are dropped while the first is
        // still visible.
        if ((vErrorDialog != null) && (vErrorDialog.isShowing())) {
            return;
        }
        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(t);
            vErrorDialog.show();
            // The message view exists only after show(), so the typeface is applied afterwards;
            // the null check covers dialogs built without a message view.
            TextView vMsg = vErrorDialog.findViewById(android.R.id.message);
            if (vMsg != null)
                vMsg.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the activity may be destroyed between posting this
                    // runnable and running it.
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
                        return;
                    }
                    vErrorDialog = getErrorDialog(t);
                    vErrorDialog.show();
                    TextView vMsg = vErrorDialog.findViewById(android.R.id.message);
                    if (vMsg != null)
                        vMsg.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
                }
            });
        }
    }

    @Override
    public void handleError(@NonNull final CharSequence sMessage) {
        // Unlike the Throwable overload, this one does not check for a dialog already showing, so
        // a new dialog is shown and replaces the stored reference.
        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
            return;
        }
        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(sMessage);
            vErrorDialog.show();
            TextView vMsg = vErrorDialog.findViewById(android.R.id.message);
            if (vMsg != null)
                vMsg.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
                        return;
                    }
                    vErrorDialog = getErrorDialog(sMessage);
                    vErrorDialog.show();
                    TextView vMsg = vErrorDialog.findViewById(android.R.id.message);
                    if (vMsg != null)
                        vMsg.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
                }
            });
        }
    }

    @Override
    public void handleError(@NonNull final Throwable t, final DialogInterface.OnClickListener onClickListener) {
        t.printStackTrace();
        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
            return;
        }
        if (Utils.isUiThread()) {
            // The caller's listener becomes the OK button action; the message is derived from the
            // throwable inside the builder.
            vErrorDialog = getErrorDialogBuilder(this, t, (CharSequence) null, onClickListener).create();
            vErrorDialog.show();
            TextView vMsg = vErrorDialog.findViewById(android.R.id.message);
            if (vMsg != null)
                vMsg.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
                        return;
                    }
                    AlertDialog.Builder vDialogBuilder = getErrorDialogBuilder(
                            FullScreenGoogleMapActivity.this, t, (CharSequence) null, onClickListener);
                    vErrorDialog = vDialogBuilder.create();
                    vErrorDialog.show();
                    TextView vMsg = vErrorDialog.findViewById(android.R.id.message);
                    if (vMsg != null)
                        vMsg.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
                }
            });
        }
    }

    @Override
    public void handleError(@NonNull final CharSequence sMessage, final DialogInterface.OnClickListener onClickListener) {
        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
            return;
        }
        if (Utils.isUiThread()) {
            // The message is passed with no throwable, so the builder takes its last branch and
            // never offers a bug report.
            vErrorDialog = getErrorDialogBuilder(this, (Throwable) null, sMessage, onClickListener).create();
            vErrorDialog.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
                        return;
                    }
                    AlertDialog.Builder vDialogBuilder = getErrorDialogBuilder(
                            FullScreenGoogleMapActivity.this, (Throwable) null, sMessage, onClickListener);
                    vErrorDialog = vDialogBuilder.create();
                    vErrorDialog.show();
                }
            });
        }
    }

    private AlertDialog getErrorDialog(@NonNull final Throwable t) {
        return getErrorDialog(this, t, (CharSequence) null);
    }

    private AlertDialog getErrorDialog(@NonNull final CharSequence sMessage) {
        return getErrorDialog(this, null, sMessage);
    }

    private AlertDialog getErrorDialog(@NonNull final Throwable t, @NonNull final CharSequence sMessage){
        return getErrorDialog(this, t, sMessage);
    }

    /**
     * Builds with the default dismiss listener and sets this activity as the dialog's owner.
     */
    public AlertDialog getErrorDialog(@NonNull Activity activity,
                                      @Nullable Throwable t, @Nullable CharSequence sMessage){
        AlertDialog.Builder vDialogBuilder = getErrorDialogBuilder(activity, t, sMessage, null);
        AlertDialog myAlert = vDialogBuilder.create();
        myAlert.setOwnerActivity(activity);
        return myAlert;
    }

    /**
     * Picks the dialog message, icon, title and whether a bug report button is added, based on the
     * kind of throwable. The caller's message is used when present, except where a generic text
     * replaces it in non-debuggable builds.
     */
    public AlertDialog.Builder getErrorDialogBuilder(@NonNull Activity activity, @Nullable Throwable t,
                                   @Nullable CharSequence sMessage, DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder dialog = UiUtils.getNewThemedAlertDialogBuilder(activity);
        final boolean bSendReport;
        // For these five types, the caller's message wins, then the exception's own message. A
        // PermissionsException also makes the dialog non-cancelable, so only the button closes it.
        if ((t instanceof JavaScriptException) || (t instanceof PluginNotInstalledException) ||
                (t instanceof XoneFailWithMessageException) || (t instanceof XoneValidationException) ||
                (t instanceof PermissionsException)) {
            //These exceptions are known to be non-fatal, no bug report is offered to the user
            bSendReport = false;
            if (TextUtils.isEmpty(sMessage))
                sMessage = t.getMessage();
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setTitle(R.string.error);
            if (t instanceof PermissionsException)
                dialog.setCancelable(false);
        } else if (t instanceof XoneGenericException) {
            // The error code decides the report: a code that ErrorsJobs does not recognise offers
            // one. For example, an unknown code in a non-debuggable build shows the generic_error
            // text even if the caller passed a message, while a debuggable build keeps the
            // caller's message or falls back to the throwable text.
            int iException = ((XoneGenericException) t).getCode();
            bSendReport = !(ErrorsJobs.isKnownErrorCode(iException));
            if (bSendReport) {
                //Unknown error code, a bug report is offered
                if (!Utils.isDebuggable(getApplicationContext()))
                    sMessage = getApplicationContext().getText(R.string.generic_error);
                else if (TextUtils.isEmpty(sMessage))
                    sMessage = Utils.getThrowableMessage(t);

                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(R.string.error);
            } else {
                // For a known code, the message falls back from the caller's text, to
                // getMessage(), to Utils.getThrowableMessage; no icon or title is set in this
                // branch.
                if (TextUtils.isEmpty(sMessage))
                    sMessage = t.getMessage();
                if (TextUtils.isEmpty(sMessage))
                    sMessage = Utils.getThrowableMessage(t);
            }
        } else if (t != null){
            // Any other throwable offers a report. Non-debuggable builds always show
            // generic_error, hiding the exception details from the user.
            bSendReport = true;
            if (!Utils.isDebuggable(getApplicationContext()))
                sMessage = getApplicationContext().getText( R.string.generic_error);
            else  if (TextUtils.isEmpty(sMessage))
                sMessage = Utils.getThrowableMessage(t);

            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setTitle(R.string.error);
        } else {
            // Reached only when t is null, as with the message-only overloads.
            bSendReport = false;
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setTitle(R.string.error);
        }
        // A final fallback so the dialog never has an empty message, for example when getMessage()
        // returned null.
        if (TextUtils.isEmpty(sMessage))
            sMessage = getApplicationContext().getText( R.string.generic_error);

        dialog.setMessage(sMessage);

        // Without a listener, OK simply dismisses the dialog.
        if (onClickListener == null)
            //just a simple implementation in case is not supplied
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

        // The positive button is added in every case, so each error dialog can be closed with OK,
        // including the non-cancelable one.
        dialog.setPositiveButton(R.string.maps_ok, onClickListener);

        if (bSendReport) {
            // The report carries the message actually shown, which may be the generic text, plus
            // the stack trace of t when there is one.
            dialog.setNeutralButton(R.string.send_bug_report,
                    new SendBugReportListener(activity, sMessage, t != null ? Utils.getThrowableStackTrace(t) : null));
        }
        return dialog;
    }
}
