/*
 * Draws a zoomable background image with one icon or circle marker per record of a contents
 * collection, finds which marker a tap lands on, and then runs a node for that record or opens it
 * for editing. createView must run first: it reads the field's properties from the data object,
 * sizes the view and starts a BackgroundPictureMapThread. That thread is handed the collection, a
 * layout template, the property map and the private DummyListAdapter, from which drawing and
 * hit-testing later read XonePictureItemProperties items. Icon bitmaps reach mapCachedIcons
 * through onImageLoaded and are looked up by "##OFF##" or "##ON##" plus the icon name. onDraw and
 * onSingleTap share the nFactorX/nFactorY fields, which each pass rewrites from the current view
 * state before converting item coordinates.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.BackgroundPictureMapThread;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.ImageLoadAsyncTask;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.views.picturemap.ImageSource;
import com.pelvera.android.framework.views.picturemap.ImageViewState;
import com.pelvera.android.framework.views.picturemap.XonePictureItemProperties;
import com.pelvera.android.framework.views.picturemap.XoneScaledView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnTouch;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utilsv2.MacroUtils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.interfaces.IXoneListAdapter;
import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Registers itself in createView as its own gesture listener, so taps reach onSingleTap. As the
 * image-load listener, each finished icon triggers a redraw.
 */
public class XOnePictureMap extends XoneScaledView implements IXoneView,  XoneScaledView.OnGestureEventListener, ICollectionListView, ImageLoadAsyncTask.OnImageLoadedListener{
    /**
     * Set through setSelectedView. The selection getters and setCurrent* methods forward to it
     * only when it is an ICollectionListView, and otherwise do nothing or return null.
     */
    private View vSelected;
    private IEditBaseContent vParent;
    /**
     * Adapter index of the highlighted item, or -1 for none. drawLayer skips this index and
     * drawTouchItem draws it last, so it ends up on top.
     */
    private int nSelectedItem;
    /**
     * Parent width and height saved by createView so refresh can resolve the "width" and "height"
     * properties again later.
     */
    private int nMaxWidth;
    private int nMaxHeight;
    /**
     * Block size for each background load, taken from the collection's "records-limit" with a
     * default of 200.
     */
    private int nMaxRecordsBlock;
    /**
     * UI handler taken from the parent content. It is used to post item clicks and delayed
     * restarts of the loading thread.
     */
    private Handler handler;
    /**
     * Macro names from the contents node's "macros" attribute. They are evaluated against the
     * collection before every load in startProgressThread.
     */
    private String[] sMacros;
    private String sPropName;
    /**
     * Handle of the background image currently shown. refresh compares it with the property value
     * so the same image is not loaded twice.
     */
    private String sImageBackground;
    private IXoneObject dataObject;
    private IXoneListAdapter dummyListAdapter;
    private ArrayList<PropData> lstPropData;
    private XoneDataLayout contentDataLayout;
    private BackgroundPictureMapThread backDataThread;
    /**
     * When true, a tap on a fully transparent pixel of an item's icon does not count as a hit on
     * that item.
     */
    private boolean bIgnoreTouchInTransparentArea;

    /**
     * Script callback for the "ontouch" event of this property. When present, onSingleTap uses it
     * for taps that miss every item.
     */
    private EventHolderList onTouchCallback;
    /**
     * Scale factors shared by drawing and hit-testing. Both are set to the same view-state scale,
     * and createView starts them at 1.
     */
    private float nFactorX;
    private float nFactorY;
    /**
     * Icon bitmaps stored by onImageLoaded under the key the loader supplies. Lookups use
     * "##OFF##" plus the normal icon name and "##ON##" plus the touch icon name.
     */
    private ConcurrentHashMap<String, Bitmap> mapCachedIcons;
    /**
     * Maps the item attribute names listed in createView to values gathered from the collection,
     * and is passed to each background thread.
     */
    private HashMap<String,String> mapPictureProperties;
    /**
     * Pending delayed call to startProgressThread. It is kept so that a newer request can remove
     * it before posting its own.
     */
    private Runnable startProgressRunnable = null;

    /**
     * Attribute names read from each item of the contents collection to place, size, color and
     * decorate its marker.
     */
    public final static String PICTUREMAP_PROP_IGNORE_TOUCH_IN_TRANSPARENT_AREA = "ignore-touch-in-transparent-area";
    public final static String PICTUREMAP_PROP_ICONMARK = "icon-mark";
    public final static String PICTUREMAP_PROP_ICONTOUCH = "icon-touch";
    public final static String PICTUREMAP_PROP_XCOORD = "xcoord";
    public final static String PICTUREMAP_PROP_YCOORD = "ycoord";
    public final static String PICTUREMAP_PROP_WCOORD = "wcoord";
    public final static String PICTUREMAP_PROP_HCOORD = "hcoord";
    public final static String PICTUREMAP_PROP_TOUCHCOLOR = "touchcolor";
    public final static String PICTUREMAP_PROP_RADIUS = "circle-radius";



    public XOnePictureMap(@NonNull Context context) {
        super(context);
    }

