/*
 * Turns messages posted to the activity's handler into calls on that activity, picking the action
 * by the message's what code and reading arguments from its data bundle. Most branches copy bundle
 * values into the activity's message fields and then ask it to show a dialog, refresh, switch tabs
 * or run a node. Any exception from a branch goes to the activity's handleError rather than out of
 * the handler.
 */
package com.pelvera.android.framework.handlers;

import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.StringUtils;

public class XoneBaseActivityHandler extends WeakReferenceHandler
        <XoneBaseActivity> {

    public XoneBaseActivityHandler(XoneBaseActivity activity){
        super(activity);
    }

    @Override
    protected void handleMessage(@NonNull XoneBaseActivity activity, Message msg) {
        {
            Bundle b;
            try {
                // The bundle is fetched once and every branch reads from it; by Bundle's rules a
                // missing int key reads as 0 and a missing string as null.
                b = msg.getData();
                switch (msg.what) {

                    case Utils.SHOW_INFO_MESSAGE:
                        // showDialog receives only a dialog id, so the code, title and text have
                        // to be stored on the activity before it is called.
                        activity.setCodeMessage(b.getInt("code"));
                        activity.setTitleMessage(b.getString("title"));
                        activity.setTextMessage(b.getString("message"));
                        activity.showDialog(Utils.SHOW_INFO_DIALOG);
                        break;
                    case Utils.HANDLE_ERRORS:
                        // HandleErrors is passed the values read back through the getters, so the
                        // three setters must run first.
                        activity.setCodeMessage(b.getInt("code"));
                        activity.setTitleMessage(b.getString("title"));
                        activity.setTextMessage(b.getString("message"));
                        activity.HandleErrors(activity.getCodeMessage(), activity.getTitleMessage(), activity.getTextMessage());
                        break;
                    // Three ways to show a message box, tried in order: a stored object found by
                    // objectId, a named template, or a plain dialog built from the options, sound,
                    // vibrate and repeat fields.
                    case 705:
                    if (b.containsKey("objectId")) {
                        // The object is taken from the application by its id; if null comes back,
                        // nothing is shown.
                        IXoneObject msgObject = xoneApp.get().popMsgBoxObject(b.getInt("objectId"));
                        if (msgObject != null)
                            activity.showCustomMessageBox(msgObject, null, StringUtils.getSafeStringFromBundle(b, "title"), StringUtils.getSafeStringFromBundle(b, "message"));
                    } else {
                        if (b.containsKey("templatename")) {
                            activity.showCustomMessageBox(null, b.getString("templatename"), StringUtils.getSafeStringFromBundle(b, "title"), StringUtils.getSafeStringFromBundle(b, "message"));
                        } else {
                            activity.setMessageOptions(b.getInt("options"));
                            activity.setTitleMessage(StringUtils.getSafeStringFromBundle(b, "title"));
                            activity.setTextMessage(StringUtils.getSafeStringFromBundle(b, "message"));
                            activity.setMessageSound(b.getString("sound"));
                            activity.setMessageVibrate(b.getString("vibrate"));
                            // Repeat defaults to 0 when the bundle lacks it.
                            activity.setMessageRepeat(b.getInt("repeat", 0));
                            activity.showDialog(Utils.SHOW_MESSAGEBOX_DIALOG);
                        }
                    }
                    break;
                case Utils.REFRESH_VIEW: {
                    // The refreshFields array is turned into a set of field names for the refresh.
                    activity.Refresh(true, Utils.toHashSet(b.getStringArray("refreshFields")));
                }
                    break;
                case Utils.REFRESH_VIEW_CUSTOM: {
                    // Handled exactly like REFRESH_VIEW.
                    activity.Refresh(true, Utils.toHashSet(b.getStringArray("refreshFields")));
                }
                    break;
                case Utils.START_GPS_CONFIG:
                    activity.startGpsConfigActivity();
                    break;
                case Utils.GENERIC_EXECUTE_NODE:
                    activity.doExecuteNodeFromMessage(msg);
                    break;
                case Utils.SET_MAX_WAIT_DIALOG:
                    // The wait-dialog cases catch their own exceptions and print them, so these do
                    // not reach the outer handleError.
                    try {
                        activity.setIsWaitDialog(true);
                        activity.setMaxWaitDialog(b.getInt("max"));
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e1) {
                            activity.handleError(e1);
                        }
                    }
                    break;
                case Utils.UPDATE_WAIT_DIALOG:
                    try {
                        activity.setIsWaitDialog(true);
                        activity.updateWaitDialog(b.getString("title"), b.getString("message"), b.getInt("value"));
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e2) {
                            activity.handleError(e2);
                        }
                    }
                    break;
                case Utils.SHOW_TABCONTENT:
                    // Both transition durations are passed as -1, whereas SHOW_TABBYID reads them
                    // from the bundle and gets 0 when they are absent.
                    activity.showTabContent(false, b.getString("intransition"), -1, b.getString("outtransition"), -1);
                    break;
                case Utils.SHOW_TABBYID:
                    String screenId = b.getString("group");
                    String inTransition = b.getString("intransition");
                    String outTransition = b.getString("outtransition");
                    activity.ShowTabById(screenId, inTransition, b.getInt("intransition_duration"), outTransition, b.getInt("outtransition_duration"));
                    break;
                case Utils.ENSURE_VISIBLE_PROP:
                    String attr = b.getString("name");
                    String instruction = b.getString("type");
                    // Visibility is ensured within the activity's current data object, using the
                    // name and type from the bundle.
                    activity.EnsureVisible(activity.getDataObject(), attr, instruction);
                    break;
            }
        }
        catch(
        Exception e)
        {
            // Any exception from a branch is reported through the activity instead of being thrown
            // from the handler.
            activity.handleError(e);
        }
    }
    }
}
