/*
 * Limits swipe-to-dismiss to the single view given at construction.
 */
package com.pelvera.android.framework.behaviors;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.behavior.SwipeDismissBehavior;

@SuppressWarnings("unused")
public class PatchedSwipeDismissBehavior<V extends View> extends SwipeDismissBehavior {
    private final View vTarget;

    public PatchedSwipeDismissBehavior(View vTarget) {
        this.vTarget = vTarget;
    }

    @Override
    public boolean canSwipeDismissView(@NonNull View view) {
        // Identity comparison, so only that exact view instance can be swiped away.
        return view == vTarget;
    }
}