    public XOnePictureMap(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public XOnePictureMap(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XOnePictureMap(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Finds the "contents" node whose name matches the property's "contents" attribute and splits
     * its "macros" attribute on ";". For example, "a;b" gives {"a","b"}. Returns null when the
     * object, property, node or attribute is missing or empty.
     */
    private String[] createMacrosArray(IXoneObject dataObject, String sPropName) throws Exception {
        if ((dataObject==null)||(sPropName==null)) return null;

        String sContentName = dataObject.FieldPropertyValue(sPropName, "contents");
        IXmlNode xNode = dataObject.getOwnerCollection().GetNode("contents", "name", sContentName);

        if (xNode == null) return null;

        String[] sMacros;
        String sMacrosStr = xNode.getAttrValue("macros");
        if (TextUtils.isEmpty(sMacrosStr))
            return null;
        sMacros = sMacrosStr.split(";");
        return sMacros;
    }

    // region Vars
	private boolean bEnabled;
	/**
	 * Picks the thread-pool executor instead of the serial one for loads started from
	 * startProgressThread.
	 */
	private boolean bLoadAsync;
	/**
	 * False from the start of createView until its last line, so Refresh builds the view again
	 * whenever an earlier build returned early or threw.
	 */
	private boolean bIsCreated;
	
	/**
	 * Name of the contents collection shown as markers, taken from the property's "contents"
	 * attribute.
	 */
	private String sContentsName;	 
	/**
	 * createView sets it to false. refresh consumes a true value by clearing it and returning
	 * without doing any other work.
	 */
	private boolean bIsExecuting;
	//endregion
	
	// region Internal Methods	
	private @Nullable IXmlNode getSelectedItemNode() throws Exception {
		// Returns the "selecteditem" node of the contents collection. Its presence decides whether
		// a tap runs a node or opens the edit screen, and createView uses it to choose the initial
		// selection.
		IXoneCollection collContents = dataObject.Contents( sContentsName);
		if( collContents == null) return null;
		return collContents.getProperties().SelectSingleNode("selecteditem");
	}
	
	/**
	 * Returns the property's "contents" attribute, or null when the object or property name is
	 * missing.
	 */
	private String getContentName( IXoneObject dataObject, String sPropName ) throws Exception {
        if ((dataObject==null)||(sPropName==null)) return null;
        return dataObject.FieldPropertyValue( sPropName, "contents");
	}
	
	/**
	 * Runs when updateFooterState receives state 1. It reloads the background only when the
	 * "imgbk" handle changed and otherwise just redraws. It then clears the selection if needed
	 * and re-applies the size.
	 */
	private void refresh() throws Exception{

        if (this.bIsExecuting) {
            this.bIsExecuting = false;
            return;
        }

        String sImageHandle = dataObject.FieldPropertyValue(sPropName, "imgbk");

        if (!TextUtils.isEmpty(sImageHandle) && !sImageHandle.equals(sImageBackground)) {
            createImageResource(sImageHandle);
        }
        else{
            invalidate();
        }

        // The selection is cleared when the background changes, because item positions refer to
        // the old image. It is also cleared when "persist-selected-item" is false; that property
        // defaults to true.
        if ((!sImageHandle.equals(sImageBackground))
                ||(!StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(this.sPropName,"persist-selected-item"), true))){
            this.nSelectedItem = -1;
        }

        // The saved parent size is passed as the reference for relative values. A negative result
        // is turned into MATCH_PARENT below.
        int nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(this.sPropName,"width"), xoneApp.get().getBaseWidth(), nMaxWidth, nMaxWidth, -1);
        int nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(this.sPropName,"height"), xoneApp.get().getBaseHeight(), nMaxHeight, nMaxHeight, -1);
        // Stored only after the comparisons above, so they still see the previous handle.
        sImageBackground = sImageHandle;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Layout parameters are only reapplied when the size actually differs, which avoids a
        // layout pass when nothing changed. Zoom is fixed at 100 here, while createView uses the
        // zoom values it was given.
        if( (layoutParams.width != nWidth) || (layoutParams.height != nHeight) ) {
            if(nWidth>=0)
                layoutParams.width = Utils.getZoom(nWidth, 100);
            else
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            if(nHeight>=0)
                layoutParams.height = Utils.getZoom(nHeight, 100);
            else
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            this.setLayoutParams(layoutParams);
        }

	}

