/*
 * Gathers the look of a calendar control from the properties of one field of a data object and
 * keeps them in public fields for drawing code to read. Most values come first from the field's
 * own property, then from the same property on the owner collection, then from a fixed default.
 * Two static helpers make that choice by taking the first usable entry from a list. A few values
 * derive from others read earlier, such as the selected border width from the border width and the
 * weekday colours from the main colours, so the order of assignments in the constructor matters.
 */
package com.pelvera.android.calendarcontent;

import android.graphics.Paint;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.utils.StringUtils;

public class XoneCSSCalendar extends XoneCSSContent {

    /**
     * Starts as LEFT and changes only through the cell-align property.
     */
    public Paint.Align aCellAlign;
    public String sForecolor;               //forecolor
    public String sBGcolor;             //BGColor
    public String sCellForecolor;               //Color de letra celda
    public String sCellBGcolor;             //Color de fondo celda
    public String sCellBorderColor;         //Color de borde celda
    /**
     * Held as a float, although it is set from an int colour value.
     */
    public float nTheOtherMonthsColor;      //Todos los dias que no pertenezcan al mes, van a tener el mismo color
    public String sForecolorOut;
    public String sBGcolorOut;
    public String sForecolorSelected;
    public String sBGcolorSelected;
    public String sBKImagen;
    public int nBorderWidth;
    public int nBorderWidthSelected;
    public float nFontSize;
    public int nOffPageLimit;
    public String sDateToMacro;
    public String sDateFormat;
    public boolean bReplaceInLinkFilter;
    public Boolean bContentBox;
    public String sWeekdaysForecolor;
    public String sWeekDaysBGcolor;
    public String sWeekDaysAlign;
    public boolean bWeekDaysLongname;
    public Integer nWeekDaysFontSize;

    // String de forecolor de cada dia en la semana separados por coma.
    // Si no contiene comas queda en null
    public String[] sMultipleWeekDaysForecolor = null;

    /**
     * Returns the first entry that Integer.decode can parse, so hex with "0x" or "#" and
     * leading-zero octal are accepted. ("", "abc", "12") gives 12, and a list with no parsable
     * entry gives -1.
     */
    public static Integer getIntegerValueFromMultiplesValues(String... sValues) {

        Integer nValue = -1;
        if (sValues == null) {
            return nValue;
        }

        for (String tmpValue : sValues) {
            if (!StringUtils.IsEmptyString(tmpValue)) {
                try {
                    nValue = Integer.decode(tmpValue);
                    break;
                } catch (NumberFormatException NFEx) {
                    continue;
                }
            }
        }

        return nValue;
    }

    @Nullable
    public static String getStringValueFromMultiplesValues(String... values) {

        if (values == null) {
            return null;
        }

        for (String val : values) {
            if (!StringUtils.IsEmptyString(val)) {
                return val;
            }
        }

        return null;
    }

