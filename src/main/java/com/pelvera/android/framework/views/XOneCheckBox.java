/*
 * Binds one boolean property of a data object to a compound button, which can be a checkbox,
 * toggle, radio button or switch, with an optional embedded label beside it. createView stores the
 * layout context and calls init, which builds the button, the optional state images, the label,
 * the size and the visibility. Later Refresh calls reuse those children and only update size,
 * enablement, visibility, label and value. A user change goes through onCheckedChanged, which
 * keeps radio groups exclusive across the form or the open custom message box and then hands the
 * change to the parent content.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.views.gridpageview.XoneContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.utils.LocalizationUtils;

import java.util.ArrayList;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneCheckBox extends LinearLayout
		implements IXoneView, IViewAssignable, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Field property names that hold the image paths for each button state; custom images apply
	 * only when the checked and unchecked paths are both set.
	 */
	private static final String IMG_CHECKED = "img-checked";
	private static final String IMG_UNCHECKED = "img-unchecked";
	private static final String IMG_CHECKED_DISABLED = "img-checked-disabled";
	private static final String IMG_UNCHECKED_DISABLED = "img-unchecked-disabled";

	/**
	 * Owning content, which receives each accepted check change; init attaches the change listener
	 * only when this is non-null.
	 */
	private IEditBaseContent vParent;
	private CompoundButton vCompoundButton;
	private XOneLabelOnly vLabel;
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	/**
	 * CSS object for this field, either reused from cssItem or built afresh; it is passed to the
	 * label and returned by getCSSItem.
	 */
	private XoneCSSTextBox _cssObj;
	/**
	 * Name of the bound property, re-read from dataLayout on every init and Refresh and also used
	 * as this view's tag.
	 */
	private String sProp;
	/**
	 * Parent and screen sizes used as references when resolving the width, height and image
	 * dimension strings.
	 */
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	private int nWidth;
	private int nHeight;
	/**
	 * Zoom factors applied through Utils.getZoom to the resolved width and height before they go
	 * into the layout params.
	 */
	private int nZoomX;
	private int nZoomY;
	private int nFactor;
	private List<FrameBitmapData> lstBitmaps;
	/**
	 * Set at the end of the first init. Refresh uses it to choose between a full init and the
	 * lighter refresh path, and init uses it to skip createCheckBoxButton.
	 */
	private boolean bIsCreated;
	/**
	 * bStart, bEnd and bLast keep the link flags from createView; they are only passed on to the
	 * label's createView.
	 */
	private boolean bStart;
	private boolean bEnd;
	private boolean bLast;
	/**
	 * refreshDisableEdit only ever turns this on. createView and Refresh overwrite it from their
	 * disableEdit argument.
	 */
	private boolean bDisableEdit;
	private IXoneCSSBaseObject cssItem;
	/**
	 * Enabled flag set from outside; when false, the next refreshDisableEdit forces bDisableEdit
	 * on.
	 */
	private boolean bExternalEnabled = true;
	/**
	 * Group name from the "radio-group" property; a null or empty value means the box is not
	 * grouped.
	 */
	private String sRadioGroup;
	/**
	 * When false, unchecking the last checked box of a group is refused and the box is checked
	 * again.
	 */
	private boolean bAllowRadioGroupUncheck;

	public XOneCheckBox(Context context) {
		super(context);
	}

	public XOneCheckBox(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public XOneCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public XOneCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Builds a StateListDrawable from the four image properties and sets it as the button
	 * drawable, but only if both enabled images load. The disabled states use the disabled images
	 * only when both of those load; otherwise they reuse the enabled images. For example, if the
	 * checked-disabled drawable comes back null, both disabled states show the enabled checked and
	 * unchecked images.
	 */
	private void createCheckBoxButton() throws Exception {
		String sImgChecked = dataObject.FieldPropertyValue(sProp, IMG_CHECKED);
		String sImgUnchecked = dataObject.FieldPropertyValue(sProp, IMG_UNCHECKED);
		String sImgCheckDisabled = dataObject.FieldPropertyValue(sProp, IMG_CHECKED_DISABLED);
		String sImgUncheckedDisabled = dataObject.FieldPropertyValue(sProp, IMG_UNCHECKED_DISABLED);

		if (!TextUtils.isEmpty(sImgChecked) && !TextUtils.isEmpty(sImgUnchecked)) {
			IXoneAndroidApp app = getApp();

			// Image size is resolved against the control's own nWidth and nHeight, so those must
			// already be computed, as init does before calling here.
			int nImgWidth =
					Utils.getDimensionFromString(
							getContext(),
							dataObject.FieldPropertyValue(sProp, "img-width"),
							app.getBaseWidth(),
							nWidth,
							nScreenWidth);
			int nImgHeight =
					Utils.getDimensionFromString(
							getContext(),
							dataObject.FieldPropertyValue(sProp, "img-height"),
							app.getBaseHeight(),
							nHeight,
							nScreenHeight);

			Drawable checkedDrawable =
					app.loadExternalFixedDrawableFile(
							getContext(),
							LocalizationUtils.getLocaleFileName(
									getContext(),
									Utils.getAbsolutePath(
											app.getAppName(),
											app.getExecutionPath(),
											sImgChecked,
											false,
											2),
									app.useTranslation()),
							0,
							nImgWidth,
							nImgHeight);
			Drawable uncheckedDrawable =
					app.loadExternalFixedDrawableFile(
							getContext(),
							LocalizationUtils.getLocaleFileName(
									getContext(),
									Utils.getAbsolutePath(
											app.getAppName(),
											app.getExecutionPath(),
											sImgUnchecked,
											false,
											2),
									app.useTranslation()),
							0,
							nImgWidth,
							nImgHeight);
			Drawable disabledCheckedDrawable =
					app.loadExternalFixedDrawableFile(
							getContext(),
							LocalizationUtils.getLocaleFileName(
									getContext(),
									Utils.getAbsolutePath(
											app.getAppName(),
											app.getExecutionPath(),
											sImgCheckDisabled,
											false,
											2),
									app.useTranslation()),
							0,
							nImgWidth,
							nImgHeight);
			Drawable disabledUncheckedDrawable =
					app.loadExternalFixedDrawableFile(
							getContext(),
							LocalizationUtils.getLocaleFileName(
									getContext(),
									Utils.getAbsolutePath(
											app.getAppName(),
											app.getExecutionPath(),
											sImgUncheckedDisabled,
											false,
											2),
									app.useTranslation()),
							0,
							nImgWidth,
							nImgHeight);
			// If either main image fails to load, the button keeps its default drawable.
			if ((checkedDrawable != null) && (uncheckedDrawable != null)) {
				StateListDrawable states = new StateListDrawable();

				// StateListDrawable uses the first entry that matches, so each entry names both
				// the checked state and the enabled state explicitly.
				states.addState(
						new int[] {android.R.attr.state_checked, android.R.attr.state_enabled},
						checkedDrawable);
				states.addState(
						new int[] {
							-android.R.attr.state_checked, android.R.attr.state_enabled
						},
						uncheckedDrawable);
				if ((disabledCheckedDrawable == null) || (disabledUncheckedDrawable == null)) {
					states.addState(
							new int[] {
								android.R.attr.state_checked, -android.R.attr.state_enabled
							},
							checkedDrawable);
					states.addState(
							new int[] {
								-android.R.attr.state_checked, -android.R.attr.state_enabled
							},
							uncheckedDrawable);
				} else {
					states.addState(
							new int[] {
								android.R.attr.state_checked, -android.R.attr.state_enabled
							},
							disabledCheckedDrawable);
					states.addState(
							new int[] {
								-android.R.attr.state_checked, -android.R.attr.state_enabled
							},
							disabledUncheckedDrawable);
				}

				vCompoundButton.setButtonDrawable(states);
				// Before the first layout pass getWidth returns 0, so at creation the left padding
				// becomes just 10 pixels.
				vCompoundButton.setPadding(
						vCompoundButton.getWidth() + 10,
						vCompoundButton.getPaddingTop(),
						vCompoundButton.getPaddingRight(),
						vCompoundButton.getPaddingBottom());
			}
		}
		// The text is cleared even when no images apply; the caption is shown by the separate
		// label view.
		vCompoundButton.setText(null);
	}

	/**
	 * From API 14 up, wraps the context in the light device-default theme so new buttons take that
	 * theme; older versions use the plain context.
	 */
	private Context getNewThemedContext() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return getContext();
		} else {
			return new ContextThemeWrapper(
					getContext(), android.R.style.Theme_DeviceDefault_Light);
		}
	}

	@SuppressLint("InlinedApi")
	private void initCompoundButton() throws Exception {
		// Reuses a button made by an earlier init, found by its fixed id, so a repeated init never
		// adds a second button.
		vCompoundButton = findView(R.id.editcheckbox);

		if (vCompoundButton != null) {
			return;
		}
		String sCheckType = dataObject.FieldPropertyValue(sProp, "check-type");

		// check-type picks the widget: "toggle", "radio", "switch" (API 14 and up only), or
		// otherwise a plain checkbox. For example, "switch" on an older device falls through to
		// AppCompatCheckBox.
		if ("toggle".equals(sCheckType)) {
			vCompoundButton = new ToggleButton(getNewThemedContext());
			// check-on and check-off replace the toggle's on and off text only when they are
			// non-empty.
			String sCheckOn = dataObject.FieldPropertyValue(sProp, "check-on");
			String sCheckOff = dataObject.FieldPropertyValue(sProp, "check-off");
			if (!TextUtils.isEmpty(sCheckOn)) {
				((ToggleButton) vCompoundButton).setTextOn(sCheckOn);
			}
			if (!TextUtils.isEmpty(sCheckOff)) {
				((ToggleButton) vCompoundButton).setTextOff(sCheckOff);
			}
			((ToggleButton) vCompoundButton).setChecked(false);
		} else if ("radio".equals(sCheckType)) {
			vCompoundButton = new AppCompatRadioButton(getNewThemedContext());
		} else if ("switch".equals(sCheckType)
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			vCompoundButton = new SwitchCompat(getNewThemedContext());
		} else {
			vCompoundButton = new AppCompatCheckBox(getNewThemedContext());
		}
		vCompoundButton.setId(R.id.editcheckbox);

		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		if ("toggle".equals(sCheckType)) {
			// Only a toggle gets weight 1, so it stretches across the row's spare width.
			layoutParams.weight = 1.0f;
		}

		addView(vCompoundButton, layoutParams);
	}

	/**
	 * Typed wrapper around findViewById, so callers get the type they assign without a cast.
	 */
	private <T extends View> T findView(int nId) {
		return findViewById(nId);
	}

	/**
	 * Recomputes width and height from the "width" and "height" properties, defaulting to "-2"
	 * when absent, and applies them zoomed to this view's layout params, the same way init does.
	 */
	private void refreshSize() throws Exception {
		IXoneAndroidApp app = getApp();

		nWidth =
				Utils.getDimensionFromString(
						getContext(),
						StringUtils.getString(
								dataObject.FieldPropertyValue(sProp, "width"), "-2"),
						app.getBaseWidth(),
						nParentWidth,
						nScreenWidth);
		nHeight =
				Utils.getDimensionFromString(
						getContext(),
						StringUtils.getString(
								dataObject.FieldPropertyValue(sProp, "height"), "-2"),
						app.getBaseHeight(),
						nParentHeight,
						nScreenHeight);

		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams == null) {
			layoutParams =
					new LinearLayout.LayoutParams(
							Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
		} else {
			layoutParams.width = Utils.getZoom(nWidth, nZoomX);
			layoutParams.height = Utils.getZoom(nHeight, nZoomY);
		}
		setLayoutParams(layoutParams);
	}

	private void refreshVisibility() throws InterruptedException {
		// The result of isPropertyHidden is used as a hidden flag, the same way init uses it for
		// bHidden. Keep both places in step.
		if (ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp)) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
		}
	}

	/**
	 * Disabled wins over enabled. The flag ends up true if it already was, if the external enable
	 * is off, or if the property is disabled for this object. The button and the label then both
	 * take the result for enabled and clickable. For example: flag false, external enable on,
	 * property disabled gives true, so both views are disabled.
	 */
	private void refreshDisableEdit() throws Exception {
		if (!bDisableEdit) {
			bDisableEdit = !bExternalEnabled;
		}
		if (!bDisableEdit) {
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
		}
		if (vCompoundButton != null) {
			vCompoundButton.setEnabled(!bDisableEdit);
			vCompoundButton.setClickable(!bDisableEdit);
		}
		if (vLabel != null) {
			vLabel.setEnabled(!bDisableEdit);
			vLabel.setClickable(!bDisableEdit);
		}
	}

	/**
	 * Turns a null group into an empty string so compareTo in the group search never sees null.
	 */
	private String getRadioGroup() {
		if (sRadioGroup == null) {
			sRadioGroup = "";
		}
		return sRadioGroup;
	}

	/**
	 * If the button's change listener is attached, it fires here, so a programmatic change runs
	 * the same group and parent handling as a tap.
	 */
	public void setChecked(boolean bChecked) {
		vCompoundButton.setChecked(bChecked);
	}

	public boolean isChecked() {
		return vCompoundButton.isChecked();
	}

	/**
	 * Unchecked cast of the context; the type the caller assigns decides what the context must be.
	 */
	private <T extends Activity> T getActivity() {
		return (T) getContext();
	}

	/**
	 * Collects every XOneCheckBox whose group name equals the given one, including this view. The
	 * search covers the custom message box's view when this box sits inside it, and otherwise the
	 * activity's content view. It returns an empty list when the content view is missing.
	 */
	@NonNull
	private ArrayList<XOneCheckBox> findAllRadioGroupCheckBoxes(@NonNull String sRadioGroup) {
		XoneBaseActivity activity = getActivity();

		View parentView = activity.findViewById(android.R.id.content);
		if (parentView == null) {
			return new ArrayList<>();
		}
		ArrayList<XOneCheckBox> checkboxes = null;

		if (isAddedToCustomMessageBox(activity)) {
			checkboxes = findAllCustomMessageBoxCheckBoxes(activity);
		} else {
			// Find all checkboxes on current form
			checkboxes = findAllCheckBoxes((ViewGroup) parentView);
		}

		ArrayList<XOneCheckBox> sameGroupCheckboxes = new ArrayList<>();

		for (XOneCheckBox checkbox : checkboxes) {
			if (checkbox.getRadioGroup().compareTo(sRadioGroup) == 0) {
				sameGroupCheckboxes.add(checkbox);
			}
		}
		return sameGroupCheckboxes;
	}

	/**
	 * True only when the activity's message box fragment is found by its tag and has a view that
	 * contains this exact box somewhere below it; any missing link gives false.
	 */
	private boolean isAddedToCustomMessageBox(@NonNull XoneBaseActivity activity) {
		if (null == activity) {
			return false;
		}
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if (null == fragmentManager) {
			return false;
		}

		XoneDialogFragment customMessageBox = activity.getMessageBox();

		if (customMessageBox == null) {
			return false;
		}

		String customMessageBoxTag = customMessageBox.getTag();

		if (TextUtils.isEmpty(customMessageBoxTag)) {
			return false;
		}

		Fragment customMessageBoxFragment = fragmentManager.findFragmentByTag(customMessageBoxTag);

		if (customMessageBoxFragment == null) {
			return false;
		}

		View parentView = customMessageBoxFragment.getView();

		if (parentView == null) {
			return false;
		}

		if (parentView instanceof ViewGroup) {
			return findCheckBoxOnViewGroup((ViewGroup) parentView);
		}
		return false;
	}

	/**
	 * Same lookup chain as isAddedToCustomMessageBox, but returns every checkbox in the message
	 * box view, or an empty list at the first missing link.
	 */
	@NonNull
	private ArrayList<XOneCheckBox> findAllCustomMessageBoxCheckBoxes(
			@NonNull XoneBaseActivity activity) {
		if (null == activity) {
			return new ArrayList<>();
		}
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if (null == fragmentManager) {
			return new ArrayList<>();
		}

		XoneDialogFragment customMessageBox = activity.getMessageBox();

		if (customMessageBox == null) {
			return new ArrayList<>();
		}

		String customMessageBoxTag = customMessageBox.getTag();

		if (TextUtils.isEmpty(customMessageBoxTag)) {
			return new ArrayList<>();
		}

		Fragment customMessageBoxFragment = fragmentManager.findFragmentByTag(customMessageBoxTag);

		if (customMessageBoxFragment == null) {
			return new ArrayList<>();
		}

		View parentView = customMessageBoxFragment.getView();

		if (parentView == null) {
			return new ArrayList<>();
		}

		if (parentView instanceof ViewGroup) {
			return findAllCheckBoxes((ViewGroup) parentView);
		}
		return new ArrayList<>();
	}

	/**
	 * Depth-first search for this exact instance among all descendants.
	 */
	private boolean findCheckBoxOnViewGroup(ViewGroup viewGroup) {
		int count = viewGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = viewGroup.getChildAt(i);

			if (this == v) {
				return true;
			}
			if (v instanceof ViewGroup) {
				if (findCheckBoxOnViewGroup((ViewGroup) v)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Depth-first collection that does not descend into a found XOneCheckBox, so boxes nested
	 * inside one are not collected.
	 */
	private ArrayList<XOneCheckBox> findAllCheckBoxes(ViewGroup viewGroup) {
		ArrayList<XOneCheckBox> ret = new ArrayList<>();

		int count = viewGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = viewGroup.getChildAt(i);

			if (v instanceof XOneCheckBox) {
				ret.add((XOneCheckBox) v);
			} else if (v instanceof ViewGroup) {
				ret.addAll(findAllCheckBoxes((ViewGroup) v));
			}
		}
		return ret;
	}

	/**
	 * First creation: copies the layout context into fields and runs init. The Boolean arguments
	 * are unboxed on assignment, so a null one throws NullPointerException.
	 */
	@Override
	public void createView(
			Context context,
			IXoneAndroidApp app,
			IEditBaseContent vParent,
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			Boolean linkBegin,
			Boolean linkToContinue,
			Boolean lastInLink,
			Boolean disableEdit,
			IXoneCSSBaseObject cssItem,
			int nParentWidth,
			int nParentHeight,
			int nScreenWidth,
			int nScreenHeight,
			int nFactor,
			List<FrameBitmapData> lstBitmaps,
			int nZoomX,
			int nZoomY)
			throws Exception {

		this.vParent = vParent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = disableEdit;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.cssItem = cssItem;
		this.bStart = linkBegin;
		this.bEnd = linkToContinue;
		this.bLast = lastInLink;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		this.nFactor = nFactor;
		this.lstBitmaps = lstBitmaps;
		init();
	}

	private void init() throws Exception {
		setOrientation(HORIZONTAL);
		IXoneAndroidApp app = getApp();
		sProp = dataLayout.getPropData().getPropName();
		// The property name becomes this view's tag; the label's tag is cleared later so only this
		// view carries it.
		setTag(sProp);
		initCompoundButton();

		// If this is true, neither the change listener nor the label's click listener is attached
		// here. The non-short-circuit | reads "locked" even when edit is already disabled.
		boolean bForceDisabled = bDisableEdit
				| StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "locked"), false);

		boolean bHidden = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp);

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
		// While code is hot-swapping, a fresh CSS object is always built. Otherwise a
		// XoneCSSTextBox passed in is reused with its evaluated properties filled in, and any
		// other type is replaced by a new one.
		if (app.isHotswappingCode()) {
			_cssObj = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
		} else {
			if (cssItem instanceof XoneCSSTextBox) {
				_cssObj = (XoneCSSTextBox) cssItem;
			}
			if (null != _cssObj) {
				// Fill the evaluated properties of this field
				XoneCSS.fillEvaluatedProps(dataObject, _cssObj, sProp);
			} else {
				_cssObj = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
			}
		}

		// Must be computed before createCheckBoxButton, which sizes its images from nWidth and
		// nHeight.
		nWidth =
				Utils.getDimensionFromString(
						getContext(),
						StringUtils.getString(
								dataObject.FieldPropertyValue(sProp, "width"), "-2"),
						app.getBaseWidth(),
						nParentWidth,
						nScreenWidth);
		nHeight =
				Utils.getDimensionFromString(
						getContext(),
						StringUtils.getString(
								dataObject.FieldPropertyValue(sProp, "height"), "-2"),
						app.getBaseHeight(),
						nParentHeight,
						nScreenHeight);
		sRadioGroup = dataObject.FieldPropertyValue(sProp, "radio-group");
		bAllowRadioGroupUncheck =
				StringUtils.ParseBoolValue(
						dataObject.FieldPropertyValue(sProp, "allow-radio-group-uncheck"), false);

		// Button images are only set up on first creation
		if (!bIsCreated) {
			createCheckBoxButton();
		}
		// The listener is detached so that loading the initial value from data does not run
		// onCheckedChanged and report it back to the parent.
		vCompoundButton.setOnCheckedChangeListener(null);
		// force-init-value defaults to true for toggles and false otherwise. When forced,
		// setChecked runs even if the state already matches.
		refreshValue(
				dataObject,
				sProp,
				StringUtils.ParseBoolValue(
						dataObject.FieldPropertyValue(sProp, "force-init-value"),
						vCompoundButton instanceof ToggleButton));
		// The listener is attached only when there is a parent to notify and the control is not
		// force-disabled.
		if ((null != vParent) && !bForceDisabled) {
			vCompoundButton.setOnCheckedChangeListener(this);
		}

		vLabel = findView(R.id.editcheckboxlabel);

		// A labelwidth of 0 hides the label; a missing value defaults to -2 and shows it.
		boolean bLabelVisible = isLabelVisible();

		if (bLabelVisible && (null == vLabel)) {
			vLabel = new XOneLabelOnly(getContext());
			vLabel.setEmbedded(true);
			vLabel.setId(R.id.editcheckboxlabel);

			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

			// With align "right" the label is inserted first, so the button ends up to its right.
			if ("right".equals(dataObject.FieldPropertyValue(sProp, "align"))) {
				addView(vLabel, 0, layoutParams);
			} else {
				addView(vLabel, layoutParams);
			}

			vLabel.createView(
					getContext(),
					app,
					vParent,
					dataObject,
					dataLayout,
					bStart,
					bEnd,
					bLast,
					bDisableEdit,
					_cssObj,
					nParentWidth,
					nParentHeight,
					nScreenWidth,
					nScreenHeight,
					nFactor,
					lstBitmaps,
					nZoomX,
					nZoomY);
			// We don't handle separately the Label's tag
			vLabel.setTag(null);
			if (!bForceDisabled) {
				vLabel.setOnClickListener(this);
			}
		} else if (bLabelVisible) {
			// A label from an earlier init is shown again and refreshed instead of being
			// recreated.
			vLabel.setVisibility(VISIBLE);
			vLabel.Refresh(
					getContext(),
					app,
					vParent,
					dataObject,
					dataLayout,
					bDisableEdit,
					_cssObj,
					nParentWidth,
					nParentHeight,
					nScreenWidth,
					nScreenHeight,
					nFactor,
					lstBitmaps,
					nZoomX,
					nZoomY);
		} else if (null != vLabel) {
			vLabel.setVisibility(GONE);
		}

		// Size is applied only when visible; a hidden control just becomes GONE.
		if (bHidden) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
			ViewGroup.LayoutParams layoutParams = getLayoutParams();

			if (layoutParams == null) {
				layoutParams =
						new LinearLayout.LayoutParams(
								Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
			} else {
				layoutParams.width = Utils.getZoom(nWidth, nZoomX);
				layoutParams.height = Utils.getZoom(nHeight, nZoomY);
			}
			setLayoutParams(layoutParams);
		}

		// In list, slider, pager or grid parents the button is display-only: not focusable,
		// disabled, and with both listeners removed.
		if (isContentParent()) {
			vCompoundButton.setFocusable(false);
			vCompoundButton.setFocusableInTouchMode(false);
			vCompoundButton.setEnabled(false);
			vCompoundButton.setOnCheckedChangeListener(null);
			if (null != vLabel) {
				vLabel.setOnClickListener(null);
			}
		}
		refreshDisableEdit();
		// Marks creation done, so later Refresh calls take the light path and init skips the
		// button images.
		bIsCreated = true;
	}

	private boolean isLabelVisible() throws Exception {
		return Utils.getIntegerValue(dataObject.FieldPropertyValue(sProp, "labelwidth"), -2) != 0;
	}

	/**
	 * True for parents that show rows instead of editing them: a normal content view whose adapter
	 * is not editing in row, a slider, a pager or a grid.
	 */
	private boolean isContentParent() {
		if (vParent instanceof XOneContentNormalView) {
			XOneContentNormalView outerView = (XOneContentNormalView) vParent;
			if (!outerView.listAdapter.isEditInRow()) {
				return true;
			}
		} else if (vParent instanceof XOneContentSlider) {
			return true;
		} else {
			if ((vParent instanceof XoneContentPager)
					|| (vParent instanceof XOneGridView)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike createView, this does not update the link flags. Before the first init it runs the
	 * full init. Afterwards refreshValue runs with the change listener still attached, so a value
	 * change from the data also passes through onCheckedChanged.
	 */
	@Override
	public void Refresh(
			Context context,
			IXoneAndroidApp app,
			IEditBaseContent vParent,
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			Boolean disableEdit,
			IXoneCSSBaseObject cssObj,
			int nParentWidth,
			int nParentHeight,
			int nScreenWidth,
			int nScreenHeight,
			int nFactor,
			List<FrameBitmapData> lstBitmaps,
			int nZoomX,
			int nZoomY)
			throws Exception {

		this.vParent = vParent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = disableEdit;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.cssItem = cssObj;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		this.nFactor = nFactor;
		this.lstBitmaps = lstBitmaps;

		sProp = dataLayout.getPropData().getPropName();
		if (!isCreated()) {
			init();
		} else {
			refreshSize();
			refreshDisableEdit();
			refreshVisibility();
			refreshLabel();
			refreshValue(dataObject, sProp);
		}
	}

	/**
	 * Refreshes the label and picks its click listener from bDisableEdit, except in display-only
	 * parents, where init already removed it.
	 */
	private void refreshLabel() throws Exception {
		if (vLabel != null) {
			vLabel.Refresh(
					getContext(),
					getApp(),
					vParent,
					dataObject,
					dataLayout,
					bDisableEdit,
					_cssObj,
					nParentWidth,
					nParentHeight,
					nScreenWidth,
					nScreenHeight,
					nFactor,
					lstBitmaps,
					nZoomX,
					nZoomY);
			if (!isContentParent()) {
				if (bDisableEdit) {
					vLabel.setOnClickListener(null);
				} else {
					vLabel.setOnClickListener(this);
				}
			}
		}
	}

	@NonNull
	private IXoneAndroidApp getApp() {
		// Application instance taken from the global accessor rather than the context passed in.
		return xoneApp.get();
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) {
		// Takes effect at the next refreshDisableEdit, that is, during the next init or Refresh.
		bExternalEnabled = bEnabled;
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return _cssObj;
	}

	@Override
	public void refreshValue(IXoneObject dataObject, String sProperty) throws Exception {
		refreshValue(dataObject, sProperty, false);
	}

	public void refreshValue(IXoneObject dataObject, String sProperty, boolean bForced) throws Exception {
		// Reads the property as a boolean via SafeToBool. The button is set only when its state
		// differs or the call is forced; off the UI thread the change is posted to the button so
		// it runs on the UI thread.
		boolean bChecked = NumberUtils.SafeToBool(dataObject.get(sProperty));

		if (vCompoundButton == null) {
			Utils.DebugLog(
					"XoneAndroidFramework", "XoneCheckBox: Error, cannot find checkbox view");
			return;
		}
		if ((vCompoundButton.isChecked() != bChecked) || bForced) {
			if (Utils.isUiThread()) {
				vCompoundButton.setChecked(bChecked);
			} else {
				vCompoundButton.post(new SetCheckedRunnable(vCompoundButton, bChecked));
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Tapping the label flips the button, which then fires onCheckedChanged like a direct tap.
		if (view == vLabel) {
			vCompoundButton.setChecked(!vCompoundButton.isChecked());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean bIsChecked) {
		if (bIsChecked) {
			compoundButton.requestFocusFromTouch();
			if (!TextUtils.isEmpty(sRadioGroup)) {
				// request group uncheck
				ArrayList<XOneCheckBox> sameGroupCheckboxes = findAllRadioGroupCheckBoxes(sRadioGroup);

				for (XOneCheckBox xOneCheckBox : sameGroupCheckboxes) {
					if (xOneCheckBox == this) continue;

					// Each sibling's own listener fires on this change, so a sibling with its
					// listener attached reports its unchecked state to its parent, since this box
					// is now checked.
					xOneCheckBox.setChecked(false);
				}
			}
		} else {
			if (!TextUtils.isEmpty(sRadioGroup) && !bAllowRadioGroupUncheck) {
				// If no other checkbox of the same radio group is checked,
				// force check this one.
				ArrayList<XOneCheckBox> sameGroupCheckboxes =
						findAllRadioGroupCheckBoxes(sRadioGroup);
				boolean bForceCheck = true;
				for (XOneCheckBox xOneCheckBox : sameGroupCheckboxes) {
					// Look for checked checkboxes besides current unchecked
					if (xOneCheckBox == this) continue;
					if (!xOneCheckBox.isChecked()) continue;
					bForceCheck = false;
					break;
				}
				if (bForceCheck) {
					compoundButton.setChecked(true);
					return;
				}
			}
		}
		vParent.onCheckedChanged(compoundButton, bIsChecked);
	}

	/**
	 * Carries the button and its target state so setChecked can run later on the UI thread through
	 * post.
	 */
	private static class SetCheckedRunnable implements Runnable {

		private final CompoundButton vCompoundButton;
		private final boolean bIsChecked;

		public SetCheckedRunnable(CompoundButton vCompoundButton, boolean bIsChecked) {
			this.vCompoundButton = vCompoundButton;
			this.bIsChecked = bIsChecked;
		}

		@Override
		public void run() {
			vCompoundButton.setChecked(bIsChecked);
		}
	}
}