    /**
     * A String is looked up as a record ID and anything else is unboxed as an int index. The
     * "selecteditem" node then runs for that record on a new thread. Returns false when the node,
     * the collection or the record is missing, so onItemClick falls back to the edit screen.
     */
    private boolean executeSelectedItem(Object obj) throws Exception{
        try {
            IXmlNode nodeSelectedItem = getSelectedItemNode();
            if(nodeSelectedItem==null) return false;
            IXoneCollection dataContents = dataObject.Contents(sContentsName);
            if( dataContents == null) return false;

            IXoneObject objSelectedItem;
            if(obj instanceof String)
                objSelectedItem = dataContents.get((String)obj);
            else
                objSelectedItem = dataContents.get((int)obj);
            if(objSelectedItem==null) return false;

            EditViewExecuteNode.getThread(getBaseActivity(),objSelectedItem, handler, "selecteditem", 0, false, null, null).start();
        }
        finally {
            // Runs even on the early false returns and on exceptions, so a non-persistent
            // selection is always cleared after a click attempt.
            if (!StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(this.sPropName,"persist-selected-item"), true)) {
                this.nSelectedItem = -1;
            }
        }
        return true;
    }

    /**
     * Returns the first adapter index whose hit area contains the view point, or -1. A circle item
     * is hit inside the square around its radius. An icon item is hit inside its scaled size. An
     * item whose icon is not cached yet gets an empty rectangle, which RectF.contains never
     * matches.
     */
    private int getTouchItem(float nX, float nY){

        Rect rect = new Rect();
        getGlobalVisibleRect(rect);

        ImageViewState viewState = this.getState();

        // Without a view state the factors keep their last values, and the multiplied positions
        // below are used instead of the view conversion.
        if(viewState!=null){
            nFactorX = viewState.getScale();
            nFactorY = viewState.getScale();
        }

        for( int i = 0; i < dummyListAdapter.getDataItemsCount(); ++i ) {

            XonePictureItemProperties pictureItem = (XonePictureItemProperties) dummyListAdapter.getItem(i);

            float nObjX = pictureItem.getOriginalX() * nFactorX;
            float nObjY = pictureItem.getOriginalY() * nFactorY;

            if (viewState != null) {
               PointF viewCoord = this.sourceToViewCoord(pictureItem.getOriginalX(), pictureItem.getOriginalY());
               nObjX = viewCoord.x;
               nObjY = viewCoord.y;
            }

            RectF eachRect;
            if(pictureItem.getOriginalRadio()>0){

                // The radius is scaled by the mean factor. For example, radius 20 at scale 1.5
                // gives 30, so the hit area spans 30 pixels in each direction from the center.
                int nRadius = convertToFactor(pictureItem.getOriginalRadio(), (nFactorX+nFactorY)/2 );
                eachRect = new RectF(nObjX-nRadius, nObjY- nRadius, nObjX+nRadius, nObjY+nRadius);
            }
            else{

                // The normal icon decides the key before the touch icon. Items with neither icon
                // nor radius can never be hit.
                String keyCoordinate;
                if(!TextUtils.isEmpty(pictureItem.getIcon()))
                    keyCoordinate = "##OFF##"+ pictureItem.getIcon();
                else if(!TextUtils.isEmpty(pictureItem.getIconTouch()))
                    keyCoordinate = "##ON##"+ pictureItem.getIconTouch();
                else
                    continue;

                if(this.mapCachedIcons.containsKey(keyCoordinate)){

                    Bitmap icon = this.mapCachedIcons.get(keyCoordinate);

                    // A stored width or height of 0 means the icon bitmap's own size is used.
                    int nOriginalWidth = pictureItem.getOriginalWidth()==0 ? icon.getWidth() : pictureItem.getOriginalWidth();
                    int nOriginalHeight = pictureItem.getOriginalHeight()==0? icon.getHeight() : pictureItem.getOriginalHeight();

                    int nWidth = convertToFactor(nOriginalWidth, nFactorX);
                    int nHeight = convertToFactor(nOriginalHeight, nFactorY);

                    if(bIgnoreTouchInTransparentArea){

                        // Turns the touch point back into icon pixels by removing the offset and
                        // the scale. For example, a touch at x 130 with the item at 100 and scale
                        // 2 gives pixel 15.
                        int nPixelX= (int)((nX - nObjX)/nFactorX);
                        int nPixelY= (int)((nY - nObjY)/nFactorY);

                        if(nPixelX>=0&&nPixelX<icon.getWidth()
                                && nPixelY>=0&&nPixelY<icon.getHeight()){

                            // Only pixels with nonzero alpha count. A transparent pixel or a point
                            // outside the bitmap skips this item, so an item further on in the
                            // list can still match.
                            if(Color.alpha(icon.getPixel(nPixelX,nPixelY))!=0){

                                eachRect = new RectF(nObjX, nObjY, nWidth+nObjX, nHeight+nObjY);
                            }
                            else{
                                continue;
                            }
                        }
                        else{
                            continue;
                        }
                    }
                    else{
                        eachRect = new RectF(nObjX, nObjY, nWidth+nObjX, nHeight+nObjY);
                    }
                }
                else{
                   eachRect = new RectF(nObjX, nObjY, nObjX, nObjY);
                }
            }

            // The touch point is truncated to whole pixels before the test.
            if(eachRect.contains((int)nX,(int)nY)) {
                return i;
            }
        }
        return -1;
    }

    //region Callbacks
    public  void onItemClick(XonePictureItemProperties itemClick) throws Exception{

        // Ignores a null item. When no "selecteditem" node handles the record and the view is
        // enabled, it opens EditViewHyper for the record in save-and-quit mode. It first registers
        // this view and property as selected on the activity, so the activity can tell which view
        // and property the edit result belongs to.
        if(itemClick==null) return;

        Object objValue = itemClick.getID();

        if(!executeSelectedItem(objValue)){
           if( bEnabled ) {
                getBaseActivity().setSelectedView(this);
                getBaseActivity().setPropSelected(this.sPropName);
                Intent dynIntent = new Intent(getContext(), EditViewHyper.class);
                dynIntent.setAction( Intent.ACTION_MAIN );
                dynIntent.putExtra("contentName", sContentsName );
                dynIntent.putExtra("parentID", getBaseActivity().getActivityID() );
                dynIntent.putExtra("saveandquit", true);
                if (objValue instanceof String) {
                    dynIntent.putExtra("ID", (String) objValue);
                } else {
                    // A non-String ID is cast to Integer and sent as the record's index.
                    dynIntent.putExtra("index", (Integer) objValue);
                }
                getBaseActivity().startActivityForResult(dynIntent, Utils.ACTIVITY_EDIT_ITEM);
            }
        }
    }

   /**
    * Resolves the handle against the app name and execution path and loads it as the zoomable
    * image. An empty handle only clears the background to transparent.
    */
   private void createImageResource(String sImageHandle) throws FileNotFoundException {
       if( !StringUtils.IsEmptyString(sImageHandle)) {
           setImage(ImageSource.uri(Utils.getPathFromAllResources(xoneApp.get().getAppName(),
                   xoneApp.get().getExecutionPath(),
                   sImageHandle)));
       }
       else{
           setBackgroundColor(Color.TRANSPARENT);
       }
   }


    /**
     * The order of steps matters. Fields that drawing and touch depend on are reset before the
     * early return. The adapter, layout template and property map are built before the background
     * thread that uses them is started. bIsCreated is set last.
     */
    @Override
    public void createView(
            Context context,
            IXoneAndroidApp xoneAndroidApp,
            IEditBaseContent vParent,
            IXoneObject dataObject,
            XoneDataLayout layoutElement,
            Boolean bCanEdit,
            Boolean bCanDelete,
            Boolean bCanInsert,
            Boolean isDisabled,
            IXoneCSSBaseObject cssItem,
            int nParentWidth,
            int nParentHeight,
            int nPadX,
            int nPadY,
            int nAbsIndex,
            List<FrameBitmapData> arrFrameBitmaps,
            int nZoomX,
            int nZoomY
    )throws Exception {

        this.bIsCreated = false;
        this.nFactorX = 1f;
        this.nFactorY = 1f;

        this.mapCachedIcons = new ConcurrentHashMap<>();
        this.setBackgroundColor(Color.TRANSPARENT);

        // Returning here leaves bIsCreated false, so a later Refresh calls createView again.
        if( (dataObject == null) || (layoutElement == null) ) return;

        this.handler = vParent.getUiHandler();
        sPropName = layoutElement.getPropData().getPropName();
        this.dataObject = dataObject;
        this.bEnabled = !isDisabled;
        this.vParent = vParent;
        this.bIsExecuting = false;
        this.nMaxWidth = nParentWidth;
        this.nMaxHeight = nParentHeight;

        this.sMacros = createMacrosArray( dataObject, sPropName );
        this.sContentsName = getContentName( dataObject, sPropName );
        if(this.lstPropData == null) {
            this.lstPropData = new ArrayList<>();
        }
        else{
            this.lstPropData.clear();
        }
        // A new adapter on each build drops any items loaded earlier.
        dummyListAdapter = new DummyListAdapter();
        String propName = sPropName;
        boolean isHidden = layoutElement.isHidden();

        ControlsUtils.applyPaddingToView(this,dataObject, propName, nParentWidth, nParentHeight, nPadX, nPadY, nZoomX, nZoomY);

        this.setTag(propName);

        int nWidth = Utils.getDimensionFromString(context,
                dataObject.FieldPropertyValue(propName,"width"),
                xoneAndroidApp.getBaseWidth(),
                nParentWidth,
                nPadX);
        int nHeight = Utils.getDimensionFromString(context,
                dataObject.FieldPropertyValue(propName,"height"),
                xoneAndroidApp.getBaseHeight(),
                nParentHeight,
                nPadY);

        // The "scale" property sets the image view's minimum DPI, with a default of 160.
        setMinimumDpi(NumberUtils.SafeToInt(dataObject.FieldPropertyValue(propName,"scale"), 160));

        // The existing parameters object is changed in place. The view must already have layout
        // parameters at this point.
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        if( (nWidth>=0) ) {
            layoutParams.width = Utils.getZoom(nWidth, nZoomX);
        }
        else{
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if( (nHeight>=0) ) {
            layoutParams.height = Utils.getZoom(nHeight, nZoomY);
        }
        else{
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        IXoneCollection dataContents = dataObject.Contents( sContentsName );

        this.lstPropData = CollectionViewUtils.getListNodes(dataContents, 4);

        // The first item starts selected only when a "selecteditem" node exists.
        this.nSelectedItem = (getSelectedItemNode() != null ? 0 : -1) ;
        this.nMaxRecordsBlock = Utils.getIntegerValue(dataContents.CollPropertyValue("records-limit"),200);
        // Boolean.parseBoolean accepts only "true", ignoring case, so a missing property means a
        // serial load.
        this.bLoadAsync = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName,"load-async"));
        this.sImageBackground = dataObject.FieldPropertyValue(sPropName,"imgbk");

        XoneViewLayoutV2 listViewLayout = dataContents.getViewLayout();

        if(listViewLayout==null)
            throw new NullPointerException("View layout data not found for collection "+dataContents.getName());

        // Copies the collection's view layout and takes the first child of its root. The first
        // frame layout under that child is used if it is a container, otherwise the child itself.
        // The result is the layout template given to every background load.
        XoneViewLayoutV2 listViewLayoutClone = listViewLayout.clone(4);
        XoneDataLayout XoneDataLayout = listViewLayoutClone .getRootLayout().get(listViewLayoutClone.getRootLayout().getOrderedKeys().get(0));
        XoneDataLayout rootDataLayout = XoneViewLayoutV2.findFirstFrameLayout(XoneDataLayout);
        this.contentDataLayout = (rootDataLayout.isContainer() ? rootDataLayout : XoneDataLayout);

        createImageResource(sImageBackground);

        // Zoom is enabled unless the "zoom" property is false.
        setZoomEnabled(StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(propName,"zoom"), true));

        bIgnoreTouchInTransparentArea = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(propName,PICTUREMAP_PROP_IGNORE_TOUCH_IN_TRANSPARENT_AREA),false);

        this.setOnGestureEventListener(this);

        // OnTouch Callback
        this.onTouchCallback = dataObject.getEventCallback("ontouch", propName);

        String align = dataObject.FieldPropertyValue(propName, "align");
        if (!TextUtils.isEmpty(align))
        {
            ControlsUtils.applyGravityToView(this,align);
        }
        if (isHidden) {
            this.setVisibility(View.GONE);
        }
        else{
            this.setVisibility(View.VISIBLE);
        }

        // Lists the item attributes that getListPropFromObjectAttrValue must gather from the
        // collection for marker position, size, touch color, radius and icons.
        ArrayList<AttributeData> xoneNodes = new  ArrayList<AttributeData>();
        xoneNodes.add(new AttributeData(PICTUREMAP_PROP_XCOORD, true, false));
        xoneNodes.add(new AttributeData(PICTUREMAP_PROP_YCOORD, true, false));
        xoneNodes.add(new AttributeData(PICTUREMAP_PROP_WCOORD, true, false));
        xoneNodes.add(new AttributeData(PICTUREMAP_PROP_HCOORD, true, false));
        xoneNodes.add(new AttributeData(PICTUREMAP_PROP_TOUCHCOLOR, true, false));
        xoneNodes.add(new AttributeData(PICTUREMAP_PROP_RADIUS, true, false));
        xoneNodes.add(new AttributeData(PICTUREMAP_PROP_ICONMARK, true, false));
        xoneNodes.add(new AttributeData(PICTUREMAP_PROP_ICONTOUCH, true, false));

        mapPictureProperties = XoneRuntimeUtils.getListPropFromObjectAttrValue(dataContents, xoneNodes);

        // With "autocreatefill" set to false, no items are loaded until Refresh starts a load.
        if(StringUtils.ParseBoolValue(dataContents.CollPropertyValue("autocreatefill"), true)){
            startProgressThread(null);
        }

        this.bIsCreated = true;
    }

    /**
     * Gets the item's position by converting its source coordinates to view coordinates. A circle
     * item's bitmap is fitted into a square 4 pixels smaller than the diameter and offset by
     * radius minus 2, which centers it. For example, radius 10 at scale 2 gives 20; a 64x32 icon
     * then becomes 36x18, drawn 18 pixels up and left of the center. Other icons are scaled by the
     * factors and drawn from their top-left point.
     */
    private void drawItem(Canvas cv, XonePictureItemProperties item, Bitmap bitmap){

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#FFFFFF"));

        ImageViewState viewState = this.getState();

        if(viewState!=null){
            nFactorX = viewState.getScale();
            nFactorY = viewState.getScale();
        }

        float nObjX = item.getOriginalX() * nFactorX;
        float nObjY = item.getOriginalY() * nFactorY;

        if(viewState!=null){

            PointF viewCoord = this.sourceToViewCoord(item.getOriginalX(), item.getOriginalY());

            nObjX = viewCoord.x;
            nObjY = viewCoord.y;
        }

        if(item.getOriginalRadio()>0){
            float nRadius = item.getOriginalRadio() * ((nFactorX+ nFactorY)/2);
            PointF fRadius = this.getIconSize(bitmap.getWidth(), bitmap.getHeight(), nRadius * 2 - 4);
            // A new scaled bitmap is created on every draw of every item.
            Bitmap wbitmap = Bitmap.createScaledBitmap(bitmap, (int)fRadius.x, (int)fRadius.y, false);
            cv.drawBitmap(wbitmap, nObjX-(nRadius-2), nObjY-(nRadius-2), paint);
        }
        else{
            Bitmap wbitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()* nFactorX) , (int)(bitmap.getHeight()* nFactorY), false);
            cv.drawBitmap(wbitmap, nObjX, nObjY, paint);
        }
    }

    /**
     * The range check avoids using an index left over from earlier contents. If the touch icon is
     * cached it is drawn first. The touch-color circle is then drawn over it in both branches.
     */
    private void drawTouchItem(Canvas cv){

        if( (this.nSelectedItem>=0)&&(this.nSelectedItem< dummyListAdapter.getDataItemsCount())){

                XonePictureItemProperties item = (XonePictureItemProperties)dummyListAdapter.getItem(this.nSelectedItem);

                if(item.getIconTouch()!=null){

                    String keyOn = "##ON##"+ item.getIconTouch();

                    if(this.mapCachedIcons.containsKey(keyOn)){

                        Bitmap ic = this.mapCachedIcons.get(keyOn);

                        drawItem(cv, item, ic);
                    }
                    drawItemSelected(item, cv);
                }
                else{
                    drawItemSelected(item, cv);
                }
        }
    }

    /**
     * Draws a circle in the item's touch color, using the scaled radius and the same coordinate
     * conversion as drawItem.
     */
    private void drawItemSelected(XonePictureItemProperties item, Canvas cv){

        Paint paint = new Paint();
        paint.setColor(item.getTouchColor());

        ImageViewState viewState = this.getState();

        if(viewState!=null){
            nFactorX = viewState.getScale();
            nFactorY = viewState.getScale();
        }

        float nObjX = item.getOriginalX() * nFactorX;
        float nObjY = item.getOriginalY() * nFactorY;

        if(viewState!=null){
            PointF viewCoord = this.sourceToViewCoord(item.getOriginalX(), item.getOriginalY());
            nObjX = viewCoord.x;
            nObjY = viewCoord.y;
        }

        float nRadius = item.getOriginalRadio() * ((nFactorX+ nFactorY)/2);

        cv.drawCircle(nObjX, nObjY, nRadius, paint);
    }

    /**
     * Scales the longer side to the fixed size and keeps the aspect ratio. For example, 64x32 with
     * 36 gives 36x18, and 20x40 with 36 gives 18x36.
     */
    private PointF getIconSize(int nOriginalX, int nOriginalY, float nFixedSize){

        float calcSize;

        if(nOriginalX>=nOriginalY)
        {
            calcSize = nFixedSize/ nOriginalX;
            return new PointF(nFixedSize, nOriginalY * calcSize);
        }
        else{
            calcSize = nFixedSize/ nOriginalY;
            return new PointF(nOriginalX * calcSize, nFixedSize);
        }
    }

    /**
     * Draws the normal icon of every item except the selected one, which drawTouchItem draws on
     * top. Items whose icon is not cached yet are skipped until onImageLoaded redraws.
     */
    private void drawLayer(Canvas cv){

        int nItemCount = dummyListAdapter.getDataItemsCount();

        if(nItemCount<=0) return;

        for( int i = 0; i < nItemCount; ++i ){

            XonePictureItemProperties item = (XonePictureItemProperties)dummyListAdapter.getItem(i);

            if(this.nSelectedItem == i)
                continue;

            if(item.getIcon()!=null){

                String keyOff = "##OFF##"+ item.getIcon();

                if(this.mapCachedIcons.containsKey(keyOff)){

                    Bitmap ic = this.mapCachedIcons.get(keyOff);

                    drawItem(cv, item, ic);
                }
            }
        }
    }

    /**
     * The background image is drawn first, then the unselected markers, then the selected one, so
     * each layer covers the one before it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLayer(canvas);
        drawTouchItem(canvas);
    }

    //endregion

	@Override
	public void Refresh(Context context,
                        IXoneAndroidApp xoneAndroidApp,
                        IEditBaseContent vParent,
                        IXoneObject dataObject,
                        XoneDataLayout layoutElement,
                        Boolean isDisabled,
                        IXoneCSSBaseObject cssItem,
                        int nParentWidth,
                        int nParentHeight,
                        int nPadX,
                        int nPadY,
                        int nAbsIndex,
                        List<FrameBitmapData> arrFrameBitmaps,
                        int nZoomX,
                        int nZoomY
    ) throws Exception {
        // Builds the whole view on the first call, or after a build that did not finish. Otherwise
        // it reloads items, using the collection variable "refreshindex" as the start index.
        if( !bIsCreated ) {
            createView(context, xoneAndroidApp, vParent, dataObject, layoutElement, false, false, false, isDisabled, cssItem,
                    nParentWidth, nParentHeight, nPadX, nPadY, nAbsIndex, arrFrameBitmaps, nZoomX, nZoomY );
        } else {
            IXoneCollection collContents = dataObject.Contents(sContentsName);
            Object index = collContents.getVariables("refreshindex");
            startProgressThread( StringUtils.SafeToString(index) );
        }
    }

    @Override
    public void doResultMapColl(Intent data) {
        // do nothing
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    /**
     * This view reports zero for these sizes and null for its style and cell image.
     */
    @Override
    public int getXOneWidth() {
        return 0;
    }

    @Override
    public int getXOneHeight() {
        return 0;
    }

    @Override
    public String getCellImgBK() {
        return null;
    }

    /**
     * Handles a tap in this order: a hit on an item, then the property's script callback, then the
     * collection's "ontouch" node. A hit selects the item and redraws. The click is posted to the
     * handler, so it runs after this method returns.
     */
    @Override
    public boolean onSingleTap(MotionEvent e) {

        int nIndex =  getTouchItem(e.getX(), e.getY());
        if(nIndex>=0) {
            this.nSelectedItem = nIndex;

            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Reads nSelectedItem when the runnable runs, not when the tap
                                // happened.
                                onItemClick((XonePictureItemProperties)dummyListAdapter.getItem(nSelectedItem));
                            }catch (Exception ex){ handleError(ex); }
                        }
                    });
            this.invalidate();
            return true;
        }

        if(this.onTouchCallback!=null){

            List<CXoneNameValuePair> params = new ArrayList<>();
            EventOnTouch form = new EventOnTouch(dataObject.getOwnerApp(), dataObject, sPropName);
            // Scripts receive both the view and the image-source coordinates, plus the current
            // scale.
            PointF sourceCoord = this.viewToSourceCoord(e.getX(), e.getY());
            form.translateEvent(NumberUtils.SafeToInt(e.getX()),
                            NumberUtils.SafeToInt(e.getY()),
                            NumberUtils.SafeToInt(sourceCoord.x),
                            NumberUtils.SafeToInt(sourceCoord.y), this.getScale());

            params.add(new CXoneNameValuePair("e",form));

            /* Callback Async task */
            EventCallbackAsyncTask task = new EventCallbackAsyncTask(
                    this.vParent.getXoneActivity(),
                    dataObject,
                    null,
                    this.onTouchCallback,
                    params.toArray(),
                    null,
                    null
            );
            // The serial executor runs these callbacks one after another, in the order the taps
            // arrived.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                task.execute();
            }

            return true;

        }

        return executeXoneTouchEvent(e);

    }

    /**
     * Returns false when there is no owner collection or it has no "ontouch" node. Otherwise it
     * runs that node on the serial executor, passing the property name, the view x and y, the
     * source x and y, and the scale.
     */
    public boolean executeXoneTouchEvent(MotionEvent e){
        IXoneCollection xcoll = dataObject.getOwnerCollection();

        if(xcoll==null) return false;

        IXmlNode nodeTouch = xcoll.getProperties().SelectSingleNode("ontouch");

        if(nodeTouch==null) return false;

        PointF sourceCoord = this.viewToSourceCoord(e.getX(), e.getY());


        ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(getBaseActivity(), dataObject, handler, "ontouch",
                new Object[]{sPropName,
                        NumberUtils.SafeToInt(e.getX()),
                        NumberUtils.SafeToInt(e.getY()),
                        NumberUtils.SafeToInt(sourceCoord.x),
                        NumberUtils.SafeToInt(sourceCoord.y),
                        this.getScale()});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    // region Xone Threads
    public void startProgressThread(String startIndex){

        // If the previous thread is still executing, it is cancelled and this call re-posts itself
        // to the handler. Any earlier pending retry is removed first, so only the latest start
        // index survives and the method keeps retrying until the old thread stops. Once nothing is
        // running, macros are evaluated before the new thread reads the collection. Failures are
        // only printed.
        int nLimit = 1;

        if( backDataThread != null){
            if( backDataThread.isExecuting() ){
                backDataThread.cancel( false );
                if(this.startProgressRunnable!=null){
                    handler.removeCallbacks(this.startProgressRunnable);
                }
                this.handler.post(this.startProgressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startProgressThread(startIndex);
                    }
                });
                return;
            }
            else {
                if(this.startProgressRunnable!=null){
                    handler.removeCallbacks(this.startProgressRunnable);
                }
                this.startProgressRunnable = null;
                if( backDataThread.getStatus() == AsyncTask.Status.RUNNING ) {
                    backDataThread.cancel(false);
                }
            }
        }

        try {
            MacroUtils.EvaluateMacros(dataObject, dataObject.Contents(sContentsName), sMacros);
            backDataThread = new BackgroundPictureMapThread(this, dataObject.Contents(sContentsName), contentDataLayout, dummyListAdapter, mapPictureProperties, true,  startIndex, nMaxRecordsBlock, nLimit);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if(bLoadAsync)
                    backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                backDataThread.execute(true);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }


	/**
	 * Returns the property list built from the contents collection in createView.
	 */
	@Override
	public List<PropData> getListPropData() {
		return lstPropData;
	}

	/**
	 * Waits up to one second for the previous load, which makes AsyncTask.get throw a
	 * TimeoutException if that load is not done. It then starts a follow-up load without a start
	 * index, always on the thread-pool executor.
	 */
	@Override
    public void getMoreRecords() throws Exception {

        if( backDataThread != null){
            backDataThread.get(1000, TimeUnit.MILLISECONDS);
        }
        backDataThread = new BackgroundPictureMapThread(this, dataObject.Contents(sContentsName), contentDataLayout, dummyListAdapter, mapPictureProperties, false,  null, nMaxRecordsBlock, 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            backDataThread.execute(true);
        }
    }

    /**
     * These report that the end of the records is never reached, and ignore attempts to set it.
     */
    @Override
    public boolean getRecordsEof(){return false;}
    @Override
    public void setRecordsEof(boolean bEof){}

    /**
     * Holds the marker items only for lookup by index, since the canvas draws them itself; getView
     * returns null. The copy-on-write list lets loops over the items run against a snapshot while
     * items are added.
     */
    private static class DummyListAdapter extends BaseAdapter implements IXoneListAdapter {
        private final CopyOnWriteArrayList<IListItem> lstItems = new CopyOnWriteArrayList<IListItem>();

        //region Getters and Setters
        @Override
        public int getDataItemsCount() {
            return getCount();
        }

        @Override
        public int getCount() {
            return lstItems.size();
        }

        @Override
        public IListItem getItem(int position) {
            return lstItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        //endregion

        //region Add/Replace Items
        @Override
        public void clear() {
            lstItems.clear();
        }

        /**
         * Grouping, positional insertion and per-position notifications are not supported; each of
         * these methods throws UnsupportedOperationException.
         */
        @Override
        public void clearChildItems(int nGroupPosition) {
            throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " + DummyListAdapter.class.getSimpleName());
        }

        @Override
        public void addItem(@NonNull IListItem dataObject) {
            lstItems.add(dataObject);
        }

        @Override
        public void addChildItem(@NonNull IListItem dataObject, int parentPosition) {
            throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " + DummyListAdapter.class.getSimpleName());
        }

        /**
         * Changes the property only on the first ListItemCachedV3 whose ID matches, and ignores
         * items of other types.
         */
        @Override
        public void updateListItemCachedItemValue(Object objKey, String sPropName, Object objValue) throws Exception {
            for (IListItem listItem : lstItems) {
                if( listItem instanceof ListItemCachedV3 )
                    if( ((ListItemCachedV3)listItem).checkId(objKey) ) {
                        ((IXoneObject)listItem).SetPropertyValue(sPropName, objValue);
                        break;
                    }
            }
        }

        @Override
        public void addItem(int nPosition, @NonNull IXoneObject dataObject) {
            throw new UnsupportedOperationException("Method add(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + DummyListAdapter.class.getSimpleName());
        }

        @Override
        public void modifyItem(int position, @NonNull IXoneObject item) {
            throw new UnsupportedOperationException("Method modifyItem(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + DummyListAdapter.class.getSimpleName());
        }

        @Override
        public void notifyItemInsertedAtPosition(int nPosition) {
            throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on " + DummyListAdapter.class.getSimpleName());
        }

        @Override
        public void notifyItemChangedAtPosition(int position) {
            throw new UnsupportedOperationException("Method notifyItemChangedAtPosition(int nPosition) not implemented on " + DummyListAdapter.class.getSimpleName());
        }

        //endregion
    }
    //endregion
    // region Xone Interface Methods
    @Override
    @SuppressWarnings( "unchecked" )
    public <T extends Activity> T getParentActivity() {
        // Treats the view's context as the hosting activity. The unchecked cast fails where the
        // result is used if it is not that type.
        return (T)(this.getContext());
    }

    private XoneBaseActivity getBaseActivity(){
        return getParentActivity();
    }

    @Override
    public String getFilter(){return null;}

    // Xone ListView
    @Override
    public void setSelectedView(View view) {
        setSelectedView(view, true);
    }

    /**
     * Remembers the child view and registers this picture map and its property as the activity's
     * selection. It also updates the last focused view when asked to.
     */
    @Override
    public void setSelectedView(View view, boolean bUpdateFocused) {
        vSelected = view;
        if( bUpdateFocused ) getBaseActivity().updateLastFocusedView();
        getBaseActivity().setSelectedView(this);
        getBaseActivity().setPropSelected(this.sPropName);
    }

    /**
     * Forwards the value to the selected child list. The following refreshListAdapter does nothing
     * in this class. Errors are reported through ErrorsJobs on the handler.
     */
    @Override
    public synchronized void setCurrentViewDataValue(String sPropName, Object[] arrParams, boolean bApplyMultiSelect) {
        if( vSelected instanceof ICollectionListView) {
            try{
                ((ICollectionListView) vSelected).setCurrentViewDataValue(sPropName, arrParams, bApplyMultiSelect);
                refreshListAdapter();
            }
            catch(Exception ex){
                ErrorsJobs.ErrorMessage(handler,"",ex,dataObject.getOwnerApp());
            }
        }
    }

    @Override
    public synchronized void setCurrentViewDataValue(Object[] arrParams, boolean bApplyMultiSelect) {
        if( vSelected instanceof  ICollectionListView ) {
            try{
                ((ICollectionListView) vSelected).setCurrentViewDataValue(arrParams, bApplyMultiSelect);
                refreshListAdapter();
            }
            catch(Exception ex){
                ErrorsJobs.ErrorMessage(handler,"",ex,dataObject.getOwnerApp());
            }
        }
    }

    @Override
    public synchronized void setCurrentDateTimeValue(String sPropName, String sDateTime, boolean bApplyMultiSelect) {
        if( vSelected instanceof  ICollectionListView ) {
            try{
                ((ICollectionListView) vSelected).setCurrentDateTimeValue( sPropName, sDateTime, bApplyMultiSelect);
                refreshListAdapter();
            }
            catch(Exception ex){
                ErrorsJobs.ErrorMessage(handler,"",ex,dataObject.getOwnerApp());
            }
        }
    }

    @Override
    public IXoneObject getSelectedObject() throws Exception{
        if( vSelected instanceof  ICollectionListView ) {
            return ((ICollectionListView) vSelected).getSelectedObject();
        }
        return null;
    }

    @Override
    public String getSelectedProperty() {
        if( vSelected instanceof  ICollectionListView ) {
            return ((ICollectionListView) vSelected).getSelectedProperty();
        }
        return null;
    }

    @Override
    public View getSelectedView() {
        return vSelected;
    }

    @Override
    public <T extends View> T getFooterView() {
        return null;
    }

    //endregion

    //region ImageLoaded Callback

    @Override
    public void onImageLoaded(String keyCache, String finalUrl, Bitmap bitmap) {
        // Caches the bitmap under the loader's key and redraws, so drawing and hit-testing can now
        // use the icon.
        this.mapCachedIcons.put(keyCache, bitmap);
        invalidate();
    }
    //endregion

    @Override
    public void handleError(Throwable e) {
        // Sends the error to the hosting activity when there is one, and otherwise only prints the
        // stack trace.
        XoneBaseActivity xActivity = this.getBaseActivity();

        if(xActivity!=null) {
            xActivity.handleError(e);
        }
        else{
            e.printStackTrace();
        }
    }


    @Override
    public void refreshCurrentItem(){}
    @Override
    public void setExternalEnabled(boolean bEnabled){}
    /**
     * Only state 1 leads to a refresh; every other state is ignored.
     */
    @Override
    public void updateFooterState(int nState) throws Exception{
        if (nState == 1) {
            refresh();
        }
    }
    @Override
    public boolean getIsListViewRefreshing() { return false; }
    @Override
    public void setIsListViewRefreshing(boolean bRefreshing) {}
    @Override
    public int getLastIndexObjectView() { return 0;}
    @Override
    public void setLastIndexObjectView(int nIx){}
    @Override
    public void refreshItem(int nIndex){}
    @Override
    public void refreshFooter(int nState){}

    @Override
    public void refreshListAdapter(){}

    /**
     * The result is truncated toward zero. For example, 25 at factor 1.5 gives 37.
     */
    private int convertToFactor(int nFixedData, float nFactor){
        return (int)(nFixedData * nFactor);
    }

}
