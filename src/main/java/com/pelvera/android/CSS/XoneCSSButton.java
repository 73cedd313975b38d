/*
 * Resolves a button's styling into public fields when constructed from a data object or a
 * collection: text colors for the normal, disabled and pressed states, label font, alignment,
 * wrapping, border, margins, padding and size. Each value comes from an XoneCSS lookup with a
 * fallback, such as "#FF000000" for the text color or 8 for the font size. After construction,
 * updateAttribute and updateGridAttribute recompute one field when a single attribute changes. The
 * grid variant also records the new value in a MapEvaluatedAttributes result. The order of
 * resolution matters because BorderColor falls back to the already resolved sForecolor.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.StringUtils;

@SuppressWarnings("WeakerAccess" )
public class XoneCSSButton extends XoneCSSBaseObject implements IUpdatableCssObject {

    /**
     * In the object constructor the disabled and pressed colors get no fallback. The collection
     * constructor and both update methods fall back to "#FF000000".
     */
    public String sForecolor;
    public String sForecolorDisabled;
    public String sForecolorPressed;
    public boolean bLabelFontBold;
    public boolean bLabelFontUnderline;
    public boolean bLabelFontItalic;
    public String LabelFontName;
    public boolean bLabelShadow;
    public int nLabelFontSize;

    /**
     * Forced to 0 for grid header cells in the object constructor; otherwise it is read from
     * "labelwidth".
     */
    public int nLabelWidth;

    public int nLabelLeft;
    public String LabelAlign;
    public boolean LabelWrap;
    public String BorderColor;
    public int BorderWidth;

    /**
     * Parsed as doubles, with 0.0 as the fallback given to Utils.getDoubleValue.
     */
    public double lMargin;
    public double tMargin;
    public double rMargin;
    public double bMargin;

    public String lPadding;
    public String tPadding;
    public String rPadding;
    public String bPadding;

    public String sWidth;
    public String sHeight;
    /**
     * The constructor's mask, kept here because the base class stores 0 in Mask on this path. Only
     * the object constructor sets it, so after the collection constructor it is 0.
     */
    private int nMask;


    /**
     * Delegates with the property name held by the layout's PropData.
     */
    public XoneCSSButton(IXoneObject ixoneObject, XoneDataLayout xdl, int mask) throws Exception {
        this(ixoneObject, xdl.getPropData().getPropName(), mask);
    }

    public XoneCSSButton(IXoneObject ixoneObject, PropData propData, int mask) throws Exception {
        this(ixoneObject, propData.getPropName(), mask);
    }

    /**
     * Looks attribute names up with the prefix the mask selects. Where two names are given, such
     * as "labelfont-bold" and "fontbold", both are handed to getStringValueFromObjectAttrs.
     * Boolean attributes go through ParseBoolValue with false as the default.
     */
    private XoneCSSButton(IXoneObject ixoneObject, String propName, int mask) throws Exception {
        super(ixoneObject, propName, mask);
        this.nMask = mask;
        // Mask 2 marks a grid cell, whose attributes carry the "grid-" prefix
        String prefix = mask == 2 ? "grid-" : "";
        this.sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "forecolor"), "#FF000000");
        this.sForecolorDisabled = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "forecolor-disabled"));
        this.sForecolorPressed = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "forecolor-pressed"));
        this.bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-bold", "fontbold"), false);
        this.bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-underline", "fontunderline"), false);
        this.bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-italic", "fontitalic"), false);
        this.LabelFontName = XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-name", "fontname");
        this.bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "labelshadow", prefix), false);
        this.nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfontsize", "fontsize"), "8");
        this.LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "label-align", "align"), "center");
        this.LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "label-wrap", prefix), false);
        // Falls back to sForecolor, so this line must stay after the forecolor line. With no
        // "border-color" set, the border takes whatever text color was resolved above.
        this.BorderColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "border-color"), this.sForecolor);
        this.BorderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "border-width"), "1");
        this.nLabelLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "label-left"), "0");
        // Gives grid header cells no label width: with mask 2 and "grid-header" parsing true,
        // nLabelWidth is 0. With mask 0, "labelwidth" is read with default "8". "grid-header" is
        // read as written, without adding the prefix.
        if ((nMask == 2) && (StringUtils.ParseBoolValue(SafeFieldPropertyValue(ixoneObject, propName, "grid-header"), false))) {
            this.nLabelWidth =0;
        } else {
            this.nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "labelwidth", prefix), "8");
        }
        this.lMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "lmargin", prefix), 0.0D);
        this.tMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "tmargin", prefix), 0.0D);
        this.rMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "rmargin", prefix), 0.0D);
        this.bMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "bmargin", prefix), 0.0D);
        // Paddings stay raw strings and are not parsed like the margins.
        this.lPadding = XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "lpadding", prefix);
        this.tPadding = XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "tpadding", prefix);
        this.rPadding = XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "rpadding", prefix);
        this.bPadding = XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "bpadding", prefix);
        this.sWidth = XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "width");
        this.sHeight = XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "height");
    }

    /**
     * Always uses the "grid-" prefix whatever the mask. It never sets nMask, LabelFontName or
     * nLabelLeft, which keep their Java defaults (0, null, 0). Unlike the object constructor, the
     * disabled and pressed colors default to "#FF000000" and the label width defaults to 12. Font
     * flags, shadow, margins and padding are read straight through FieldPropertyValue by their
     * plain names without the prefix, so any exception there reaches the caller.
     */
    public XoneCSSButton(IXoneCollection ixoneCollection, String propName, int mask) throws Exception {
        super(ixoneCollection, propName, mask);
        String prefix = "grid-";
        this.sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(ixoneCollection, propName, "forecolor", prefix), "#FF000000");
        this.sForecolorDisabled = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(ixoneCollection, propName, "forecolor-disabled", prefix), "#FF000000");
        this.sForecolorPressed = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(ixoneCollection, propName, "forecolor-pressed", prefix), "#FF000000");
        this.bLabelFontBold = StringUtils.ParseBoolValue(ixoneCollection.FieldPropertyValue(propName, "labelfont-bold"), false);
        this.bLabelFontUnderline = StringUtils.ParseBoolValue(ixoneCollection.FieldPropertyValue(propName, "labelfont-underline"), false);
        this.bLabelFontItalic = StringUtils.ParseBoolValue(ixoneCollection.FieldPropertyValue(propName, "labelfont-italic"), false);
        this.bLabelShadow = StringUtils.ParseBoolValue(ixoneCollection.FieldPropertyValue(propName, "labelshadow"), false);
        // Font size uses the collection lookup with both names. Alignment, border and size below
        // use the object-attribute helper on the collection with the grid prefix.
        this.nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromCollectionAttrs(ixoneCollection, propName, "labelfontsize", "fontsize"), "8");
        this.nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(ixoneCollection, propName, "labelwidth", prefix), "12");
        this.LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneCollection, propName, prefix, "label-align", "align"), "center");
        this.LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(ixoneCollection, propName, "label-wrap", prefix), false);
        this.BorderColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneCollection, propName, prefix, "border-color"), this.sForecolor);
        this.BorderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneCollection, propName, prefix, "border-width"), "1");
        this.lMargin = Utils.getDoubleValue(ixoneCollection.FieldPropertyValue(propName, "lmargin"), 0.0D);
        this.tMargin = Utils.getDoubleValue(ixoneCollection.FieldPropertyValue(propName, "tmargin"), 0.0D);
        this.rMargin = Utils.getDoubleValue(ixoneCollection.FieldPropertyValue(propName, "rmargin"), 0.0D);
        this.bMargin = Utils.getDoubleValue(ixoneCollection.FieldPropertyValue(propName, "bmargin"), 0.0D);
        this.lPadding = ixoneCollection.FieldPropertyValue(propName, "lpadding");
        this.tPadding = ixoneCollection.FieldPropertyValue(propName, "tpadding");
        this.rPadding = ixoneCollection.FieldPropertyValue(propName, "rpadding");
        this.bPadding = ixoneCollection.FieldPropertyValue(propName, "bpadding");
        this.sWidth = XoneCSS.getStringValueFromObjectAttrs(ixoneCollection, propName, prefix, "width");
        this.sHeight = XoneCSS.getStringValueFromObjectAttrs(ixoneCollection, propName, prefix, "height");
    }

    /**
     * Matches updatedAttribute by suffix and refreshes only the first matching branch, using the
     * caller's prefix. For example, "grid-fontsize" ends with "fontsize", so nLabelFontSize is
     * recomputed with default 8. Names that match no branch, such as border, margin or size
     * attributes, change nothing, and an empty name returns at once.
     */
    @Override
    public void updateAttribute(@NonNull IXoneObject ixoneObject, @NonNull String propName, @NonNull String updatedAttribute, String prefix) throws Exception {
        if (TextUtils.isEmpty(updatedAttribute)) {
            return;
        }
        // "forecolor-disabled" and "forecolor-pressed" do not end with "forecolor", so this first
        // test does not catch them.
        if (updatedAttribute.endsWith("forecolor")) {
            this.sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "forecolor"), "#FF000000");
        } else if (updatedAttribute.endsWith("forecolor-disabled")) {
            this.sForecolorDisabled = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "forecolor-disabled"), "#FF000000");
        } else if (updatedAttribute.endsWith("forecolor-pressed")) {
            this.sForecolorPressed = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "forecolor-pressed"), "#FF000000");
        } else if (updatedAttribute.endsWith("fontbold")) {
            this.bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-bold", "fontbold"), false);
        } else if (updatedAttribute.endsWith("fontunderline")) {
            this.bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-underline", "fontunderline"), false);
        } else if (updatedAttribute.endsWith("fontitalic")) {
            this.bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-italic", "fontitalic"), false);
        } else if (updatedAttribute.endsWith("fontname")) {
            this.LabelFontName = XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-name", "fontname");
        } else if (updatedAttribute.endsWith("fontsize")) {
            this.nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfontsize", "fontsize"), "8");
        } else if (updatedAttribute.endsWith("align")) {
            this.LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "label-align", "align"), "left");
        }
    }

    /**
     * Uses the same suffix dispatch as updateAttribute, but with the prefix fixed to "grid-". Each
     * refreshed value is also added to result under propName with a short key such as "fontbold"
     * or "fontsize", whichever of the two names was updated. An empty or unmatched name adds
     * nothing.
     */
    @Override
    public void updateGridAttribute(@NonNull MapEvaluatedAttributes result, @NonNull IXoneObject ixoneObject, @NonNull String propName, @NonNull String updatedAttribute) throws Exception {
        if (TextUtils.isEmpty(updatedAttribute)) {
            return;
        }
        String prefix = "grid-";
        if (updatedAttribute.endsWith("forecolor")) {
            this.sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "forecolor"), "#FF000000");
            // The result receives the same value just stored in the field, so the field and the
            // map stay in step.
            result.addAttribute(propName, "forecolor", this.sForecolor);
        } else if (updatedAttribute.endsWith("forecolor-disabled")) {
            this.sForecolorDisabled = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "forecolor-disabled"), "#FF000000");
            result.addAttribute(propName, "forecolor-disabled", this.sForecolorDisabled);
        } else if (updatedAttribute.endsWith("forecolor-pressed")) {
            this.sForecolorPressed = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "forecolor-pressed"), "#FF000000");
            result.addAttribute(propName, "forecolor-pressed", this.sForecolorPressed);
        } else if (updatedAttribute.endsWith("fontbold")) {
            this.bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-bold", "fontbold"), false);
            result.addAttribute(propName, "fontbold", this.bLabelFontBold);
        } else if (updatedAttribute.endsWith("fontunderline")) {
            this.bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-underline", "fontunderline"), false);
            result.addAttribute(propName, "fontunderline", this.bLabelFontUnderline);
        } else if (updatedAttribute.endsWith("fontitalic")) {
            this.bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-italic", "fontitalic"), false);
            result.addAttribute(propName, "fontitalic", this.bLabelFontItalic);
        } else if (updatedAttribute.endsWith("fontname")) {
            this.LabelFontName = XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfont-name", "fontname");
            result.addAttribute(propName, "fontname", this.LabelFontName);
        } else if (updatedAttribute.endsWith("fontsize")) {
            this.nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "labelfontsize", "fontsize"), "8");
            result.addAttribute(propName, "fontsize", this.nLabelFontSize);
        } else if (updatedAttribute.endsWith("align")) {
            this.LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(ixoneObject, propName, prefix, "label-align", "align"), "left");
            result.addAttribute(propName, "align", this.LabelAlign);
        }
    }
}
