/*
 * An image view bound to one property of a data object. It reads that property's attributes to
 * size itself and to choose how the picture is loaded. createView stores the parent and screen
 * sizes, the zoom values and the scale factor, then runs init. Refresh either does that first
 * creation or updates the stored values and recomputes the size, doing the layout and drawing on
 * the UI thread. Every load path first tries a file on disk and falls back to ImageLoadAsyncTask,
 * which gets the screen size, factor, cache, aspect and error settings read in init.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ImageLoadAsyncTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import xone.utils.StringUtils;

public class XOneImageViewZoom extends TouchImageView implements IXoneView, IViewAssignable {
	
	/**
	 * Parent content that receives animateProperty after each layout and draw pass; may be null,
	 * in which case that call is skipped.
	 */
	private IEditBaseContent vParent;
	private boolean bHideNoPicture;
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private boolean bDisableVisible;
	private String sProp;
	/**
	 * Set only after init returns without throwing, so a failed creation leaves it false and the
	 * next Refresh runs createView again.
	 */
	private boolean bIsCreated;
	private boolean bUseCache = true;
	private boolean bKeepAspectRatio;
	private boolean bAbortOnError;
	/**
	 * Scale factor passed to the file loader and the async task.
	 */
	private int nFactor;
	private int nParentWidth;
	private int nParentHeight;
	private boolean bDisableEdit;
	private int nScreenWidth;
	private int nScreenHeight;
	/**
	 * Width and height in pixels before zoom; a negative value makes the layout use WRAP_CONTENT
	 * for that side.
	 */
	private int nWidth;
	private int nHeight;
	/**
	 * Zoom values applied through Utils.getZoom to the width and height before they reach the
	 * layout params and the loader.
	 */
	private int nZoomX;
	private int nZoomY;
	private boolean bExternalEnabled = true;
	private String sErrorImage;
	public XOneImageViewZoom(Context context) {
        super(context);
    }

    public XOneImageViewZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
	public XOneImageViewZoom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
	/**
	 * Returns true only when the loader produced a drawable, which is then set on the view. A
	 * false result lets the caller fall back to the async task.
	 */
	private boolean loadImagePicture(String zappPath, int width, int height, int scale) throws IOException 
    {
    	String absolutePath;
    	Drawable d;
		IXoneAndroidApp myApp = xoneApp.get();
		
		
		// The incoming path is first passed through the app's resource-path resolution before
		// loading.
		absolutePath = Utils.getResourcesPath(myApp.getAppName(), myApp.getExecutionPath(), zappPath);
		
		d = DrawUtils.loadExternalFixedDrawableFile(getContext(), myApp.getExecutionPath(), absolutePath, 0, width, height, scale);
								
		if (d != null)
		{
			setImageDrawable(d);
			return true;
		}
		
		return false;
    }
    
    /**
     * Tries a synchronous load from disk and returns as soon as it succeeds. The async task runs
     * if the path is empty, the file is missing, the load gives no drawable, or there is no data
     * object.
     */
    private void drawImagePicture(int width, int height) throws Exception 
    {
    	IXoneAndroidApp myApp = xoneApp.get();
    	
		if (dataObject != null)
		{
			String absolutePath = FrameworkUtils.findFileExistInApp(
											myApp.getAppName(),  
											myApp.getExecutionPath(),
								            dataObject,
								            sProp, 
								            dataObject.FieldPropertyValue(sProp, "path"));
			
			// For web addresses, the path becomes whatever ImageLoadAsyncTask.getImagePath returns
			// for the cache/media folder. That result is then checked on disk like any local path.
			if (absolutePath.startsWith("http://") || absolutePath.startsWith("https://"))
			{
				absolutePath = ImageLoadAsyncTask.getImagePath(absolutePath, "cache/media");
			
			}
			
			if (!StringUtils.IsEmptyString(absolutePath))
	        {
	            File f = new File(absolutePath);
	            // A directory or a missing path skips the synchronous load.
	            if (f.exists() && f.isFile()) {
		            if (loadImagePicture(
		            		f.getAbsolutePath(),
		            		width, 
		            		height,           		
		            		nFactor))
		            {
		            		return;
		            }
		        }
	        }
			
			//Se não conseguiu carregar a imagem, tenta com AsyncTask
		}
		
		// The task gets the stored screen size and the settings read in init, not the width and
		// height passed to this method.
		new ImageLoadAsyncTask(
				dataObject,
				sProp,
				this,
				"cache/media",
				nScreenWidth,
				nScreenHeight,
				nFactor,
				bUseCache,
				bKeepAspectRatio,
				bAbortOnError,
				sErrorImage).execute();
    }
    
    @Override
    public void createView(Context context,
			IXoneAndroidApp myApp, 
			IEditBaseContent vParent, 
			IXoneObject dataObject, 
			XoneDataLayout dataLayout, 
			Boolean bAsLink,
			Boolean bRelativeLayout, 
			Boolean bDisableAll, 
			Boolean bDisableEdit, 
			IXoneCSSBaseObject css, 
			int nParentWidth, 
			int nParentHeight,
			int nScreenWidth,
			int nScreenHeight,
			int nFactor,
			List<FrameBitmapData> lFrameBitmapDatas,
			int nZoomX, 
			int nZoomY) throws Exception 
	{
    	// These fields must be set before init, which reads all of them.
    	this.vParent = vParent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bDisableEdit;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nFactor = nFactor;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		
		init();
		
		bIsCreated  = true;
		
	}
    
    /**
     * Expects dataLayout to be set, because the property name comes from it. Every attribute below
     * is read from that name.
     */
    private void init() throws Exception
    {
		setBackgroundResource(0);
		setBackgroundColor(Color.TRANSPARENT);
		setAdjustViewBounds(false);
		
		sProp = dataLayout.getPropData().getPropName();
		
		bDisableVisible = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp);
	    ControlsUtils.applyPaddingToView(
	    		this, 
	    		dataObject, 
	    		sProp,
	    		nParentWidth, 
	    		nParentHeight,
	    		nScreenWidth,
	    		nScreenHeight,
	    		nZoomX,
	    		nZoomY);
	
	    // Width and height are resolved against the app's base size, the parent size and the
	    // screen size.
	    nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
		nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
	

		// Boolean.parseBoolean gives true only for "true" in any case, so a missing attribute
		// means false.
		bHideNoPicture = Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "hide-no-picture"));
		
		// Defaults when the attribute is absent: cache on, aspect ratio off, abort off, and no
		// error image.
		bUseCache = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "use-cache"), true);
			
		bKeepAspectRatio = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "keep-aspect-ratio"), false);
		bAbortOnError = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "abort-on-error"), false);
		sErrorImage = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "error-image"), "");
		
		ViewGroup.LayoutParams params = getLayoutParams();
		// The size is applied only if the view already has layout params. Without them, the view
		// keeps whatever its container gives it.
		if (params != null){
			
			if (nWidth >= 0){
				params.width = Utils.getZoom(nWidth, nZoomX);
			} else {
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			
			if (nHeight >= 0){
				params.height = Utils.getZoom(nHeight, nZoomY);
			} else {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			
			setLayoutParams(params);
		}

		setTag(sProp);
	
		if (bDisableVisible)
		{
			setBackgroundResource(0);
		} else {
			Point point = new Point(nWidth, nHeight);
			
			// Keeping the aspect ratio zeroes the smaller side. For example, 300x200 becomes (300,
			// 0) and 100x250 becomes (0, 250); equal sides keep the width.
			if (bKeepAspectRatio) {
				if (nWidth >= nHeight) {
					point = new Point(nWidth, 0);
				} else {
					point = new Point(0, nHeight);
				}
			}
			
			drawImagePicture(
					Utils.getZoom(point.x, nZoomX), 
					Utils.getZoom(point.y, nZoomY));
		}
		
		if (vParent != null) {
			vParent.animateProperty(getContext(), this, dataObject, sProp, bDisableVisible, getVisibility());
		}
		
		}
	/**
	 * On the first call this delegates to createView with the link, relative-layout and
	 * disable-all flags set to false. After that, only the context fields are replaced; the
	 * property name and the cache, aspect, abort and error-image settings keep their values from
	 * init.
	 */
	@Override
	public void Refresh(Context context, 
			IXoneAndroidApp myApp, 
			IEditBaseContent vParent, 
			IXoneObject dataObject, 
			XoneDataLayout dataLayout, 
			Boolean bDisableEdit, 
			IXoneCSSBaseObject css, 
			int nParentWidth, 
			int nParentHeight,
			int nScreenWidth,
			int nScreenHeight,
			int nFactor, 
			List<FrameBitmapData> lFrameBitmapDatas, 
			int nZoomX, 
			int nZoomY) throws Exception 
	{
		if (!isCreated())
		{
				createView(
						getContext(), 
						myApp, 
						vParent, 
						dataObject, 
						dataLayout, 
						false, 
						false, 
						false, 
						bDisableEdit, 
						css,
						nParentWidth, 
						nParentHeight, 
						nScreenWidth, 
						nScreenHeight, 
						nFactor, 
						lFrameBitmapDatas, 
						nZoomX, 
						nZoomY);
		} else {
			
			this.vParent = vParent;
			this.dataObject = dataObject;
			this.dataLayout = dataLayout;
			this.bDisableEdit = bDisableEdit;
			this.nParentWidth = nParentWidth;
			this.nParentHeight = nParentHeight;
			this.nScreenWidth = nScreenWidth;
			this.nScreenHeight = nScreenHeight;
			this.nFactor = nFactor;
			this.nZoomX = nZoomX;
			this.nZoomY = nZoomY;
			doRefreshInternal();
		}

	}
	
	/**
	 * Recomputes the hidden state, padding and size on the calling thread. The layout and drawing,
	 * which touch the view, are done directly on the UI thread or posted to it.
	 */
	private void doRefreshInternal() throws Exception
    {
		bDisableVisible = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp);
	    ControlsUtils.applyPaddingToView(
	    		this, 
	    		dataObject, 
	    		sProp,
	    		nParentWidth, 
	    		nParentHeight,
	    		nScreenWidth,
	    		nScreenHeight,
	    		nZoomX,
	    		nZoomY);
	
	    nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
		nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);

		if (Utils.isUiThread()){
			doUiUpdate();
		} else {
			// run cannot throw checked exceptions, so failures in the posted update go to
			// handleError instead of the caller.
			post(new Runnable() {
				
				@Override
				public void run() {
					try {
						doUiUpdate();
					} catch (Exception e) {
						handleError(e);
					}
				}
			});
		}
		
    }
	
	/**
	 * Unlike init, this reads the layout params without a null check, so it expects the view to be
	 * attached to a layout by then.
	 */
	private void doUiUpdate() throws Exception
	{
		ViewGroup.LayoutParams params = getLayoutParams();
		if (nWidth >= 0){
			params.width = Utils.getZoom(nWidth, nZoomX);
		} else {
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		
		if (nHeight >= 0){
			params.height = Utils.getZoom(nHeight, nZoomY);
		} else {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		
		setLayoutParams(params);
		
		if (bDisableVisible)
		{
			// When hidden, the bitmap background is removed rather than loading a picture.
			ControlsUtils.removeBitmapBackground(this);
		} else {
			Point point = new Point(nWidth, nHeight);
			
			if (bKeepAspectRatio) {
				if (nWidth >= nHeight) {
					point = new Point(nWidth, 0);
				} else {
					point = new Point(0, nHeight);
				}
			}
			
			drawImagePicture(
					Utils.getZoom(point.x, nZoomX), 
					Utils.getZoom(point.y, nZoomY));
		}
		
		if (vParent != null) {
			vParent.animateProperty(getContext(), this, dataObject, sProp, bDisableVisible, getVisibility());
		}
						
		}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		// This view exposes no CSS item.
		return null;
	}
	
	@Override 
	public boolean isCreated(){
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) {
		// Only stores the flag.
		this.bExternalEnabled = bEnabled;
		
	}

	/**
	 * Reloads the picture for the given object and property. Paths are resolved against the
	 * object's owner app, not against the values saved in createView.
	 */
	@Override
	public void refreshValue(IXoneObject _dataObject, String _sProp)
			throws Exception {
		
		if (_dataObject != null)
		{
			String absolutePath = FrameworkUtils.getAbsolutePath(
					_dataObject.getOwnerApp().getApplicationName(),  
					_dataObject.getOwnerApp().getAppPath(),
		            _dataObject,
		            _sProp, 
		            _dataObject.FieldPropertyValue(_sProp, "path"));
            
            // If the resolved path does not exist, it tries the app path plus "/files/" plus the
            // "path" attribute. If that attribute is empty, the raw field value is used instead.
            // For example, app path /data/a with raw value logo.png gives /data/a/files/logo.png.
            if (!TextUtils.isEmpty(absolutePath) && !(new File(absolutePath).exists()))
            {
					String rawValue = _dataObject.FieldPropertyValue(_sProp, "path");
                
					if (TextUtils.isEmpty(rawValue))
						rawValue = _dataObject.GetRawStringField(_sProp);
						
					String filesPath = _dataObject.getOwnerApp().getAppPath() + "/files/" + rawValue;
					if (new File(filesPath).exists())
						absolutePath = filesPath;
            }
			
			if (!StringUtils.IsEmptyString(absolutePath))
	        {
	            File f = new File(absolutePath);
	            if (f.exists() && f.isFile()) {
		            // Loads at the current layout size with a scale of 1, not with the stored
		            // factor.
		            if (loadImagePicture(
		            		f.getAbsolutePath(),
		            		getLayoutParams().width, 
		            		getLayoutParams().height,           		
		            		1))
		            {
		            		return;
		            }
		        }
	        }
		}
		
		// Reached when the object is null, no usable file is found, or the load fails; the task
		// gets the given object and property.
		new ImageLoadAsyncTask(
				_dataObject,
				_sProp,
				this,
				"cache/media",
				nScreenWidth,
				nScreenHeight,
				nFactor,
				bUseCache,
				bKeepAspectRatio,
				bAbortOnError,
				sErrorImage).execute();
       
	}

	/**
	 * Hands the error to the hosting activity when there is one, otherwise prints the stack trace.
	 */
	public void handleError(@NonNull Throwable throwable) {
		IXoneActivity activity = getActivity();
		if (activity != null){
			activity.handleError(throwable);
		} else {
			throwable.printStackTrace();
		}
	}

	/**
	 * Returns the view's context cast to the requested activity type; the cast is unchecked.
	 */
	private <T extends XoneBaseActivity> T getActivity(){
		Context context = getContext();
		return (T) context;
	}
	
}
