/*
 * Builds one list row for a collection item as a tree of nested LinearLayouts, then updates that
 * tree in place on later refreshes. The constructor stores the screen size, zoom factors and item
 * data, then calls doCreate. doCreate walks the property list in order and groups fields into
 * horizontal lines by their relative line number, placing each line either directly in the row or
 * inside a named frame, possibly nested in parent frames. Each field becomes an image container or
 * a label-plus-value cell. Views are tagged with property names and frame tags, so Refresh can
 * find and restyle them later without rebuilding. The frames created are recorded in lstFrames for
 * that reuse.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ImageLoadAsyncTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import xone.utils.StringUtils;

/**
 * Vertical root of one row; its children are horizontal lines, and frames with their own inner
 * lines sit inside those lines.
 */
@SuppressLint({
		"ResourceAsColor", "InflateParams"
})
public class MainListCollItem extends LinearLayout {
	// Screen size in pixels, used as the reference size when resolving frame margins, frame
	// padding and thumbnail dimensions.
	private final int nScreenWidth;
	private final int nScreenHeight;
	// Zoom factors applied through Utils.getZoom to frame sizes, margins and padding; X for
	// horizontal values and Y for vertical ones.
	private final int nZoomX;
	private final int nZoomY;
	// Supplies row styling properties such as scale-fontsize, cell-selected-bgcolor and
	// cell-selected-forecolor.
	private final IXoneCollection dataCollection;
	// Item used only while building the row; Refresh receives its item as a parameter instead.
	private final IListItem listItem;
	// Its order and relative line numbers decide both the sequence of fields and where new lines
	// start.
	private final List<PropData> lstPropData;

	// Result of a line lookup: currentLine is the container the next field goes into, and
	// mainViewLine is the outer row line that holds the frame, when there is one.
	private static class ViewLines {
		public LinearLayout mainViewLine;
		public LinearLayout currentLine;

		public ViewLines(LinearLayout _mainViewLine, LinearLayout _currentLine) {
			this.mainViewLine = _mainViewLine;
			this.currentLine = _currentLine;
		}
	}

	// Builds the whole view tree before returning, so any exception from doCreate, such as a
	// failed image load, escapes the constructor. The padding set here lasts only until
	// applyFormatToCell replaces it with the border width.
	@SuppressWarnings("NullableProblems")
	public MainListCollItem(Context context, IXoneCollection _dataCollection,
			IListItem _listItem, List<PropData> _lstPropData,
			int _nScreenWidth, int _nScreenHeight, int _nZoomX, int _nZoomY)
			throws Exception {
		super(context);
		this.dataCollection = _dataCollection;
		this.listItem = _listItem;
		this.lstPropData = _lstPropData;
		this.nScreenWidth = _nScreenWidth;
		this.nScreenHeight = _nScreenHeight;
		this.nZoomX = _nZoomX;
		this.nZoomY = _nZoomY;

		this.setOrientation(VERTICAL);
		int nPadding = (int) Utils.toPixels(context, 3);
		int nPaddingTop = (int) Utils.toPixels(context, 2);
		this.setPadding(nPadding, nPaddingTop, nPadding, nPadding);
		doCreate();
	}

	private IXoneAndroidApp getApp() {
		return xoneApp.get();
	}

	// Only types IMG and PH count as images; callers cast every other item to XoneCSSTextBox.
	private boolean isImageItem(IXoneCSSBaseObject item) {
		return item.getPropType().equals("IMG")
				|| item.getPropType().equals("PH");
	}

	// Inflates a label from the template and applies label formatting, with font scaling taken
	// from the collection. A zero label width hides the label. addElementToLayout calls this only
	// when the width is positive, so from there the label is always shown on a single line.
	@NonNull
	private TextView createLabelItem(@NonNull XoneCSSTextBox textBox)
			throws Exception {
		String sLabel = textBox.getLabel();
		Integer nWidth = textBox.nLabelWidth;

		TextView txtView = (TextView) View.inflate(getContext(),
				R.layout.textviewtemplate, null);

		XoneCSS.applyFormatToLabel(txtView, textBox,
				xoneApp.get().isEmsCompatibilityMode(),
				getScaleFontSize(dataCollection), null);

		if (nWidth.equals(0)) {
			txtView.setVisibility(View.GONE);
		} else {
			txtView.setVisibility(View.VISIBLE);
			txtView.setMaxLines(1);
			txtView.setText(sLabel);
		}

		return txtView;
	}

	// With a null collection the result is false. Otherwise the collection's scale-fontsize value
	// is parsed as a boolean, with the app-wide isScaleFontsize setting passed as the fallback.
	private static boolean getScaleFontSize(IXoneCollection Collection)
			throws Exception {
		if (Collection == null)
			return false;

		IXoneAndroidApp oApp = Collection.getOwnerApp().getAndroidApp();
		String sPropertyValue = Collection.CollPropertyValue("scale-fontsize");
		return StringUtils.ParseBoolValue(sPropertyValue,
				oApp.isScaleFontsize());
	}

