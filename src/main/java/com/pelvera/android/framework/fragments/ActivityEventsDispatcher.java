/*
 * Sends an error from an edit activity to one of several outcomes, decided by its code and by
 * marker strings in its description. An error code that ErrorsJobs.isKnownErrorCode rejects, or a
 * description with no marker, ends in an info dialog. Code -666 refreshes the activity. A marker
 * instead finishes the activity, exits the app or starts the login macro.
 */
package com.pelvera.android.framework.fragments;

import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

public class ActivityEventsDispatcher {

    /**
     * Does nothing when there is no app data or no error object; each marker branch below calls it
     * before acting.
     */
    private static void clearAppDataError(){
        IXoneApp appData= xoneApp.getAppData();
        if(appData==null) return;

        IXoneError xoneError = appData.getError();
        if(xoneError!=null)
            xoneError.Clear();
    }

    public static void handleErrors(XoneBaseActivity activity, IXoneObject objItem,
                               int errnum, CharSequence errtitle, CharSequence errdesc, int requestCode) {
        if (!ErrorsJobs.isKnownErrorCode(errnum)) {
            activity.showInfoMessageDialog(errnum, errtitle, errdesc);
            return;
        }

        // This check comes before the description is read, so -666 refreshes the activity even
        // when the description is empty.
        if (errnum == -666) {
            activity.Refresh(true, null);
            return;
        }

        // Markers are tested in this order, so a description holding both ##EXIT## and
        // ##LOGIN_START## only finishes the activity with requestCode.
        if (!TextUtils.isEmpty(errdesc)) {
            String errorDescription = errdesc.toString();
            if (errorDescription.contains("##EXIT##") || errorDescription.contains("##END##")) {
                clearAppDataError();
                activity.finishEditViewActivity(requestCode);
            } else if (errorDescription.contains("##EXITAPP##")) {
                clearAppDataError();
                // The replicator is started before the exit flag is set and the activity finishes
                // with the exit-app result code.
                if (errorDescription.contains("##STARTREPLICA##")) activity.startReplicator();
                xoneApp.get().setExitApp(true);
                activity.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
            } else if (errorDescription.contains("##LOGIN_START##")) {
                clearAppDataError();
                MacroTools.handleLoginStartMacro(objItem, errorDescription, activity);
            } else activity.showInfoMessageDialog(errnum, errtitle, errdesc);
        } else activity.showInfoMessageDialog(errnum, errtitle, "NO DESCRIPTION");
    }
}
