/*
 * Creates views for a Context. init and isInitialized cover setup, and the caller picks
 * getNewView's return type.
 */
package com.pelvera.interfaces;

import android.content.Context;
import android.view.View;

public interface IXoneViewFactory {
    public boolean isInitialized();
    public <T extends View> T getNewView(Context ctx) throws Exception;
    public void init(Context ctx) throws Exception;
}