	// Qualifies a frame name with the collection name so frames of different collections get
	// different tags. For example, collection A and frame F give "##FRAME##|A|F". If getCollName
	// throws, the bare frame name is used.
	private String createCorrectFrameTag(IListItem item, String sFrameName) {
		String sResult = sFrameName;
		try {
			sResult = "##FRAME##" + "|" + item.getCollName() + "|" + sFrameName;
		} catch (Exception e) {
			// Fall back to the bare frame name
		}

		return sResult;
	}

	// Draws a check box as the view's background instead of as text. The icon is a square whose
	// side is the pixel height of "()" plus the font spacing, so it matches one text line; a
	// height of 20 and spacing of 4 give a 24x24 icon. The view is limited to that size and given
	// a single space as text.
	private void DrawCheckIcon(TextView txtView, boolean CheckValue) {
		Bitmap bmCheck;
		if (CheckValue) {
			bmCheck = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.chk_check2);
		} else {
			bmCheck = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.chk_uncheck2);
		}

		Rect rectText = Utils.getTextSize("()", Paint.Align.LEFT,
				txtView.getTextSize(), txtView.getTypeface());
		float flSpacing = Utils.getTextFontSpacing(Paint.Align.LEFT,
				txtView.getTextSize(), txtView.getTypeface());
		int nPixels = rectText.height() + (int) flSpacing;
		txtView.setEms(1);
		txtView.setMaxHeight(nPixels);
		txtView.setMaxWidth(nPixels);

		BitmapDrawable oBmpDrawableCheck = new BitmapDrawable(
				Bitmap.createScaledBitmap(bmCheck, nPixels, nPixels, false));
		txtView.setBackgroundDrawable(oBmpDrawableCheck);
		txtView.setVisibility(View.VISIBLE);
		txtView.setText(" ");
	}

	// Reuses the TextView tagged with the property name inside this wrapper, or creates one with
	// weight 1. Its width in ems is the grid field size minus 2. The value is then shown according
	// to the property type.
	@NonNull
	private TextView createTextItem(LinearLayout LoRootLayout, String textValue,
			String id, XoneCSSTextBox textBox) throws FileNotFoundException {
		TextView txtView = (TextView) LoRootLayout.findViewWithTag(id);

		if (txtView == null) {
			txtView = new TextView(getContext());
			txtView.setTag(id);
			LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			oLayoutParams.weight = 1;

			LoRootLayout.addView(txtView, oLayoutParams);

		}

		// For example, a grid field size of 10 gives 8 ems.
		txtView.setEms(textBox.nTextGridFieldSize - 2);

		if (!getApp().getCompatibilityMode()) {
			XoneCSS.applyFormatToTextBox(getContext(), txtView, textBox, false, false);
		}
		// es un numero?
		String sPropType = textBox.PropType;

		// An empty type is treated as plain text, which takes the left-aligned branch below.
		if (TextUtils.isEmpty(sPropType))
			sPropType = "T";

		switch (sPropType) {
			case "THTML":
				txtView.setText(Html.fromHtml(textValue));
				txtView.setGravity(Gravity.LEFT);
				break;

			case "NC":
				txtView.setGravity(Gravity.TOP | Gravity.LEFT);
				DrawCheckIcon(txtView,
						StringUtils.ParseBoolValue(
								textBox.getValue(), false));
				break;
			default:
				// Types that do not start with N show the raw value, left aligned.
				if (!sPropType.startsWith("N")) {
					txtView.setText(textValue);
					txtView.setGravity(Gravity.LEFT);
					break;
				}

				if ("N".equals(sPropType)) {
					txtView.setText(textValue);
					txtView.setGravity(Gravity.RIGHT);
					break;
				}

				// A type of the form N plus digits sets a fixed number of decimals on the
				// default-locale formatter and formats the original value. For example, N2 with
				// 3.14159 gives "3.14". If the suffix is not an integer, as in NX, the exception
				// leaves the value unformatted, but it is still right aligned.
				try {
					String sSubType = sPropType.substring(1);
					Integer nSubType = Integer.valueOf(sSubType);

					DecimalFormat numFormatter = (DecimalFormat) DecimalFormat
							.getInstance();
					numFormatter.setMinimumFractionDigits(nSubType);
					numFormatter.setMaximumFractionDigits(nSubType);

					textValue = numFormatter.format(textBox
							.getOriginalValue());
				} catch (Exception e) {
					// Keep the unformatted value
				}

				txtView.setText(textValue);
				txtView.setGravity(Gravity.RIGHT);
				break;
		}

		// disableVisible removes the view from layout with GONE, not just INVISIBLE.
		if (textBox.disableVisible)
			txtView.setVisibility(View.GONE);
		else
			txtView.setVisibility(View.VISIBLE);

		return txtView;
	}

	// Applies the same type rules as createTextItem to a view that already exists, searching the
	// whole row by property-name tag. It does not reset ems or the gravity of NC types. If no view
	// carries the tag, nothing is set.
	private void refreshTextItem(String textValue, String id,
			XoneCSSTextBox textBox) throws FileNotFoundException {
		TextView txtView = (TextView) this.findViewWithTag(id);

		if (!getApp().getCompatibilityMode()) {
			XoneCSS.applyFormatToTextBox(getContext(), txtView, textBox, false, false, false, false);
		}

		if (txtView != null) {
			// es un numero?
			String sPropType = textBox.PropType;
			if (TextUtils.isEmpty(sPropType))
				sPropType = "T";

			switch (sPropType) {
				case "THTML":
					txtView.setText(Html.fromHtml(textValue));
					txtView.setGravity(Gravity.LEFT);
					break;
				case "NC":
					DrawCheckIcon(txtView,
							StringUtils.ParseBoolValue(
									textBox.getValue(), false));
					break;
				default:
					if (sPropType.startsWith("N")) {
						if ("N".equals(sPropType)) {
							txtView.setText(textValue);
						} else {
							try {
								String sSubType = sPropType.substring(1);
								Integer nSubType = Integer.valueOf(sSubType);

								DecimalFormat numFormatter = (DecimalFormat) DecimalFormat
										.getInstance();
								numFormatter.setMinimumFractionDigits(nSubType);
								numFormatter.setMaximumFractionDigits(nSubType);

								textValue = numFormatter.format(textBox
										.getOriginalValue());
							} catch (Exception e) {
								// Keep the unformatted value
							}

							txtView.setText(textValue);
						}
						txtView.setGravity(Gravity.RIGHT);
					} else {
						txtView.setText(textValue);
						txtView.setGravity(Gravity.LEFT);
					}
					break;
			}

			if (textBox.disableVisible)
				txtView.setVisibility(View.GONE);
			else
				txtView.setVisibility(View.VISIBLE);
		}
	}

	// Wraps one text field in its own horizontal layout, appended to the given line. The wrapper
	// holds an optional label and, except for TL types, a value view. It is then sized from the
	// field's width and height strings, falling back to WRAP_CONTENT. The context must be a
	// XoneBaseActivity because of the cast below.
	private void addElementToLayout(LinearLayout mainViewLine,
			XoneCSSTextBox textBox, PropData propData) throws Exception {
		// Create a horizontal LinearLayout to add each field
		LinearLayout oLeLayout = new LinearLayout(getContext());
		mainViewLine.addView(oLeLayout, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Set the grid field size
		oLeLayout.setTag(0);
		// The tag was just set to 0, so it ends up holding only this field's nTextFieldSize; a
		// size of 12 gives a tag of 12.
		int nPos;
		nPos = (Integer) oLeLayout.getTag();
		Integer nTextFieldSize = textBox.nTextFieldSize;
		oLeLayout.setTag(nPos + nTextFieldSize);

		String sPropType = textBox.PropType;
		if (StringUtils.ParseBoolValue("label-ongrid", true)
				&& textBox.nLabelWidth > 0) {
			oLeLayout.addView(createLabelItem(textBox),
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		// Cuando es tipo TexLabel solo vamos a tener label
		if (!sPropType.equals("TL")) {
			// Types starting with D are converted to display text by Utils.getStringFromDateValue
			// before the view is created.
			String textValue = textBox.getValue();
			if (sPropType.startsWith("D")) {
				textValue = Utils.getStringFromDateValue(getContext(), textValue, sPropType);
			}
			TextView txtView = createTextItem(oLeLayout, textValue,
					propData.getPropName(), textBox);

			// Each margin gets a fallback: 3 for the left side, and the value view's own padding
			// for the other sides.
			oLeLayout.setPadding(
					Utils.getMarginFixed(getContext(), textBox.lMargin, 3),
					Utils.getMarginFixed(getContext(), textBox.tMargin,
							txtView.getPaddingTop()),
					Utils.getMarginFixed(getContext(), textBox.rMargin,
							txtView.getPaddingRight()),
					Utils.getMarginFixed(getContext(), textBox.bMargin,
							txtView.getPaddingBottom()));
		}
		XoneBaseActivity Activity = (XoneBaseActivity) getContext();
		int layoutWidth = Utils.getDimensionFromString(getContext(),
				textBox.sWidth, xoneApp.get().getBaseWidth(),
				Activity.getMaxScreenWidth(),
				Activity.getMaxScreenHeight(), LinearLayout.LayoutParams.WRAP_CONTENT);
		int layoutHeight =Utils.getDimensionFromString(getContext(),
				textBox.sHeight, xoneApp.get().getBaseHeight(),
				Activity.getMaxScreenWidth(),
				Activity.getMaxScreenHeight(), LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(
				layoutWidth,
				layoutHeight);

		oLeLayout.setLayoutParams(oLayoutParams);
	}

	// Finds the container by the first view whose tag matches the property name and reruns
	// setImgItem on it; if no container is found, nothing happens.
	private void refreshImageItem(IXoneCSSBaseObject item) throws IOException {
		XoneCSSImage oImgItem = (XoneCSSImage) item;
		MainListImageContainer mediaContainer = (MainListImageContainer) Utils.getViewFirstTag(this, item.getPropName());
		if (mediaContainer != null)
			setImgItem(mediaContainer, oImgItem, item.getPropName());
	}

	// Reuses the container tagged with the property name, or creates one without attaching it;
	// doCreate adds it to the line. Margins are multiples of 10dp, so an lMargin of 0.5 at density
	// 2 gives 10px of padding. Valid URLs load asynchronously into the cache/media folder.
	// Anything else is loaded synchronously from a local path.
	private View setImgItem(ViewGroup rootLayout, XoneCSSImage imageSource, String _propName) throws IOException {
		// For imagesDrawables we will use an ImageContainer
		MainListImageContainer mediaContainer = (MainListImageContainer) rootLayout
				.findViewWithTag(_propName);
		if (mediaContainer == null) {
			mediaContainer = new MainListImageContainer(getContext());
			mediaContainer.setTag(_propName);
		}

		XoneBaseActivity activity = (XoneBaseActivity) getContext();
		int maxScreenWidth = activity.getMaxScreenWidth();
		int maxScreenHeight = activity.getMaxScreenHeight();

		mediaContainer.create(imageSource.width, imageSource.height,
				maxScreenWidth, maxScreenHeight);
		double doubleMultiplier = Utils.toPixels(getContext(), 10);
		mediaContainer.setPadding((int) (imageSource.lMargin * doubleMultiplier),
				(int) (imageSource.tMargin * doubleMultiplier),
				(int) (imageSource.rMargin * doubleMultiplier),
				(int) (imageSource.bMargin * doubleMultiplier));
		mediaContainer.setVisibility(VISIBLE);
		String imagePath = Utils.getAbsolutePath(xoneApp.get().getAppName(),
				xoneApp.get().getExecutionPath(), imageSource.src, false);
		if (!URLUtil.isValidUrl(imagePath)) {
			// Empty, invalid or local path
			mediaContainer.hideProgressBar();
			ImageView imgView = mediaContainer.showImageView();
			loadImagePicture(imgView, imagePath, imageSource);
		} else {
			// Valid URL, load it asynchronously
			ImageLoadAsyncTask tarea = new ImageLoadAsyncTask(imageSource,
					mediaContainer, imageSource.width, imageSource.height,
					"cache/media", maxScreenWidth,
					maxScreenHeight, false,true,"");
			tarea.execute();
		}
		return mediaContainer;
	}

	// Sizes the thumbnail from the item's width and height strings against the base size and
	// screen size, falling back to MATCH_PARENT. An empty path leaves the drawable null, which
	// clears the image. A non-empty path that fails to load throws a NullPointerException with the
	// path, and it propagates to doCreate or Refresh.
	private void loadImagePicture(ImageView mImageImgView,
			String mAbsoluteFilePath, XoneCSSImage imgItem) throws IOException {
		Drawable mlDrawBackground = null;
		xoneApp oXoneApp = xoneApp.get();
		int mnThumbWidth = Utils.getDimensionFromString(oXoneApp,
				imgItem.width, oXoneApp.getBaseWidth(), 0, nScreenWidth,
				ViewGroup.LayoutParams.MATCH_PARENT);
		int mnThumbHeight = Utils
				.getDimensionFromString(oXoneApp, imgItem.height,
						oXoneApp.getBaseHeight(), 0, nScreenHeight,
						ViewGroup.LayoutParams.MATCH_PARENT);

		if (!TextUtils.isEmpty(mAbsoluteFilePath)) {
			String mAppName = oXoneApp.getAppName();
			String mFolderPath = oXoneApp.getExecutionPath();
			String mlSourcePath = Utils.getResourcesPath(mAppName, mFolderPath,
					mAbsoluteFilePath);

			mlDrawBackground = DrawUtils.loadExternalFixedDrawableFile(oXoneApp,
					mFolderPath, mlSourcePath, 0, mnThumbWidth, mnThumbHeight,
					1);

			if (mlDrawBackground == null) {
				if (!TextUtils.isEmpty(mlSourcePath)) {
					throw new NullPointerException("Cannot load image file " + mlSourcePath);
				} else {
					throw new NullPointerException("Cannot load image file, no path specified");
				}
			}
		}

		// Animacion
		AlphaAnimation oAlphaNow;
		// The 300 ms fade-in runs each time the image is set, including on refresh.
		oAlphaNow = new AlphaAnimation(0.0f, 1.0f);
		oAlphaNow.setDuration(300);
		mImageImgView.setAnimation(oAlphaNow);

		mImageImgView.setImageDrawable(mlDrawBackground);
	}

	// Builds the row background as a top-to-bottom gradient with a border. Colors come from the
	// item's color view, unless the item is selected and cell-selected-bgcolor is set. With no
	// color view they come from the selected color, or white in compatibility mode, or the company
	// colors. Colors are comma-separated.
	private void applyFormatToCell(IListItem listItem) throws Exception {
		String sCellFormat = listItem.getColorView();
		String[] auxColorList = null;
		String cellSelectedBgColor = dataCollection
				.CollPropertyValue("cell-selected-bgcolor");
		Vector<Integer> vColorList = new Vector<Integer>();

		if (TextUtils.isEmpty(sCellFormat)) {
			if (listItem.isSelected()
					&& !TextUtils.isEmpty(cellSelectedBgColor)) {
				auxColorList = cellSelectedBgColor.split(",");
			} else {
				if (getApp().getCompatibilityMode())
					auxColorList = new String[]{"#FFFFFF"};
				else
					auxColorList = getApp().getStringCompanyColor().split(",");
			}
		} else {
			String sColor = sCellFormat;
			if (listItem.isSelected()
					&& !TextUtils.isEmpty(cellSelectedBgColor)) {
				sColor = cellSelectedBgColor;
			}
			auxColorList = sColor.split(",");
		}

		int nColor = listItem.getBorderColor();
		if (nColor == 0)
			nColor = getApp().getCompanyColor();

		// A bad entry stops parsing and appends white after the colors already parsed, so
		// "#FF0000,bad" gives red then white.
		try {
			for (String sColor : auxColorList)
				vColorList.add(Color.parseColor(sColor));
		} catch (Exception e) {
			vColorList.add(Color.WHITE);
		}

		if (vColorList.size() == 0) {
			vColorList.add(Color.WHITE);
		}

		// A single color is paired with the company extra color, or duplicated to give a flat
		// fill, so the gradient always has at least two colors.
		if (vColorList.size() == 1) {
			if (TextUtils.isEmpty(getApp().getCompanyExtraColor())) {
				vColorList.add(vColorList.get(0));
			} else {
				vColorList
						.add(Color.parseColor(getApp().getCompanyExtraColor()));
			}
		}

		int[] nColorList = new int[vColorList.size()];
		for (int nAuxColor = 0; nAuxColor < vColorList.size(); nAuxColor++) {
			nColorList[nAuxColor] = vColorList.get(nAuxColor);
		}

		GradientDrawable oGDB = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, nColorList);

		// Selected rows replace the border color with cell-selected-forecolor, or with blue when
		// it is missing or unparsable.
		if (listItem.isSelected()) {
			String cellSelectedFont = dataCollection
					.CollPropertyValue("cell-selected-forecolor");
			if (!TextUtils.isEmpty(cellSelectedFont)) {
				try {
					nColor = Color.parseColor(cellSelectedFont);
				} catch (Exception e) {
					nColor = Color.BLUE;
				}
			} else {
				nColor = Color.BLUE;
			}
		}

		oGDB.setCornerRadii(new float[]{4, 4, 4, 4, 4, 4, 4, 4});
		oGDB.setCornerRadius(4);
		oGDB.setShape(GradientDrawable.RECTANGLE);
		oGDB.setStroke(listItem.getBorderWidth(), nColor);

		this.setBackgroundDrawable(oGDB);
		// Padding equal to the border width keeps child views from drawing over the stroke. It
		// also replaces the padding set in the constructor.
		this.setPadding(listItem.getBorderWidth(),
				listItem.getBorderWidth(), listItem.getBorderWidth(),
				listItem.getBorderWidth());
	}

	// Frame names, not full tags, added by getLineFromFrame only when no view with the frame's tag
	// exists yet; refreshFrame rebuilds the tags from them.
	private final ArrayList<String> lstFrames = new ArrayList<>();

	// Reapplies each recorded frame's format from the new item's frame definition. Frames whose
	// tag cannot be found under this row are skipped.
	@SuppressWarnings("ConstantConditions")
	private void refreshFrame(IListItem oItemData) throws IOException {
		for (String sFrameName : lstFrames) {
			String sNewFrameName = createCorrectFrameTag(oItemData, sFrameName);
			LinearLayout llFrameLayout = (LinearLayout) findViewWithTag(sNewFrameName);
			if (llFrameLayout != null) {
				XoneCSSFrame cssFrame = (XoneCSSFrame) oItemData.getFrameItem(sFrameName);
				XoneCSS.applyFormatToFrame(getContext(), getApp()
						.getExecutionPath(), getApp().getStringCompanyColor(),
						llFrameLayout, cssFrame, true, false, false, getApp().getBaseWidth(),
						getApp().getBaseHeight());
			}
		}
	}

	// Updates the existing views in place. Lookups use property names, so lstPropsData must name
	// the same properties used when the row was built. The order is frames first, then fields,
	// then the cell background and border.
	public void Refresh(IListItem oItemData, List<PropData> lstPropsData)
			throws Exception {
		refreshFrame(oItemData);

		for (PropData oPropData : lstPropsData) {
			String sPropName = oPropData.getPropName();
			if (isImageItem(oItemData.getItem(sPropName))) {
				refreshImageItem(oItemData.getItem(sPropName));
			} else {
				XoneCSSTextBox textBox = (XoneCSSTextBox) oItemData.getItem(sPropName);
				String textValue = textBox.getValue();
				refreshTextItem(textValue, oPropData.getPropName(), textBox);
			}
		}

		applyFormatToCell(oItemData);
	}

	// If a parent frame is named and a view tagged "##FRAME##" plus that name is found, its layout
	// width and height replace the given parent size. Width and height default to WRAP_CONTENT,
	// and sizes and margins are resolved against the parent size and then zoomed.
	private LinearLayout.LayoutParams getFrameLayoutParams(LinearLayout mainLayout,
			XoneCSSFrame cssFrame, int nParentWidth, int nParentHeight) {
		if (!TextUtils.isEmpty(cssFrame.ParentFrame))
		{
			String frameName = "##FRAME##" + cssFrame.ParentFrame;
			LinearLayout parentFrameLayout = (LinearLayout) mainLayout
					.findViewWithTag(frameName);
			if (parentFrameLayout != null) {
				nParentWidth = parentFrameLayout.getLayoutParams().width;
				nParentHeight = parentFrameLayout.getLayoutParams().height;
			}
		}

		int nFrameWidth = Utils.getDimensionFromString(
				getContext(),
				XoneCSS.getStringValueFromMultiplesValues(cssFrame.width,
						String.valueOf(LinearLayout.LayoutParams.WRAP_CONTENT)),
				nParentWidth);
		int nFrameHeight = Utils.getDimensionFromString(
				getContext(),
				XoneCSS.getStringValueFromMultiplesValues(cssFrame.height,
						String.valueOf(LinearLayout.LayoutParams.WRAP_CONTENT)),
				nParentHeight);
		LinearLayout.LayoutParams lpFrameLayoutParams = new LinearLayout.LayoutParams(
				Utils.getZoom(nFrameWidth, nZoomX), Utils.getZoom(nFrameHeight,
						nZoomY));
		lpFrameLayoutParams.setMargins(Utils.getZoom(Utils.getMarginFromString(getContext(),
						cssFrame.lMargin, getApp().getBaseWidth(),
						nParentWidth, nScreenWidth),
				nZoomX), Utils.getZoom(Utils.getMarginFromString(getContext(),
						cssFrame.tMargin, getApp().getBaseHeight(),
						nParentHeight, nScreenHeight),
				nZoomY), Utils.getZoom(Utils.getMarginFromString(getContext(),
						cssFrame.rMargin, getApp().getBaseWidth(),
						nParentWidth, nScreenWidth),
				nZoomX), Utils.getZoom(Utils.getMarginFromString(getContext(),
						cssFrame.bMargin, getApp().getBaseHeight(),
						nParentHeight, nScreenHeight),
				nZoomY));
		return lpFrameLayoutParams;
	}

	// Returns the last line inside the parent frame, found by its qualified tag, or the last line
	// of LoMain when the frame has no parent. The result is null when the parent frame is not
	// found or LoMain has no children, since getChildAt with index -1 returns null. Exceptions
	// such as a failed cast are printed and also give null.
	private LinearLayout getParentFrame(IListItem oItemData,
			@NonNull XoneCSSFrame cssFrame, LinearLayout LoMain) {
		LinearLayout returnLine = null;

		try {
			String sParentFrame = cssFrame.ParentFrame;
			if (!TextUtils.isEmpty(sParentFrame)) {
				View oLoParentFrame = LoMain.findViewWithTag(this.createCorrectFrameTag(oItemData, sParentFrame));
				if (oLoParentFrame != null) {
					int nChildCount = ((LinearLayout) oLoParentFrame)
							.getChildCount();
					returnLine = (LinearLayout) ((LinearLayout) oLoParentFrame)
							.getChildAt(nChildCount - 1);
				}
			} else {
				int nChildCount = LoMain.getChildCount();
				returnLine = (LinearLayout) LoMain.getChildAt(nChildCount - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnLine;
	}

	// Returns where the next field of a frame goes, creating the frame first if it is missing. A
	// new frame is attached in one of three ways. With no parent frame, it goes in a new row line
	// when its newLine is set, or else in the last existing line, which is created if needed. With
	// a parent frame, this method recurses so the parent exists first and the new frame is added
	// to the parent's current line. For example, a field in frame B whose parent is A creates A,
	// opens a line inside A and places B there.
	@SuppressLint("RtlHardcoded")
	private ViewLines getLineFromFrame(LinearLayout mainLine,
			LinearLayout currentLine, String sFrameName, boolean isNewLine,
			int currentLinePosition, IListItem oItemData, final int nParentHeight,
			int recursiveDeep, int widthPadding, int heightPadding)
			throws IOException {
		boolean insertedNewCustomFrame = false;
		int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

		if (TextUtils.isEmpty(sFrameName)) {
			ViewLines returnLine = getLineFromNewLineProperty(mainLine,
					currentLine, isNewLine, currentLinePosition);
			return returnLine;
		}

		XoneCSSFrame cssFrame = (XoneCSSFrame) oItemData.getFrameItem(sFrameName);
		String sNewFrameName = createCorrectFrameTag(oItemData, sFrameName);
		boolean isParentPropertyNewFrame = cssFrame.newLine;
		LinearLayout llFrameLayout = (LinearLayout) mainLine.findViewWithTag(sNewFrameName);

		// Creamos nuevo XoneFrame
		if (llFrameLayout == null) {
			lstFrames.add(sFrameName);
			insertedNewCustomFrame = true;

			llFrameLayout = (LinearLayout) ViewGroup.inflate(this.getContext(),
					R.layout.editcustomframe, null);
			llFrameLayout.setTag(sNewFrameName);
			try {
				// Every side of the padding is computed from lPadding. If that fails, the padding
				// falls back to 1px.
				llFrameLayout.setPadding(Utils.getZoom(Utils.getMarginFromString(getContext(),
						cssFrame.lPadding, getApp().getBaseWidth(),
						widthPadding, nScreenWidth),
						nZoomX), Utils.getZoom(Utils.getMarginFromString(getContext(),
						cssFrame.lPadding, getApp().getBaseHeight(),
						heightPadding, nScreenHeight),
						nZoomY), Utils.getZoom(Utils.getMarginFromString(getContext(),
						cssFrame.lPadding, getApp().getBaseWidth(),
						widthPadding, nScreenWidth),
						nZoomX), Utils.getZoom(Utils.getMarginFromString(getContext(),
						cssFrame.lPadding, getApp().getBaseHeight(),
						heightPadding, nScreenHeight),
						nZoomY));

			} catch (Exception e) {
				llFrameLayout.setPadding(1, 1, 1, 1);
			}

			XoneCSS.applyFormatToFrame(getContext(), getApp().getExecutionPath(),
					getApp().getStringCompanyColor(), llFrameLayout,
					cssFrame, true, false, false, getApp().getBaseWidth(),
					getApp().getBaseHeight());
			String sParentFrame = cssFrame.ParentFrame;

			if (TextUtils.isEmpty(sParentFrame)) {
				// The NewFrame needs to be a child of the Line that contains the
				// Frame (PropName Node)
				if (isParentPropertyNewFrame) {
					ViewLines returnLine = getLineFromNewLineProperty(mainLine,
							currentLine, true, currentLinePosition);
					currentLine = returnLine.currentLine;
				} else {
					// The NewFrame needs to be a child of the wrapper object (cssFrame)
					// but it need to be in the latest line inserted
					currentLine = getParentFrame(oItemData, cssFrame, mainLine);

					// I'm the first Field of the list item , regardless of parent property
					if (currentLine == null) {
						ViewLines oReturnLine = getLineFromNewLineProperty(mainLine,
								null, false, currentLinePosition);
						currentLine = oReturnLine.currentLine;

					}
				}

				currentLine.addView(llFrameLayout, getFrameLayoutParams(mainLine, cssFrame,
						screenWidth, nParentHeight));
			} else {
				LinearLayout prevCurrentLine = getParentFrame(oItemData,
						cssFrame, mainLine);
				ViewLines tempHolders = getLineFromFrame(mainLine, prevCurrentLine,
						sParentFrame, isParentPropertyNewFrame,
						currentLinePosition, oItemData, nParentHeight,
						recursiveDeep + 1, widthPadding, heightPadding);
				tempHolders.currentLine.addView(llFrameLayout,
						getFrameLayoutParams(mainLine, cssFrame, screenWidth,
								nParentHeight));
			}
		}

		LinearLayout frameLine;
		// A new inner line opens when the field starts a new line or the frame was just created.
		// It is aligned by the frame's Align. Otherwise the field joins the frame's last line.
		if ((isNewLine) || (insertedNewCustomFrame)) {
			LinearLayout llNewLine = new LinearLayout(getContext());
			llNewLine.setOrientation(LinearLayout.HORIZONTAL);
			ControlsUtils.applyGravityToView(llNewLine, cssFrame.Align);
			llFrameLayout.addView(llNewLine, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			frameLine = llNewLine;
		} else {
			frameLine = (LinearLayout) llFrameLayout
					.getChildAt(llFrameLayout.getChildCount() - 1);
		}

		// If the frame already existed, currentLine is returned unchanged from the caller.
		return new ViewLines(currentLine, frameLine);
	}

	// Appends a new horizontal line to mainLine when a new line is requested, when this is the
	// first field (position 1), or when there is no current line. Otherwise it keeps the current
	// line. Both returned fields point to the same line.
	@NonNull
	private ViewLines getLineFromNewLineProperty(LinearLayout mainLine,
			LinearLayout currentLine, boolean isNewLine,
			int currentLinePosition) {
		if ((isNewLine || currentLinePosition == 1) || (currentLine == null)) {
			LinearLayout llLeLine = new LinearLayout(getContext());
			llLeLine.setOrientation(LinearLayout.HORIZONTAL);
			llLeLine.setGravity(Gravity.TOP | Gravity.LEFT);

			mainLine.addView(llLeLine, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			currentLine = llLeLine;
		}

		return new ViewLines(currentLine, currentLine);
	}

	// Routes a field to a frame or to a plain row line, depending on the frame named on its
	// property. Frames start with WRAP_CONTENT as the parent height and padding reference, at
	// recursion depth 0.
	private ViewLines getRealViewLine(LinearLayout mainLine,
			LinearLayout currentLine, int currentLinePosition,
			IListItem oItemData, String sPropName, boolean isNewLine)
			throws IOException {
		IXoneCSSBaseObject oPropertyCommon = oItemData.getItem(sPropName);
		String sFrameName;
		ViewLines returnLine;

		sFrameName = oPropertyCommon.getPropFrame();
		if (TextUtils.isEmpty(sFrameName)) {
			returnLine = getLineFromNewLineProperty(mainLine, currentLine,
					isNewLine, currentLinePosition);
		} else {
			returnLine = getLineFromFrame(mainLine, currentLine, sFrameName,
					isNewLine, currentLinePosition, oItemData,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0,
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		return returnLine;
	}

	@SuppressWarnings("SuspiciousNameCombination")
	private void doCreate() throws Exception {
		// A negative cell height becomes a minimum height of 0.
		int nCellHeight = listItem.getCellHeight();
		if (nCellHeight >= 0) {
			this.setMinimumHeight(listItem.getCellHeight());
		} else {
			this.setMinimumHeight(0);
		}

		this.setGravity(Gravity.CENTER_VERTICAL);
		
		// Tags the row with the item's ID, so the row itself can be found by that tag.
		this.setTag(listItem.getsID());

		applyFormatToCell(listItem);

		int currentLinePosition;
		// Image containers get IDs starting at 1000, counting each image; the third image gets
		// 1002.
		int imageCounter = 1000;
		LinearLayout lMainLayout = null;
		LinearLayout currentLine;
		boolean isNewLine = false;
		PropData oPropData;
		PropData oPreviousPropData = null;
		int currentRelativeLine;
		int prevRelativeLine;

		ViewLines returnLine;

		currentLinePosition = 0;

		// Loop over the properties

		for (Iterator<PropData> iterator = lstPropData.iterator(); iterator
				.hasNext(); ) {
			currentLinePosition++;
			oPropData = iterator.next();
			String sPropName = oPropData.getPropName();

			currentRelativeLine = oPropData.getRelativeLine();
			if (oPreviousPropData != null) {
				prevRelativeLine = oPreviousPropData.getRelativeLine();
			} else {
				prevRelativeLine = 0;
			}

			// Is this the start of a new line?
			isNewLine = (currentRelativeLine > prevRelativeLine);

			// isNewLine is also used to create a new line inside a XONEFRAME so this field
			// will be the first on that new line.
			// The first field of the layout always creates a new line
			returnLine = getRealViewLine(this, lMainLayout,
					currentLinePosition, listItem, sPropName, isNewLine);

			// We need to fully qualify the field Vs line position so we use
			// a local to keep the main line
			currentLine = returnLine.currentLine;
			// For framed fields the outer line, not the frame's inner line, is passed as the
			// current line to the next field. For plain lines both are the same.
			lMainLayout = returnLine.mainViewLine != null ? returnLine.mainViewLine : returnLine.currentLine;

			if (isImageItem(listItem.getItem(sPropName))) {
				XoneCSSImage oImgItem = (XoneCSSImage) listItem
						.getItem(sPropName);
				// setImgItem searches only this line for an existing container, so during creation
				// it builds a new one, which is attached here.
				View oThumbView = this.setImgItem(currentLine, oImgItem, oPropData.getPropName());
				oThumbView.setId(imageCounter);
				LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				oLayoutParams.gravity = Gravity.CENTER_VERTICAL;
				currentLine.addView(oThumbView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				imageCounter += 1;
			} else {
				XoneCSSTextBox oTextBoxItem = (XoneCSSTextBox) listItem.getItem(sPropName);
				// Text fields each get a wrapper added to the current line.
				this.addElementToLayout(currentLine, oTextBoxItem, oPropData);
			}

			oPreviousPropData = oPropData;
		}
	}
}
