package com.pelvera.absclass;

import android.content.Context;
import android.view.View;

import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.List;

/**
 * A class for encapsulating various details for starting a Dispatch process.
 * Some explanation of these members:
 * <p>
 * Group: Style group to be applied for all Controls.
 * TargetView: This will contain the Target View upon completion of this process.
 * context: Pointer to layout's context
 * app: Pointer to the application
 * parent: Pointer to Parent Generic Object implementing IEditBaseContent.
 * objItem: Pointer to the current Item to be filled.
 * layout: Pointer to the current Layout.
 * bStart: Whether the item being processed is the 1st child
 * bEnd: Whether the item being processed is the last child
 * bLast: whether the item being processed is the last control. (Even after the last nested child)
 * bDisableEdit: If this item is to be displayed as read-only
 * parentWidth: The resulting Width of a Parent container Control is used for the children.
 * screenWidth: Containing the Width of the screen for strictly top-most levels.
 * ZoomX: %age for Zooming X-axis
 * ZoomY: %age for Zooming Y-axis
 * factor: Extra pixels when Zooming
 * bitmaps: This is where we will store the resulting frames from <FrameView> objects,
 * 			after they have been rendered.
 *
 */

public class DispatcherStruc {
    /**
     * Fields are public and changed in place while a dispatch runs; the constructor only sets the
     * starting values.
     */
    public String Group;
    public View TargetView;
    public Context context;
    public IXoneAndroidApp app;
    public IEditBaseContent parent;
    public IXoneObject objItem;
    public XoneDataLayout layout;
    public boolean bStart, bEnd, bLast, bDisableEdit;
    /**
     * parentHeight and screenHeight are kept beside the widths.
     */
    public int parentWidth, parentHeight;
    public int screenWidth, screenHeight;
    public int ZoomX, ZoomY;
    public int factor;
    /**
     * Frames rendered from FrameView objects are added to this list, so the caller owns it and
     * sees the results.
     */
    public List<FrameBitmapData> bitmaps;
    /**
     * Both flags start false; they are left for the dispatch process to set.
     */
    public boolean isProcessing;
    public boolean finishWithError;

    /**
     * The boolean parameters are boxed and unboxed on assignment, so passing null for any of them
     * throws NullPointerException.
     */
    public DispatcherStruc (View TargetView, Context context, IXoneAndroidApp app,
                            String Group, IEditBaseContent parent, IXoneObject objItem, XoneDataLayout layout,
                            Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit,
                            int parentWidth, int parentHeight,
                            int sw, int sh, int ZoomX, int ZoomY, int factor, List<FrameBitmapData> bitmaps) {
        this.Group = Group;
        this.TargetView = TargetView;
        this.context = context;
        this.app = app;
        this.parent = parent;
        this.objItem = objItem;
        this.layout = layout;
        this.bStart = bStart;
        this.bEnd = bEnd;
        this.bLast = bLast;
        this.bDisableEdit = bDisableEdit;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        // sw and sh become screenWidth and screenHeight.
        this.screenWidth = sw;
        this.screenHeight = sh;
        this.ZoomX = ZoomX;
        this.ZoomY = ZoomY;
        this.factor = factor;
        this.bitmaps = bitmaps;
        isProcessing = false;
        finishWithError = false;
    }

}
