/*
 * Builds an EditViewHyper screen on a background thread named EditViewCreationThread, passing in
 * the saved instance state. The activity is held weakly, so the thread exits if the activity has
 * already been collected. An interrupt is only logged. A LayoutException is shown in an error
 * dialog built on the main thread, and any other exception goes to the activity's handleError from
 * this background thread.
 */
package com.pelvera.android.framework.threads;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.listeners.OnLayoutErrorClickListener;
import com.pelvera.android.framework.listeners.OnLayoutErrorDismissListener;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;

public class EditViewCreationThread extends Thread{
    private static final String TAG = "EditViewCreationThread";
    private final WeakReference<EditViewHyper> editViewHyperWeakReference;
    private final Bundle savedInstanceState;
    public EditViewCreationThread(EditViewHyper editViewHyper, Bundle savedInstanceState){
        super(TAG);
        editViewHyperWeakReference = new WeakReference<>(editViewHyper);
        this.savedInstanceState = savedInstanceState;
    }

    @Nullable
    private EditViewHyper getEditViewHyper(){
        return editViewHyperWeakReference.get();
    }

    @Override
    public void run() {
        EditViewHyper editViewHyper = getEditViewHyper();
        if(editViewHyper == null) return;
        try{
            editViewHyper.beginEditViewCreation(savedInstanceState);
        }catch(InterruptedException e){
            // Thread was interrupted before finishing. Activity is probably being destroyed.
            Utils.DebugLog("XoneAndroidFramework", "EditViewCreationThread was interrupted before finishing. Is the activity being destroyed?");
        }catch(LayoutException e){
            // Dialogs must be created and shown on the main thread, so the error dialog is posted
            // to the main looper; both the click and dismiss listeners receive the activity.
            new Handler(Looper.getMainLooper()).post(() -> {
            AlertDialog.Builder builder =
            XoneBaseActivity.getErrorDialogBuilder(editViewHyper,
            e,
            e.getMessage(),
            new OnLayoutErrorClickListener(editViewHyper));

            AlertDialog dialog = builder.create();

            dialog.setOnDismissListener(new OnLayoutErrorDismissListener(editViewHyper));
            // This is posted to the main thread, so the dialog is shown on the UI thread.
            dialog.show();

            // The message view is looked up only after show(), because the dialog builds its views
            // when first shown; before that the lookup returns null.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            if(textView != null)
                textView.setTypeface(editViewHyper.getDefaultTypeface());
            });
        }catch(Exception e) {
            editViewHyper.handleError(e);
        }
    }
}
