/*
 * Click handler that removes focus from the text field currently focused in an activity and hides
 * the soft keyboard. The activity is held weakly, and the click is ignored once the activity is
 * collected or destroyed. Errors go to the activity's own error handler.
 */
package com.pelvera.android.framework.listeners;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;

public class LoseFocusClickListener implements View.OnClickListener {
    private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;

    public LoseFocusClickListener(@NonNull XoneBaseActivity baseActivity) {
        this.weakReferenceBaseActivity = new WeakReference<>(baseActivity);
    }

    @Override
    public void onClick(View v) {
        XoneBaseActivity baseActivity = getActivity();

        if(baseActivity == null){
            return;
        }

        try{
            View view = baseActivity.getCurrentFocus();
            // Only text fields are affected; if focus is on another kind of view or on nothing,
            // the click does nothing.
            if( view instanceof EditText) {
                view.clearFocus();
                InputMethodManager imm = Utils.getInputMethodManager(baseActivity.getApplicationContext());
                // The keyboard is hidden through the field's window token, which is still
                // available after clearFocus.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }catch (Exception e){
            baseActivity.handleError(e);
        }
    }

    @Nullable
    private XoneBaseActivity getActivity() {
        XoneBaseActivity baseActivity = this.weakReferenceBaseActivity.get();
        if(baseActivity == null) {
            return null;
        } else {
            return baseActivity.isDestroyedCompat() ? null : baseActivity;
        }
    }
}
