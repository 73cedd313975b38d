/*
 * Subclass of ContentFramePage that adds no behaviour of its own; each of its four constructors
 * passes its arguments straight to the matching superclass constructor.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ContentFramePageNotScrollable
        extends ContentFramePage {
    public ContentFramePageNotScrollable(@NonNull Context context) {
        super(context);
    }

    public ContentFramePageNotScrollable(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentFramePageNotScrollable(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This form also passes defStyleRes, for callers that give a default style resource.
     */
    public ContentFramePageNotScrollable(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
