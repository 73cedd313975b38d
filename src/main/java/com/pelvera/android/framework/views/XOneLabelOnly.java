/*
 * Shows the title of one data property as a label, styled from a CSS object and sized from the
 * property's own attributes. createView stores the layout context, reads the property name and
 * calls init, which settles the CSS item, applies font, padding, autolink, text and size, then
 * passes the hidden state to the parent's animateProperty. Refresh replaces the stored context and
 * calls doInternalRefresh, which falls back to createView until the view has been created and
 * otherwise recomputes title, hidden state and formatting. The embedded flag from setEmbedded only
 * takes effect if it is set before these calls run.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSLabelOnly;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.List;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.StringUtils;

public class XOneLabelOnly extends AutoResizeTextView implements IXoneView {

	/**
	 * Set only after init returns without throwing, so a failed init leaves the view uncreated and
	 * the next refresh goes back through createView.
	 */
	private boolean bIsCreated;

	private IEditBaseContent vParent;
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private boolean bDisableEdit;
	private IXoneCSSBaseObject cssItem;
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	private int nFactor;
	private List<FrameBitmapData> lstBitmaps;
	private int nZoomX;
	private int nZoomY;
	private String sProp;
	/**
	 * Defaults to false, so a view counts as not embedded until setEmbedded(true) is called.
	 */
	private boolean bIsEmbedded;
	
	public XOneLabelOnly(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public XOneLabelOnly(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public XOneLabelOnly(Context context) {
		super(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void createView(Context context, IXoneAndroidApp owner,
					IEditBaseContent vParent, IXoneObject dataObject,
					XoneDataLayout dataLayout, 
					Boolean bNoActOnFocus, Boolean bShowing, Boolean bHandleScreen, Boolean bDisableEdit, 
					IXoneCSSBaseObject cssItem, 
					int nParentWidth, int nParentHeight, 
					int nScreenWidth, int nScreenHeight, 
					int nFactor, List<FrameBitmapData> lstBitmaps, 
					int nZoomX, int nZoomY)
					throws Exception {

		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		this.vParent = vParent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bDisableEdit;
		
		this.cssItem = cssItem;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;

		this.nFactor = nFactor;
		this.lstBitmaps = lstBitmaps;
		
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;

		// sProp must be read here, before init, because init looks up the title, hidden state and
		// autolink through it; dataLayout and its prop data must therefore be non-null.
		this.sProp = this.dataLayout.getPropData().getPropName();

		init();
		bIsCreated = true;
	}

	private void init() throws Exception {
		String sTitle = this.dataObject.PropertyTitle(this.sProp);
		// Despite its name, bVisible is true when the property is hidden; embedded views never
		// count as hidden at this point.
		boolean bVisible = isNotEmbedded() ? ControlsUtils.isPropertyHidden(dataObject, this.dataLayout, this.sProp) : false;
		
		// While code hot-swapping is on, a fresh label CSS is always built from the property,
		// replacing any supplied item, even for embedded views.
		if (getApp().isHotswappingCode()){
			this.cssItem = new XoneCSSLabelOnly(this.dataObject, this.dataLayout.getPropData(), 1);
		} else if (this.cssItem instanceof IUpdatableCssObject) {
			XoneCSS.fillEvaluatedProps(this.dataObject, (IUpdatableCssObject) this.cssItem, this.sProp);
		} else if (this.cssItem == null) {
			// When no CSS is supplied, a standalone view gets a label style and an embedded one
			// gets a text-box style.
			if (isNotEmbedded()) this.cssItem = new XoneCSSLabelOnly(this.dataObject, this.dataLayout.getPropData(), 1);
			else this.cssItem = new XoneCSSTextBox(this.dataObject, this.dataLayout.getPropData(), 1);
		}
		
		// If the CSS item is neither label nor text-box style, this stays 0 and the text is
		// cleared below.
		int nLabelWidth = 0;

		if (this.cssItem instanceof XoneCSSLabelOnly) {
			this.setAutoSize(((XoneCSSLabelOnly) this.cssItem).autoFontsize);
			XoneCSS.applyFormatToLabel(this, (XoneCSSLabelOnly) this.cssItem, getApp().isEmsCompatibilityMode(), getScaleFontSize(this.dataObject));
			nLabelWidth = ((XoneCSSLabelOnly) this.cssItem).nLabelWidth;
		} else if (this.cssItem instanceof XoneCSSTextBox) {
			this.setAutoSize(((XoneCSSTextBox) this.cssItem).autoFontsize);
			XoneCSS.applyFormatToLabel(this, (XoneCSSTextBox) this.cssItem, getApp().isEmsCompatibilityMode(), getScaleFontSize(this.dataObject), null);
			nLabelWidth = ((XoneCSSTextBox) this.cssItem).nLabelWidth;
		}

		this.setTag(sProp);
		if (isNotEmbedded()) {
			this.applyPadding();
		}

		if (isNotEmbedded() && StringUtils.ParseBoolValue(
				this.dataObject.FieldPropertyValue(this.sProp, "autolink"), false)) {
			this.setAutoLinkMask(Linkify.ALL);
		}

		// Either a zero label width or a hidden property clears the text; only a shown title
		// triggers explicit sizing, and only when not embedded.
		if (nLabelWidth == 0) {
			this.setText(null);
		} else {
			if (bVisible) {
				this.setText(null);
			} else {
				setText(sTitle); 
		
				if (isNotEmbedded()) {
					refreshSize();
				}
			}
		}
		
		// The zoom is a percentage, so nZoomX 150 stretches glyphs by 1.5 and 100 leaves them
		// unchanged.
		this.setTextScaleX(this.nZoomX / 100f);

		// A zero label width is reported as hidden, so the parent treats it the same as a hidden
		// property.
		vParent.animateProperty(getContext(), this, dataObject, this.sProp, (bVisible || nLabelWidth == 0), getVisibility());
	}

	/**
	 * Converts the property's width and height attributes to pixels against the app's base size,
	 * the parent size and the screen size, then scales each by its zoom.
	 */
	private void refreshSize() {
		String sWidth = SafeFieldPropertyValue("width");
		String sHeight = SafeFieldPropertyValue("height");
		// A missing width or height falls back to the string "-2" before conversion.
		int nLabelWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(sWidth, "-2"), getApp().getBaseWidth(), nParentWidth, nScreenWidth);
		int nLabelHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(sHeight, "-2"), getApp().getBaseHeight(), nParentHeight, nScreenHeight);
		
		ViewGroup.LayoutParams objParam = getLayoutParams();
		
		// Existing layout params are updated in place so any subclass set by the parent is kept;
		// plain params are built only when none are attached yet.
		if (objParam == null) {
			objParam = new ViewGroup.LayoutParams(Utils.getZoom(nLabelWidth, nZoomX), Utils.getZoom(nLabelHeight, nZoomY));
		} else {
			objParam.width = Utils.getZoom(nLabelWidth, nZoomX);
			objParam.height = Utils.getZoom(nLabelHeight, nZoomY);
		}
			
		setLayoutParams(objParam);
	}

	/**
	 * Applies the property's outer padding first, then the CSS inside padding, but only when at
	 * least one of the four padding strings is non-empty.
	 */
	private void applyPadding() throws Exception {
		IXoneAndroidApp app = getApp();
		
		ControlsUtils.applyPaddingToView(this, this.dataObject, this.dataLayout.getPropData().getPropName(),
				this.nParentWidth, this.nParentHeight, 
				this.nScreenWidth, this.nScreenHeight,
				this.nZoomX, this.nZoomY);
		
		if (this.cssItem instanceof XoneCSSLabelOnly) {
			XoneCSSLabelOnly cssLabelOnly = (XoneCSSLabelOnly) this.cssItem;
			
			if (!TextUtils.isEmpty(cssLabelOnly.lPadding) || !TextUtils.isEmpty(cssLabelOnly.tPadding) || 
					!TextUtils.isEmpty(cssLabelOnly.rPadding) || !TextUtils.isEmpty(cssLabelOnly.bPadding))
				ControlsUtils.setInsidePadding(app, getContext(), this, 
						cssLabelOnly.lPadding, cssLabelOnly.tPadding, cssLabelOnly.rPadding, cssLabelOnly.bPadding, 
						this.nParentWidth, this.nParentHeight, this.nScreenWidth, this.nScreenHeight);
		} else if (cssItem instanceof XoneCSSTextBox) {
			XoneCSSTextBox cssTextBox = (XoneCSSTextBox) this.cssItem;

			if (!TextUtils.isEmpty(cssTextBox.lPadding) || !TextUtils.isEmpty(cssTextBox.tPadding) || 
					!TextUtils.isEmpty(cssTextBox.rPadding) || !TextUtils.isEmpty(cssTextBox.bPadding))
				ControlsUtils.setInsidePadding(app, getContext(), this, 
						cssTextBox.lPadding, cssTextBox.tPadding, cssTextBox.rPadding, cssTextBox.bPadding, 
						this.nParentWidth, this.nParentHeight, this.nScreenWidth, this.nScreenHeight);
		}
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp owner,
			IEditBaseContent vParent, IXoneObject dataObject,
			XoneDataLayout dataLayout, Boolean bHandleScreen,
			IXoneCSSBaseObject cssItem,
			int nParentWidth, int nParentHeight, 
			int nScreenWidth, int nScreenHeight, 
			int nFactor, List<FrameBitmapData> lstBitmaps, 
			int nZoomX, int nZoomY)
			throws Exception {

		// Stores the new context so doInternalRefresh, and createView if it is still needed, work
		// from the latest values.
		this.vParent = vParent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bHandleScreen;
		this.cssItem = cssItem;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;

		this.nFactor = nFactor;
		this.lstBitmaps = lstBitmaps;
		
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;

		doInternalRefresh();
	}

	@SuppressWarnings("unchecked")
	private void doInternalRefresh() throws Exception {
		// A refresh before the first successful creation runs the full createView with false for
		// the three focus and screen flags, then stops.
		if (!isCreated()) {
			createView(getContext(), getApp(), this.vParent, this.dataObject, this.dataLayout, 
					false, false, false, this.bDisableEdit, 
					this.cssItem, 
					this.nParentWidth, this.nParentHeight, 
					this.nScreenWidth, this.nScreenHeight,
					this.nFactor, this.lstBitmaps, this.nZoomX, this.nZoomY);
			return;
		}

		this.sProp = this.dataLayout.getPropData().getPropName();
		String sTitle = this.dataObject.PropertyTitle(this.sProp);
		// Unlike init, which takes the width from the CSS item, the refresh reads the property's
		// labelwidth attribute, passing 10 as the default.
		int nLabelWidth = Utils.getIntegerValue(this.dataObject.FieldPropertyValue(this.sProp, "labelwidth"), 10);
		// Unlike init, the hidden check here also runs for embedded views.
		boolean bVisible = ControlsUtils.isPropertyHidden(dataObject, this.dataLayout, this.sProp);
		
		if (this.cssItem instanceof IUpdatableCssObject) {
			XoneCSS.fillEvaluatedProps(this.dataObject, (IUpdatableCssObject) this.cssItem, this.sProp);
		} else if (this.cssItem == null) {
			if (isNotEmbedded()) this.cssItem = new XoneCSSLabelOnly(this.dataObject, this.dataLayout.getPropData(), 1);
			else this.cssItem = new XoneCSSTextBox(this.dataObject, this.dataLayout.getPropData(), 1);
		}

		// Font auto-sizing is not set again here; only the CSS format is applied.
		if (this.cssItem instanceof XoneCSSLabelOnly) {
			XoneCSS.applyFormatToLabel(this, (XoneCSSLabelOnly) this.cssItem, getApp().isEmsCompatibilityMode(), getScaleFontSize(this.dataObject));
		} else if (this.cssItem instanceof XoneCSSTextBox) {
			XoneCSS.applyFormatToLabel(this, (XoneCSSTextBox) this.cssItem, getApp().isEmsCompatibilityMode(), getScaleFontSize(this.dataObject), null);
		}

		// A zero label width is folded into the hidden flag, so the text is cleared and the parent
		// is told the property is hidden.
		if (nLabelWidth == 0) {
			bVisible = true;
		}

		if (bVisible) {
			this.setText(null);
		} else {
			setText(sTitle); 
			// Text scale, size and padding are refreshed only while the title is shown.
			setTextScaleX(this.nZoomX / 100f);
			
			if (isNotEmbedded()) {
				refreshSize();
				applyPadding();
			}
		}

		vParent.animateProperty(getContext(), this, dataObject, this.sProp, bVisible, getVisibility());
	}

	/**
	 * Resolves whether fonts scale: a null object gives false, an object without a collection uses
	 * the app-wide setting, and otherwise the collection's scale-fontsize property is parsed as a
	 * boolean with the app setting as fallback.
	 */
	private static boolean getScaleFontSize(IXoneObject objData) throws Exception {
		if (null == objData) return false;
		
		final IXoneAndroidApp androidObject = objData.getOwnerApp().getAndroidApp();
		IXoneCollection collection = objData.getOwnerCollection();
		
		if (null == collection) {
			return androidObject.isScaleFontsize();
		}
		
		return StringUtils.ParseBoolValue(
				collection.CollPropertyValue("scale-fontsize"),
				androidObject
					.isScaleFontsize());
	}

	/**
	 * Reads one attribute of the current property, returning null for a null data object, an empty
	 * attribute name or a lookup that throws; a thrown error only has its stack trace printed.
	 */
	private String SafeFieldPropertyValue(String sProperty) {
		if (this.dataObject == null) return null;
		if (TextUtils.isEmpty(sProperty)) return null;

		try {
			return this.dataObject.FieldPropertyValue(this.sProp, sProperty);
		} catch (Exception err) {
			err.printStackTrace();
		}

		return null;
	}
	
	private IXoneAndroidApp getApp() {
		// Every app lookup in this class goes through this cast of the global application object.
		return ((IXoneAndroidApp) xoneApp.get());
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return this.cssItem;
	}

	@Override
	public void setExternalEnabled(boolean enabled) {
	}
	
	/**
	 * Only later calls to createView or Refresh read this flag, so it must be set before them to
	 * change padding, sizing, autolink and the default CSS type.
	 */
	public void setEmbedded(boolean embedded){
		bIsEmbedded=embedded;
	}
	
	public boolean isNotEmbedded(){
		return !bIsEmbedded;
	}
}