    public XoneCSSCalendar(IXoneObject data, String sPropName) throws Exception {
        super(data, sPropName);

        this.aCellAlign = Paint.Align.LEFT;

        // Both labelbox and border default to true, so the box is dropped only when either one is
        // set to false.
        if (StringUtils.ParseBoolValue(data.FieldPropertyValue(sPropName, "labelbox"), true) &&
                StringUtils.ParseBoolValue(data.FieldPropertyValue(sPropName, "border"), true)) {
            this.bContentBox = true;
        } else {
            this.bContentBox = false;
        }


        // data.getOwnerCollection() is called for each lookup and must not be null.
        this.sForecolor = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "forecolor"), data.getOwnerCollection().CollPropertyValue("forecolor"), "#FFFFFFFF");
        this.sBGcolor = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "bgcolor"), data.getOwnerCollection().CollPropertyValue("bgcolor"), "#FF000000");

        // Cell colours fall back to the field's plain forecolor or bgcolor before their fixed
        // defaults; the cell background default holds two comma-separated colours.
        this.sCellForecolor = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "cell-forecolor"), data.getOwnerCollection().CollPropertyValue("cell-forecolor"), data.FieldPropertyValue(sPropName, "forecolor"), "#FFFFFFFF");
        this.sCellBGcolor = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "cell-bgcolor"), data.getOwnerCollection().CollPropertyValue("cell-bgcolor"), data.FieldPropertyValue(sPropName, "bgcolor"), "#483D8B,#6A5ACD");
        this.sCellBorderColor = data.FieldPropertyValue(sPropName, "cell-border-color");

        if (TextUtils.isEmpty(this.sCellBorderColor)) {
            this.sCellBorderColor = "#000000";
        }

        // Only the first entry of the integer colour array is kept, taken from
        // cell-other-month-bgcolor or else from the cell background.
        String sTheOthersMonthColor = data.FieldPropertyValue(sPropName, "cell-other-month-bgcolor");
        if (!StringUtils.IsEmptyString(sTheOthersMonthColor)) {
            int[] iColors = UtilsColors.getIntegerColors(sTheOthersMonthColor);
            this.nTheOtherMonthsColor = iColors[0];
        } else {
            int[] iColors = UtilsColors.getIntegerColors(this.sCellBGcolor);
            this.nTheOtherMonthsColor = iColors[0];
        }


        this.sForecolorOut = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "cell-forecolor_out"), data.getOwnerCollection().CollPropertyValue("cell-forecolor_out"), data.FieldPropertyValue(sPropName, "forecolor"), "#FFFFFFFF");
        this.sBGcolorOut = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "cell-bgcolor_out"), data.getOwnerCollection().CollPropertyValue("cell-bgcolor_out"), data.FieldPropertyValue(sPropName, "bgcolor"), "#FFFFFFFF");

        this.sForecolorSelected = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "cell-selected-forecolor"), data.getOwnerCollection().CollPropertyValue("cell-selected-forecolor"), data.FieldPropertyValue(sPropName, "forecolor"), "#FFFFFFFF");
        this.sBGcolorSelected = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "cell-selected-bgcolor"), data.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor"), data.FieldPropertyValue(sPropName, "bgcolor"), "#FFFFFFFF");

        this.sBKImagen = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "bkimagen"), null);
        this.nBorderWidth = getIntegerValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "border-width"), data.getOwnerCollection().CollPropertyValue("border-width"), "2");
        // This must follow nBorderWidth, whose value is the last fallback here; with border-width
        // unset, this gives 2.
        this.nBorderWidthSelected = getIntegerValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "bordr-width-selected"), data.getOwnerCollection().CollPropertyValue("bordr-width-selected"), String.valueOf(this.nBorderWidth));

        // The decoded int widens to float; the default is 8.
        this.nFontSize = getIntegerValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "fontsize"), data.getOwnerCollection().CollPropertyValue("fontsize"), "8");
        this.nOffPageLimit = getIntegerValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "off-page-limit"), "1");

        this.sDateToMacro = data.FieldPropertyValue(sPropName, "date-to-macro");
        this.sDateFormat = data.FieldPropertyValue(sPropName, "date-format");
        this.bReplaceInLinkFilter = StringUtils.ParseBoolValue(data.FieldPropertyValue(sPropName, "replace-in-filter"), false);

        // sForecolor and sBGcolor always hold a value by this point, so neither weekday colour can
        // end up null.
        this.sWeekdaysForecolor = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "weekdays-forecolor"), this.sForecolor);
        this.sWeekDaysBGcolor = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "weekdays-bgcolor"), this.sBGcolor);

        if (!TextUtils.isEmpty(this.sWeekdaysForecolor)) {
            if (this.sWeekdaysForecolor.contains(",")) {
                this.sMultipleWeekDaysForecolor = this.sWeekdaysForecolor.split(",");
            }
        }

        this.sWeekDaysAlign = getStringValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "weekdays-align"), "center");
        this.bWeekDaysLongname = StringUtils.ParseBoolValue(data.FieldPropertyValue(sPropName, "weekdays-longname"), false);
        // This must follow nFontSize, whose value is cast back to int to serve as the fallback
        // text.
        this.nWeekDaysFontSize = getIntegerValueFromMultiplesValues(data.FieldPropertyValue(sPropName, "weekdays-fontsize"), String.valueOf((int) this.nFontSize));

        String sAlign = data.FieldPropertyValue(sPropName, "cell-align");
        // Matching ignores case. Any other non-null value gives LEFT, and null keeps the initial
        // LEFT.
        if (sAlign != null) {
            if (sAlign.compareToIgnoreCase("center") == 0) {
                this.aCellAlign = Paint.Align.CENTER;

            } else if (sAlign.compareToIgnoreCase("right") == 0) {
                this.aCellAlign = Paint.Align.RIGHT;

            } else {
                this.aCellAlign = Paint.Align.LEFT;
            }

        }

    }


    /**
     * Only the property name of Prop is used.
     */
    public XoneCSSCalendar(IXoneObject data, PropData Prop) throws Exception {
        this(data, Prop.getPropName());
    }

}
