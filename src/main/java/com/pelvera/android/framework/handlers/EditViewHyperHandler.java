/*
 * Dispatches UI commands posted to an EditViewHyper edit screen and runs each one on the handler's
 * thread against the live screen that WeakReferenceHandler passes in. Messages with what 0 are
 * first decoded by arg1, then still fall through to the checks on what. The edit-hook messages
 * return early. A main switch handles refresh, error, loading-screen, barcode device and
 * background-execution commands, and hands any unknown what to the screen's super handler. The
 * barcode cases post follow-up messages back to the same screen handler, and any exception raised
 * while handling a message is passed to editView.handleError.
 */
package com.pelvera.android.framework.handlers;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IHardware;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.ui.format.FrameworkUtils;

import java.util.ArrayList;

import xone.utils.BundleUtils;

public class EditViewHyperHandler extends WeakReferenceHandler<EditViewHyper> {

    /**
     * The screen is held only weakly through the base class. A null screen is rejected right away
     * with a NullPointerException, after super has run, so the failure shows at construction
     * rather than when a message arrives.
     */
    public EditViewHyperHandler(EditViewHyper reference) {
        super(reference);
        if (reference == null)
            throw new NullPointerException("WeakHandler EditViewHyper reference is null");
    }

    @Override
    protected void handleMessage(@NonNull EditViewHyper editView, Message msg) {

        Bundle b = msg.getData();

        // Read once per message and used only for the debug log on FINISH_ACTIVITY_ERROR; it may
        // be null, which that branch checks.
        IXoneApp appData = xoneApp.getAppData();

        try {

            // Messages with what == 0 carry their actual command in arg1
            if (msg.what == 0) {
                // No return follows this switch, so a what-0 message is also matched against what
                // below. Unless a case there equals 0, it ends in the default branch and is
                // forwarded to the super handler.
                switch (msg.arg1) {
                    // Refresh gets false here and true for REFRESH_VIEW; the field names come from
                    // the "refreshFields" string array in the data bundle.
                    case Utils.REFRESH_VIEW_CUSTOM:
                        String[] customRefreshFields = b.getStringArray("refreshFields");
                        editView.Refresh(false, Utils.toHashSet(customRefreshFields));
                        break;
                    case Utils.REFRESH_VIEW:
                        String[] refreshFields = b.getStringArray("refreshFields");
                        editView.Refresh(true, Utils.toHashSet(refreshFields));
                        break;
                    case Utils.ENSURE_VISIBLE_PROP:
                        String cmpName = b.getString("name");
                        String cmpValue = b.getString("type");
                        editView.EnsureVisible(editView.getDataObject(), cmpName, cmpValue);
                        break;
                    case Utils.FINISH_ACTIVITY:
                        editView.finishEditViewActivity();
                        break;
                    case Utils.FINISH_ACTIVITY_ERROR:
                        editView.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_ERROR);
                        break;
                    case Utils.SHOW_INFO_MESSAGE:
                        editView.setCodeMessage(b.getInt("code"));
                        editView.setTitleMessage(b.getCharSequence("title"));
                        editView.setTextMessage(b.getCharSequence("message"));
                        editView.showDialog(Utils.SHOW_INFO_DIALOG);
                        break;
                    case Utils.HANDLE_ERRORS:
                        editView.HandleErrors(b.getInt("code"), b.getCharSequence("title"), b.getCharSequence("message"));
                        break;
                    case Utils.DATALIST_ADAPTER_NOTIFY_CHANGE:
                        String prop = b.getString("prop");
                        editView.refreshContentListAdapters(prop);
                        break;
                    case Utils.EDITVIEW_REFRESH_TABSHEADER:
                        break;
                    case Utils.DATALIST_UPDATE_FOOTER:
                        String option = b.getString("prop");
                        int count = msg.arg2;
                        editView.updateContentFooter(option, count);
                        break;
                    case Utils.DOEXTEXECUTE_START:
                        // doExtExecute runs on a new thread, off the handler's thread. The two
                        // flags are OR-ed into one mask, so it is asked both to save and to quit
                        // the edit view afterwards.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                editView.doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_AFTER |
                                        EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
                            }
                        }).start();
                        break;
                    default:
                        break;
                }
            }

            // Returns before the main switch, whose default branch would otherwise forward this
            // message to the super handler.
            if (msg.what == Utils.EDITVIEW_REFRESH_TABSHEADER)
                return;

            // The before-edit node runs only when doBeforeEditCallback returns false, and the
            // after-edit pair below follows the same rule. Both return, so these messages never
            // reach the switch.
            if (msg.what == Utils.EDITVIEW_DOBEFOREEDIT) {
                if (!editView.doBeforeEditCallback()) {
                    editView.doBeforeEditNode();
                }
                return;
            }

            if (msg.what == Utils.EDITVIEW_DOAFTEREDIT) {
                if (!editView.doAfterEditCallback()) {
                    editView.doAfterEditNode();
                }
                return;
            }

            switch (msg.what) {
                case Utils.FINISH_ACTIVITY:
                    editView.finishEditViewActivity();
                    break;
                case Utils.FINISH_ACTIVITY_ERROR:
                    // The debug line is written only when app data exists and is in debug mode;
                    // the activity finishes with the error result code either way.
                    if (appData != null && appData.isDebugMode())
                        Utils.DebugLog("XoneUI.log", "FINISH_ACTIVITY_ERROR");

                    editView.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_ERROR);
                    break;
                case Utils.START_REPLICATOR:
                    editView.startReplicator();
                    break;
                case Utils.REFRESH_VIEW:
                    editView.Refresh(true, Utils.toHashSet(b.getStringArray("refreshFields")));
                    break;
                case Utils.REFRESH_VIEW_CUSTOM:
                    editView.Refresh(false, Utils.toHashSet(b.getStringArray("refreshFields")));
                    break;
                case Utils.SHOW_INFO_MESSAGE:
                    editView.setCodeMessage(b.getInt("code"));
                    editView.setTitleMessage(b.getString("title"));
                    editView.setTextMessage(b.getString("message"));
                    editView.showDialog(Utils.SHOW_INFO_DIALOG);
                    break;
                // Reads code, title, message, an optional serialized Throwable and a "critical"
                // flag that is false when absent, and a null message becomes "". Critical errors
                // go to handleError with the Throwable when one was sent, else with the message
                // text. All others go to HandleErrors with code and title.
                case Utils.HANDLE_ERRORS: {
                    int code = b.getInt("code");
                    CharSequence title = b.getCharSequence("title");
                    CharSequence message = b.getCharSequence("message");
                    Throwable e = BundleUtils.SafeGetSerializable(b, "throwable", null);
                    boolean critical = b.getBoolean("critical", false);
                    if (message == null)
                        message = "";

                    if (critical) {
                        if (e != null)
                            editView.handleError(e);
                        else
                            editView.handleError(message);
                    } else
                        editView.HandleErrors(code, title, message);
                }
                break;
                case Utils.ANIMATION_START:
                case Utils.ANIMATION_END:
                    break;
                // The wait flag blocks stacking: while it is set, a second start returns doing
                // nothing. Otherwise the flag is set and the loading screen shows, unless the
                // bundle's "showwait" is false (true when absent).
                case Utils.START_EXECUTE_SCRIPT:
                    if (editView.getIsWaitDialog())
                        return;
                    else {
                        editView.setIsWaitDialog(true);
                        if (b.getBoolean("showwait", true))
                            editView.showLoadingScreen(null);
                    }
                    break;
                // The finally clears the wait flag even when hiding the loading screen throws, so
                // a later START_EXECUTE_SCRIPT is not ignored for good.
                case Utils.STOP_EXECUTE_SCRIPT: {
                    try {
                        editView.hideLoadingScreen();
                    } finally {
                        editView.setIsWaitDialog(false);
                    }
                }
                break;
                case 1:
                case 3:
                    break;
                // Turns a device state report into an icon update. An arg1 of 2 posts message 7
                // with arg1 0, and any other value posts it with arg1 1; case 7 then passes arg1
                // and arg2 to showObsaraIcon.
                case 2:
                    // Updates the barcode reader icon depending on the reported state
                    if (msg.arg1 == 2)
                        editView.getHandler().obtainMessage(7, 0, 0).sendToTarget();
                    else
                        editView.getHandler().obtainMessage(7, 1, 0).sendToTarget();
                    break;
                case 7:
                    editView.showObsaraIcon(msg.arg1, msg.arg2);
                    break;
                case 6:
                    editView.getObsaraManager().connectToDevice();
                    break;
                // A scanned barcode arrives as a String in obj and its newlines are removed, so
                // "123\n" becomes "123". The value is written to every property name the device
                // manager returns for the current data object, and one what-0 REFRESH_VIEW message
                // is posted per property. Nothing happens when the manager or its property list is
                // null.
                case 4: {
                    String barcode = (String) msg.obj;
                    if (!TextUtils.isEmpty(barcode))
                        barcode = barcode.replace("\n", "");
                    ArrayList<String> data;
                    IHardware obsaraManager = editView.getObsaraManager();
                    if (obsaraManager != null) {
                        data = obsaraManager.getBarcodeProp(editView.getDataObject());
                        if (data != null) {
                            for (int i = 0, size = data.size(); i < size; i++) {
                                FrameworkUtils.setDataObjectValue(editView, editView.getDataObject(), data.get(i), barcode);
                                editView.getHandler().obtainMessage(0, Utils.REFRESH_VIEW, 0, null).sendToTarget();
                            }
                        }
                    }
                    break;
                }
                // Same as case 4, but only when arg2 is not 0; with arg2 0 the message is dropped.
                case 5:
                    if (msg.arg2 != 0) {
                        String barcode = (String) msg.obj;
                        if (!TextUtils.isEmpty(barcode))
                            barcode = barcode.replace("\n", "");
                        ArrayList<String> data;
                        IHardware obsaraManager = editView.getObsaraManager();
                        if (obsaraManager != null) {
                            data = obsaraManager.getBarcodeProp(editView.getDataObject());
                            if (data != null) {
                                for (int i = 0, size = data.size(); i < size; i++) {
                                    FrameworkUtils.setDataObjectValue(editView, editView.getDataObject(), data.get(i), barcode);
                                    editView.getHandler().obtainMessage(0, Utils.REFRESH_VIEW, 0, null).sendToTarget();
                                }
                            }
                        }
                    }
                    break;
                case Utils.DATALIST_ADAPTER_NOTIFY_CHANGE:
                    editView.refreshContentListAdapters(b.getString("prop"));
                    break;
                case Utils.DATALIST_UPDATE_FOOTER:
                    editView.updateContentFooter(b.getString("prop"), msg.arg2);
                    break;
                case Utils.DOEXTEXECUTE_FINISH:
                    break;
                case Utils.DOEXTEXECUTE_START:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            editView.doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_AFTER |
                                    EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
                        }
                    }).start();
                    break;
                default:
                    editView.getSuperHandler().dispatchMessage(msg);
                    break;
            }

        } catch (Exception e) {
            // Catches failures from both switches, so no exception escapes handleMessage.
            // Exceptions inside the worker thread started for DOEXTEXECUTE_START happen on another
            // thread and are not caught here.
            editView.handleError(e);
        }
    }
}
