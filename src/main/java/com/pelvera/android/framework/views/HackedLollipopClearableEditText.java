/*
 * A ClearableEditText that applies a new background only when XOneEditText.shouldNotBeIgnored
 * accepts it.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * ClearableEditText that ignores the background drawables rejected by XOneEditText.shouldNotBeIgnored.
 */

public class HackedLollipopClearableEditText extends ClearableEditText
{
    public HackedLollipopClearableEditText(Context context) {
        super(context);
    }

    public HackedLollipopClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackedLollipopClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setBackgroundDrawable(Drawable background)
    {
        // A rejected drawable is dropped, so the field keeps its current background. Framework
        // calls to setBackground also pass through this override.
        if (XOneEditText.shouldNotBeIgnored(background)) {
            super.setBackgroundDrawable(background);
        }
    }
}
