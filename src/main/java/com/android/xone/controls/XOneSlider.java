/*
 * Shows one numeric record field as a seek bar inside a linear layout. It reads the field's range,
 * size, margins, thumb image and colours from per-field properties, and writes each progress
 * change back into the record. There are two ways to build it: the long constructor works from a
 * property descriptor, while createView and Refresh work from a data layout. Both paths fill the
 * same fields and then run init, which builds the SeekBar, sizes it, reads attributes, applies the
 * enabled state and colours, and loads the value. The bar itself starts at 0, so nMin is
 * subtracted when a value is shown and added back when one is stored.
 */
package com.android.xone.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import xone.utils.NumberUtils;

/**
 * Listens to its own SeekBar, so each progress change reaches onProgressChanged on this instance.
 */
public class XOneSlider extends LinearLayout implements IXoneView,
		android.widget.SeekBar.OnSeekBarChangeListener, IDisposable {

	/**
	 * Per-field property names for the colours. setAttributes reads them and applyBarColor parses
	 * them with Color.parseColor, and an empty value leaves the layer's current filter alone.
	 */
	public static final String PROP_ATTR_TRACK_COLOR = "track-color";
	public static final String PROP_ATTR_BAR_COLOR = "bar-color";

	private IXoneObject dataObject = null;
	private SeekBar vSeekBar;
	/**
	 * nMax falls back to 10 when the property parses to 0.
	 */
	private int nMin;
	private int nMax;
	private String sProp = null;
	private int nWidth;
	private int nHeight;
	/**
	 * Holds the effective editable state, which is recomputed by each refresh path and read by
	 * applyBarColor and refreshDisableEdit.
	 */
	private boolean bDisableEdit;
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;

	private String sTrackColor;
	private String sBarColor;
	/**
	 * Becomes true only after init and the padding step both finish. Refresh checks it to choose
	 * between a full createView and an update.
	 */
	private boolean bIsCreated;
	private XoneDataLayout dataLayout;
	private boolean bDisableVisible;
	/**
	 * Keeps the constructor's disableEdit argument, so refreshXOneProperty can recombine it with
	 * the current property rule.
	 */
	private boolean bExternalDisableEdit;

	/**
	 * Reflection handles on StateListDrawable, looked up once when the class loads and used only
	 * by applyBarColor to reach a state's child drawable.
	 */
	private static Method mGetStateDrawableIndex = WrapReflection.SafeGetMethod(
			StateListDrawable.class, "getStateDrawableIndex",
			new Class[] { int[].class });
	private static Method mGetStateDrawable = WrapReflection.SafeGetMethod(
			StateListDrawable.class, "getStateDrawable",
			new Class[] { int.class });

	public XOneSlider(Context ctx, IXoneObject dataObject, PropData propData,
			boolean disableEdit, int nParentWidth, int nParentHeight,
			int nScreenWidth, int nScreenHeight) {
		super(ctx);

		// Any failure here goes to the activity's handleError rather than being thrown, so
		// bIsCreated stays false.
		try {
			this.dataObject = dataObject;
			this.sProp = propData.getPropName();
			this.bDisableEdit = disableEdit;
			this.bExternalDisableEdit = disableEdit;
			this.nParentWidth = nParentWidth;
			this.nParentHeight = nParentHeight;
			this.nScreenWidth = nScreenWidth;
			this.nScreenHeight = nScreenHeight;
			this.bDisableVisible = FormulaUtils
					.evalFormula(
							this.dataObject,
							this.dataObject.FieldPropertyValue(sProp, "disablevisible"));
			this.bDisableEdit = bDisableEdit
					|| ControlsUtils.isPropertyDisabled(this.dataObject, sProp);

			init();
			applyViewPadding();
			// The tag on this path carries a prefix, while createView tags the view with the bare
			// property name.
			setTag("##ITEM##" + sProp);
			bIsCreated = true;
		} catch (Exception e) {
			getActivity().handleError(e);
		}
	}

	/**
	 * Order matters here. setAttributes must run before refreshDisableEdit, because applyBarColor
	 * needs the colours it reads. It must also run before refreshValue, so the progress is set
	 * against the right range and not the SeekBar's default max.
	 */
	private void init() throws Exception {
		this.bIsCreated = false;
		// The SeekBar gets a context themed with the application's theme, so its default drawables
		// come from that theme.
		Context ctx = UiUtils.getNewThemedContext(getContext(), getApplication().getAppTheme());
		this.vSeekBar = new SeekBar(ctx);
		refreshSize();
		setAttributes();
		refreshDisableEdit();

		if (bDisableVisible) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			invalidate();
		}

		// The width goes into this layout's params when either dimension is positive. The height
		// only becomes the SeekBar's minimum height, and the layout height stays WRAP_CONTENT.
		if (nWidth > 0 || nHeight > 0) {
			setLayoutParams(new LayoutParams(this.nWidth, LayoutParams.WRAP_CONTENT));
			if(nHeight > 0)
				this.vSeekBar.setMinimumHeight(nHeight);
		}

		this.vSeekBar.setOnSeekBarChangeListener(this);
		refreshValue();
		// Added after the initial progress is set.
		addView(vSeekBar, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	private void refreshSize() throws Exception {
		IXoneAndroidApp application = getApplication();

		// Sizes are resolved against the application's base size, the parent and the screen, with
		// WRAP_CONTENT passed as the fallback, and init checks them for positive values.
		this.nWidth = Utils.getDimensionFromString(getContext(),
				this.dataObject.FieldPropertyValue(sProp, "width"),
				application.getBaseWidth(), this.nParentWidth,
				this.nScreenWidth, LayoutParams.WRAP_CONTENT);

		this.nHeight = Utils.getDimensionFromString(getContext(),
				this.dataObject.FieldPropertyValue(sProp, "height"),
				application.getBaseHeight(), this.nParentHeight,
				this.nScreenHeight, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Re-evaluates only visibility, editability and the value. The range, thumb and colours read
	 * earlier are kept. When the field is hidden, the value and enabled state are left as they
	 * were.
	 */
	public void refreshXOneProperty(IXoneObject dataObject, PropData propData)
			throws Exception {

		this.dataObject = dataObject;
		this.sProp = propData.getPropName();
		this.bDisableVisible = FormulaUtils
				.evalFormula(
						this.dataObject,
						this.dataObject.FieldPropertyValue(sProp,
								"disablevisible"));

		if (bDisableVisible) {
			setVisibility(View.GONE);
		} else {
			// Editing stays disabled when either the disableEdit flag from construction or the
			// property rule disables it.
			this.bDisableEdit = bExternalDisableEdit
					|| ControlsUtils.isPropertyDisabled(this.dataObject, sProp);
			setVisibility(View.VISIBLE);
			refreshValue();
			refreshDisableEdit();
		}
	}

	private void setAttributes() throws Exception {
		IXoneAndroidApp application = getApplication();

		// Unparsable or missing values become whatever SafeToInt returns, and a zero min keeps the
		// bar and the field value equal.
		this.nMin = NumberUtils.SafeToInt(
				this.dataObject.FieldPropertyValue(sProp, "min"));

		this.nMax = NumberUtils.SafeToInt(
				this.dataObject.FieldPropertyValue(sProp, "max"));
		if (nMax == 0)
			nMax = 10;
		// The SeekBar starts at 0, so its range is nMax - nMin, for a negative or a positive
		// minimum. A max of 0, whether absent or unparsable, falls back to 10, so min -5 with no
		// max gives a bar range of 15.
		this.vSeekBar.setMax(nMax - nMin);

		String sImageFile = Utils.getAbsolutePath(application.appData()
				.getApplicationName(), application.appData().getAppPath(),
				 this.dataObject.FieldPropertyValue(sProp, "img-thumb"), false,
				2);

		// The theme's thumb is replaced only when the path is non-empty and names an existing
		// regular file.
		if (!TextUtils.isEmpty(sImageFile)) {
			File fImage = new File(sImageFile);
			if (fImage.exists()) {
				if (fImage.isFile()) {
					// A transparent 100 by 100 shape sits under the image. A LayerDrawable reports
					// the largest intrinsic size among its layers, so the thumb is never smaller
					// than 100 by 100 pixels.
					ShapeDrawable clearDrawable = new ShapeDrawable();
					clearDrawable.getPaint().setColor(Color.TRANSPARENT);
					clearDrawable.setIntrinsicWidth(100);
					clearDrawable.setIntrinsicHeight(100);
					Drawable imageDrawable = BitmapDrawable
							.createFromPath(sImageFile);
					LayerDrawable layerDrawable = new LayerDrawable(
							new Drawable[] { clearDrawable, imageDrawable });
					vSeekBar.setThumb(layerDrawable);
				}
			}
		}

		// The colours are only stored here, and applyBarColor applies them later.
		this.sBarColor = this.dataObject.FieldPropertyValue(sProp,
				PROP_ATTR_BAR_COLOR);

		this.sTrackColor= this.dataObject.FieldPropertyValue(sProp,
				PROP_ATTR_TRACK_COLOR);
	}

	/**
	 * If the progress drawable is a StateListDrawable, the child for the enabled or disabled state
	 * is picked through reflection. A nine-patch child has its state reset and gets no tint.
	 * Otherwise a LayerDrawable is expected, and its background and progress layers are tinted
	 * with SRC_OVER when editable, or have their filters cleared when disabled.
	 */
	private void applyBarColor() {
		Drawable drawable = vSeekBar.getProgressDrawable();
		if (drawable instanceof StateListDrawable) {
			Object stateDrawableIndex;
			if (!bDisableEdit)
				stateDrawableIndex = WrapReflection.SafeInvoke(
						drawable,
						mGetStateDrawableIndex,
						new Object[] { new int[] { android.R.attr.state_enabled } });
			else {
				// android.R.attr.state_enabled is positive value, but the
				// absence of
				// android.R.attr.state_enabled is used to specify the disabled
				// state
				stateDrawableIndex = WrapReflection.SafeInvoke(
						drawable,
						mGetStateDrawableIndex,
						new Object[] { new int[] { -android.R.attr.state_enabled } });
			}
			drawable = (Drawable) WrapReflection.SafeInvoke(drawable,
					mGetStateDrawable, stateDrawableIndex);

			if (drawable instanceof NinePatchDrawable) {
				drawable.setState(null); // this reset the state
				return;
			}
		}

		// A missing or unrecognised drawable is logged, and the bar keeps its look.
		if (drawable == null) {
			Utils.DebugLog("XoneAndroidFramework",
					"Error, no drawable found for progress bar");
			return;
		}
		if (!(drawable instanceof LayerDrawable)) {
			Utils.DebugLog(
					"XoneAndroidFramework",
					"Error, unknown drawable class "
							+ drawable.getClass().getName());
			return;
		}

		LayerDrawable layerDrawable = (LayerDrawable) drawable;
		Drawable drawableTrack = layerDrawable
				.findDrawableByLayerId(android.R.id.background);
		Drawable drawableBar = layerDrawable
				.findDrawableByLayerId(android.R.id.progress);

		// Clearing the filters here removes any tint left by an earlier enabled state.
		if (this.bDisableEdit) {
			safeSetColorFilter(drawableTrack, null);
			safeSetColorFilter(drawableBar, null);
		} else {
			// An empty colour skips that layer, so a filter applied earlier stays in place.
			safeSetColorFilter(drawableTrack, sTrackColor, PorterDuff.Mode.SRC_OVER);
			safeSetColorFilter(drawableBar, sBarColor, PorterDuff.Mode.SRC_OVER);
		}
	}

	/**
	 * findDrawableByLayerId returns null when no layer has the id, and a null drawable is ignored
	 * here.
	 */
	private static void safeSetColorFilter(Drawable drawable,
			ColorFilter colorFilter) {
		if (drawable == null)
			return;

		drawable.setColorFilter(colorFilter);
	}

	private static void safeSetColorFilter(Drawable drawable, String color,
			Mode mode) {
		if (TextUtils.isEmpty(color))
			return;

		// Color.parseColor throws IllegalArgumentException for a string it cannot read, and that
		// exception reaches the caller of applyBarColor.
		safeSetColorFilter(drawable, Color.parseColor(color), mode);
	}

	private static void safeSetColorFilter(Drawable drawable, int color,
			Mode mode) {
		if (drawable == null)
			return;

		drawable.setColorFilter(color, mode);
	}

	/**
	 * Colours are applied before the enabled flag is set, and both depend on bDisableEdit being
	 * current.
	 */
	private void refreshDisableEdit() {
		applyBarColor();
		this.vSeekBar.setEnabled(!bDisableEdit);
	}

	/**
	 * Every change is stored, whatever fromUser says, which is why refreshValue detaches the
	 * listener while it sets the progress.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The bar runs from 0 to nMax - nMin, so shifting by nMin maps the bar position back to
		// the field value. With min -5 and max 10 the bar range is 0..15, and position 0 stores
		// -5.
		progress += nMin;
		try {
			dataObject.put(sProp, progress);
		} catch (Exception e) {
			// Write failures are reported to the activity, and the bar keeps the new position.
			getActivity().handleError(e);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Drops the references the other methods dereference, so none of them may be called
	 * afterwards.
	 */
	public boolean dispose() {
		this.vSeekBar = null;
		this.dataObject = null;
		this.dataLayout = null;
		this.sProp = null;
		this.sBarColor = null;
		this.sTrackColor = null;
		return true;
	}

	/**
	 * Visibility comes from the data layout's hidden flag rather than the disablevisible formula.
	 * disableEdit is unboxed, so it must not be null. This path does not combine it with
	 * dataLayout.isDisabled, unlike Refresh.
	 */
	public void createView(Context ctx, IXoneAndroidApp application,
			IEditBaseContent baseContent, IXoneObject dataObject,
			XoneDataLayout dataLayout, Boolean bIsFirstCall,
			Boolean autoHeight, Boolean autoWidth, Boolean disableEdit,
			IXoneCSSBaseObject cssItems, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, int LeftMargin,
			List<FrameBitmapData> frameBitmapDatas, int controlIndex,
			int totalControls) throws Exception {

		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = disableEdit;
		this.nParentWidth = parentWidth;
		this.nParentHeight = parentHeight;
		this.nScreenWidth = screenWidth;
		this.nScreenHeight = screenHeight;
		this.sProp = this.dataLayout.getPropData().getPropName();
		this.bDisableVisible = this.dataLayout.isHidden();

		init();
		// On this path the margin properties become outer margins on the layout params, while the
		// constructor path applies them as inner padding.
		applyViewPaddingHypermedia();
		setTag(this.sProp);
		bIsCreated = true;
	}

	public void Refresh(Context ctx, IXoneAndroidApp application,
			IEditBaseContent baseContent, IXoneObject dataObject,
			XoneDataLayout dataLayout, Boolean disableEdit,
			IXoneCSSBaseObject cssItems, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, int LeftMargin,
			List<FrameBitmapData> frameBitmapDatas, int controlIndex,
			int totalControls) throws Exception {

		// Until a view has been fully created, every Refresh rebuilds through createView.
		if (!isCreated())
			createView(getContext(), application, baseContent, dataObject, dataLayout,
					false, false, false, disableEdit, cssItems, parentWidth,
							parentHeight, screenWidth, screenHeight, LeftMargin,
							frameBitmapDatas, controlIndex, totalControls);
		else {
			try {
				this.dataObject = dataObject;
				this.dataLayout = dataLayout;
				this.sProp = this.dataLayout.getPropData().getPropName();
				this.bDisableVisible = this.dataLayout.isHidden();

				if (bDisableVisible) {
					setVisibility(View.GONE);
				} else {
					// setAttributes runs before refreshValue, so the progress is set against the
					// current range.
					this.bDisableEdit = Boolean.TRUE.equals(disableEdit)
							|| this.dataLayout.isDisabled();
					setVisibility(View.VISIBLE);
					// Detached until refreshValue attaches it again, so a changed range does not
					// write the clamped progress back into the record.
					vSeekBar.setOnSeekBarChangeListener(null);
					setAttributes();
					refreshValue();
					refreshDisableEdit();
				}
			} catch (Exception e) {
				// Unlike the constructor, failures here are rethrown unchecked to the caller.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The raw field text is parsed with SafeToInt. Example: with min 2 and max 8, a stored 5 shows
	 * as progress 3. A stored 20 is clamped by the bar to 6, which displays as 8, while the record
	 * still holds 20.
	 */
	private void refreshValue() throws Exception {
		int value = NumberUtils.SafeToInt(dataObject
				.GetRawStringField(this.sProp));
		// Shifts the stored value into the bar range by subtracting nMin, as onProgressChanged
		// adds it back. The listener is detached meanwhile, so showing a value, even one the bar
		// clamps, never writes it back into the record.
		vSeekBar.setOnSeekBarChangeListener(null);
		vSeekBar.setProgress(value - nMin);
		vSeekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * Each of the four margin properties is resolved against the base size, parent and screen for
	 * its own axis.
	 */
	private void applyViewPadding() throws Exception {
		IXoneAndroidApp application = getApplication();

		setPadding(Utils
				.getMarginFromString(getContext(), this.dataObject
						.FieldPropertyValue(sProp, "lmargin"), application
						.getBaseWidth(), this.nParentWidth, this.nScreenWidth),
				Utils.getMarginFromString(getContext(), this.dataObject
						.FieldPropertyValue(sProp, "tmargin"), application
						.getBaseHeight(), this.nParentHeight,
						this.nScreenHeight),
				Utils.getMarginFromString(getContext(), this.dataObject
						.FieldPropertyValue(sProp, "rmargin"), application
						.getBaseWidth(), this.nParentWidth, this.nScreenWidth),
				Utils.getMarginFromString(getContext(), this.dataObject
						.FieldPropertyValue(sProp, "bmargin"), application
						.getBaseHeight(), this.nParentHeight, this.nScreenHeight));
	}

	private void applyViewPaddingHypermedia() throws Exception {
		IXoneAndroidApp application = getApplication();
		int nLeftMargin = Utils.getMarginFromString(getContext(), this.dataObject
				.FieldPropertyValue(sProp, "lmargin"), application
				.getBaseWidth(), this.nParentWidth, this.nScreenWidth);

		int nTopMargin = Utils.getMarginFromString(getContext(), this.dataObject
				.FieldPropertyValue(sProp, "tmargin"), application
				.getBaseHeight(), this.nParentHeight, this.nScreenHeight);

		int nRightMargin = Utils.getMarginFromString(getContext(), this.dataObject
				.FieldPropertyValue(sProp, "rmargin"), application
				.getBaseWidth(), this.nParentWidth, this.nScreenWidth);

		int nBottomMargin = Utils.getMarginFromString(getContext(), this.dataObject
				.FieldPropertyValue(sProp, "bmargin"), application
				.getBaseHeight(), this.nParentHeight, this.nScreenHeight);

		// This resolves to LinearLayout.LayoutParams, and the margins are set on the object the
		// view already holds.
		LayoutParams params = (LayoutParams) getLayoutParams();

		params.setMargins(nLeftMargin, nTopMargin, nRightMargin, nBottomMargin);
	}

	/**
	 * An unchecked cast of the view's context, so the context must implement IXoneActivity or a
	 * ClassCastException is thrown where the result is used.
	 */
	private <T extends IXoneActivity> T getActivity() {
		return (T) getContext();
	}

	/**
	 * The shorter constructors only call the superclass, so their instances stay uncreated until
	 * Refresh runs createView.
	 */
	public XOneSlider(Context context) {
		super(context);
	}

	public XOneSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public XOneSlider(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public XOneSlider(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void setExternalEnabled(boolean enabled) {
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		// No CSS item is held, so callers always get null.
		return null;
	}
	
	private IXoneAndroidApp getApplication() {
		// Casts the application context, so the application class must implement IXoneAndroidApp.
		return (IXoneAndroidApp) getContext().getApplicationContext();
	}
}
