/*
 * XoneCSSFrame holds the resolved layout and style of one frame: padding, margins, size, colours,
 * borders, alignment, z-order and elevation, most of them kept as strings. The first constructor
 * fills fixed defaults, and the other three read each "frame" node property for the frame name
 * from an IXoneObject or IXoneCollection through XoneCSS.getPropertyWithPrefix, passing "grid-" as
 * the last argument when controlType is 2. After construction, updateAttribute and
 * updateGridAttribute re-read one of five attributes to refresh the object in place. The grid
 * variant also stores the evaluated value in a MapEvaluatedAttributes. Only the fore colour is
 * turned into an int, through SafeToColor.
 */
package com.pelvera.android.CSS;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.StringUtils;

/**
 * Fields are public and are written only by the constructors and the two update methods, so
 * callers read them directly after construction.
 */
public class XoneCSSFrame extends XoneCSSBaseObject implements IUpdatableCssObject {

    /**
     * Padding values stay as unparsed strings, defaulting to "0", so any unit or expression text
     * is kept for the layout code to interpret.
     */
    public String lPadding;
    public String rPadding;
    public String tPadding;
    public String bPadding;

    /**
     * Margins follow the same string convention as padding, each defaulting to "0".
     */
    public String lMargin;
    public String rMargin;
    public String tMargin;
    public String bMargin;
    /**
     * Packed ARGB int from SafeToColor, unlike the other colour fields, which stay as strings.
     */
    public int nForecolor;
    /**
     * Read from "border-corner-radius" with default "0". The first constructor never sets it, so
     * it stays 0.
     */
    public int nCornerRadius;
    /**
     * Width and height are "100%" in the first constructor; elsewhere they are stored exactly as
     * read, with no default applied.
     */
    public String width;
    public String height;

    /**
     * All four side flags default to true when read from properties, while bBorder alone decides
     * bDrawBorder.
     */
    public boolean bBorder;
    public boolean bBorderLeft;
    public boolean bBorderTop;
    public boolean bBorderRight;
    public boolean bBorderBottom;

    /**
     * Derived once per constructor as bFrameBox && bBorder. The update methods change bFrameBox
     * without recomputing this flag.
     */
    public boolean bDrawBorder;
    public boolean newLine;
    /**
     * Holds the value of the frame's own "frame" property, the same key whose value is passed to
     * the base constructor.
     */
    public String ParentFrame;
    public String Align;
    public boolean bFrameBox;
    public String sBGColor;
    public String imageBackground;
    /**
     * Set only by the two update methods, which copy it into imageBackground so both fields match
     * afterwards.
     */
    public String sIMGBK;
    public int borderWidth;
    public String sBordercolor;
    /**
     * Defaults to -1 when read, but the IXoneCollection constructor never reads it, so there it
     * keeps the int default 0.
     */
    public int zorder;
    public String elevation;

    /**
     * Builds a frame without reading any properties. An empty bgColor becomes transparent
     * "#00000000". An objectHeight of 40 gives height "40", while 0 or a negative value gives
     * "100%".
     */
    public XoneCSSFrame(final String frameName, final String dataContexName, final String bgColor, int objectHeight) throws Exception {

        // The frame name is passed as both the second and third base arguments, where the property
        // constructors pass the frame's "frame" node value as the third.
        super(null, frameName, frameName);

        this.ParentFrame = dataContexName;
        this.bFrameBox = false;

        this.Align = "left";

        if (StringUtils.IsEmptyString(bgColor))
            this.sBGColor = "#00000000";
        else
            this.sBGColor = bgColor;

        this.nForecolor = Color.BLACK;
        this.sBordercolor = "#FF000000";
        this.borderWidth = 1;
        this.zorder = -1;

        this.lMargin = "0";
        this.rMargin = "0";
        this.tMargin = "0";
        this.bMargin = "0";

        this.lPadding = "0";
        this.rPadding = "0";
        this.tPadding = "0";
        this.bPadding = "0";

        this.imageBackground = null;
        this.width = "100%";

        // Only a positive height is treated as a fixed size; any other value means fill the
        // parent.
        if (objectHeight > 0)
            this.height = String.valueOf(objectHeight);
        else
            this.height = "100%";

        this.bBorder = false;
        this.bBorderLeft = false;
        this.bBorderTop = false;
        this.bBorderRight = false;
        this.bBorderBottom = false;

        this.bDrawBorder = false;
        this.newLine = true;
        elevation = "";
    }

