/*
 * Shows an integer field of a data object as a circular SeekArc and writes the user's drags back
 * into that field. Either the data constructor or the first createView runs init, which reads the
 * field's attributes, builds and sizes the arc, adds it as the only child and loads the stored
 * value. Refresh and refreshXOneProperty later update visibility, enabled state and the value in
 * place. The field value and the arc progress differ by nMin in both directions, and the arc's
 * listener is detached whenever progress is set from code, so only user changes reach the record.
 */
package com.android.xone.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@SuppressWarnings("unused")
public class XOneRoundedSlider extends LinearLayout implements IXoneView, SeekArc.OnSeekArcChangeListener
{
	/**
	 * Set only by createView and Refresh, so it stays null for an instance built with the data
	 * constructor.
	 */
	private XoneDataLayout dataLayout = null;
	private SeekArc vSeekArc;
	/**
	 * Set to true only by createView after its init, which makes later createView calls update
	 * fields without adding a second arc.
	 */
	private boolean bIsCreated;
	private String sProp;
	private IXoneObject dataObject;	
	private boolean bDisableVisible;
	private boolean bDisableEdit;

	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	private int nZoomX;
	private int nZoomY;
	/**
	 * Field range read from the "min" and "max" properties; the arc itself runs from 0 to nMax
	 * minus nMin.
	 */
	private int nMin;
	private int nMax;

	private String sBarColor;
	private String sTrackColor;
	/**
	 * Thumb image as an absolute file path, resolved from the "img-thumb" property.
	 */
	private String sImgThumb;
	private boolean bClockwise;
	
	private final static String PROP_ATTR_CLOCKWISE = "clockwise";	
	
	public XOneRoundedSlider(Context context)
	{
		super(context);
	}

