/*
 * Applies a shadow, a background drawable and a text colour to a tab header item in one run.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.framework.views.EditTabHeaderItem;

public class SetTabBackgroundRunnable implements Runnable {
    private final EditTabHeaderItem tb;
    private final ShapeDrawableBorder dr;
    private final int nRadius;
    private final int nForecolor;
    private final int nShadowLayerBackgroundColor;

    /**
     * The shadow colour comes before the text colour in the parameter list, so the two must not be
     * swapped at call sites.
     */
    public SetTabBackgroundRunnable(EditTabHeaderItem tb, ShapeDrawableBorder dr, int nRadius, int nShadowLayerBackgroundColor, int nForecolor) {
        this.tb = tb;
        this.dr = dr;
        this.nRadius = nRadius;
        this.nShadowLayerBackgroundColor = nShadowLayerBackgroundColor;
        this.nForecolor = nForecolor;
    }

    @Override
    public void run() {
        // The same nRadius value fills the first three arguments of setShadowLayer.
        tb.setShadowLayer(nRadius, nRadius, nRadius, nShadowLayerBackgroundColor);
        tb.setBackgroundDrawable(dr);
        tb.setTextColor(nForecolor);
    }
}
