/*
 * Sets one property of a data object and then refreshes the activity that asked for it. The
 * activity is held weakly, and run does nothing if the activity has been collected or destroyed.
 * bDoNotRefreshEdit skips the refresh after a successful set; otherwise bDoFullRefresh chooses a
 * full Refresh over an on-change analysis of sProp. Every failure goes to the activity's
 * handleError.
 */
package com.pelvera.android.framework.asynctasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.format.FrameworkUtils;

import java.lang.ref.WeakReference;

public class UpdateDataObjectValueRunnableV3 implements Runnable
{
    private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;
    private final IXoneObject dataObject;
    private final String sProp;
    private final Object[] value;
    private final boolean bDoFullRefresh;
    private final boolean bDoNotRefreshEdit;

    public UpdateDataObjectValueRunnableV3(@NonNull XoneBaseActivity baseActivity,
                                           @NonNull IXoneObject dataObject,
                                           @NonNull String sProp,
                                           @NonNull Object[] value,
                                           boolean bDoFullRefresh,
                                           boolean bDoNotRefreshEdit)
    {
        this.weakReferenceBaseActivity = new WeakReference<XoneBaseActivity>(baseActivity);
        this.dataObject = dataObject;
        this.sProp = sProp;
        this.value = value;
        this.bDoFullRefresh = bDoFullRefresh;
        this.bDoNotRefreshEdit = bDoNotRefreshEdit;
    }

    /**
     * Returns null both when the activity has been collected and when isDestroyedCompat reports it
     * destroyed, so callers never refresh a dead screen.
     */
    @Nullable
    public XoneBaseActivity getBaseActivity()
    {
        final XoneBaseActivity baseActivity = weakReferenceBaseActivity.get();
        if (baseActivity == null)
            return null;

        if (baseActivity.isDestroyedCompat())
            return null;

        return baseActivity;
    }

    @Override
    public void run()
    {
        final XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null)
            return;

        try
        {
            // The activity is passed as the context, and a false result skips any refresh.
            if (!FrameworkUtils.setDataObjectValue(baseActivity, this.dataObject, sProp, value))
                return;

            if (bDoNotRefreshEdit)
                return;

            if (bDoFullRefresh)
                baseActivity.Refresh(null);
            else
                baseActivity.doAnalyzeOnChangeAndRefreshIfNeeded(dataObject, sProp);
        }
        catch (Exception ex)
        {
            // The activity is known to be alive here, since it was checked at the start of run.
            baseActivity.handleError(ex);
        }
    }
}
