/*
 * Holds the resolved style of one text-box control: label and text colours, fonts, borders, sizes,
 * margins, paddings, tooltip and current value. Each field is read from a property of a data
 * object or collection through XoneCSS helpers. The mask given at construction decides whether
 * every lookup carries the "grid-" prefix. A constructor or loadCssTextBox fills the fields in one
 * pass, and later steps reuse earlier results, such as the background fallbacks reusing
 * sTextBGColorEnable. updateAttribute and updateGridAttribute then re-read only the fields tied to
 * one changed attribute name; the grid variant also records each new value in a
 * MapEvaluatedAttributes.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.StringUtils;

/**
 * Most fields are public, so other code reads and writes them directly without accessors. Only the
 * label, the value, the original value and the mask are private. The IUpdatableCssObject contract
 * is met by updateAttribute and updateGridAttribute.
 */
public class XoneCSSTextBox extends XoneCSSBaseObject implements IUpdatableCssObject {
    /**
     * Raw string of the type property, stored without parsing or validation.
     */
    public String type;
    /**
     * Copied from the owner app's isCharWidthCompatiblity flag by the object and collection
     * constructors; loadCssTextBox does not touch it.
     */
    public boolean CharWidth;
    /**
     * Filled through setLabel with SafePropertyTitle for the property, both at construction and on
     * reload.
     */
    private String sLabel;
    /**
     * Parsed with true as the fallback passed to ParseBoolValue. A backstyle of "0" forces it to
     * false after parsing.
     */
    public boolean bLabelBox;
    public String sLabelForecolor;
    public String sLabelBGcolor;
    public boolean bLabelFontBold;
    public boolean bLabelFontUnderline;
    public boolean bLabelFontItalic;
    public String LabelFontName;
    public boolean bLabelShadow;
    /**
     * Parsed from labelfontsize, then fontsize, with the string "8" passed as the default.
     */
    public int nLabelFontSize;
    public String LabelAlign;
    public boolean LabelWrap;
    /**
     * Line count from the lines property, with "0" passed as the default.
     */
    public int lines;
    public int nLabelLeft;
    public int nLabelTop;

    public boolean fixedLines;

    public boolean autoFontsize;

    /**
     * Raw labelwidth text, kept alongside its parsed form nLabelWidth; both become "0" and 0 for a
     * grid header.
     */
    public String sLabelWidth;
    public int nLabelWidth;
    public boolean ForceOnchange;

    /**
     * Overall border flag plus one flag per side, each parsed with true as the fallback. Only the
     * overall flag is cleared by a backstyle of "0".
     */
    public boolean bTextBorder;
    public boolean bTextBorderLeft;
    public boolean bTextBorderTop;
    public boolean bTextBorderRight;
    public boolean bTextBorderBottom;

    /**
     * Text colours for the enabled, disabled and focused states. Each falls back to
     * text-forecolor, then forecolor, then a literal.
     */
    public String sTextForecolorEnable;
    public String sTextForecolorDisable;
    public String sTextForecolorFocus;

    /**
     * Text background colours for the same three states. The disabled and focused ones fall back
     * to the enabled colour, so that one must be resolved first.
     */
    public String sTextBGColorEnable;
    public String sTextBGColorDisable;
    public String sTextBGColorFocus;

    /**
     * Text font flags, resolved through getBooleanValueFromMultiplesValues with the string "false"
     * as the default. The label flags use ParseBoolValue instead.
     */
    public boolean bTextFontBold;
    public boolean bTextFontUnderline;
    public boolean bTextFontItalic;
    public String TextFontName;
    public boolean bTextShadow;
    public int nTextFontSize;
    /**
     * Resolved from text-fieldsize, then fieldsize. It is the only field-size value the update
     * methods refresh.
     */
    public int nTextFieldSize;
    /**
     * Read only from fieldsize through getPropertyWithPrefix, with "12" as the default, like
     * nTextFieldSize.
     */
    public int nTextGridFieldSize;
    public String TextAlign;
    /**
     * Mask passed to the constructor or taken from the base Mask field. A value of 2 selects the
     * "grid-" prefix.
     */
    private int nMask;

    public String Tooltip;
    public String TooltipForecolor;

    /**
     * Margins are parsed to doubles by Utils.getDoubleValue with 0 as the fallback. The paddings
     * below stay as raw strings.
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
    public String sInputType;

    /**
     * Parsed with "-1" as the default, but only by the IXoneObject constructor. The collection
     * constructor leaves it at 0, and loadCssTextBox leaves whatever it held before.
     */
    public int nCornerRadius;
    /**
     * Defaults to the already resolved sTextForecolorEnable when no border-color is set; the width
     * defaults to "1".
     */
    public String BorderColor;
    public int BorderWidth;
    /**
     * Read from the imgbk attribute by the IXoneObject constructor only.
     */
    public String sBackgroundImage;

