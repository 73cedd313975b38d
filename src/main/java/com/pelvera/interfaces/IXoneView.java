/*
 * Declares a view that builds and refreshes itself from a data item, a layout, CSS properties,
 * position and size, frame bitmaps and a flag. It also reports whether it has been created.
 */
package com.pelvera.interfaces;

import android.content.Context;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.layout.XoneDataLayout;

import java.util.List;

public interface IXoneView {
    /**
     * The Boolean parameters are boxed, so null is a possible argument, distinct from true and
     * false.
     */
    public void createView(Context context,
                           IXoneAndroidApp anAndroidApp,
                           IEditBaseContent aEditMain,
                           IXoneObject anItem,
                           XoneDataLayout aXoneLayout,
                           Boolean anAddToParent,
                           Boolean aKeepState,
                           Boolean aFullRefresh,
                           Boolean aForceCreate,
                           IXoneCSSBaseObject aProps,
                           int aLeft, int aTop,
                           int aWidth, int aHeight,
                           int aIdColumn,
                           List<FrameBitmapData> frames,
                           int frameNumber,
                           int flag) throws Exception;


    /**
     * Takes createView's arguments in the same order, minus anAddToParent, aFullRefresh and
     * aForceCreate.
     */
    public void Refresh(Context context,
                        IXoneAndroidApp anAndroidApp,
                        IEditBaseContent aEditMain,
                        IXoneObject anItem,
                        XoneDataLayout aXoneLayout,
                        Boolean aKeepState,
                        IXoneCSSBaseObject aProps,
                        int aLeft, int aTop,
                        int aWidth, int aHeight,
                        int aIdColumn,
                        List<FrameBitmapData> frames,
                        int frameNumber,
                        int flag) throws Exception;
    public boolean isCreated();
    public IXoneCSSBaseObject getCSSItem();
    public void setExternalEnabled(boolean value);
}
