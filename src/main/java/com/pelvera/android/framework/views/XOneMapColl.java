/*
 * Shows one property of a data object as a horizontal row: an optional embedded label, a text
 * field holding the formatted value, and a custom button built by ControlsUtils. createView stores
 * its layout inputs in fields and calls init once; init builds or reuses the children by id,
 * formats the value from the property's "type", applies CSS and sizes the row. Later Refresh calls
 * recompute visibility, size, value, edit state, CSS, label and button visibility without
 * rebuilding. bDisableEdit is shared state: refreshDisableEdit recomputes it, and refreshCss, the
 * text field's enabled state and refreshButtons read it, so it must be recomputed before those
 * steps run.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneMapColl extends LinearLayout implements IXoneView, IViewAssignable {
    private IEditBaseContent vParent;
    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    private XoneCSSTextBox cssObj;
    /**
     * False while createView runs and true only after init returns, so if init throws, the next
     * Refresh goes through createView again instead of refreshing half-built children.
     */
    private boolean bIsCreated;
    /**
     * Copies of the createView arguments, reused by init when it builds the label and button,
     * applies padding and sizes the row.
     */
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nFactor;
    private List<FrameBitmapData> lstBitmaps;
    private int nZoomX;
    private int nZoomY;
    /**
     * Property name taken from the layout's prop data; it is the key for every FieldPropertyValue
     * lookup and the tag of this row.
     */
    private String sProp;
    private TextView vText;
    private XOneLabelOnly vLabel;
    private boolean bAutoLink;
    /**
     * Effective read-only flag: true when the caller disabled editing, when external enabling was
     * turned off, or when ControlsUtils reports the property disabled.
     */
    private boolean bDisableEdit;
    /**
     * Starts true so the control is editable by default; setExternalEnabled only records the
     * value, which takes effect at the next refreshDisableEdit call from createView or Refresh.
     */
    private boolean bExternalEnabled = true;

    public XOneMapColl(Context context) {
        super(context);
    }

    public XOneMapColl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneMapColl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XOneMapColl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean createLabel, Boolean onlyLabel, Boolean disableCSS, Boolean disableEdit, IXoneCSSBaseObject cssObject, int parentWidth, int parentHeight, int screenWidth, int screenHeight, int nFactor, List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {
        bIsCreated = false;
        // With the text field's weight of 1, the text field takes all width left over after the
        // label and button.
        setWeightSum(1);

        this.vParent = vParent;

        this.dataObject = dataObject;
        this.dataLayout = dataLayout;

        bDisableEdit = disableEdit;

        // A non-null style object must be an XoneCSSTextBox or the cast throws; when it is null,
        // init creates one from the prop data unless the object is a list item.
        if (cssObject != null) {
            this.cssObj = (XoneCSSTextBox) cssObject;
        }

        this.nParentWidth = parentWidth;
        this.nParentHeight = parentHeight;
        this.nScreenWidth = screenWidth;
        this.nScreenHeight = screenHeight;
        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // Must be set before init, which uses sProp for every attribute lookup and for the row's
        // tag.
        sProp = this.dataLayout.getPropData().getPropName();
        init();

        bIsCreated = true;
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean disableEdit, IXoneCSSBaseObject cssObject, int parentWidth, int parentHeight, int screenWidth, int screenHeight, int nFactor, List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {
        // Before the first successful creation, Refresh builds the whole row instead, passing
        // false for the label, label-only and CSS-disabling flags.
        if (!isCreated())
            createView(getContext(), app, vParent, dataObject, dataLayout, false, false, false, disableEdit, cssObject, parentWidth, parentHeight, screenWidth, screenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
        else {
            // A true result hides the control, here and in init.
            boolean bIsHiding = ControlsUtils.isPropertyHidden(this.dataObject, this.dataLayout, sProp);

            // When no width is set, the string "-2" is parsed; -2 is the numeric value of
            // LayoutParams.WRAP_CONTENT.
            String sWidth = StringUtils.getString(this.dataObject.FieldPropertyValue(sProp, "width"), "-2");
            int nWidth = Utils.getDimensionFromString(getContext(), sWidth, app.getBaseWidth(), parentWidth, screenWidth);

            String sHeight = StringUtils.getString(this.dataObject.FieldPropertyValue(sProp, "height"), "-2");
            int nHeight = Utils.getDimensionFromString(getContext(), sHeight, app.getBaseHeight(), parentHeight, screenHeight);

            if (bIsHiding) {
                this.setVisibility(View.GONE);
            } else {
                this.setVisibility(View.VISIBLE);

                // List items are skipped here because refreshCss styles them from their evaluated
                // attributes instead of cssObj.
                if (!(this.dataObject instanceof IListItem)) {
                    if (this.cssObj != null) {
                        XoneCSS.fillEvaluatedProps(this.dataObject, this.cssObj, sProp);
                    } else {
                        this.cssObj = new XoneCSSTextBox(this.dataObject, this.dataLayout.getPropData(), 1);
                    }
                }

                ViewGroup.LayoutParams oParams = getLayoutParams();

                // Layout params are null until the row is attached to a parent; otherwise the
                // existing object is changed in place so other fields it carries, such as margins
                // or weight, are kept, and only width and height are zoomed.
                if (oParams == null) {
                    oParams = new LayoutParams(
                            Utils.getZoom(nWidth, nZoomX),
                            Utils.getZoom(nHeight, nZoomY));
                } else {
                    oParams.width = Utils.getZoom(nWidth, nZoomX);
                    oParams.height = Utils.getZoom(nHeight, nZoomY);
                }

                this.setLayoutParams(oParams);

                // Order matters: the flag recomputed by refreshDisableEdit is then read by
                // refreshCss (editable styling) and refreshButtons (button shown or hidden).
                this.refreshValue(dataObject, dataLayout.getPropData().getPropName());
                this.refreshDisableEdit(disableEdit);
                this.refreshCss();

                // The label exists only if init created it, which happens when labelwidth is
                // greater than 0.
                if (vLabel != null)
                    vLabel.Refresh(getContext(), app, vParent, dataObject, dataLayout, disableEdit, cssObject, parentWidth, parentHeight, screenWidth, screenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

                this.refreshButtons();
            }
        }
    }

    /**
     * Builds the row, reusing any child already present under its id, so that running it again
     * does not add duplicate label, text or button views.
     */
    private void init() throws Exception {
        int nLabelWidth, nWidth, nHeight;
        String sType;
        boolean bIsHiding;

        setTag(sProp);

        // The type must be non-null, since it is compared with equals when the value is formatted
        // below.
        sType = dataObject.FieldPropertyValue(sProp, "type");

        // Get label width. If label width is > 0, then we must create a label to the left of the control.
        nLabelWidth = NumberUtils.SafeToInt(this.dataObject.FieldPropertyValue(sProp, "labelwidth"), 10);

        bIsHiding = ControlsUtils.isPropertyHidden(this.dataObject, dataLayout, sProp);

        // Runs before the label, text field and button are created, so all of them see the final
        // read-only state.
        refreshDisableEdit(bDisableEdit);

        ControlsUtils.applyPaddingToView(
                this,
                this.dataObject, sProp,
                nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,
                nZoomX, nZoomY);

        if (!(this.dataObject instanceof IListItem)) {
            if (this.cssObj != null) {
                XoneCSS.fillEvaluatedProps(this.dataObject, this.cssObj, sProp);
            } else {
                this.cssObj = new XoneCSSTextBox(this.dataObject, this.dataLayout.getPropData(), 1);
            }
        }

        // Three cases follow: labelwidth above 0 with no label creates one; above 0 with an
        // existing label shows and refreshes it; otherwise an existing label is hidden. A missing
        // labelwidth falls back to 10, so a label is created.
        vLabel = findView(R.id.editmapcolllabel);

        if ((nLabelWidth > 0) && (vLabel == null)) {
            vLabel = new XOneLabelOnly(getContext());
            vLabel.setEmbedded(true);
            vLabel.setId(R.id.editmapcolllabel);

            LayoutParams oLProps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            oLProps.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            addView(vLabel, oLProps);

            vLabel.createView(getContext(),
                    getApp(),
                    vParent,
                    dataObject,
                    dataLayout,
                    false,
                    false,
                    false,
                    bDisableEdit,
                    cssObj,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,
                    nFactor, lstBitmaps,
                    nZoomX, nZoomY);

            // Clears whatever tag the label's createView left, so that within this row only the
            // row itself carries the tag sProp.
            vLabel.setTag(null);
        } else if (nLabelWidth > 0) {
            vLabel.setVisibility(View.VISIBLE);
            vLabel.Refresh(getContext(),
                    getApp(),
                    vParent,
                    dataObject,
                    dataLayout,
                    bDisableEdit,
                    cssObj,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,
                    nFactor, lstBitmaps,
                    nZoomX, nZoomY);
        } else if (vLabel != null) {
            vLabel.setVisibility(View.GONE);
        }

        String sWidth = this.dataObject.FieldPropertyValue(sProp, "width");
        nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(sWidth, "-2"),
                getApp().getBaseWidth(), nParentWidth, nScreenWidth);

        String sHeight = this.dataObject.FieldPropertyValue(sProp, "height");
        nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(sHeight, "-2"),
                getApp().getBaseHeight(), nParentHeight, nScreenHeight);

        // Autolink is applied only when the text field is first created below; a text field that
        // already exists keeps its earlier link mask.
        bAutoLink = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(sProp, "autolink"), false);

        CharSequence sValue;

        // For types such as "N2", the value is formatted with the default locale's number format
        // using exactly that many decimals, e.g. 1234.5 becomes "1,234.50" in a US locale; a
        // suffix that is not an integer, such as "NX", throws, and the raw string is shown
        // instead.
        if (sType.equals("THTML")) {
            sValue = Html.fromHtml(this.dataObject.GetRawStringField(sProp));
        } else if (sType.startsWith("N")) {
            if ("N".equals(sType))
                sValue = this.dataObject.GetRawStringField(sProp);
            else {
                try {
                    Integer nDec = Integer.valueOf(sType.substring(1));
                    DecimalFormat oFormat = (DecimalFormat) DecimalFormat.getInstance();
                    oFormat.setMinimumFractionDigits(nDec);
                    oFormat.setMaximumFractionDigits(nDec);

                    sValue = oFormat.format(this.dataObject.get(sProp));
                } catch (Exception ex) {
                    sValue = this.dataObject.GetRawStringField(sProp);
                }
            }
        } else {
            sValue = this.dataObject.GetRawStringField(sProp);
        }

        vText = findView(R.id.editmapcolltext);

        if (vText == null) {
            // In an XOneContentNormalView the value is shown in a plain TextView that is also made
            // non-focusable below; everywhere else it is shown in an EditText.
            if (vParent instanceof XOneContentNormalView)
                vText = new TextView(getContext());
            else
                vText = new EditText(getContext());
            vText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            vText.setPadding(0, 0, 0, 0);
            vText.setId(R.id.editmapcolltext);

            if (bAutoLink)
                vText.setAutoLinkMask(Linkify.ALL);

            // A fixed height (nHeight >= 0) lets the text fill the row's height; the negative
            // WRAP_CONTENT or MATCH_PARENT values make it wrap its content. Weight 1 gives it the
            // leftover width.
            LayoutParams oLProps = new LayoutParams(LayoutParams.WRAP_CONTENT, nHeight >= 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT);
            oLProps.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            oLProps.weight = 1;

            addView(vText, oLProps);
        }

        // As in refreshValue, THTML is rendered as HTML here.
        vText.setText(sValue);

        vText.setEnabled(!bDisableEdit);

        if (vParent instanceof XOneContentNormalView) {
            vText.setFocusable(false);
            vText.setFocusableInTouchMode(false);
        } else {
            vText.setFocusableInTouchMode(true);
            vText.setFocusable(true);
        }

        refreshCss();

        // The button gets the id editmapcollbutton, which refreshButtons later looks up to hide it
        // when the row is read-only.
        ControlsUtils.createCustomButton(this, getContext(), this.dataObject, vParent, sProp, R.id.editmapcollbutton, R.drawable.ic_mapcol_button, "img-width", "img-height",
                "img-search", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);

        // Inner padding is applied to the text field only when at least one CSS padding side is
        // non-empty.
        if (!TextUtils.isEmpty(this.cssObj.lPadding) || !TextUtils.isEmpty(this.cssObj.tPadding) || !TextUtils.isEmpty(this.cssObj.rPadding) || !TextUtils.isEmpty(this.cssObj.bPadding))
            ControlsUtils.setInsidePadding(getApp(), getContext(), vText, this.cssObj.lPadding, this.cssObj.tPadding, this.cssObj.rPadding, this.cssObj.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);

        if (bIsHiding) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams oParams = getLayoutParams();

            if (oParams == null) {
                oParams = new LayoutParams(
                        Utils.getZoom(nWidth, nZoomX),
                        Utils.getZoom(nHeight, nZoomY));
            } else {
                oParams.width = Utils.getZoom(nWidth, nZoomX);
                oParams.height = Utils.getZoom(nHeight, nZoomY);
            }

            this.setLayoutParams(oParams);
        }
    }

    /**
     * List items are styled from their evaluated attributes; other objects use the V3 formatter,
     * which also receives this row and the app's execution path.
     */
    private void refreshCss() throws Exception {
        if (this.dataObject instanceof IListItem)
            XoneCSS.applyFormatToTextBox(getContext(),
                    vText,
                    this.cssObj,
                    ((IListItem) dataObject).getEvaluatedAttrs(),
                    !bDisableEdit,
                    false,
                    xoneApp.get().isEmsCompatibilityMode(),
                    getScaleFontSize(this.dataObject));
        else
            XoneCSS.applyFormatToTextBoxV3(
                    getContext(),
                    this,
                    vText,
                    this.cssObj,
                    !bDisableEdit,
                    getScaleFontSize(this.dataObject), xoneApp.get().getExecutionPath());
    }

    /**
     * The collection's "scale-fontsize" property overrides the app setting; for example, "false"
     * on the collection gives false even if the app scales fonts. With no collection the app
     * setting is used, and a null object gives false.
     */
    private static boolean getScaleFontSize(IXoneObject dataObject) throws Exception {
        if (dataObject == null)
            return false;

        IXoneAndroidApp oApp = dataObject.getOwnerApp().getAndroidApp();
        IXoneCollection oColl = dataObject.getOwnerCollection();

        if (oColl == null)
            return oApp.isScaleFontsize();

        return StringUtils.ParseBoolValue(oColl.CollPropertyValue("scale-fontsize"), oApp.isScaleFontsize());
    }

    /**
     * Each source can only set the flag: for example, caller false, external enabling true and
     * property disabled gives true. isPropertyDisabled is queried only when the first two sources
     * left the flag false.
     */
    private void refreshDisableEdit(boolean DisableEdit) throws Exception {
        bDisableEdit = DisableEdit;

        if (!bDisableEdit)
            bDisableEdit = !bExternalEnabled;

        if (!bDisableEdit) {
            bDisableEdit = ControlsUtils.isPropertyDisabled(
                    this.dataObject,
                    this.dataLayout,
                    sProp);
        }
    }

    /**
     * Nothing happens when ControlsUtils created no button with this id.
     */
    private void refreshButtons() {
        ImageButton vButton = findViewById(R.id.editmapcollbutton);
        if (vButton != null) {
            if (bDisableEdit)
                vButton.setVisibility(View.GONE);
            else
                vButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean Enabled) {
        bExternalEnabled = Enabled;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public void refreshValue(IXoneObject dataObject, String sPropName) throws Exception {
        // Until init has created the text field, calls return without effect; init sets the first
        // value itself.
        if (vText == null)
            return;

        CharSequence sDisplay;
        // Formats with the same rules as init, but reads from the dataObject passed in, not from
        // the stored field.
        String sType = dataObject.FieldPropertyValue(sPropName, "type");

        if (sType.equals("THTML")) {
            // Si el campo es html, interpretar el formato
            sDisplay = Html.fromHtml(dataObject.GetRawStringField(sPropName));
        } else if (sType.startsWith("N")) {
            if ("N".equals(sType))
                sDisplay = dataObject.GetRawStringField(sPropName);
            else {
                // Si el dato es numérico, aplicar formato específico de usuario
                try {
                    Integer nDec = Integer.valueOf(sType.substring(1));

                    DecimalFormat oFormat = (DecimalFormat) DecimalFormat.getInstance();
                    oFormat.setMinimumFractionDigits(nDec);
                    oFormat.setMaximumFractionDigits(nDec);

                    sDisplay = oFormat.format(dataObject.get(sPropName));
                } catch (Exception ex) {
                    sDisplay = dataObject.GetRawStringField(sPropName);
                }
            }
        } else {
            sDisplay = dataObject.GetRawStringField(sPropName);
        }

        // Mostramos en el textBox el valor obtenido
        if (Utils.isUiThread())
            vText.setText(sDisplay);
        else
            post(new SetTextRunnable(vText, sDisplay));
    }

    @NonNull
    private IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    private <T extends View> T findView(int nId) {
        return findViewById(nId);
    }

    /**
     * Holds the target view and the text computed at call time, so the posted update shows that
     * value even if the data changes before it runs.
     */
    private static class SetTextRunnable implements Runnable {
        private final TextView vText;
        private final CharSequence sText;

        public SetTextRunnable(TextView v, CharSequence sValue) {
            vText = v;
            sText = sValue;
        }

        @Override
        public void run() {
            vText.setText(sText);
        }
    }
}
