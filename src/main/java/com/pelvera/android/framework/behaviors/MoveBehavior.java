/*
 * Lets a view in a CoordinatorLayout follow another view. The dependency is either any Snackbar
 * layout, when the target is "snackbar", or an IXoneView whose tag text equals the target. On each
 * change the child copies the dependency's horizontal offset and sits one dependency-height above
 * its vertical offset.
 */
package com.pelvera.android.framework.behaviors;

import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.pelvera.interfaces.IXoneView;

@SuppressWarnings("unused")
public class MoveBehavior extends CoordinatorLayout.Behavior {
    private final String sTarget;

    public MoveBehavior(String sTarget) {
        this.sTarget = sTarget;
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        // Matching is exact and case-sensitive, since compareTo returns 0 only for identical
        // strings.
        if (sTarget.compareTo("snackbar") == 0) {
            return (dependency instanceof Snackbar.SnackbarLayout);
        }

        if (!(dependency instanceof IXoneView)) {
            return false;
        }

        Object oTag = dependency.getTag();
        // The tag must be a CharSequence; a null or other-typed tag never matches.
        return ((oTag instanceof CharSequence) && oTag.toString().compareTo(sTarget) == 0);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        // Example: a dependency with translationY 0 and height 48 gives the child translationY
        // -48, so it rests just above that view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            child.setTranslationX(dependency.getTranslationX());
            child.setTranslationY(dependency.getTranslationY() - dependency.getHeight());
        }

        // Returning true tells CoordinatorLayout that the child's position changed.
        return true;
    }
}
