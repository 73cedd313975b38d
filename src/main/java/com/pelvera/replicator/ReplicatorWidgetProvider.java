/*
 * Shows the replicator's last status text and a status icon in a home-screen widget, with both
 * values read from shared preferences. Tapping the icon sends the "start-replicator" broadcast
 * back to this provider, which starts the replicator with "Widget" as its source.
 */
package com.pelvera.replicator;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;

import xone.utils.IntentUtils;

/**
 * Implementation of Widget which execute replication
 */
public class ReplicatorWidgetProvider extends AppWidgetProvider {

    private static final String ACTION_START_REPLICATOR = "start-replicator";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context applicationContext = context.getApplicationContext();

        // Until something writes these preferences, the widget shows the "waiting" string and
        // status 0.
        SharedPreferences sp = applicationContext.getSharedPreferences("com.pelvera.replicator.shared", Context.MODE_PRIVATE);
        String data = sp.getString("data", applicationContext.getString(R.string.waiting));
        int status = sp.getInt("status", 0);

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(applicationContext, appWidgetManager, appWidgetId, data, status);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call is kept first so the standard widget broadcasts still reach
        // onUpdate.
        super.onReceive(context, intent);

        Context applicationContext = context.getApplicationContext();
        String action = IntentUtils.SafeGetAction(intent);
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.compareTo(ACTION_START_REPLICATOR) == 0) {
            Utils.startReplicator(applicationContext, "Widget", null, null);
        }
    }

    public void updateAppWidget(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager,
                                int appWidgetId, @NonNull String data, int status) {
        // Construct the RemoteViews object
        Context applicationContext = context.getApplicationContext();

        RemoteViews views = new RemoteViews(applicationContext.getPackageName(), R.layout.widgetlayout);
        views.setTextViewText(R.id.replicatorwidgettitle, applicationContext.getText(R.string.labeliconreplicator));
        views.setTextViewText(R.id.replicatorwidgettext, data);

        // Status 2 shows stop and 3 shows pause. Any other value, including 0 and 1, shows play.
        int statusImageId = R.drawable.play;
        if (status == 1)
            statusImageId = R.drawable.play;
        else if (status == 2)
            statusImageId = R.drawable.stop;
        else if (status == 3)
            statusImageId = R.drawable.pause;
        views.setImageViewResource(R.id.replicatorwidgetbutton, statusImageId);
        views.setOnClickPendingIntent(R.id.replicatorwidgetbutton, getStartReplicatorPendingIntent(applicationContext));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private PendingIntent getStartReplicatorPendingIntent(Context context) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, ReplicatorWidgetProvider.class);
        intent.setAction(ACTION_START_REPLICATOR);

        // Request code 0 and a fixed action give every widget instance the same PendingIntent.
        return PendingIntent.getBroadcast(applicationContext, 0, intent, 0);
    }
}
