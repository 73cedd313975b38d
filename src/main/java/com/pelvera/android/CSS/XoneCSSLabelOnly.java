/*
 * Resolves the label styling of a single object property into public fields that are ready to use.
 * Values include colours, font flags, name and size, alignment, wrapping, label width, padding and
 * width. A mask of 2 makes the lookups use their "grid-" forms. Many font and alignment lookups
 * pass a label-specific attribute name followed by a general one. Each value is converted to a
 * boolean, an integer or a string with a fallback.
 */
package com.pelvera.android.CSS;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.utils.StringUtils;

public class XoneCSSLabelOnly extends XoneCSSBaseObject {
    /**
     * Kept so the grid-header check below can test for the grid mask after the prefix has been
     * chosen.
     */
    private int nMask;
    /**
     * Copied from an application-wide compatibility flag, not from the property.
     */
    public boolean CharWidth;
    public boolean bLabelBox;
    public String sLabelForecolor;
    public String sLabelBGcolor;
    public boolean bLabelFontBold;
    public boolean bLabelFontUnderline;
    public boolean bLabelFontItalic;
    public String LabelFontName;
    public boolean bLabelShadow;
    public int nLabelFontSize;
    public String LabelAlign;
    public boolean LabelWrap;
    public boolean autoFontsize;
    public String sLabelWidth;
    public int nLabelWidth;
    public String lPadding;
    public String tPadding;
    public String rPadding;
    public String bPadding;
    public String sWidth;

    /**
     * Convenience overload that simply forwards the property's name.
     */
    public XoneCSSLabelOnly(IXoneObject XoneObject, PropData Prop, int mask) throws Exception {
        this(XoneObject, Prop.getPropName(), mask);
    }

    public XoneCSSLabelOnly(IXoneObject XoneObject, String PropName, int mask) throws Exception {
        super(XoneObject, PropName, mask);

        this.nMask = mask;
        String prefix = (mask == 2) ? "grid-" : "";

        this.CharWidth = XoneObject.getOwnerApp().isCharWidthCompatiblity();

        // Unlike the other boolean flags, the label box defaults to true when the property is
        // absent.
        this.bLabelBox=StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "labelbox", prefix), true);

        // The forecolor is read through the attribute lookup, while the background colour uses a
        // single prefixed property; each falls back to the fixed colour string given.
        this.sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(XoneObject, PropName, prefix, "forecolor"), "#FF000000");
        this.sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "bgcolor", prefix), "#00000000");

        // Each font flag passes the label-specific name before the general font attribute and
        // parses the result as a boolean that defaults to false.
        this.bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(XoneObject, PropName, prefix, "labelfont-bold", "fontbold"), false);
        this.bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(XoneObject, PropName, prefix, "labelfont-underline", "fontunderline"), false);
        this.bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(XoneObject, PropName, prefix, "labelfont-italic", "fontitalic"), false);
        this.LabelFontName = XoneCSS.getStringValueFromObjectAttrs(XoneObject, PropName, prefix, "labelfont-name", "fontname");

        this.bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "labelshadow", prefix), false);

        // The font size is parsed as an integer, with "8" supplied as the fallback candidate.
        this.nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(XoneObject, PropName, prefix, "labelfontsize", "fontsize"), "8");
        this.LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(XoneObject, PropName, prefix, "label-align", "align"), "left");

        this.LabelWrap=StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "label-wrap", prefix), false);
        this.autoFontsize=StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "auto-fontsize", prefix), false);

        // A grid header in grid mode gets a label width of zero, so neither labelwidth lookup
        // happens for it.
        if (this.nMask == 2 && StringUtils.ParseBoolValue(SafeFieldPropertyValue(XoneObject, PropName, "grid-header"), false)) {
            sLabelWidth = "0";
            this.nLabelWidth = 0;
        }
        else {
            this.sLabelWidth = XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "labelwidth", prefix);
            // The integer width is derived from the same string kept in sLabelWidth, with "8" as
            // the fallback candidate.
            this.nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(sLabelWidth, "8");
        }

        // Padding values stay as raw strings, and units or parsing are left to the consumer.
        this.lPadding = XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "lpadding", prefix);
        this.tPadding = XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "tpadding", prefix);
        this.rPadding = XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "rpadding", prefix);
        this.bPadding = XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "bpadding", prefix);

        this.sWidth = XoneCSS.getStringValueFromObjectAttrs(XoneObject, PropName, prefix, "width");
    }
}
