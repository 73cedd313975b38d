/*
 * Starts a bug-report send with an optional error message and stack trace when a dialog button is
 * clicked. The constructors keep only the application context and a weak reference to a root view,
 * so a waiting dialog does not hold the Activity or its view tree. onClick and every static helper
 * build a SendBugReportTask from these same four values and execute it straight away.
 */
package com.pelvera.android.bugreporter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class SendBugReportListener implements DialogInterface.OnClickListener
{
    private final Context appContext;
    private final WeakReference<View> rootViewReference;
    private final CharSequence sErrorMessage;
    private final CharSequence sStackTrace;

    public SendBugReportListener(@NonNull Activity activity, @Nullable CharSequence sStackTrace)
    {
        // android.R.id.content is the Activity's content root; this overload passes no error
        // message.
        this(activity, activity.findViewById(android.R.id.content), null, sStackTrace);
    }

    public SendBugReportListener(@NonNull Activity activity, @Nullable CharSequence sErrorMessage, @Nullable CharSequence sStackTrace)
    {
        this(activity, activity.findViewById(android.R.id.content), sErrorMessage, sStackTrace);
    }

    public SendBugReportListener(@NonNull Context context, @Nullable View view, @Nullable CharSequence sErrorMessage, @Nullable CharSequence sStackTrace)
    {
        // The application context is kept instead of the given context, so an Activity passed in
        // is not retained.
        this.appContext = context.getApplicationContext();
        this.rootViewReference = new WeakReference<>(view);
        this.sErrorMessage = sErrorMessage;
        this.sStackTrace = sStackTrace;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The button index is ignored, so any button this listener is attached to sends the
        // report.
        doSendBugReportAsync(appContext, rootViewReference, sErrorMessage, sStackTrace);
    }

    /**
     * When the activity is null, the task receives a weak reference to null instead of a null
     * reference.
     */
    public static void doSendBugReportAsync(Context context, @Nullable Activity activity, CharSequence sErrorMessage, CharSequence sStackTrace)
    {
        View view = null;

        if (activity != null)
            view =  activity.findViewById(android.R.id.content);

        new SendBugReportTask(context, new WeakReference<>(view), sErrorMessage, sStackTrace).execute();
    }

    public static void doSendBugReportAsync(Context context, @Nullable View view, CharSequence sErrorMessage, CharSequence sStackTrace)
    {
        new SendBugReportTask(context, new WeakReference<>(view), sErrorMessage, sStackTrace).execute();
    }

    /**
     * The given reference is handed over unchanged, so it may be null itself or already cleared.
     */
    public static void doSendBugReportAsync(Context context, @Nullable WeakReference<View> view, CharSequence sErrorMessage, CharSequence sStackTrace)
    {
        new SendBugReportTask(context, view, sErrorMessage, sStackTrace).execute();
    }
}