	public XOneRoundedSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)	
	public XOneRoundedSlider(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public XOneRoundedSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Builds the view at once through init, so the object and prop must already be usable here.
	 * Editing is disabled if the caller asks for it or the property is marked disabled.
	 */
	public XOneRoundedSlider(Context context, 
			IXoneObject object, 
        	PropData prop, 
        	boolean pDisableEdit, 
        	int nParentWidth, 
        	int nParentHeight, 
        	int nScreenWidth, 
        	int nScreenHeight) throws Exception
	{
		this(context);		
		dataObject = object;
		sProp = prop.getPropName();
		
		this.bDisableEdit = pDisableEdit;
		this.bDisableEdit = this.bDisableEdit || ControlsUtils.isPropertyDisabled(this.dataObject, sProp);		

		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		
		// This path tags the view with the "##ITEM##" prefix, unlike createView and Refresh, which
		// use the bare property name.
		setTag("##ITEM##" + sProp);
		init();
	}
	
	@Override
	public void createView(Context context, IXoneAndroidApp app,
			IEditBaseContent cls, IXoneObject object, XoneDataLayout layout,
			Boolean pbDisableEdit, Boolean pbAllowEmpty, Boolean pbRedraw, Boolean disableVisible,
			IXoneCSSBaseObject css, int nParentWidth, int nParentHeight,
			int nScreenWidth, int nScreenHeight, int nLevel, List<FrameBitmapData> listBackground,
			int nZoomX, int nZoomY) throws Exception
	{
		dataObject = object;
		dataLayout = layout;
		sProp = dataLayout.getPropData().getPropName();
		
		this.bDisableEdit = disableVisible;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		
		setTag(sProp);
		// Only the first call builds the arc; later calls change the stored fields but nothing on
		// screen.
		if (!isCreated()) 
		{
			init();
			bIsCreated = true;
		}
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app,
			IEditBaseContent cls, IXoneObject object, XoneDataLayout layout,
			Boolean disableVisible, IXoneCSSBaseObject css, int nParentWidth,
			int nParentHeight, int nScreenWidth, int nScreenHeight,
			int nLevel, List<FrameBitmapData> listBackground, int nZoomX, int nZoomY) throws Exception
	{

		// Force add view
        if (!isCreated()) 
        {
        	// A first Refresh only builds the view and returns, so the refresh logic below runs
        	// from the second call on.
        	createView(getContext(),
        			app,
        			cls,
        			object,
        			layout,
                    false,
                    false,
                    false,
                    disableVisible,
                    css,
                    nParentWidth,
                    nParentHeight,
					nScreenWidth,
					nScreenHeight,
					nLevel,
					listBackground,
					nZoomX,
					nZoomY);
			return;
		}

		try
        {
	        dataObject = object;
	        dataLayout = layout;
	        sProp = dataLayout.getPropData().getPropName();
	        		
	        // Hidden and disabled state come from the layout on each refresh, replacing the
	        // previous values. Editing also stays disabled when the caller asks for it.
	        bDisableVisible = dataLayout.isHidden();
        	this.bDisableEdit = Boolean.TRUE.equals(disableVisible) || dataLayout.isDisabled();
	        	        
        	if (bDisableVisible)
        		setVisibility(GONE);
        	else
        	{
        		// Attributes are re-read on every visible refresh, so changes to min, max, colors
        		// or thumb take effect. The listener stays detached until refreshValue, so a changed
        		// range does not write the clamped progress back into the record.
        		vSeekArc.setOnSeekArcChangeListener(null);
        		getAttributes();
        		applyAttributes();
        		setVisibility(VISIBLE);        		
        		refreshValue();
		        refreshDisableEdit();        		
        	}
        }
        catch (Exception e)
        {
        	throw new RuntimeException(e);
        }
		
	}

	@Override
	public void onStartTrackingTouch(SeekArc seekArc) 
	{
	}

	@Override
	public void onStopTrackingTouch(SeekArc seekArc) 
	{
	}
	
	@Override
	public void onProgressChanged(SeekArc seekArc, int progress,
			boolean fromUser) 
	{
		// Maps progress back to the field value. For example, min -5 and progress 3 store -2.
		int nNewValue = nMin + progress;
		try 
		{
			// Write errors go to handleError rather than being thrown, since this runs inside the
			// arc's callback.
			dataObject.put(sProp, nNewValue);
		} 
		catch (Exception e) 
		{
			handleError(e);
		}
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) {
	}
	
	@Override
	public boolean isCreated() {
		return bIsCreated;
	}	
	
	private void init() throws Exception
	{
		this.bIsCreated = false;
		// The application context must implement IXoneAndroidApp, or this cast throws.
		IXoneAndroidApp app = (IXoneAndroidApp) this.getApplicationContext();
		bDisableVisible = FormulaUtils.evalFormula(dataObject, dataObject.FieldPropertyValue(sProp, "disablevisible"));
		int nSpinWidthOrig = app.getBaseWidth();
		int nSpinHeightOrig = app.getBaseHeight();		
		
		// Width and height come from the field's "width" and "height" properties, scaled against
		// the app's base size, the parent and the screen.
		int nItemWidth = Utils.getDimensionFromString(this.getContext(), dataObject.FieldPropertyValue(sProp, "width"), nSpinWidthOrig, nParentWidth, nScreenWidth);
		int nItemHeight = Utils.getDimensionFromString(this.getContext(), dataObject.FieldPropertyValue(sProp, "height"), nSpinHeightOrig, nParentHeight, nScreenHeight);
		
		vSeekArc = new SeekArc(this.getContext());
		
		// Attributes are applied before the listener is attached, so setting the maximum here
		// cannot write to the record.
		getAttributes();
		applyAttributes();
		
		if (bDisableVisible)
    		setVisibility(GONE);
    	else {
    		setVisibility(VISIBLE);
    		invalidate();
    	}
		
		// refreshValue detaches and reattaches this listener around its own setProgress call.
		vSeekArc.setOnSeekArcChangeListener(this);

		ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(nItemWidth, nItemHeight);
		// The arc is added only here; init runs once per instance on the createView path.
		this.addView(vSeekArc, param);		
		refreshValue();
	}
	

	/**
	 * Unlike Refresh, this path re-reads neither min, max, colors nor thumb. The disabled flag is
	 * only ORed here, so it never turns editing back on.
	 */
	public void refreshXOneProperty(IXoneObject object, PropData prop) throws Exception
	{
		dataObject = object;
		sProp = prop.getPropName();

		bDisableVisible = FormulaUtils.evalFormula(dataObject, dataObject.FieldPropertyValue(sProp, "disablevisible"));

		if (bDisableVisible) {
			setVisibility(GONE);
		}
		else
		{
			bDisableEdit = bDisableEdit || ControlsUtils.isPropertyDisabled(dataObject, sProp);
			setVisibility(VISIBLE);
			refreshValue();
	        refreshDisableEdit(); 
		}
	}
	
	private void getAttributes() throws Exception {
		IXoneAndroidApp app = getApp();

		nMin = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "min"));
        nMax = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "max"));
        sBarColor = dataObject.FieldPropertyValue(sProp, "bar-color");
        sTrackColor = dataObject.FieldPropertyValue(sProp, "track-color");
        // True is passed as the default for the clockwise flag.
        bClockwise = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, PROP_ATTR_CLOCKWISE), true);
        
        // Resolves the thumb path against the app name and execution path.
        sImgThumb = Utils.getAbsolutePath(app.getAppName(), 
        		app.getExecutionPath(),
        		dataObject.FieldPropertyValue(sProp, "img-thumb"), 
        		false, 
        		2);		
	}	
	
	private void applyAttributes() {
		
		// A maximum of 0 is replaced by 10. For example, with no max and min 0 the arc has 10
		// steps.
		if (nMax == 0) 
			nMax =10;
		// The arc spans nMax minus nMin, so a negative minimum widens the range.
		// For example, min -5 and max 10 give 15 steps.
		vSeekArc.setMax(nMax-nMin);
		
		if (!TextUtils.isEmpty(sImgThumb)) {
			File f = new File(sImgThumb);
			// The thumb is replaced only when the path names an existing regular file; otherwise
			// the arc keeps its current thumb.
			if (f.exists() && f.isFile()) {
				// A transparent 100 by 100 shape is layered under the image, so the layered
				// thumb's intrinsic size is at least 100 by 100.
				ShapeDrawable shape = new ShapeDrawable();
				
				shape.getPaint().setColor(Color.TRANSPARENT);				
				shape.setIntrinsicWidth(100);
				shape.setIntrinsicHeight(100);
				Drawable thumb = Drawable.createFromPath(sImgThumb);
		        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shape, thumb});
				vSeekArc.setThumb(layerDrawable);
			}				
		}
		
		if (!TextUtils.isEmpty(sBarColor)) {
			vSeekArc.setProgressBarColor(sBarColor);
		}
		
		if (!TextUtils.isEmpty(sTrackColor)) {
			vSeekArc.setTrackColor(sTrackColor);
		}
		
		vSeekArc.setClockwise(bClockwise);
		
        // The enabled state is reapplied after each attribute change so it keeps following
        // bDisableEdit.
        refreshDisableEdit();
	}	
	
	private void refreshValue() throws Exception
	{
		// The arc's current progress, compared below to skip a redundant update.
		int nOldValue = vSeekArc.getProgress();
		// The raw string of the field is parsed to an int before the shift.
		int nCurrentValue = NumberUtils.SafeToInt(dataObject.GetRawStringField(sProp));
		// The stored value is shifted by nMin to get a non-negative progress. For
		// example, with min -5 a stored -5 becomes progress 0 and a stored 10 becomes 15.
		nCurrentValue -= nMin;		
		
		// Progress is pushed only when it differs from what the arc already shows. The listener is
		// detached meanwhile, so showing a value, even one the arc clamps, never writes it back.
		vSeekArc.setOnSeekArcChangeListener(null);
		if (nOldValue != nCurrentValue)
			vSeekArc.setProgress(nCurrentValue);
		vSeekArc.setOnSeekArcChangeListener(this);
	}
	
	private void refreshDisableEdit() {
        // Set widget enabled/disabled
        boolean bEnabled = !bDisableEdit;
        vSeekArc.setEnabled(bEnabled);        		
	}
	
	private IXoneAndroidApp getApp() {
		// Same cast as in init, with the same requirement on the application context.
		return (IXoneAndroidApp) getApplicationContext();
	}

	private Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	/**
	 * Handle exceptions
	 */
	private void handleError(Throwable e) {
		// A null error is ignored.
		if (e == null)
			return;

		Context context = getContext();
		// The error is passed to the hosting activity when it implements IXoneActivity; otherwise
		// only its stack trace is printed.
		if (context instanceof IXoneActivity) {
			((IXoneActivity) context).handleError(e);
		} else {
			e.printStackTrace();
		}
	}	
}