    /**
     * True only when the disablevisible property is non-empty and FormulaUtils.evalFormula returns
     * true for it.
     */
    public boolean disableVisible;

    /**
     * Field text as returned by GetRawStringField.
     */
    private String sValue;
    /**
     * Field value as returned by passobj.get, kept next to the string form in sValue.
     */
    private Object originalValue;

    /**
     * Delegates to the name-based constructor using passdata.getPropName(), so both paths resolve
     * exactly the same fields.
     */
    public XoneCSSTextBox(@NonNull IXoneObject passobj, @NonNull PropData passdata, int mask) throws Exception {
        this(passobj, passdata.getPropName(), mask);
    }

    /**
     * Reads every style field for propName from passobj in one pass. Any exception from a property
     * lookup or from formula evaluation propagates to the caller, leaving the object unusable.
     */
    public XoneCSSTextBox(@NonNull IXoneObject passobj, @NonNull String propName, int mask) throws Exception {
        super(passobj, propName, mask);

        // Stored before strGrid is derived from it, so the grid-header check further down sees the
        // same mask.
        nMask = mask;

        // Mask 2 means the control is shown inside a grid and reads the "grid-" prefixed properties
        String strGrid = nMask == 2 ? "grid-" : "";

        // Every getPropertyWithPrefix call receives strGrid, so a mask of 2 makes each lookup
        // carry "grid-" and any other mask passes an empty prefix.
        type = XoneCSS.getPropertyWithPrefix(passobj, propName, "type", strGrid);
        CharWidth = passobj.getOwnerApp().isCharWidthCompatiblity();

        // Label box flag; a backstyle of "0" read later overrides whatever is parsed here.
        bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "labelbox", strGrid), true);

        // Label text colour from forecolor, default "#FF000000". The background reads bgcolor with
        // a transparent default of "#00000000".
        sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "forecolor"), "#FF000000");
        sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "bgcolor", strGrid), "#00000000");

        // Each label font flag tries its specific key first and then the shared one, such as
        // labelfont-bold before fontbold. A lone fontbold therefore styles both label and text.
        bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-bold", "fontbold"), false);
        bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-underline", "fontunderline"), false);
        bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-italic", "fontitalic"), false);
        LabelFontName = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-name", "fontname");

        bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "labelshadow", strGrid), false);

        // The default is passed as the string "8" because it goes through the same parser as the
        // property value.
        nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfontsize", "fontsize"), "8");
        LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "label-align", "align"), "left");
        LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "label-wrap", strGrid), false);
        // Corner radius default "-1"; border-corner-radius has no label or text variant.
        nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "border-corner-radius"), "-1");

        // Lines, label offsets and the fixed-lines and auto-fontsize flags default to 0 or false
        // when their properties are absent.
        lines = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "lines", strGrid), "0");
        nLabelLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "label-left"), "0");
        nLabelTop = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "label-top"), "0");

        fixedLines = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "fixed-lines", strGrid), false);

        autoFontsize = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "auto-fontsize", strGrid), false);

        // The label is the property title read through SafePropertyTitle.
        setLabel(SafePropertyTitle(passobj, propName));

        // Inside a grid, a column marked grid-header gets no label width. For example, with mask 2
        // and grid-header "true", the width becomes "0" and 0. With mask 1, or grid-header absent,
        // labelwidth is read and defaults to 8.
        if((nMask == 2) && (StringUtils.ParseBoolValue(SafeFieldPropertyValue(passobj, propName, "grid-header"), false))) {
            sLabelWidth = "0";
            nLabelWidth = 0;
        }
        else {
            // The raw text is kept in sLabelWidth before parsing, so callers can inspect the
            // original value.
            sLabelWidth = XoneCSS.getPropertyWithPrefix(passobj, propName, "labelwidth", strGrid);
            nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(sLabelWidth, "8");
        }

        // Parsed with false as the fallback, like the other optional flags below that have no true
        // default.
        ForceOnchange = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "forceonchange", strGrid), false);

        // All five border flags default to true, so a text box has every border unless a property
        // turns one off.
        bTextBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border", strGrid), true);
        bTextBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-left", strGrid), true);
        bTextBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-top", strGrid), true);
        bTextBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-right", strGrid), true);
        bTextBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-bottom", strGrid), true);

        // Enabled text colour: text-forecolor is tried and then forecolor, with default "#000000".
        // The disabled colour uses the same chain with default "#000000", and the focus colour
        // uses "#FF0000FF".
        sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-forecolor", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

        // The enabled background must be resolved here first, because the next two lines pass
        // sTextBGColorEnable as their second candidate.
        sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-bgcolor", "bgcolor", strGrid), "#00000000");
        // Disabled background candidates in order: text-bgcolor-disabled, the enabled background,
        // bgcolor, then a transparent literal.
        sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-bgcolor-disabled", strGrid), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(passobj, propName, "bgcolor", strGrid), strGrid.length() > 0 ? "#00000000" : "#00000000");
        // The focus background uses the same chain, but the final literal depends on the prefix.
        // Without a grid it is "#AAE6E6FA"; with "grid-" it is "#00000000".
        sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-bgcolor-focus", strGrid), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(passobj, propName, "bgcolor", strGrid), strGrid.length() > 0 ? "#00000000" : "#AAE6E6FA");

        // The text font keys mirror the label ones, with textfont-bold before fontbold, so a
        // shared fontbold reaches both unless overridden.
        bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-bold", "fontbold"), "false");
        bTextFontUnderline = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-underline", "fontunderline"), "false");
        bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-italic", "fontitalic"), "false");
        // Font names are kept as looked up, with no default; they may stay null or empty.
        TextFontName = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-name", "fontname");

        // This must follow the text colour lines. For example, with no border-color and no
        // text-forecolor or forecolor set, BorderColor becomes "#000000".
        BorderColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "border-color"), sTextForecolorEnable);
        BorderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "border-width"), "1");

        // Reads the labelshadow key, the same one bLabelShadow reads, so the two flags end up with
        // equal values.
        bTextShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "labelshadow", strGrid), false);

        // Four keys are tried for the text size: textfont-size, textfontsize, text-font-size, then
        // fontsize. The default is "8".
        nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        nTextFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-fieldsize", "fieldsize"), "12");
        nTextGridFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "fieldsize", strGrid), "12");
        // An empty default leaves the text alignment unset, while the label alignment defaults to
        // "left".
        TextAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-align", "align"), "");

        // The tooltip and its colour are stored raw, with no default.
        Tooltip = XoneCSS.getPropertyWithPrefix(passobj, propName, "tooltip", strGrid);
        TooltipForecolor = XoneCSS.getPropertyWithPrefix(passobj, propName, "tooltip-forecolor", strGrid);

        // A backstyle of exactly "0" clears the text border and label box and makes all three text
        // backgrounds transparent. This block runs after those fields are parsed so that it
        // overrides them. sLabelBGcolor and the per-side borders are left as parsed.
        if ("0".equals(SafeFieldPropertyValue(passobj, propName, "backstyle"))){
            bTextBorder = false;
            bLabelBox = false;
            sTextBGColorEnable = "#00000000";
            sTextBGColorDisable = "#00000000";
            sTextBGColorFocus = "#00000000";
        }

        // Each margin is parsed to a double with 0 as the fallback.
        lMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "lmargin", strGrid), 0);
        tMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "tmargin", strGrid), 0);
        rMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "rmargin", strGrid), 0);
        bMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "bmargin", strGrid), 0);

        // Paddings stay as strings, so any unit or format they carry is left for the consumer to
        // interpret.
        lPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "lpadding", strGrid);
        tPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "tpadding", strGrid);
        rPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "rpadding", strGrid);
        bPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "bpadding", strGrid);

        // Width, height and input-type are kept as strings, like paddings.
        sWidth = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "width");
        sHeight = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "height");
        sInputType = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "input-type");
        sBackgroundImage = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "imgbk");
        // The disablevisible text is treated as a formula. The short-circuit skips
        // FormulaUtils.evalFormula entirely when the text is null or empty, leaving disableVisible
        // false.
        String sDisablevisible = passobj.FieldPropertyValue(propName, "disablevisible", true);
        disableVisible = (!TextUtils.isEmpty(sDisablevisible) && FormulaUtils.evalFormula(passobj, sDisablevisible));

        // The value is captured last, once as the raw field string and once as the field object,
        // so both forms are read from the same state of passobj.
        setValue(passobj.GetRawStringField(propName));
        setOriginalValue(passobj.get(propName));
    }

    /**
     * Collection counterpart of the PropData constructor, forwarding ignorePGRID unchanged.
     */
    public XoneCSSTextBox(@NonNull IXoneCollection passobj, @NonNull PropData passdata, int mask, boolean ignorePGRID) throws Exception {
        this(passobj, passdata.getPropName(), mask, ignorePGRID);
    }

    /**
     * Resolves the same style fields from a collection, with the same keys, defaults and order as
     * the IXoneObject constructor. It stops after input-type, and ignorePGRID can disable the
     * grid-header rule.
     */
    public XoneCSSTextBox(@NonNull IXoneCollection passobj, @NonNull String propName, int mask, boolean ignorePGRID) throws Exception {
        super(passobj, propName, mask);

        nMask = mask;

        // Prefix rule as in the object constructor: mask 2 selects "grid-" and any other mask
        // selects no prefix.
        String strGrid = nMask == 2 ? "grid-" : "";

        type = XoneCSS.getPropertyWithPrefix(passobj, propName, "type", strGrid);
        // Owner app flag, read the same way as for a data object.
        CharWidth = passobj.getOwnerApp().isCharWidthCompatiblity();

        bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "labelbox", strGrid), true);

        sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "forecolor"), "#FF000000");
        sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "bgcolor", strGrid), "#00000000");

        bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-bold", "fontbold"), false);
        bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-underline", "fontunderline"), false);
        bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-italic", "fontitalic"), false);
        LabelFontName = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-name", "fontname");

        bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "labelshadow", strGrid), false);

        // Label size, alignment and wrap defaults match the object constructor: "8", "left" and
        // false.
        nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfontsize", "fontsize"), "8");
        LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "label-align", "align"), "left");
        LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "label-wrap", strGrid), false);

        lines = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "lines", strGrid), "0");
        nLabelLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "label-left"), "0");
        nLabelTop = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "label-top"), "0");

        fixedLines = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "fixed-lines", strGrid), false);

        autoFontsize = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "auto-fontsize", strGrid), false);

        // Label comes from SafePropertyTitle on the collection.
        setLabel(SafePropertyTitle(passobj, propName));

        // When ignorePGRID is true the label width is always read from labelwidth, even for a
        // grid-header column. For example, mask 2 with grid-header "true" gives 0 when ignorePGRID
        // is false but the labelwidth value when it is true.
        if((!ignorePGRID) && (nMask == 2) && ((nMask == 2) && (StringUtils.ParseBoolValue(SafeFieldPropertyValue(passobj, propName, "grid-header"), false)))) {
            sLabelWidth = "0";
            nLabelWidth = 0;
        }
        else {
            sLabelWidth = XoneCSS.getPropertyWithPrefix(passobj, propName, "labelwidth", strGrid);
            nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(sLabelWidth, "8");
        }

        // ForceOnchange and the border flags follow with the same fallbacks as for a data object.
        ForceOnchange = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "forceonchange", strGrid), false);

        bTextBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border", strGrid), true);
        bTextBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-left", strGrid), true);
        bTextBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-top", strGrid), true);
        bTextBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-right", strGrid), true);
        bTextBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-bottom", strGrid), true);

        // Text colour chains with the same defaults as the object constructor.
        sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-forecolor", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

        // The enabled background again precedes the disabled and focus ones that fall back to it.
        sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-bgcolor", "bgcolor", strGrid), "#00000000");
        sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-bgcolor-disabled", strGrid), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(passobj, propName, "bgcolor", strGrid), strGrid.length() > 0 ? "#00000000" : "#00000000");
        sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-bgcolor-focus", strGrid), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(passobj, propName, "bgcolor", strGrid), strGrid.length() > 0 ? "#00000000" : "#AAE6E6FA");

        bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-bold", "fontbold"), "false");
        bTextFontUnderline = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-underline", "fontunderline"), "false");
        bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-italic", "fontitalic"), "false");
        TextFontName = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-name", "fontname");

        // Shares the labelshadow key with bLabelShadow, as in the object constructor.
        bTextShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "labelshadow", strGrid), false);

        nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        nTextFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-fieldsize", "fieldsize"), "12");
        nTextGridFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "fieldsize", strGrid), "12");
        TextAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-align", "align"), "");

        Tooltip = XoneCSS.getPropertyWithPrefix(passobj, propName, "tooltip", strGrid);
        TooltipForecolor = XoneCSS.getPropertyWithPrefix(passobj, propName, "tooltip-forecolor", strGrid);

        // Same backstyle override, placed after all colour and border reads so it takes
        // precedence.
        if ("0".equals(SafeFieldPropertyValue(passobj, propName, "backstyle"))){
            bTextBorder = false;
            bLabelBox = false;
            sTextBGColorEnable = "#00000000";
            sTextBGColorDisable = "#00000000";
            sTextBGColorFocus = "#00000000";
        }

        // Margins default to 0, and paddings stay raw strings.
        lMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "lmargin", strGrid), 0);
        tMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "tmargin", strGrid), 0);
        rMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "rmargin", strGrid), 0);
        bMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "bmargin", strGrid), 0);

        lPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "lpadding", strGrid);
        tPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "tpadding", strGrid);
        rPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "rpadding", strGrid);
        bPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "bpadding", strGrid);

        sWidth = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "width");
        sHeight = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "height");
        // Last field this constructor sets. Corner radius, border colour and width, background
        // image, disableVisible, value and original value keep Java defaults: 0, null or false.
        sInputType = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "input-type");
    }

    /**
     * Builds an instance from class, rule and type strings through the base class only. Every
     * style field keeps its Java default until loadCssTextBox fills it.
     */
    public XoneCSSTextBox(String xClass, String xRule, String tipo, int nMask) {
        super(xClass, xRule, tipo, nMask);
    }

    /**
     * Refills the style fields from passobj, using the property name and mask already held in the
     * inherited PropName and Mask fields. Those must be set before the call. CharWidth, corner
     * radius, border colour and width and background image are not re-read and keep their current
     * values.
     */
    public void loadCssTextBox(IXoneObject passobj) throws Exception {
        String propName = this.PropName;
        // Copies the inherited mask into nMask, so the prefix and the grid-header test below use
        // it.
        nMask = this.Mask;

        String strGrid = nMask == 2 ? "grid-" : "";

        type = XoneCSS.getPropertyWithPrefix(passobj, propName, "type", strGrid);

        // From here the reads match the constructors' keys and defaults, so a reload yields the
        // same values a new instance would for the same data.
        bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "labelbox", strGrid), true);

        sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "forecolor"), "#FF000000");
        sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "bgcolor", strGrid), "#00000000");

        bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-bold", "fontbold"), false);
        bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-underline", "fontunderline"), false);
        bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-italic", "fontitalic"), false);
        LabelFontName = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfont-name", "fontname");

        bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "labelshadow", strGrid), false);

        nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "labelfontsize", "fontsize"), "8");
        LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "label-align", "align"), "left");
        LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "label-wrap", strGrid), false);

        lines = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "lines", strGrid), "0");
        nLabelLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "label-left"), "0");
        nLabelTop = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "label-top"), "0");

        fixedLines = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "fixed-lines", strGrid), false);

        autoFontsize = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "auto-fontsize", strGrid), false);

        // Grid-header columns again get a zero label width; there is no ignorePGRID switch on this
        // path.
        if((nMask == 2) && ((nMask == 2) && (StringUtils.ParseBoolValue(SafeFieldPropertyValue(passobj, propName, "grid-header"), false)))) {
            sLabelWidth = "0";
            nLabelWidth = 0;
        }
        else {
            sLabelWidth = XoneCSS.getPropertyWithPrefix(passobj, propName, "labelwidth", strGrid);
            nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(sLabelWidth, "8");
        }

        // Here the label is set after the width block; neither step reads the other's result, so
        // the order has no effect.
        setLabel(SafePropertyTitle(passobj, propName));

        ForceOnchange = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "forceonchange", strGrid), false);

        bTextBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border", strGrid), true);
        bTextBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-left", strGrid), true);
        bTextBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-top", strGrid), true);
        bTextBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-right", strGrid), true);
        bTextBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-border-bottom", strGrid), true);

        sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-forecolor", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

        // The enabled background is resolved before the disabled and focus colours that reuse it.
        sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-bgcolor", "bgcolor", strGrid), "#00000000");
        sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-bgcolor-disabled", strGrid), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(passobj, propName, "bgcolor", strGrid), strGrid.length() > 0 ? "#00000000" : "#00000000");
        sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "text-bgcolor-focus", strGrid), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(passobj, propName, "bgcolor", strGrid), strGrid.length() > 0 ? "#00000000" : "#AAE6E6FA");

        bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-bold", "fontbold"), "false");
        bTextFontUnderline = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-underline", "fontunderline"), "false");
        bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-italic", "fontitalic"), "false");
        TextFontName = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-name", "fontname");

        // Text shadow again comes from the labelshadow key.
        bTextShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "labelshadow", strGrid), false);

        nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        nTextFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-fieldsize", "fieldsize"), "12");
        nTextGridFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(passobj, propName, "fieldsize", strGrid), "12");

        TextAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "text-align", "align"), "");

        Tooltip = XoneCSS.getPropertyWithPrefix(passobj, propName, "tooltip", strGrid);
        TooltipForecolor = XoneCSS.getPropertyWithPrefix(passobj, propName, "tooltip-forecolor", strGrid);

        // The backstyle override still follows the border and colour reads, so a "0" wins over any
        // parsed value.
        if ("0".equals(SafeFieldPropertyValue(passobj, propName, "backstyle"))){
            bTextBorder = false;
            bLabelBox = false;
            sTextBGColorEnable = "#00000000";
            sTextBGColorDisable = "#00000000";
            sTextBGColorFocus = "#00000000";
        }

        lMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "lmargin", strGrid), 0);
        tMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "tmargin", strGrid), 0);
        rMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "rmargin", strGrid), 0);
        bMargin = Utils.getDoubleValue(XoneCSS.getPropertyWithPrefix(passobj, propName, "bmargin", strGrid), 0);

        lPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "lpadding", strGrid);
        tPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "tpadding", strGrid);
        rPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "rpadding", strGrid);
        bPadding = XoneCSS.getPropertyWithPrefix(passobj, propName, "bpadding", strGrid);

        sWidth = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "width");
        sHeight = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "height");
        sInputType = XoneCSS.getStringValueFromObjectAttrs(passobj, propName, strGrid, "input-type");
        // Unlike the object constructor, disablevisible is read through SafeFieldPropertyValue.
        // The empty check still keeps an absent formula from being evaluated.
        String sDisablevisible = SafeFieldPropertyValue(passobj, propName, "disablevisible", true);
        disableVisible = (!TextUtils.isEmpty(sDisablevisible) && FormulaUtils.evalFormula(passobj, sDisablevisible));

        // Refreshes both forms of the field value from passobj, replacing whatever the previous
        // load stored.
        setValue(passobj.GetRawStringField(propName));
        setOriginalValue(passobj.get(propName));
    }

    /**
     * Plain setter; it does not alter originalValue, so the two can differ until both are set.
     */
    public void setValue(String value) {
        sValue = value;
    }

    /**
     * Returns the last stored string, or null if no load or setValue has run yet, as after the
     * rule-based constructor.
     */
    public String getValue() {
        return sValue;
    }

    /**
     * Plain setter used by the constructors and loadCssTextBox with the property title.
     */
    public void setLabel(String value) {
        sLabel = value;
    }

    public String getLabel() {
        return sLabel;
    }

    /**
     * Stores the field object without converting it; getValue keeps the string form separately.
     */
    public void setOriginalValue(Object value) {
        originalValue = value;
    }

    /**
     * Returns the object stored at load, or null before any load.
     */
    public Object getOriginalValue() {
        return originalValue;
    }

    /**
     * Re-reads only the fields tied to the changed attribute name sattr, using mode as the lookup
     * prefix, such as "" or "grid-". The first branch whose test matches wins, and names that
     * match no branch change nothing.
     */
    @Override
    public void updateAttribute(@NonNull IXoneObject object, @NonNull String sobj, @NonNull String sattr, String mode) throws Exception {
        // An empty or null attribute name leaves every field as it is.
        if (TextUtils.isEmpty(sattr))
            return;

        // endsWith lets prefixed names reach the same branch; for example, "grid-labelbox" and
        // "labelbox" both refresh bLabelBox.
        if (sattr.endsWith("labelbox")) {
            bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(object, sobj, "labelbox", mode), true);
        }
        else if (sattr.endsWith("forecolor")) {
            // A forecolor change can affect all four colours because each chain ends in forecolor,
            // so all four are re-read. "text-forecolor" also lands here, since it ends with
            // "forecolor".
            sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "forecolor"), "#FF000000");
            sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "text-forecolor", "forecolor"), "#000000");
            sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
            sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");
        }
        else if (sattr.endsWith("bgcolor")) {
            // The enabled background is refreshed first, because the disabled and focus colours
            // fall back to the new value. With an empty mode the focus default stays "#AAE6E6FA".
            sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(object, sobj, "bgcolor", mode), "#00000000");
            sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "text-bgcolor", "bgcolor", mode), "#00000000");
            sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(object, sobj, "text-bgcolor-disabled", mode), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(object, sobj, "bgcolor", mode), mode.length() > 0 ? "#00000000" : "#00000000");
            sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(object, sobj, "text-bgcolor-focus", mode), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(object, sobj, "bgcolor", mode), mode.length() > 0 ? "#00000000" : "#AAE6E6FA");
        }
        else if (sattr.endsWith("fontbold")) {
            // Refreshes the bold flags for label and text together, since both chains end in
            // fontbold.
            bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "labelfont-bold", "fontbold"), false);
            bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "textfont-bold", "fontbold"), "false");
            bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "labelfont-underline", "fontunderline"), false);
        }
        else if (sattr.endsWith("fontunderline")) {
            // Names such as "labelfont-underline" end differently and do not reach this branch;
            // only names ending in "fontunderline" do.
            bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "labelfont-underline", "fontunderline"), false);
            bTextFontUnderline = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "textfont-underline", "fontunderline"), "false");
        }
        else if (sattr.endsWith("fontitalic")) {
            // Label and text italic flags are refreshed together from their shared fontitalic
            // fallback.
            bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "labelfont-italic", "fontitalic"), false);
            bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "textfont-italic", "fontitalic"), "false");
        }
        else if (sattr.endsWith("fontname")) {
            // Font names are re-read without a default, matching the constructors.
            LabelFontName = XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "labelfont-name", "fontname");
            TextFontName = XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "textfont-name", "fontname");
        }
        else if (sattr.endsWith("fontsize")) {
            // For example, sattr "labelfontsize" ends with "fontsize", so both label and text
            // sizes are recomputed with their "8" defaults.
            nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "labelfontsize", "fontsize"), "8");
            nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        }
        else if (sattr.endsWith("align")) {
            // "label-align", "text-align" and "align" all end with "align", so any of them
            // refreshes both alignments.
            LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "label-align", "align"), "left");
            TextAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "text-align", "align"), "");
        }
        else if (sattr.endsWith("text-forecolor-disabled")) {
            // Reached for names ending in the full "text-forecolor-disabled", which the earlier
            // forecolor test does not catch, since they end in "disabled".
            sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
        }
        else if (sattr.endsWith("text-forecolor-focus")) {
            // The focus text colour alone is refreshed, with default "#FF0000FF".
            sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");
        }
        else if (sattr.endsWith("text-bgcolor-disabled")) {
            // Reuses the current sTextBGColorEnable as its fallback without re-reading it.
            sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(object, sobj, "text-bgcolor-disabled", mode), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(object, sobj, "bgcolor", mode), mode.length() > 0 ? "#00000000" : "#00000000");
        }
        else if (sattr.endsWith("text-bgcolor-focus")) {
            // The focus background is re-read against the current enabled colour, with the
            // prefix-dependent literal last.
            sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(object, sobj, "text-bgcolor-focus", mode), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(object, sobj, "bgcolor", mode), mode.length() > 0 ? "#00000000" : "#AAE6E6FA");
        }
        else if (sattr.endsWith("text-fieldsize") || sattr.endsWith("fieldsize")) {
            // Only nTextFieldSize is refreshed; nTextGridFieldSize keeps its value from the last
            // full load.
            nTextFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, mode, "text-fieldsize", "fieldsize"), "12");
        }
        else if (sattr.equals("width")) {
            // Width, height and tooltip match only the exact names, so a prefixed name such as
            // "grid-width" falls through without any change.
            sWidth = XoneCSS.getPropertyWithPrefix(object, sobj, "width", mode);
        }
        else if (sattr.equals("height")) {
            sHeight = XoneCSS.getPropertyWithPrefix(object, sobj, "height", mode);
        }
        else if (sattr.equals("tooltip")) {
            Tooltip = XoneCSS.getPropertyWithPrefix(object, sobj, "tooltip", mode);
        }
    }

    /**
     * Grid variant of updateAttribute. It always uses the "grid-" prefix and, after refreshing the
     * fields, stores each new value in attrs under sobj with a fixed key. Callers can then read
     * the evaluated values from the map instead of from this object.
     */
    @Override
    public void updateGridAttribute(@NonNull MapEvaluatedAttributes attrs, @NonNull IXoneObject object, @NonNull String sobj, @NonNull String sattr) throws Exception {
        // Empty names leave both the fields and attrs untouched.
        if (TextUtils.isEmpty(sattr))
            return;

        if (sattr.endsWith("labelbox")) {
            bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(object, sobj, "labelbox", "grid-"), true);
            // The parsed flag is stored in the map under "labelbox".
            attrs.addAttribute(sobj, "labelbox", bLabelBox);
        }
        else if (sattr.endsWith("forecolor")) {
            // All four colours are re-read, as in updateAttribute, and each is recorded under the
            // key of its own attribute.
            sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "forecolor"), "#FF000000");
            sTextForecolorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "text-forecolor", "forecolor"), "#000000");
            sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");
            sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

            attrs.addAttribute(sobj, "forecolor", sLabelForecolor);
            attrs.addAttribute(sobj, "text-forecolor", sTextForecolorEnable);
            attrs.addAttribute(sobj, "text-forecolor-disabled", sTextForecolorDisable);
            attrs.addAttribute(sobj, "text-forecolor-focus", sTextForecolorFocus);
        }
        else if (sattr.endsWith("bgcolor")) {
            // With the prefix fixed to "grid-", the disabled and focus fallbacks end in the
            // transparent literal directly, matching the grid case of the constructors.
            sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(object, sobj, "bgcolor", "grid-"), "#00000000");
            sTextBGColorEnable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "text-bgcolor", "bgcolor", "grid-"), "#00000000");
            sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(object, sobj, "text-bgcolor-disabled", "grid-"), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(object, sobj, "bgcolor", "grid-"), "#00000000");
            sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(object, sobj, "text-bgcolor-focus", "grid-"), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(object, sobj, "bgcolor", "grid-"), "#00000000");

            // The label background is stored under "bgcolor" and the three text backgrounds under
            // their text-bgcolor keys.
            attrs.addAttribute(sobj, "bgcolor", sLabelBGcolor);
            attrs.addAttribute(sobj, "text-bgcolor", sTextBGColorEnable);
            attrs.addAttribute(sobj, "text-bgcolor-disabled", sTextBGColorDisable);
            attrs.addAttribute(sobj, "text-bgcolor-focus", sTextBGColorFocus);
        }
        else if (sattr.endsWith("fontbold")) {
            // Label and text bold are re-read from the shared fontbold chain.
            bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "labelfont-bold", "fontbold"), false);
            bTextFontBold = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "textfont-bold", "fontbold"), "false");
            bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "labelfont-underline", "fontunderline"), false);

            // The label flag is stored under the shared key "fontbold", and the text flag under
            // "textfont-bold".
            attrs.addAttribute(sobj, "fontbold", bLabelFontBold);
            attrs.addAttribute(sobj, "textfont-bold", bTextFontBold);
        }
        else if (sattr.endsWith("fontunderline")) {
            // Underline flags are refreshed and stored under "fontunderline" and
            // "textfont-underline".
            bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "labelfont-underline", "fontunderline"), false);
            bTextFontUnderline = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "textfont-underline", "fontunderline"), "false");

            attrs.addAttribute(sobj, "fontunderline", bLabelFontUnderline);
            attrs.addAttribute(sobj, "textfont-underline", bTextFontUnderline);
        }
        else if (sattr.endsWith("fontitalic")) {
            // Italic flags follow the same pattern, with keys "fontitalic" and "textfont-italic".
            bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "labelfont-italic", "fontitalic"), false);
            bTextFontItalic = XoneCSS.getBooleanValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "textfont-italic", "fontitalic"), "false");

            attrs.addAttribute(sobj, "fontitalic", bLabelFontItalic);
            attrs.addAttribute(sobj, "textfont-italic", bTextFontItalic);
        }
        else if (sattr.endsWith("fontname")) {
            // Font names are stored as looked up, possibly null, under "fontname" and
            // "textfont-name".
            LabelFontName = XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "labelfont-name", "fontname");
            TextFontName = XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "textfont-name", "fontname");

            attrs.addAttribute(sobj, "fontname", LabelFontName);
            attrs.addAttribute(sobj, "textfont-name", TextFontName);
        }
        else if (sattr.endsWith("fontsize")) {
            // Sizes are parsed with the "8" default and stored as ints under "fontsize" and
            // "textfont-size".
            nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "labelfontsize", "fontsize"), "8");
            nTextFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");

            attrs.addAttribute(sobj, "fontsize", nLabelFontSize);
            attrs.addAttribute(sobj, "textfont-size", nTextFontSize);
        }
        else if (sattr.endsWith("align")) {
            // For example, with no align keys set, the map receives "left" for "align" and an
            // empty string for "text-align".
            LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "label-align", "align"), "left");
            TextAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "text-align", "align"), "");

            attrs.addAttribute(sobj, "align", LabelAlign);
            attrs.addAttribute(sobj, "text-align", TextAlign);
        }
        else if (sattr.endsWith("text-forecolor-disabled")) {
            // The disabled text colour is refreshed alone and stored under its own key.
            sTextForecolorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "text-forecolor-disabled", "text-forecolor", "forecolor"), "#000000");

            attrs.addAttribute(sobj, "text-forecolor-disabled", sTextForecolorDisable);
        }
        else if (sattr.endsWith("text-forecolor-focus")) {
            // The focus text colour is refreshed alone, with default "#FF0000FF".
            sTextForecolorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "text-forecolor-focus", "text-forecolor", "forecolor"), "#FF0000FF");

            attrs.addAttribute(sobj, "text-forecolor-focus", sTextForecolorFocus);
        }
        else if (sattr.endsWith("text-bgcolor-disabled")) {
            // Uses the current enabled background as fallback, then bgcolor, then "#00000000".
            sTextBGColorDisable = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(object, sobj, "text-bgcolor-disabled", "grid-"), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(object, sobj, "bgcolor", "grid-"), "#00000000");

            attrs.addAttribute(sobj, "text-bgcolor-disabled", sTextBGColorDisable);
        }
        else if (sattr.endsWith("text-bgcolor-focus")) {
            // Same chain for the focus background; with the grid prefix its final literal is
            // transparent as well.
            sTextBGColorFocus = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(object, sobj, "text-bgcolor-focus", "grid-"), sTextBGColorEnable, XoneCSS.getPropertyWithPrefix(object, sobj, "bgcolor", "grid-"), "#00000000");

            attrs.addAttribute(sobj, "text-bgcolor-focus", sTextBGColorFocus);
        }
        else if (sattr.endsWith("text-fieldsize") || sattr.endsWith("fieldsize")) {
            // The parsed size is stored under "fieldsize" whichever of the two names triggered the
            // branch.
            nTextFieldSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(object, sobj, "grid-", "text-fieldsize", "fieldsize"), "12");

            attrs.addAttribute(sobj, "fieldsize", nTextFieldSize);
        }
        else if (sattr.equals("width")) {
            // Exact-name branches store the raw strings under "width", "height" and "tooltip";
            // other names leave attrs unchanged.
            sWidth = XoneCSS.getPropertyWithPrefix(object, sobj, "width", "grid-");
            attrs.addAttribute(sobj, "width", sWidth);
        }
        else if (sattr.equals("height")) {
            sHeight = XoneCSS.getPropertyWithPrefix(object, sobj, "height", "grid-");
            attrs.addAttribute(sobj, "height", sHeight);
        }
        else if (sattr.equals("tooltip")) {
            Tooltip = XoneCSS.getPropertyWithPrefix(object, sobj, "tooltip", "grid-");
            attrs.addAttribute(sobj, "tooltip", Tooltip);
        }
    }
}
