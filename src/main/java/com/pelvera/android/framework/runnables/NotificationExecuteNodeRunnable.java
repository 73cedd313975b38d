/*
 * Runs a named node on a data object, passing it an id, a reply text and optional parameters.
 * After the node runs, any object it left on the owner app's value stack is opened in an edit
 * screen. A caller can set the reply and parameters after construction, but only calls made before
 * run take effect. A failure goes to the last edit view if there is one, otherwise to the main
 * entry, otherwise it is printed and sent as a bug report in the background.
 */
package com.pelvera.android.framework.runnables;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.Serializable;

public class NotificationExecuteNodeRunnable implements Runnable
{
    private final IXoneObject dataObject;
    private final CharSequence sNodeName;
    private final int nId;
    private CharSequence sReply;
    private Serializable parameters;

    public NotificationExecuteNodeRunnable(@NonNull IXoneObject dataObject, @NonNull CharSequence sNodeName, int nId, @Nullable Serializable parameters)
    {
        this.dataObject = dataObject;
        this.sNodeName = sNodeName;
        // The reply starts empty rather than null, and setDirectReply maps null to "", so the
        // reply slot in the node's argument array is never null.
        sReply = "";
        this.parameters = parameters;
        this.nId = nId;
    }

    public void setDirectReply(CharSequence sReply)
    {
        this.sReply = (sReply==null?"":sReply);
    }

    public void setParameters(Serializable parameters)
    {
        this.parameters = parameters;
    }

    @Override
    public void run()
    {
        // A null object or an empty node name makes the whole run do nothing.
        if (dataObject == null || TextUtils.isEmpty(sNodeName))
            return;
        try
        {
            // The node receives its arguments in this fixed order: id, reply text, parameters.
            dataObject.ExecuteNode(sNodeName.toString(), new Object[]{nId, sReply, parameters});
            // PopValue removes the top value from the owner app's stack; only a non-null value
            // leads to an edit screen.
            final IXoneObject edited = (IXoneObject)dataObject.getOwnerApp().PopValue();
            if (edited != null)
                editCustomObject(edited);
        }
        catch (Exception e)
        {
            final IXoneAndroidApp xoneApp = com.pelvera.android.framework.xoneApp.get();
            final IXoneActivity editView = (IXoneActivity)xoneApp.getLastEditView();

            // Only the first available handler sees the error, because each branch returns.
            if (editView != null)
            {
                editView.handleError(e);
                return;
            }

            final IMainEntry mainEntry = xoneApp.getMainEntry();

            if (mainEntry != null)
            {
                mainEntry.handleError(e);
                return;
            }

            e.printStackTrace();

            final String title = Utils.getThrowableMessage(e);
            final String description = Utils.getThrowableStackTrace(e);
            final SendBugReportTask mTask = new SendBugReportTask(xoneApp, title, description);
            // From Honeycomb on, the report runs on the shared thread pool; older releases use
            // plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                mTask.execute();
        }
    }

    private static void editCustomObject(IXoneObject object)
    {
        if (object == null)
            return;

        final Intent intent = new Intent(xoneApp.get(), EditViewHyper.class);
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("collname", object.getOwnerCollection().getName());
        intent.putExtra("saveandquit", true);
        // The position of the object in its own collection tells the edit screen which item to
        // open.
        intent.putExtra("index", Integer.valueOf(object.getOwnerCollection().ObjectIndex(object)));
        // For a collection with an owner object, the object is pushed under a random id. That id
        // is sent as parentID so the edit screen can look the object up.
        if (object.getOwnerCollection().getOwnerObject() != null)
        {
            intent.putExtra("pushobject", true);
            final Integer parentId = xoneApp.get().getRandomNumberGenerator().nextInt();
            intent.putExtra("parentID", parentId);
            xoneApp.get().pushObject(object, parentId);
        }
        xoneApp.get().startActivity(intent);
    }
}
