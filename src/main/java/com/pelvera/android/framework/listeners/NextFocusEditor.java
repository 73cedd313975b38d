/*
 * Editor action handler that moves focus from a fixed-lines text field to the next field once the
 * field's configured line count is reached. The field's tag is its property name, used to read
 * "fixed-lines", "lines" and "forceonchange" from the activity's data object. When a next field
 * exists it takes focus; when none does, the keyboard is hidden and the field's text is written to
 * the data object. The search for the next field steps through the focus finder in a given
 * direction, skipping views that are not text views. It works inside a container found by a
 * well-known tag or, failing that, the nearest EditGroupView.
 */
package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.errors.ErrorsJobs;

import xone.utils.StringUtils;

public class NextFocusEditor implements TextView.OnEditorActionListener {
    @Override
    public boolean onEditorAction(@NonNull TextView textView, int actionId, @NonNull KeyEvent event) {
        // The activity is found by unwrapping the view's context chain.
        XoneBaseActivity baseActivity = getActivity(textView);

        String sTag = (String)textView.getTag();
        if(TextUtils.isEmpty(sTag))
            return false;

        try {
            // Enter delivered as IME_NULL counts too, alongside the Go, Next, Search and Send
            // actions.
            boolean bDoneAction = actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    ((actionId == EditorInfo.IME_NULL)
                            && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER));

            if (bDoneAction) {
                boolean bFixedLines = isFixedLines(textView);
                // Returning false lets the editor handle the key itself, for example by inserting
                // a new line.
                if (!bFixedLines)
                    return false;

                boolean bMaxLines = isMaxLinesReached(textView);
                if (!bMaxLines)
                    return false; //Si no se ha alcanzado el número maximo de lineas

                // With "forceonchange" set, the value is written before focus moves, not only when
                // there is no next field.
                if(StringUtils.ParseBoolValue(baseActivity.getDataObject().FieldPropertyValue(sTag, "forceonchange"), false)) {
                    String sValue = textView.getText().toString();
                    baseActivity.UpdateDataObjecValue(baseActivity.getDataObject(), sTag, sValue);
                }

                TextView nextRight = getNextFocus(textView, View.FOCUS_RIGHT);
                TextView nextDown = getNextFocus(textView, View.FOCUS_DOWN);
                View nextFocus = nextDown;

                // The field to the right wins when it is not above this field and is above the
                // field below; otherwise the field below is kept. For example, with tops of 100
                // for this field, 100 to the right and 160 below, the right-hand field is picked.
                if (nextRight != null && Utils.getRelativeTop(nextRight) >= Utils.getRelativeTop(textView) &&
                        (nextDown == null || Utils.getRelativeTop(nextRight) < Utils.getRelativeTop(nextDown)))
                {
                    nextFocus = nextRight;
                }

                // When the field below was chosen, a field to its left that sits lower than the
                // current field is taken instead.
                if (nextDown != null && nextFocus == nextDown)
                {
                    View nextLeft = getNextFocus(nextFocus, View.FOCUS_LEFT);

                    if (nextLeft != null &&
                            nextLeft != textView &&
                            Utils.getRelativeTop(nextLeft) > Utils.getRelativeTop(textView))
                    {
                        nextFocus = nextLeft;
                    }
                }

                if (nextFocus != null)
                {
                    nextFocus.requestFocus();

                    return true;
                }
                else
                {
                    // No later field can take focus, so the keyboard is closed and the text is
                    // stored here.
                    InputMethodManager imm = getInputMethodManager();
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                    String sValue = textView.getText().toString();
                    baseActivity.UpdateDataObjecValue(baseActivity.getDataObject(), sTag, sValue);

                    return true;
                }
            }  else {
                return false;
            }
        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.get().appData());
        }

        return false;
    }

    /**
     * Steps through ContextWrapper base contexts until one is an XoneBaseActivity.
     */
    private <T extends XoneBaseActivity> T getActivity(@NonNull View view) {
        Context context =  view.getContext();
        if(context instanceof XoneBaseActivity){
            return (T) context;
        }

        while (context instanceof ContextWrapper) {
            if (context instanceof XoneBaseActivity) {
                return (T) context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }

        return (T) context;
    }

    /**
     * A missing "fixed-lines" value counts as false.
     */
    private boolean isFixedLines(@NonNull TextView textView) throws Exception {
        String sTag = (String)textView.getTag();
        XoneBaseActivity baseActivity = getActivity(textView);

        return StringUtils.ParseBoolValue(baseActivity.getDataObject().FieldPropertyValue(sTag, "fixed-lines"), false);
    }

    /**
     * Lines are counted as newline characters plus one, so "a\nb" is 2 lines, and the result is
     * true only on an exact match with "lines", not above it. An empty "lines" value yields false.
     * A non-numeric value throws NumberFormatException, which onEditorAction catches.
     */
    private boolean isMaxLinesReached(@NonNull TextView textView) throws Exception {
        String sTag = (String)textView.getTag();

        XoneBaseActivity baseActivity = getActivity(textView);
        String sMaxLines = baseActivity.getDataObject().FieldPropertyValue(sTag, "lines");
        if(TextUtils.isEmpty(sMaxLines))
            return false;

        String sTextValue = textView.getText().toString();
        int iMaxLines = Integer.parseInt(sMaxLines);
        int iCurrentLines = 1;
        for (int i = 0; i < sTextValue.length(); i++) {
            if (sTextValue.charAt(i) == '\n') {
                iCurrentLines++;
            }
        }

        return (iMaxLines == iCurrentLines);
    }

    @Nullable
    private static TextView getNextFocus(@Nullable View view, int direction){
        if(view == null) {
            return null;
        }

        FocusFinder focusFinder = FocusFinder.getInstance();
        ViewGroup rootLayout = findGlobalContainerOld(view);

        if(rootLayout == null) {
            return null;
        } else {
            View nextView;

            try {
                nextView = focusFinder.findNextFocus(rootLayout, view, direction);

                // Non-text views are stepped over by searching again from each one in turn.
                while (nextView != null && !(nextView instanceof TextView)) {
                    nextView = focusFinder.findNextFocus(rootLayout, nextView, direction);
                }
            }catch (IllegalArgumentException ex){
                // Any other IllegalArgumentException is rethrown.
                if(!Utils.getThrowableMessage(ex).contains("parameter must be a descendant of this view"))
                    throw ex;

                // The view is not inside the global container, search within its nearest group instead
                ViewParent newRootLayout = findGlobalContainerNew(view);

                if(newRootLayout == null)
                    return null;

                nextView = focusFinder.findNextFocus((ViewGroup) newRootLayout, view, direction);

                while (nextView != null && !(nextView instanceof TextView)) {
                    nextView = focusFinder.findNextFocus((ViewGroup) newRootLayout, nextView, direction);
                }
            }

            if (nextView != null) {
                return (TextView) nextView;
            }
        }

        return null;
    }

    @Nullable
    private static ViewGroup findGlobalContainerOld(@NonNull View view){
        View rootView = view.getRootView();
        if(rootView == null) {
            return null;
        }

        //Old mode in which the root container has a well-known Tag
        ViewGroup globalContainer = rootView.findViewWithTag("##FRAME##1");

        // Without the tagged container, the nearest EditGroupView ancestor is used, and that can
        // also be null.
        return globalContainer == null ? findGroup(view) : globalContainer;
    }

    @Nullable
    private static ViewParent findGlobalContainerNew(@Nullable View view) {
        return findGroup(view);
    }

    /**
     * Checks the view itself first, then climbs parents recursively, and returns null once a
     * parent is not a View.
     */
    @Nullable
    private static ViewGroup findGroup(@Nullable View view) {
        if(view == null) {
            return null;
        }

        if(view instanceof EditGroupView) {
            return (ViewGroup) view;
        } else {
            ViewParent viewParent = view.getParent();
            if(viewParent instanceof View) {
                return findGroup((View)viewParent);
            } else {
                return null;
            }
        }
    }

    @NonNull
    private InputMethodManager getInputMethodManager() {
        Object inputMethodManagerObject = xoneApp.get().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Throws rather than returning null; onEditorAction catches the exception and reports it.
        if (!(inputMethodManagerObject instanceof InputMethodManager))
            throw new NullPointerException("Cannot obtain InputMethodManager instance");

        return (InputMethodManager)inputMethodManagerObject;
    }
}
