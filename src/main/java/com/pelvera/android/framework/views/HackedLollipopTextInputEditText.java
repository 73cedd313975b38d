/*
 * A material TextInputEditText that applies a new background only when
 * XOneEditText.shouldNotBeIgnored accepts it.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

/**
 * TextInputEditText that ignores the background drawables rejected by XOneEditText.shouldNotBeIgnored.
 */

public class HackedLollipopTextInputEditText extends TextInputEditText
{
    public HackedLollipopTextInputEditText(Context context) {
        super(context);
    }

    public HackedLollipopTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackedLollipopTextInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setBackgroundDrawable(Drawable background)
    {
        // A rejected drawable is dropped and the current background stays. Because the framework's
        // setBackground delegates here, that path is filtered too.
        if (XOneEditText.shouldNotBeIgnored(background)) {
            super.setBackgroundDrawable(background);
        }
    }
}
