/*
 * Sends replicator messages to two places and feeds the home-screen widget. Each LogError,
 * LogVerbose and LogDebug overload writes to CustomLog under one tag and then passes the same text
 * to saveLogData, which appends it to a file in the app's files directory. That file target stays
 * unset, and file logging silently does nothing, until setLogFile has been called. The widget
 * methods store a message and a status code in a private preference file. updateWidget also
 * broadcasts an update to every placed widget of the provider, while updateWidgetWithError only
 * writes the preferences.
 */
package com.pelvera.replicator;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltemex.common.ReplicationException;
import com.pelvera.android.utils.CustomLog;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class RplLogger
{
	private static final String LOGTAG = "XOneReplicator";
	private static final String SHARED_WIDGET_TAG = "com.pelvera.replicator.shared";

	/**
	 * Target of file logging. It is null until setLogFile runs, and saveLogData skips the file
	 * while it is null.
	 */
	private static File fLogFile;

	public static void setLogFile(@NonNull Context context)
	{
		// Resolves through the application context, so the path is the same whichever component
		// calls. A later call replaces the target.
		fLogFile = new File(context.getApplicationContext().getFilesDir(), "log_replicator.log");
	}

	public static void updateWidget(@NonNull Context context, int resourceId)
	{
		updateWidget(context, context.getText(resourceId));
	}

	public static void updateWidget(@NonNull Context context, @NonNull CharSequence szMessage)
	{
		// The application context is used for the preferences, the widget lookup and the broadcast
		// alike.
		context = context.getApplicationContext();

		SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_WIDGET_TAG, Context.MODE_PRIVATE).edit();

		// An empty message keeps the previously stored text, yet the status below is still set to
		// OK.
		if (!TextUtils.isEmpty(szMessage))
			editor.putString(RplUtils.SHARED_DATA, szMessage.toString());
		editor.putInt(RplUtils.SHARED_STATUS, RplUtils.SHARED_STATUS_REPLICAOK);

		// apply() writes in the background and exists from API 9; older devices fall back to the
		// blocking commit().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();

		// Explicit intent to the widget provider carrying the ids of all its current widgets, so
		// each instance refreshes from the values just stored.
		Intent intent = new Intent(context, ReplicatorWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		ComponentName provider = new ComponentName(context, ReplicatorWidgetProvider.class);
		int[] widgetIds = widgetManager.getAppWidgetIds(provider);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		context.sendBroadcast(intent);
	}

	public static void updateWidgetWithError(@NonNull Context context, @NonNull Throwable throwable)
	{
		if (null == throwable)
			return;

		SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_WIDGET_TAG, Context.MODE_PRIVATE).edit();

		editor.putString(RplUtils.SHARED_TITLE, context.getString(R.string.error_replicating_data));

		String replyMessage;

		// A ReplicationException's own message is shown as is. Other throwables, or one with an
		// empty message, go through Utils.getThrowableMessage instead.
		if (throwable instanceof ReplicationException)
		{
			replyMessage = throwable.getMessage();

			if (TextUtils.isEmpty(replyMessage))
				replyMessage = Utils.getThrowableMessage(throwable);
		}
		else
			replyMessage = Utils.getThrowableMessage(throwable);

		editor.putString(RplUtils.SHARED_DATA, replyMessage);
		editor.putInt(RplUtils.SHARED_STATUS, RplUtils.SHARED_STATUS_REPLICAERROR);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	public static void LogError(@Nullable CharSequence szMessage, @Nullable Throwable throwable)
	{
		// A null or empty message becomes "" so the concatenation below never yields the text
		// "null".
		if (TextUtils.isEmpty(szMessage))
			szMessage = "";

		// Example: "Upload failed" with an exception gives "Upload failed", a newline, then the
		// exception's text. An empty message leaves the result starting with the newline.
		if (throwable != null)
			szMessage = szMessage + "\n" + Utils.getThrowableMessage(throwable);

		CustomLog.e(LOGTAG, szMessage, throwable);
		saveLogData(szMessage, Level.SEVERE);
	}

	public static void LogError(@Nullable Throwable throwable)
	{
		if (null == throwable)
			return;

		CustomLog.e(LOGTAG, throwable);
		saveLogData(Utils.getThrowableMessage(throwable), Level.SEVERE);
	}

	public static void LogError(@NonNull CharSequence szMessage)
	{
		if (TextUtils.isEmpty(szMessage))
			return;

		CustomLog.e(LOGTAG, szMessage);
		saveLogData(szMessage, Level.SEVERE);
	}

	public static void LogError(@Nullable CharSequence szMessage, @Nullable RplCommand command)
	{
		StringBuilder builder = new StringBuilder();

		if (!TextUtils.isEmpty(szMessage))
			builder.append(szMessage);

		if (null != command)
		{
			// Appends a bracketed label for known result codes. Any other code adds nothing.
			switch (command.getResultInteger())
			{
				case RplCommand.RPLR_NOT_ALLOWED:
					builder.append(" [Operation not allowed]");
					break;
				case RplCommand.RPLR_CRC_ERROR:
					builder.append(" [CRC error]");
					break;
				case RplCommand.RPLR_INVALID_LIC:
					builder.append(" [Invalid license]");
					break;
				case RplCommand.RPLR_INVALID_OPER:
					builder.append(" [Invalid operation]");
					break;
				case RplCommand.RPLR_NO_HISTORY:
					builder.append(" [No history]");
					break;
				case RplCommand.RPLR_SQL_ERROR:
					builder.append(" [SQL error]");
					break;
				case RplCommand.RPLR_CRYPT_ERROR:
					builder.append(" [Crypto error]");
					break;
				case RplCommand.RPLR_NOT_SUPPORTED:
					builder.append(" [Operation not supported]");
					break;
			}
		}

		// With no message and an absent or unlisted command, nothing is logged at all.
		if (builder.length() <= 0)
			return;

		CustomLog.e(LOGTAG, builder);
		saveLogData(builder, Level.SEVERE);
	}

	public static void LogVerbose(@NonNull CharSequence szMessage)
	{
		if (TextUtils.isEmpty(szMessage))
			return;

		CustomLog.v(LOGTAG, szMessage);
		// Verbose messages are recorded in the file at INFO level.
		saveLogData(szMessage, Level.INFO);
	}

	public static void LogDebug(@NonNull CharSequence szMessage)
	{
		if (TextUtils.isEmpty(szMessage))
			return;

		CustomLog.d(LOGTAG, szMessage);
		// Debug messages are recorded in the file at FINE level.
		saveLogData(szMessage, Level.FINE);
	}

	/**
	 * Opens and closes a FileHandler on every call, so no file handle stays open between messages.
	 * Empty text or an unset file makes it return without writing.
	 */
	private static void saveLogData(CharSequence szData, Level logLevel) {
		if (TextUtils.isEmpty(szData))
			return;
		if (null == fLogFile)
			return;

		File parentDirectory = fLogFile.getParentFile();
		// If the directory is missing and cannot be created, the record is dropped after reporting
		// to CustomLog.
		if ((parentDirectory != null) && (!parentDirectory.exists()))
			if (!parentDirectory.mkdirs()) {
				CustomLog.e(LOGTAG, "saveLogData(): Cannot create parent directory " + parentDirectory.getAbsolutePath());
				return;
			}

		FileHandler logHandler = null;

		try {
			// Append mode with a 6144-byte limit and a single generation: once a write brings the
			// file to the limit, the handler starts it over, so the file stays small.
			logHandler = new FileHandler(fLogFile.getAbsolutePath(), 1024*6, 1, true);
			logHandler.setEncoding("UTF-8");
			logHandler.setFormatter(new SimpleFormatter());

			// SimpleFormatter prints the source class and method. Setting them here shows LOGTAG
			// and an empty method instead of inferred caller names.
			LogRecord logRecord = new LogRecord(logLevel, szData.toString());
			logRecord.setSourceClassName(LOGTAG);
			logRecord.setSourceMethodName("");
			logHandler.publish(logRecord);
		} catch (IOException e) {
			// Write failures are only printed; logging never throws to the caller.
			e.printStackTrace();
		} finally {
			// Closing releases the file and its lock, so the next call can reopen the same path.
			Utils.closeSafely(logHandler);
		}
	}
}
