/*
 * Runs list-screen commands posted to a MainListCollectionActivity on the handler's thread.
 * Messages with what 0 are decoded by arg1 into dialogs, list refreshes, sorting, footer updates
 * and paging. Of all other what values only HANDLE_ERRORS is acted on, and the rest are ignored.
 * Exceptions go to the activity's handleError.
 */
package com.pelvera.android.framework.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.ui.runtime.UiUtils;

import xone.utils.BundleUtils;
import xone.utils.StringUtils;

public class MainListCollectionHandler extends WeakReferenceHandler<MainListCollectionActivity> {

    public MainListCollectionHandler(MainListCollectionActivity activity) {
        super(activity);
    }

    @Override
    protected void handleMessage(@NonNull MainListCollectionActivity activity, Message msg) {
        try {

            // Messages with what == 0 carry their actual command in arg1
            if (msg.what == 0) {
                switch (msg.arg1) {
                    case Utils.SHOW_INFO_MESSAGE:
                        AlertDialog.Builder build;
                        try {

                            int code = msg.getData().getInt("code");
                            String title = msg.getData().getString("title");
                            String message = msg.getData().getString("message");

                            // The title is set only when it is not empty. The icon is info for
                            // code 0 and alert otherwise, and OK just dismisses the dialog.
                            build = UiUtils.getNewThemedAlertDialogBuilder(activity);
                            if (code == 0)
                                build.setIcon(android.R.drawable.ic_dialog_info);
                            else
                                build.setIcon(android.R.drawable.ic_dialog_alert);

                            if (!StringUtils.IsEmptyString(title))
                                build.setTitle(title);
                            build.setMessage(message);
                            build.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            final AlertDialog alert = build.create();
                            alert.setOwnerActivity(activity);
                            alert.show();

                        } catch (Exception ex) {
                            activity.handleError(ex);
                        }
                        break;
                    case Utils.HANDLE_ERRORS:
                        activity.HandleErrors(msg.getData().getInt("code"),
                                msg.getData().getString("title"),
                                msg.getData().getString("message"));
                        break;
                    case Utils.REFRESH_LISTVIEW:
                        // The refreshing flag is true only while notifyAdapterDataChange runs.
                        activity.setIsListViewRefreshing(true);
                        activity.notifyAdapterDataChange();
                        activity.setIsListViewRefreshing(false);
                        break;
                    case Utils.DATALIST_ADAPTER_NOTIFY_CHANGE:
                        activity.getListAdapter().notifyDataSetChanged();
                        break;
                    // Stores the "sort" value on the activity's collection before
                    // startProgressThread is called; without app data the message is ignored.
                    case Utils.SORT_LISTVIEW:
                        IXoneApp appData = xoneApp.getAppData();

                        if (appData != null) {
                            String sort = msg.getData().getString("sort");
                            IXoneCollection collection = appData.GetCollection(activity.getCollectionName());
                            collection.setSort(sort);
                            activity.startProgressThread();
                        }
                        break;
                    // arg2 carries the record count shown in the footer.
                    case Utils.DATALIST_UPDATE_FOOTER: {
                        int count = msg.arg2;
                        activity.updateFooterState(count);
                    }
                    break;
                    case Utils.GET_MORE_RECORDS:
                        activity.getMoreRecords();
                        break;
                    default:
                        break;
                }
            } else {
                Bundle b = msg.getData();

                // "critical" is false when absent, and a null message becomes "". Critical errors
                // go to handleError with the sent Throwable, or with the message when none was
                // sent. All others go to HandleErrors with code and title.
                if (msg.what == Utils.HANDLE_ERRORS) {
                    int code = b.getInt("code");
                    CharSequence title = b.getCharSequence("title");
                    CharSequence message = b.getCharSequence("message");
                    Throwable e = BundleUtils.SafeGetSerializable(b, "throwable", null);
                    boolean critical = b.getBoolean("critical", false);
                    if (message == null)
                        message = "";

                    if (critical) {
                        if (e != null)
                            activity.handleError(e);
                        else
                            activity.handleError(message);
                    } else
                        activity.HandleErrors(code, title, message);
                }
            }
        } catch (Exception e) {
            activity.handleError(e);
        }
    }
}
