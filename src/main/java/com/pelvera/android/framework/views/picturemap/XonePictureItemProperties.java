/*
 * Collects the position, size, touch colour and icon paths of one picture-map item from a data
 * object, on top of the CSS and layout state that ListItemCachedV3 sets up. Each entry of the
 * properties map names a field of the object rather than holding a value. The constructor reads
 * that field raw and converts it, or uses a fixed default when no field is named. After
 * construction the values sit in plain fields behind getters and setters.
 */
package com.pelvera.android.framework.views.picturemap;

import android.graphics.Color;
import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;

import java.util.Hashtable;
import java.util.Map;

public class XonePictureItemProperties extends ListItemCachedV3 {

	/**
	 * X and Y use -1 both when no field is named and as the conversion default, so -1 marks an
	 * unset coordinate.
	 */
	private int nOriginalX;
	private int nOriginalY;
	private int nOriginalWidth;
	private int nOriginalHeight;
	private int nOriginalRadio;
	
	/**
	 * ARGB colour as returned by Color.parseColor; every branch of the constructor sets it.
	 */
	private int nTouchColor;
	private String sIconPath;
	private String sIconTouch;
	
	public XonePictureItemProperties(
			final Hashtable<String, XoneCSSBaseObject> cssTable, 
			final Hashtable<String, XoneCSSBaseObject> cssStateTable, 
			final IXoneObject o, 
			final XoneDataLayout layout,
			final Map<String, String> properties) throws Exception {
		
		super(cssTable, cssStateTable, o, layout);
		
		// getOneFromMultipleValues reduces the map entry to a single field name, and a null or
		// empty result skips the object lookup entirely.
		String sProperty = Utils.getOneFromMultipleValues(properties.get("xcoord"));
		if (TextUtils.isEmpty(sProperty)) {
			this.setOriginalX(-1);
		} else {
			this.setOriginalX(Utils.getIntegerValue(o.GetRawStringField(sProperty), -1));
		}
		
		sProperty = Utils.getOneFromMultipleValues(properties.get("ycoord"));
		if (TextUtils.isEmpty(sProperty)) {
			this.setOriginalY(-1);	
		} else {
			this.setOriginalY(Utils.getIntegerValue(o.GetRawStringField(sProperty), -1));			
		}
		
		sProperty = Utils.getOneFromMultipleValues(properties.get("wcoord"));
		if (TextUtils.isEmpty(sProperty)) {
			// Width and height have no setters and default to 0 rather than -1.
			this.nOriginalWidth = 0;	
		} else {
			this.nOriginalWidth = Utils.getIntegerValue(o.GetRawStringField(sProperty), 0);			
		}
		
		sProperty = Utils.getOneFromMultipleValues(properties.get("hcoord"));
		if (TextUtils.isEmpty(sProperty)) {
			this.nOriginalHeight = 0;	
		} else {
			this.nOriginalHeight = Utils.getIntegerValue(o.GetRawStringField(sProperty), 0);			
		}
		
		// An unnamed field gives a radius of 0, but a named field is converted with -1 as its
		// default, so 0 and -1 can both appear here.
		sProperty = Utils.getOneFromMultipleValues(properties.get("circle-radius"));
		if (TextUtils.isEmpty(sProperty)) {
			this.setOriginalRadio(0);
		} else {
			this.setOriginalRadio(Utils.getIntegerValue(o.GetRawStringField(sProperty), -1));			
		}
		
		// An empty field or a value Color.parseColor cannot parse falls back to the default, a
		// translucent red.
		sProperty = Utils.getOneFromMultipleValues(properties.get("touchcolor"));
		if (TextUtils.isEmpty(sProperty)) {
			this.setTouchColor(Color.parseColor("#88DD1111"));
		} else {
			String sTouchColor = o.GetRawStringField(sProperty);
			this.setTouchColor(Color.parseColor("#88DD1111"));
			if (!TextUtils.isEmpty(sTouchColor)) {
				try {
					this.setTouchColor(
							Color.parseColor(
							sTouchColor));
				} catch (IllegalArgumentException e) {
					// Keep the default colour
				}
			}
		}
		
		// setIcon writes sIconPath as well, so both statements in this branch clear the same
		// field.
		sProperty = Utils.getOneFromMultipleValues(properties.get("icon-mark"));
		if (TextUtils.isEmpty(sProperty)) {
			this.setIcon(null);
			this.sIconPath = null;
		} else {
			this.sIconPath = o.GetRawStringField(sProperty);				
		}
		
		// This block must stay after the icon-mark block, because with no icon-touch field the
		// touch icon reuses sIconPath, which may be null.
		sProperty = Utils.getOneFromMultipleValues(properties.get("icon-touch"));
		if (TextUtils.isEmpty(sProperty)) {
			this.sIconTouch = this.sIconPath;
		} else {
			this.sIconTouch = o.GetRawStringField(sProperty);				
		}
	}
	
	public int getOriginalWidth() {
		return this.nOriginalWidth;
	}
	
	public int getOriginalHeight() {
		return this.nOriginalHeight;
	}
	
	public void setOriginalX(final int nOriginalX) {
		this.nOriginalX = nOriginalX;
	}

	public int getOriginalX() {
		return this.nOriginalX;
	}
	
	public void setOriginalY(final int nOriginalY) {
		this.nOriginalY = nOriginalY;
	}
	
	public int getOriginalY() {
		return this.nOriginalY;
	}
	
	public void setOriginalRadio(final int nOriginalRadio) {
		this.nOriginalRadio = nOriginalRadio;
	}
	
	public int getOriginalRadio() {
		return this.nOriginalRadio;
	}	
	
	public void setTouchColor(final int nTouchColor) {
		this.nTouchColor = nTouchColor;
	}
	
	public int getTouchColor() {
		return this.nTouchColor;
	}
	
	public void setIcon(final String sImagePath) {
		this.sIconPath = sImagePath;
	}
	
	public String getIcon() {
		return this.sIconPath;
	}
	
	public void setIconTouch(final String sIconTouch) {
		this.sIconTouch = sIconTouch;
	}
	
	public String getIconTouch() {
		return this.sIconTouch;
	}
}
