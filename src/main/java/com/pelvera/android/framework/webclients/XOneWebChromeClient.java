/*
 * Handles the page-facing callbacks of an XOneWebView. File chooser requests go to the last edit
 * view activity, which stores the callback and is started for a result. Progress updates are
 * posted to the view's progress bar, and geolocation prompts become a dialog. A full-screen custom
 * view replaces the activity's content frame until it is hidden. Console messages either run a
 * script event handler or, for errors in debuggable builds, are reported through the activity. The
 * full-screen fields are state shared by onShowCustomView and onHideCustomView, which must be
 * called in that order.
 */
package com.pelvera.android.framework.webclients;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.exceptions.WebViewException;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnConsoleMessage;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import xone.runtime.core.CXoneNameValuePair;

public class XOneWebChromeClient extends WebChromeClient {

	/**
	 * These are the custom view, the window's content frame and that frame's first child.
	 * onShowCustomView sets them and onHideCustomView clears them, so they are null while no
	 * full-screen view is shown.
	 */
	private View vFullScreenView;
	private FrameLayout vEditMainView;
	private ViewGroup vEditMainFrame;

	@NonNull
	private final XOneWebView vWebView;
	
	public XOneWebChromeClient(@NonNull final XOneWebView vWebView) {
		this.vWebView = vWebView;
	}

	public void openFileChooser(ValueCallback<Uri> uploadFile) {
		// The last edit view must be a XoneBaseActivity, or the cast throws.
		final XoneBaseActivity eActivity = (XoneBaseActivity) (xoneApp.get().getLastEditView());
		if (eActivity == null) {
			Utils.DebugLog("XoneAndroidFramework", "openFileChooser(ValueCallback<Uri> valueCallback, String sAcceptType, String sCapture) invoked, but no edit view is visible. Ignoring");
			return;
		}
		final Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
		sendIntent.addCategory(Intent.CATEGORY_OPENABLE);
		// Any MIME type is offered, and CATEGORY_OPENABLE limits results to content that can be
		// opened as a stream.
		sendIntent.setType("*/*");

		eActivity.setWebViewFileCallback(uploadFile, Uri.class);
		eActivity.startActivityForResult(Intent.createChooser(sendIntent, "File Chooser"), EditViewHyper.RESULT_CODE_FILE_CHOOSER);
	}

	/**
	 * A raw-typed overload that takes the same steps, but registers the callback with Object.class
	 * rather than Uri.class as its result type.
	 */
	public void openFileChooser(ValueCallback uploadFile, String acceptType) {
		final XoneBaseActivity eActivity = (XoneBaseActivity) (xoneApp.get().getLastEditView());
		if (eActivity == null) {
			Utils.DebugLog("XoneAndroidFramework", "openFileChooser(ValueCallback<Uri> valueCallback, String sAcceptType, String sCapture) invoked, but no edit view is visible. Ignoring");
			return;
		}
		final Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
		sendIntent.addCategory(Intent.CATEGORY_OPENABLE);
		sendIntent.setType("*/*");

		eActivity.setWebViewFileCallback(uploadFile, Object.class);
		eActivity.startActivityForResult(Intent.createChooser(sendIntent, "File Chooser"), EditViewHyper.RESULT_CODE_FILE_CHOOSER);
	}

	/**
	 * Behaves like the one-argument overload, registering the callback with Uri.class.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {

		final XoneBaseActivity eActivity = (XoneBaseActivity) (xoneApp.get().getLastEditView());
		if (eActivity == null) {
			Utils.DebugLog("XoneAndroidFramework", "openFileChooser(ValueCallback<Uri> valueCallback, String sAcceptType, String sCapture) invoked, but no edit view is visible. Ignoring");
			return;
		}
		final Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
		sendIntent.addCategory(Intent.CATEGORY_OPENABLE);
		sendIntent.setType("*/*");

