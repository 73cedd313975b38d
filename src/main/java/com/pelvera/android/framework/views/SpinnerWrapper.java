package com.pelvera.android.framework.views;

import android.content.Context;
import android.widget.Spinner;

/**
 * The spinner inside XOneSpinner. nMode is the field's "popup-mode": Spinner.MODE_DIALOG (0) or
 * Spinner.MODE_DROPDOWN (1).
 */
public class SpinnerWrapper extends Spinner
{
    public SpinnerWrapper(Context context, int nMode)
    {
        // The mode is fixed here; a Spinner offers no way to change it later.
        super(context, nMode);
    }
}