    /**
     * Shortcut that uses black as the fallback colour for empty or unparsable input.
     */
    private static int SafeToColor(String value) {
        return SafeToColor(value, Color.BLACK);
    }

    /**
     * Resolves a colour string to an ARGB int. Empty input returns defaultValue, a few exact
     * strings return fixed constants without parsing, and anything else goes to Color.parseColor.
     * For example "#FF0000" gives 0xFFFF0000, while a string Color.parseColor rejects logs its
     * stack trace and returns defaultValue.
     */
    private static int SafeToColor(String value, int defaultValue) {
        if (TextUtils.isEmpty(value))
            return defaultValue;

        // Fully transparent maps straight to 0, which the update methods also use as their "no
        // colour" value.
        if (value.equals("#00000000"))
            return 0;

        if (value.equals("#000000") || value.equals("#FF000000"))
            return Color.BLACK;

        if (value.equals("#FF0000FF"))
            return Color.BLUE;

        // Strings starting with "##FLD_" are not parsed as colours and simply yield the default.
        if (value.startsWith("##FLD_"))
            return defaultValue;

        try {
            return Color.parseColor(value);
        } catch (Exception ex) {
            ex.printStackTrace();

            return defaultValue;
        }
    }

    /**
     * Reads every frame attribute from the object's "frame" node. For a grid control (controlType
     * 2) each lookup passes "grid-", so grid-specific values are read instead of the plain ones.
     */
    public XoneCSSFrame(IXoneObject controlValues, final String frameName, final int controlType) throws Exception {
        super(null, frameName, controlValues.NodePropertyValue("frame", frameName, "frame"));

        // Grid controls read their attributes with the grid prefix
        String suffix = "";
        if (controlType == 2)
            suffix = "grid-";

        ParentFrame = XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "frame", suffix);
        // A frame counts as a box only when framebox is set explicitly, since the default here is
        // false.
        this.bFrameBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "framebox", suffix), false);
        this.Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "align", suffix), "left");
        this.sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "bgcolor", suffix), "#00000000");
        this.sBordercolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "border-color", suffix), "#FF000000");

        // Fore colour is resolved after the border colour on purpose, because an empty forecolor
        // falls back to the border colour.
        String foreColor = XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "forecolor", suffix);

        // Fallback chain: forecolor if present, else border colour, else black. For example, an
        // unset forecolor with border-color "#FF0000FF" gives Color.BLUE.
        if (!TextUtils.isEmpty(foreColor))
            this.nForecolor = SafeToColor(foreColor);
        else {
            if (!TextUtils.isEmpty(this.sBordercolor))
                this.nForecolor = SafeToColor(this.sBordercolor);
            else
                this.nForecolor = Color.BLACK;
        }

        // Integer attributes take their default as a string, so an unset border-width becomes 1
        // and an unset zorder becomes -1.
        this.borderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "border-width", suffix), "1");


        this.zorder = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "zorder", suffix), "-1");

        this.lMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "lmargin", suffix), "0");
        this.rMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "rmargin", suffix), "0");
        this.tMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "tmargin", suffix), "0");
        this.bMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "bmargin", suffix), "0");

        this.lPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "lpadding", suffix), "0");
        this.rPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "rpadding", suffix), "0");
        this.tPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "tpadding", suffix), "0");
        this.bPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "bpadding", suffix), "0");

        this.imageBackground = XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "imgbk", suffix);

        // Read raw, without getStringValueFromMultiplesValues, so no "100%" default is supplied as
        // in the first constructor.
        this.width = XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "width", suffix);
        this.height = XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "height", suffix);

        // Every border flag defaults to true, so borders are only switched off by an explicit
        // false value.
        this.bBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "border", suffix), true);
        this.bBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "border-left", suffix), true);
        this.bBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "border-top", suffix), true);
        this.bBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "border-right", suffix), true);
        this.bBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "border-bottom", suffix), true);

        // Even with all border flags true by default, no border is drawn unless framebox is also
        // true. Framebox "true" with border unset gives true.
        this.bDrawBorder = this.bFrameBox && this.bBorder;
        this.nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "border-corner-radius", suffix), "0");

        // New line is the default layout, so a frame stays on the same line only when newline is
        // set to false.
        this.newLine = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "newline", suffix), true);

        this.elevation = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlValues, "frame", frameName, "elevation", suffix), "");
    }

    /**
     * Same reading as the IXoneObject grid-aware constructor, but always passes an empty prefix,
     * so grid values are never used.
     */
    public XoneCSSFrame(IXoneObject controlParent, final String frameName) throws Exception {
        super(null, frameName, controlParent.NodePropertyValue("frame", frameName, "frame"));

        this.ParentFrame = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "frame", "");
        this.bFrameBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "framebox", ""), false);
        this.Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "align", ""), "left");

        this.sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "bgcolor", ""), "#00000000");
        this.sBordercolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "border-color", ""), "#FF000000");
        // Same forecolor, then border colour, then black fallback as the other property
        // constructors.
        String foreColor = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "forecolor", "");
        if (!TextUtils.isEmpty(foreColor))
            this.nForecolor = SafeToColor(foreColor);
        else {
            if (!TextUtils.isEmpty(this.sBordercolor))
                this.nForecolor = SafeToColor(this.sBordercolor);
            else
                this.nForecolor = Color.BLACK;
        }
        this.borderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "border-width", ""), "1");

        this.zorder = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "zorder", ""), "-1");

        this.lMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "lmargin", ""), "0");
        this.rMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "rmargin", ""), "0");
        this.tMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "tmargin", ""), "0");
        this.bMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "bmargin", ""), "0");

        this.lPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "lpadding", ""), "0");
        this.rPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "rpadding", ""), "0");
        this.tPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "tpadding", ""), "0");
        this.bPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "bpadding", ""), "0");

        this.imageBackground = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "imgbk", "");

        this.width = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "width", "");
        this.height = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "height", "");

        this.bBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "border", ""), true);
        this.bBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "border-left", ""), true);
        this.bBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "border-top", ""), true);
        this.bBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "border-right", ""), true);
        this.bBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "border-bottom", ""), true);

        // Computed after both inputs are read. Moving this line above either read would use their
        // field defaults of false.
        this.bDrawBorder = this.bFrameBox && this.bBorder;
        this.nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "border-corner-radius", ""), "0");

        this.newLine = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "newline", ""), true);

        this.elevation = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "elevation", ""), "");
    }

    /**
     * Collection-level variant. It reads border flags from the "text-border" keys instead of
     * "border", trims the fore colour, and does not read zorder.
     */
    public XoneCSSFrame(IXoneCollection controlParent, final String frameName, final int controlType) throws Exception {
        super(null, frameName, controlParent.NodePropertyValue("frame", frameName, "frame"));

        // Grid controls read their attributes with the grid prefix
        String suffix = "";
        if (controlType == 2)
            suffix = "grid-";

        this.ParentFrame = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "frame", suffix);
        this.bFrameBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "framebox", suffix), false);
        this.Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "align", suffix), "left");

        this.sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "bgcolor", suffix), "#00000000");
        this.sBordercolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "border-color", suffix), "#FF000000");
        // trim() makes a whitespace-only forecolor count as empty, so it falls back to the border
        // colour instead of going to Color.parseColor.
        String foreColor = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "forecolor", suffix).trim();
        if (!TextUtils.isEmpty(foreColor))
            this.nForecolor = SafeToColor(foreColor);
        else {
            if (!TextUtils.isEmpty(this.sBordercolor))
                this.nForecolor = SafeToColor(this.sBordercolor);
            else
                this.nForecolor = Color.BLACK;
        }
        this.borderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "border-width", suffix), "1");

        this.lMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "lmargin", suffix), "0");
        this.rMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "rmargin", suffix), "0");
        this.tMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "tmargin", suffix), "0");
        this.bMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "bmargin", suffix), "0");

        this.lPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "lpadding", suffix), "0");
        this.rPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "rpadding", suffix), "0");
        this.tPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "tpadding", suffix), "0");
        this.bPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "bpadding", suffix), "0");

        this.imageBackground = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "imgbk", suffix);

        this.width = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "width", suffix);
        this.height = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "height", suffix);

        // Border visibility here comes from the "text-border*" family of keys, while the other
        // constructors read "border*".
        this.bBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "text-border", suffix), true);
        this.bBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "text-border-left", suffix), true);
        this.bBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "text-border-top", suffix), true);
        this.bBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "text-border-right", suffix), true);
        this.bBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "text-border-bottom", suffix), true);

        // As in the other constructors, only framebox together with text-border enables drawing.
        this.bDrawBorder = this.bFrameBox && this.bBorder;

        this.nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "border-corner-radius", suffix), "0");

        this.newLine = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "newline", suffix), true);

        this.elevation = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "elevation", suffix), "");
    }

    /**
     * Refreshes one attribute after construction, matched by suffix so a prefixed name still
     * reaches its branch. Attributes other than framebox, align, bgcolor, forecolor and imgbk are
     * ignored. stateSuffix is passed through as the lookup prefix.
     */
    @Override
    public void updateAttribute(@NonNull IXoneObject controlParent,
                                @NonNull String frameName, @NonNull String sAttribute, String stateSuffix) throws Exception {

        // Strip the control list prefix from the frame name
        int controlListUnique = frameName.indexOf("##");
        if (controlListUnique >= 0)
            frameName = frameName.substring(controlListUnique + 2);

        // Branch order matters only where one name ends with another. "forecolor" does not end
        // with "bgcolor", so the bgcolor test cannot capture it.
        if (sAttribute.endsWith("framebox")) {
            this.bFrameBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "framebox", stateSuffix), false);
        } else if (sAttribute.endsWith("align")) {
            this.Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "align", stateSuffix), "left");
        } else if (sAttribute.endsWith("bgcolor")) {
            this.sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "bgcolor", stateSuffix), "#00000000");
        } else if (sAttribute.endsWith("forecolor")) {
            // Unlike the constructors, an empty or unparsable fore colour becomes 0 (transparent)
            // here, with no fallback to the border colour or to black.
            String foreColor = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "forecolor", stateSuffix);

            if (!TextUtils.isEmpty(foreColor))
                this.nForecolor = SafeToColor(foreColor, 0);
            else {
                this.nForecolor = 0;
            }

        } else if (sAttribute.endsWith("imgbk")) {
            // Reads imgbk through getStringValueFromMultiplesValues with default "", where the
            // constructors store the raw value.
            this.sIMGBK = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "imgbk", stateSuffix), "");
            this.imageBackground = this.sIMGBK;
        }
    }

    /**
     * Grid form of updateAttribute. The lookup prefix is always "grid-", and each refreshed value
     * is also recorded in evaluatedAttributes under the stripped frame name and the plain
     * attribute name.
     */
    @Override
    public void updateGridAttribute(@NonNull MapEvaluatedAttributes evaluatedAttributes,
                                    @NonNull IXoneObject controlParent, @NonNull String frameName, @NonNull String sAttribute) throws Exception {
        // Strip the control list prefix from the frame name
        int controlListUnique = frameName.indexOf("##");
        if (controlListUnique >= 0)
            frameName = frameName.substring(controlListUnique + 2);

        // Fixed to "grid-", so a caller cannot choose another prefix here.
        String stateSuffix = "grid-";
        String atributo;

        if (sAttribute.endsWith("framebox")) {
            this.bFrameBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "framebox", stateSuffix), false);
            // The map receives the parsed boolean, matching the field just set.
            evaluatedAttributes.addAttribute(frameName, "framebox", this.bFrameBox);
        } else if (sAttribute.endsWith("align")) {
            this.Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "align", stateSuffix), "left");
            evaluatedAttributes.addAttribute(frameName, "align", this.Align);
        } else if (sAttribute.endsWith("bgcolor")) {
            this.sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "bgcolor", stateSuffix), "#00000000");
            evaluatedAttributes.addAttribute(frameName, "bgcolor", this.sBGColor);
        } else if (sAttribute.endsWith("forecolor")) {
            // The raw string is kept in atributo because the map records the text, not the parsed
            // int.
            atributo = XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "forecolor", stateSuffix);

            // Empty or unparsable input yields 0, the same as in updateAttribute.
            if (!TextUtils.isEmpty(atributo))
                this.nForecolor = SafeToColor(atributo, 0);
            else {
                this.nForecolor = 0;
            }
            // Records the original colour text, possibly empty, rather than nForecolor. Readers of
            // the map must parse it themselves.
            evaluatedAttributes.addAttribute(frameName, "forecolor", atributo);
        } else if (sAttribute.endsWith("imgbk")) {
            this.sIMGBK = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(controlParent, "frame", frameName, "imgbk", stateSuffix), "");
            this.imageBackground = this.sIMGBK;
            // Records the value after the "" default is applied, so an unset imgbk is stored as an
            // empty string.
            evaluatedAttributes.addAttribute(frameName, "imgbk", this.imageBackground);
        }
    }
}