		eActivity.setWebViewFileCallback(uploadFile, Uri.class);
		eActivity.startActivityForResult(Intent.createChooser(sendIntent, "File Chooser"), EditViewHyper.RESULT_CODE_FILE_CHOOSER);

	}

    /**
     * Returning false when there is no edit view lets WebView fall back to its default handling
     * and means filePathCallback will not be called here. Returning true commits the activity to
     * answer it. The intent comes from fileChooserParams, so the page's accept types apply on this
     * path.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        final XoneBaseActivity eActivity = (XoneBaseActivity) (xoneApp.get().getLastEditView());
        if (eActivity == null)
        	return false;

        eActivity.setWebViewFileCallback(filePathCallback, Uri[].class);
        eActivity.startActivityForResult(fileChooserParams.createIntent(), EditViewHyper.RESULT_CODE_FILE_CHOOSER);
        return true;
    }	
    
     /**
      * Each update is posted to the view's queue through UpdateProgressRunnable. At 100 the bar is
      * first set full, then hidden by a second runnable 50 ms later, after the final setProgress
      * has been queued, and the page is scrolled back to the top.
      */
     @Override
    public void onProgressChanged(final WebView view, final int newProgress) {

        final ProgressBar vProgressBar = vWebView.getProgressBar();

        if (newProgress == 100) {
            view.post(new UpdateProgressRunnable(vProgressBar, newProgress));
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                   vProgressBar.setVisibility(View.GONE);
                }
            }, 50);

            view.scrollTo(0, 0);
        } else {
            view.post(new UpdateProgressRunnable(vProgressBar, newProgress));
        }
    }

    /**
     * Each path calls vCallback with retain set to false, so the answer is not remembered for
     * sOrigin. OK grants access, while Cancel, cancelling the dialog, a finishing activity or a
     * failure to show the dialog all deny it.
     */
    public void onGeolocationPermissionsShowPrompt(final String sOrigin, final GeolocationPermissions.Callback vCallback) {
        final Context context = getContext();
        // A dialog cannot be shown over a finishing activity, so the request is denied at once.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            vCallback.invoke(sOrigin, false, false);
            return;
        }
        try {
            new AlertDialog.Builder(context)
                    .setTitle(sOrigin)
                    .setMessage("Allow this site to access your location?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            vCallback.invoke(sOrigin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            vCallback.invoke(sOrigin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            vCallback.invoke(sOrigin, false, false);
                        }
                    })
                    .show();
        } catch (Exception e) {
            // If building or showing the dialog throws, the request is denied, so the page is not
            // left waiting for an answer.
            vCallback.invoke(sOrigin, false, false);
        }
    }

    /**
     * Hides the first child of the window's content frame and adds the full-screen view to the
     * same frame. The references are kept so onHideCustomView can undo this. The content frame
     * must be a FrameLayout with at least one child.
     */
    public void onShowCustomView(View vView, CustomViewCallback vCallback) {

        vFullScreenView = vView;

        // Areas of the full-screen view that its content does not cover show black.
        vFullScreenView.setBackgroundColor(Color.BLACK);

        vEditMainView = (FrameLayout) vWebView.getRootView().findViewById(android.R.id.content);
        vEditMainFrame = (ViewGroup) vEditMainView.getChildAt(0);

        vEditMainFrame.setVisibility(View.GONE);
        vFullScreenView.setVisibility(View.VISIBLE);

        vEditMainView.addView(vFullScreenView);
    }

    /**
     * Must follow onShowCustomView, since it uses the three fields set there. It restores the
     * hidden frame, removes the full-screen view and nulls the fields.
     */
    public void onHideCustomView() {

        vFullScreenView.setVisibility(View.GONE);
        vEditMainFrame.setVisibility( View.VISIBLE);

        vEditMainView.removeView(vFullScreenView);

        vFullScreenView = null;

        vEditMainFrame = null;
        vEditMainView = null;

    }

    /**
     * If the data object has an onconsolemessage handler for this view's property, the message
     * text, line, source id and level name go into an EventOnConsoleMessage. That event is passed
     * as parameter "e" to an EventCallbackAsyncTask. Without a handler, only ERROR messages are
     * turned into a WebViewException, and only in debuggable builds. In both cases the super
     * result is returned.
     */
    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
    	
    	// The web view's context must implement IXoneActivity, or this cast throws.
    	final IXoneActivity activity = getActivity();
    	final IXoneObject dataObject = activity.getDataObject();    	
    	final EventHolderList eventHolderList = dataObject != null ? dataObject.getEventCallback("onconsolemessage", vWebView.getPropName()) :
            null;

        if (eventHolderList != null) {

            final String sMessage = consoleMessage.message();
            final int nLineNumber = consoleMessage.lineNumber();
            final String sSourceId = consoleMessage.sourceId();
            final String sMessageLevel = consoleMessage.messageLevel().name();

        	final ArrayList<CXoneNameValuePair> parameters = new ArrayList<>();
            final EventOnConsoleMessage eventOnConsoleMessage = new EventOnConsoleMessage(dataObject.getOwnerApp(), dataObject, vWebView.getPropName());
            eventOnConsoleMessage.message = sMessage;
            eventOnConsoleMessage.lineNumber = nLineNumber;
            eventOnConsoleMessage.sourceId = sSourceId;
            eventOnConsoleMessage.messageLevel = sMessageLevel;
            parameters.add(new CXoneNameValuePair("e", eventOnConsoleMessage));

            final EventCallbackAsyncTask eventCallbackAsyncTask = new EventCallbackAsyncTask(activity, dataObject, activity.getHandler(),
            		eventHolderList, parameters.toArray(), null, null);
            // The serial executor runs queued console handlers one after another, in the order the
            // messages arrived.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                eventCallbackAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            else
                eventCallbackAsyncTask.execute();
        } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            final String sMessage = consoleMessage.message();
            final int nLineNumber = consoleMessage.lineNumber();
            final String sSourceId = consoleMessage.sourceId();

            final StringBuilder sbError = new StringBuilder();
            if (TextUtils.isEmpty(sMessage))
                sbError.append("WebView error.");
            else
                sbError.append(sMessage);

            sbError.append("\n");
            sbError.append("In line number: ").
            append(nLineNumber);

            if (!TextUtils.isEmpty(sSourceId)) {
                sbError.append("\n");
                sbError.append("Source ID: ").append(sSourceId);
            }

            if (Utils.isDebuggable(getContext()))
                handleError(new WebViewException(sbError));
        }

        return super.onConsoleMessage(consoleMessage);
    }

    private IXoneActivity getActivity() {
        return (IXoneActivity) getContext();
    }
	
    public Context getContext() {
    	return vWebView.getContext();
    }
	
	/**
	 * Passes the error to the activity's handleError, and prints the stack trace only when no
	 * activity is available.
	 */
	private void handleError(@NonNull final Throwable e) {
		if (e == null)
			return;

    	final IXoneActivity activity = getActivity();
    	if (activity != null)
    		activity.handleError(e);
    	else
    		e.printStackTrace();
	}

    /**
     * Holds the bar weakly, so a queued update does not keep it alive. If the bar has been
     * collected by the time run executes, the update is dropped.
     */
    private static class UpdateProgressRunnable implements Runnable {
        private final WeakReference<ProgressBar> weakReferenceProgressBar;
        private final int nProgress;

        public UpdateProgressRunnable(@NonNull final ProgressBar vProgressBar, final int nProgress) {
            this.weakReferenceProgressBar = new WeakReference<>(vProgressBar);
            this.nProgress = nProgress;
        }

        @Override
        public void run() {
            final ProgressBar vProgressBar = weakReferenceProgressBar.get();
            if (vProgressBar != null)
                vProgressBar.setProgress(nProgress);
        }
    }
}
