/*
 * Forwards each text change of one TextView to a listener, passing that view and the full current
 * text as a String. The before and after callbacks do nothing, so the listener sees only
 * onTextChanged.
 */
package com.pelvera.android.framework.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public class TextWatcherAdapter implements TextWatcher {

    private final TextView vTextView;
    private final TextWatcherListener textWatcherListener;

    public interface TextWatcherListener {
        void onTextChanged(TextView vTextView, String sNewValue);
    }

    public TextWatcherAdapter(TextView vTextView, TextWatcherListener textWatcherListener) {
        this.vTextView = vTextView;
        this.textWatcherListener = textWatcherListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        /* do nothing */
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // The listener must not be null; it receives the whole new text, not just the changed
        // range.
        textWatcherListener.onTextChanged(vTextView, s.toString());
    }
    @Override
    public void afterTextChanged(Editable s) {
        /* do nothing */
    }
}
