/*
 * Sets one property of a data object and then refreshes the activity that asked for it. The
 * activity is held through a weak reference, so a pending runnable does not keep it alive. run
 * calls FrameworkUtils.setDataObjectValue, and a false return stops there.
 * XoneFailWithMessageException goes to HandleErrors, which reads the app's error text for macros,
 * and any other exception goes to an error dialog. The refresh is either a full Refresh or an
 * on-change analysis that is passed excludeRefresh.
 */
package com.pelvera.android.framework.asynctasks;

import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;

import xone.utils.StringUtils;

public class UpdateDataObjectValueRunnable implements Runnable
{
    private WeakReference<XoneBaseActivity> baseActivityWeakReference;
    private final IXoneObject dataObject;
    private final String sProp;
    private final Object[] value;
    private final boolean bDoFullRefresh;
    private final String[] excludeRefresh;

    /**
     * Passes a null excludeRefresh, so the on-change analysis receives no exclusions.
     */
    public UpdateDataObjectValueRunnable(XoneBaseActivity baseActivity, IXoneObject dataObject, String sProp, Object[] value, boolean bDofullRefresh)
    {
        this(baseActivity, dataObject, sProp, value, bDofullRefresh, null);
    }

    public UpdateDataObjectValueRunnable(XoneBaseActivity baseActivity, IXoneObject dataObject, String sProp, Object[] value, boolean bDofullRefresh, String[] excludeRefresh)
    {
        this.baseActivityWeakReference = new WeakReference<>(baseActivity);
        this.dataObject = dataObject;
        this.sProp = sProp;
        this.value = value;
        this.bDoFullRefresh = bDofullRefresh;
        this.excludeRefresh = excludeRefresh;
    }

    @Override
    public void run()
    {
        try
        {
            // A false return means there is nothing further to refresh, so the run ends.
            if (!FrameworkUtils.setDataObjectValue(xoneApp.get(), dataObject, sProp, value))
                return;
        }
        catch (XoneFailWithMessageException e)
        {
            HandleErrors(e);
        }
        catch (Exception e)
        {
            SafeShowErrorDialog(e);
        }

        // Reached after a successful set or after either catch block; if the activity has been
        // collected, the run ends here.
        XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null)
            return;

        try
        {
            if (bDoFullRefresh)
            {
                baseActivity.Refresh(null);
            }
            else
            {
                baseActivity.doAnalyzeOnChangeAndRefreshIfNeeded(dataObject, sProp, excludeRefresh);
            }
        }
        catch (Exception e)
        {
            baseActivity.handleError(e);
        }
    }

    /**
     * Acts on macros in the app error description. If there is no non-empty description, it falls
     * back to showing the exception it was given.
     */
    private void HandleErrors(Exception e)
    {
        final IXoneAndroidApp thisApp = xoneApp.get();
        IXoneApp iApp = xoneApp.getAppData();
        if (iApp == null)
            return;

        IXoneError iXError;
        String sError;
        int nRequestCode;
        final XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null)
            return;

        iXError = iApp.getError();
        if (iXError != null)
        {
            sError = iXError.getDescription();
            if (!StringUtils.IsEmptyString(sError))
            {
                // For ##EXIT## or ##END##, the entry-point and custom-login screens quit the app,
                // while any other screen finishes its edit view with its own result code.
                if (sError.contains("##EXIT##") || sError.contains("##END##"))
                {
                    if (sError.contains("##STARTREPLICA##"))
                        baseActivity.startReplicator();

                    // -1 is the default for a missing requestCode extra, so such an activity takes
                    // the finish branch.
                    nRequestCode = baseActivity.getIntent().getIntExtra("requestCode", -1);

                    if (nRequestCode == Utils.ACTIVITY_ENTRY_POINT || nRequestCode == Utils.ACTIVITY_CUSTOM_LOGIN)
                    {
                        xoneApp.get().setExitApp(true);
                        final IMainEntry entryPoint = thisApp.getMainEntry();

                        if (entryPoint == null)
                            return;

                        entryPoint.quitApp();
                    }
                    else
                    {
                        baseActivity.finishEditViewActivity(getBaseActivity().getResultCode());
                    }
                }
                else if (sError.contains("##EXITAPP##"))
                {
                    if (sError.contains("##STARTREPLICA##"))
                        baseActivity.startReplicator();


                    // The exit flag is set before the main entry is looked up, so it stays set
                    // even when no entry point exists.
                    xoneApp.get().setExitApp(true);

                    nRequestCode = baseActivity.getIntent().getIntExtra("requestCode", -1);
                    final IMainEntry entryPoint = thisApp.getMainEntry();

                    if (entryPoint == null)
                        return;

                    // The custom login and logoff screens use quitApp(true); every other screen
                    // uses the no-argument quitApp.
                    if (nRequestCode == Utils.ACTIVITY_CUSTOM_LOGIN || nRequestCode == Utils.ACTIVITY_CUSTOM_LOGOFF)
                    {
                        entryPoint.quitApp(true);
                    }
                    else
                        entryPoint.quitApp();
                }
                else if (sError.contains("##LOGIN_START##"))
                {
                    MacroTools.handleLoginStartMacro(dataObject, sError, baseActivity);
                }

                else
                {
                    // Error text with no known macro is shown to the user as an error dialog.
                    SafeShowErrorDialog(new Exception(sError));
                }

                // Clearing runs after any non-empty description has been handled, whichever branch
                // handled it.
                iXError.Clear();

                return;
            }
        }
        // Reached only when no non-empty app error description exists.
        if (e != null) {
            SafeShowErrorDialog(e);
        }

    }

    /**
     * Shows the error through the activity's handler. Without an activity, only the stack trace is
     * printed.
     */
    private void SafeShowErrorDialog(Exception e)
    {
        final XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null)
        {
            e.printStackTrace();
            return;
        }


        ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
    }

    @Nullable
    private XoneBaseActivity getBaseActivity() {
        // Null-safe on both the reference and its target.
        return baseActivityWeakReference == null ? null : baseActivityWeakReference.get();
    }
}
