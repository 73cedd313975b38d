/*
 * Rhino context factory whose contexts resolve application classes through this class's loader and
 * always report two fixed feature indices as enabled.
 */
package com.pelvera.android.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class BaseContextFactory extends ContextFactory {
    public BaseContextFactory() {
        initApplicationClassLoader(BaseContextFactory.class.getClassLoader());
    }

    @Override
    protected boolean hasFeature(Context cx, int featureIndex) {
        switch (featureIndex) {
            // Features 11 and 12 are always enabled
            case 11:
            case 12:
                return true;
            default:
                // Any other feature index keeps ContextFactory's default answer.
                return super.hasFeature(cx, featureIndex);
        }
    }
}
