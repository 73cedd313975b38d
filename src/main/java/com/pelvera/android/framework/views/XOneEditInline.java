/*
 * Shows one property of a data object as a row made of an optional label, a text view and a
 * button, laid out in a LinearLayout. createView, or Refresh before the row exists, stores the
 * data object, layout, CSS and size context and then runs init. init finds or creates each child
 * by its id, then sizes, styles, pads and shows or hides the row, and sets bIsCreated. Refresh
 * calls after that go through refresh, which rereads the value, size, disabled state, visibility
 * and CSS. The field's "type" picks the text format: "THTML" renders HTML, "N" plus digits fixes
 * the fraction digits, and any other type shows the raw string.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.text.DecimalFormat;
import java.util.List;

import xone.utils.StringUtils;

public class XOneEditInline extends LinearLayout implements IXoneView,
														IViewAssignable
{
	/**
	 * Parent content view; it is handed to the label and the button, and it receives the button's
	 * clicks when editing is enabled.
	 */
	private IEditBaseContent vParent;
	private TextView vComboText;
	private XoneDataLayout dataLayout;
	private ImageButton vComboButton;
	private XOneLabelOnly vComboLabel;
	/**
	 * Set only as the last step of init; Refresh reads it to choose between a full init and the
	 * lighter refresh.
	 */
	private boolean bIsCreated;
	private boolean bStart;
	private boolean bEnd;
	private boolean bLast;
	/**
	 * Starts from the caller's flag; init and refreshDisableEdit only overwrite it while it is
	 * false, so once it is true it stays true until the next createView or Refresh.
	 */
	private boolean bDisableEdit;
	/**
	 * Set by setExternalEnabled but read only in init and refreshDisableEdit, so a change shows on
	 * the next Refresh.
	 */
	private boolean bExternalEnabled = true;
	private IXoneObject dataObject;
	private XoneCSSTextBox cssItem;
	private String sProp;
	/**
	 * Resolved in refreshSize from the field's "width" and "height" properties, which default to
	 * "-2".
	 */
	private int nWidth;
	private int nHeight;
	/**
	 * Sum of the label and button widths, subtracted from nWidth to size the text view.
	 */
	private int nElementsWidth;
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	private int nZoomX;
	private int nZoomY;
	private int nFactor;
	private List<FrameBitmapData> lstBitmaps;
	private boolean bAutoLink;
	
	public XOneEditInline(Context context) 
	{
		super(context);
	}

	public XOneEditInline(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public XOneEditInline(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public XOneEditInline(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Reads and formats the field value, finds or creates the text view, sets its text and applies
	 * the CSS; nHeight >= 0 gives the text view MATCH_PARENT height, otherwise WRAP_CONTENT.
	 */
	private void createEditInlineTextView(String sType, int nHeight) throws Exception
	{
		String sTemp;
		// The raw field text is read here for THTML and rendered through Html.fromHtml when it is
		// set below.
		if (sType.equals("THTML"))
		{
			sTemp = dataObject.GetRawStringField(sProp);
		}
		else if (sType.startsWith("N"))
		{
            if ("N".equals(sType))
            {
                sTemp = dataObject.GetRawStringField(sProp);
            }
            else
            {
                try
                {
                    // For sType "N2" the suffix "2" sets both the minimum and the maximum to two
                    // fraction digits, so 3.14159 shows as "3.14" with the default locale's
                    // separators. A suffix that is not a number, or a value the formatter rejects,
                    // falls to the catch and shows the raw string.
                    int nFormat = Integer.valueOf(sType.substring(1));
                    DecimalFormat mDecimal = (DecimalFormat) DecimalFormat.getInstance();
                    mDecimal.setMinimumFractionDigits(nFormat);
                    mDecimal.setMaximumFractionDigits(nFormat);

                    sTemp = mDecimal.format(dataObject.get(sProp));
                }
                catch (Exception ignored)
                {
                    sTemp = dataObject.GetRawStringField(sProp);
                }
            }
		}
		else
		{
			sTemp = dataObject.GetRawStringField(sProp);
		}
		
		// Reusing the child found by id keeps a repeated init from adding a second text view.
		vComboText = findView(R.id.editcombotext);
		if (vComboText == null)
		{
			vComboText = new TextView(getContext());
			vComboText.setPadding(0, 0, 0, 0);
			vComboText.setId(R.id.editcombotext);
	
			LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, nHeight >= 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			// Weight 1 lets the text take the width left between the label and the button.
			layoutParams.weight = 1.0f;
			// The text view starts disabled; refreshDisableEdit enables it later if the field is
			// editable.
			vComboText.setEnabled(false);
			if (vParent instanceof XOneContentNormalView)
			{
				vComboText.setFocusableInTouchMode(false);
				vComboText.setFocusable(false);
			}
			else
			{
				vComboText.setFocusableInTouchMode(true);			
				vComboText.setFocusable(true);		
			}
			
			// The link mask is set only when the text view is created, so a later change to
			// "autolink" does not affect a text view that already exists.
			if (bAutoLink)
				vComboText.setAutoLinkMask(Linkify.EMAIL_ADDRESSES 
									  	 | Linkify.PHONE_NUMBERS 
									  	 | Linkify.WEB_URLS
									  	 | Linkify.MAP_ADDRESSES);
			addView(vComboText, layoutParams);
		}
		
		// Null or empty text clears the view; only THTML goes through Html.fromHtml.
		if (TextUtils.isEmpty(sTemp))
			vComboText.setText("");
		else if (sType.equals("THTML"))
			vComboText.setText(Html.fromHtml(sTemp));
		else
			vComboText.setText(sTemp);
		
		XoneCSS.applyFormatToTextBoxV3(getContext(), this, vComboText, cssItem, !bDisableEdit, getScaleFontSize(dataObject), getApp().getExecutionPath());
	}
	
	/**
	 * The collection's "scale-fontsize" property overrides the app-wide setting, which is also the
	 * fallback passed to the parser; with no data object the result is false.
	 */
	private static boolean getScaleFontSize(IXoneObject dataObject) throws Exception
	{
		if (dataObject == null)
			return false;
		
		IXoneAndroidApp oApp = dataObject.getOwnerApp().getAndroidApp();
		IXoneCollection oColl = dataObject.getOwnerCollection();
		if (oColl == null)
			return oApp.isScaleFontsize();
		
		return StringUtils.ParseBoolValue(oColl.CollPropertyValue("scale-fontsize"), oApp.isScaleFontsize());
	}
	
	/**
	 * bStart, bEnd and bLast are unboxed here, so none of them may be null; they are used later
	 * only when the label is created.
	 */
	@Override
	public void createView(Context context, IXoneAndroidApp mApp,
			IEditBaseContent parentView, IXoneObject data,
			XoneDataLayout props, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisabledEdit,
			IXoneCSSBaseObject css, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
			int nZoom, List<FrameBitmapData> bitmapList, int nZoomX, int nZoomY)
			throws Exception 
	{
		vParent = parentView;
		dataObject = data;
		dataLayout = props;
		this.bStart = bStart;
		this.bEnd = bEnd;
		this.bLast = bLast;
		this.bDisableEdit = bDisabledEdit;
		// A style that is not an XoneCSSTextBox leaves the previous cssItem in place.
		if (css instanceof XoneCSSTextBox)
			cssItem = (XoneCSSTextBox) css;
		
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nFactor = nZoom;
		this.lstBitmaps = bitmapList;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		init();
	}
	
	/**
	 * Unlike createView, this does not touch bStart, bEnd or bLast, and it reruns init only while
	 * the row has not been created.
	 */
	@Override
	public void Refresh(Context context, IXoneAndroidApp mApp, IEditBaseContent parentView, IXoneObject data,
			XoneDataLayout props, Boolean bDisabledEdit, IXoneCSSBaseObject css, int nParentWidth, int nParentHeight,
			int nScreenWidth, int nScreenHeight, int nZoom, List<FrameBitmapData> bitmapList, int nZoomX, int nZoomY)
			throws Exception
	{
		vParent = parentView;
		dataObject = data;
		dataLayout = props;
		this.bDisableEdit = bDisabledEdit;
		if (css instanceof XoneCSSTextBox)
			cssItem = (XoneCSSTextBox) css;
		
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nFactor = nZoom;
		this.lstBitmaps = bitmapList;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		
		// sProp must be set here because refresh uses it directly and does not pass through init.
		sProp = dataLayout.getPropData().getPropName();
		
		if (!isCreated())
			init();
		else
		{
			/* Volver a aplicar estilos */
			refresh();
		}
	}

	private void init() throws Exception
	{
		sProp = dataLayout.getPropData().getPropName();
		setTag(sProp);
		// Reset so that the widths of the label and button are counted fresh on each init.
		nElementsWidth = 0;
		String sType = dataObject.FieldPropertyValue(sProp, "type");
		// With no "labelwidth" value the width defaults to 10, so the label is shown unless the
		// property is 0 or less.
		int nLabelWidth = Utils.getIntegerValue(dataObject.FieldPropertyValue(sProp, "labelwidth"), 10);
		
		bAutoLink = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "autolink"), false);
		
		// Order of checks: the external flag first, then the field's own disabled state; neither
		// check can re-enable a field that is already disabled.
		if (bDisableEdit == false)
			bDisableEdit = !bExternalEnabled;

		if (bDisableEdit == false)
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
		
		/* Primero aplicar padding y luego label y edit */
        ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        
        // List items keep the style that was passed in. Other objects get a new style while code
        // hot-swapping is on; otherwise the evaluated properties are refilled into the existing
        // style, or a new style is built if there is none.
        if (!(dataObject instanceof IListItem))
    	{
    		if (this.getApp().isHotswappingCode())
    			cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
    		else
    		{
    			if (cssItem != null)
    				XoneCSS.fillEvaluatedProps(dataObject, cssItem, sProp);
    			else
    				cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
    		}
    	}
        
		vComboLabel = (XOneLabelOnly) findView(R.id.editcombolabel);
		// The label is created only when it is wanted and is not already a child; when it already
		// exists it is refreshed instead.
		if (nLabelWidth > 0 && vComboLabel == null)	
		{
			vComboLabel = new XOneLabelOnly(getContext());
			vComboLabel.setEmbedded(true);
			vComboLabel.setId(R.id.editcombolabel);
			LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			addView(vComboLabel, layoutParams);
			vComboLabel.createView(getContext(), getApp(), vParent, dataObject, dataLayout, bStart, bEnd,  bLast, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
			// The row carries sProp as its tag (set at the start of init), so the label's tag is
			// cleared.
			vComboLabel.setTag(null);
			// The label's explicit layout width is used first and its measured width second;
			// WRAP_CONTENT (-2) with no measured width adds nothing.
			if (vComboLabel.getLayoutParams().width > 0)
				nElementsWidth += vComboLabel.getLayoutParams().width;
			else if (vComboLabel.getWidth() > 0)
				nElementsWidth += vComboLabel.getWidth();
			vComboLabel.setPadding(0, 0, 0, 0);
		}
		else
		{
			// A label that is no longer wanted is hidden with GONE rather than removed, so a later
			// init can show it again.
			if (nLabelWidth > 0)
			{
				vComboLabel.setVisibility(View.VISIBLE);
				vComboLabel.Refresh(getContext(), getApp(), vParent, dataObject, dataLayout, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
				if (vComboLabel.getLayoutParams().width > 0)
					nElementsWidth += vComboLabel.getLayoutParams().width;
				else if (vComboLabel.getWidth() > 0)
					nElementsWidth += vComboLabel.getWidth();
			}
			else
			{
				if (vComboLabel != null)
					vComboLabel.setVisibility(View.GONE);
			}
		}
		
		// This must run before the text view is created, because nHeight decides the text view's
		// height mode.
		refreshSize();

		createEditInlineTextView(sType, nHeight); 
		
		// The button is created once and reused by id on later inits.
		vComboButton = findView(R.id.editcombobutton);
		if (vComboButton == null)
			vComboButton = ControlsUtils.createCustomButton(this, getContext(), dataObject, vParent, sProp, R.id.editcombobutton, R.drawable.editcomboselector, "img-width", "img-height", "img-spinner", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
		
		// nElementsWidth is reset at the start of init, so the label and button widths are
		// counted once per init.
		nElementsWidth += vComboButton.getLayoutParams().width;
		  
		refreshCss();
		
		// For example, nWidth 300 with a 100 px label and a 48 px button gives the text a width of
		// 152; this is skipped when nWidth is not positive.
		if (nWidth > 0)
			vComboText.setWidth(nWidth - nElementsWidth);
		
		// Inner padding is applied to the text only when at least one side is set in the CSS.
		if (TextUtils.isEmpty(cssItem.lPadding) == false 
				|| TextUtils.isEmpty(cssItem.tPadding) == false
				|| TextUtils.isEmpty(cssItem.rPadding) == false
				|| TextUtils.isEmpty(cssItem.bPadding) == false)
		{
			ControlsUtils.setInsidePadding(getApp(), getContext(), vComboText, cssItem.lPadding, 
					cssItem.tPadding, 
					cssItem.rPadding, 
					cssItem.bPadding, 
					nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
		}

		// Both branches refresh visibility, but the row's layout size is set only when the row is
		// shown.
		if (ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp))
		{
			refreshVisibility();
		}
		else
		{
			refreshVisibility();
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			if (layoutParams == null)
				layoutParams = new LinearLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
			else
			{
				layoutParams.width = Utils.getZoom(nWidth, nZoomX);
				layoutParams.height = Utils.getZoom(nHeight, nZoomY);
			}
			setLayoutParams(layoutParams);
		}

		// Set last, so an exception earlier in init leaves it false and the next Refresh runs init
		// again.
		bIsCreated = true;
	}

	/**
	 * Relies on the children that init created; for example, refreshDisableEdit calls the button
	 * directly.
	 */
	private void refresh() throws Exception
	{
		refreshValue(dataObject, sProp);
		refreshSize();
		refreshDisableEdit();
		refreshVisibility();
		refreshCss();
	}

	/**
	 * The width and height strings are resolved against the app's base size, the parent size and
	 * the screen size, then scaled by the zoom factors.
	 */
	private void refreshSize() throws Exception
	{
		nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "width"), "-2"), getApp().getBaseWidth(), nParentWidth, nScreenWidth);
		nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "height"), "-2"), getApp().getBaseHeight(), nParentHeight, nScreenHeight);
		
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams == null)
			layoutParams = new LinearLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
		else
		{
			layoutParams.width = Utils.getZoom(nWidth, nZoomX);
			layoutParams.height = Utils.getZoom(nHeight, nZoomY);
		}

		if (nHeight > 0 && vComboLabel != null)
        {
            // Posted to the UI queue, so nHeight is read when the runnable runs, not when it is
            // posted.
            vComboLabel.post(new Runnable()
            {
                @Override
                public void run()
                {
                    vComboLabel.setHeight(nHeight);
                }
            });
        }
			
		setLayoutParams(layoutParams);
	}

	/**
	 * When editable, the button is shown and its clicks go to vParent; otherwise it is GONE. The
	 * text and label are enabled to match.
	 */
	private void refreshDisableEdit() throws Exception 
	{
		if (bDisableEdit == false)
			bDisableEdit = !bExternalEnabled;
		
		if (bDisableEdit == false)
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
		
		if (bDisableEdit == false)
		{
			vComboButton.setOnClickListener(vParent);
			vComboButton.setVisibility(View.VISIBLE);
		}
		else
			vComboButton.setVisibility(View.GONE);

		setEnabledSafely(vComboText, !bDisableEdit);
		setEnabledSafely(vComboLabel, !bDisableEdit);		
	}

	private void refreshVisibility() throws InterruptedException 
	{
		refreshVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp));
	}
	
	/**
	 * Despite the parameter's name, true hides the row (GONE) and false shows it.
	 */
	private void refreshVisibility(boolean bIsVisible)
	{
		if (bIsVisible)
			setVisibility(View.GONE);
		else
			setVisibility(View.VISIBLE);
	}
	
	/**
	 * List items are styled from their evaluated attributes; other objects use the V3 formatter
	 * with the app's execution path. The label is always refreshed with the same style.
	 */
	private void refreshCss() throws Exception 
	{
        if (dataObject instanceof IListItem)
            XoneCSS.applyFormatToTextBox(getContext(), vComboText, cssItem, ((IListItem) dataObject).getEvaluatedAttrs(), !bDisableEdit, false, getApp().isEmsCompatibilityMode(), getScaleFontSize(dataObject));
        else
            XoneCSS.applyFormatToTextBoxV3(getContext(), this, vComboText, cssItem, !bDisableEdit, getScaleFontSize(dataObject), getApp().getExecutionPath());
			
		if (vComboLabel != null)
			vComboLabel.Refresh(getContext(), getApp(), vParent, dataObject, dataLayout, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
	}

	/**
	 * Returns null, not cssItem.
	 */
	@Override
	public IXoneCSSBaseObject getCSSItem() 
	{
		return null;
	}

	/**
	 * Guards the label, which may not exist when its width is 0 or less.
	 */
	private static void setEnabledSafely(final View view, final boolean bEnabled)
	{
        if (view == null)
            return;

        view.setEnabled(bEnabled);
	}

    @Override
	public boolean isCreated() 
	{
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) 
	{
		bExternalEnabled = bEnabled;
	}

	/**
	 * Uses the same type-based formatting as createEditInlineTextView, but writes through
	 * setTextSafely, so it may be called off the UI thread.
	 */
	@Override
	public void refreshValue(IXoneObject oData, String sProperty) throws Exception
	{
		String sValue;
		String sType = oData.FieldPropertyValue(sProperty, "type");
		if (sType.equals("THTML"))
		{
			sValue = oData.GetRawStringField(sProperty);
            setTextSafely(vComboText, Html.fromHtml(sValue));
		}
		else if (sType.startsWith("N"))
		{
            if ("N".equals(sType))
            {
                sValue = oData.GetRawStringField(sProperty);
                setTextSafely(vComboText, sValue);
            }
            else
            {
                try
                {
                    // "N" plus digits: as in createEditInlineTextView, a suffix that is not a
                    // number or a value that cannot be formatted falls back to the raw string.
                    int nFormat = Integer.valueOf(sType.substring(1));
                    DecimalFormat mDecimal = (DecimalFormat) DecimalFormat.getInstance();
                    mDecimal.setMinimumFractionDigits(nFormat);
                    mDecimal.setMaximumFractionDigits(nFormat);

                    sValue = mDecimal.format(oData.get(sProperty));
                }
                catch (Exception ignored)
                {
                    sValue = oData.GetRawStringField(sProperty);
                }

                setTextSafely(vComboText, sValue);
            }
		}
		else
		{
			sValue = oData.GetRawStringField(sProperty);
            setTextSafely(vComboText, sValue);
		}
	}

	/**
	 * A null view is ignored and null text becomes "". Off the UI thread, the text is posted to
	 * this view so that setText runs on the UI thread.
	 */
	private void setTextSafely(final TextView vText, CharSequence sText)
	{
        if (vText == null)
            return;

        if (sText == null)
            sText = "";

        if (Utils.isUiThread())
        {
            vText.setText(sText);
        }
        else
        {
            post(new SetTextRunnable(vText, sText));
        }
	}
	
	/**
	 * Unchecked cast: if the child found by the id is of another type, the ClassCastException is
	 * thrown at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T findView(int nId) 
	{
		return (T) findViewById(nId);
	}

	private IXoneAndroidApp getApp()
	{
		return xoneApp.get();
	}

	/**
	 * Holds the target view and text so that a text update made off the UI thread can be posted to
	 * it.
	 */
	private static class SetTextRunnable implements Runnable
    {
	    private final TextView vText;
	    private final CharSequence sText;

        private SetTextRunnable(TextView vText, CharSequence sText)
        {
            this.vText = vText;
            this.sText = sText;
        }

        @Override
        public void run()
        {
            vText.setText(sText);
        }
    }
}
