package com.pelvera.ui.format;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import xone.utils.StringUtils;

public class FrameworkUtils {

    public static String getAuthority(String input) {
        try {
            if (TextUtils.isEmpty(input)) return null;
            URI uri = new URI(input);
            if (uri.getAuthority() == null)
                return null;
            else
                return uri.getAuthority();
        } catch (Exception e) {
            return null;
        }
    }

    public static Uri checkisOnlineResource(String data) {
        try {
            if (TextUtils.isEmpty(data)) return null;
            // java.net.URI only checks that an authority exists. Text it rejects, such as text
            // with spaces, gives null even when Uri.parse could handle it.
            URI uri = new URI(data);
            if (uri.getAuthority() == null)
                return null;
            else
                return Uri.parse(data);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    @Deprecated
    public static String getAbsolutePath(Context context, String sDatabase, String appName, IXoneObject ximpObject, String sFieldName, String sField) throws Exception {
        // The Context is not used; the call only forwards.
        return getAbsolutePath(sDatabase, appName, ximpObject, sFieldName, sField);
    }

    @Nullable
    public static String getAbsolutePath(String sDatabase, String appName, IXoneObject ximpObject, String sFieldName, String sField) throws Exception {
        // A missing record or field name gives null.
        if (ximpObject == null || sFieldName == null) return null;
        // An explicit sField takes precedence; the record's raw value is read only when it is
        // empty.
        if (StringUtils.IsEmptyString(sField)) {
            sField = ximpObject.GetRawStringField(sFieldName);
        }

        String sResult;
        if (!TextUtils.isEmpty(sField) && (sField.startsWith("http://") || sField.startsWith("https://") || sField.startsWith("rtsp://")))
            sResult = Uri.parse(sField).toString();
        else
            sResult = Utils.getAbsolutePath(sDatabase, appName, sField, false);
        return sResult;
    }

    public static String getAbsolutePath(String sDatabase, String appName, String sField){
        String sResult;
        // Same resolution as above, but without the record lookup.
        if (!TextUtils.isEmpty(sField) && (sField.startsWith("http://") || sField.startsWith("https://") || sField.startsWith("rtsp://")))
            sResult = Uri.parse(sField).toString();
        else
            sResult = Utils.getAbsolutePath(sDatabase, appName, sField, false);
        return sResult;
    }

    @NonNull
    public static String findFileExistInApp (@NonNull String sDatabase, @NonNull String appName, IXoneObject ximpObject, String sFieldName, String sField) throws Exception {
        // Returns "" rather than null, both for missing inputs and for files not found, to keep
        // the @NonNull contract.
        if (ximpObject == null || sFieldName == null) return "";

        if (StringUtils.IsEmptyString(sField)) {
            sField = ximpObject.GetRawStringField(sFieldName);
        }

        String sResult;
        if (!TextUtils.isEmpty(sField) && (sField.startsWith("http://") || sField.startsWith("https://") || sField.startsWith("rtsp://")))
            sResult = Uri.parse(sField).toString();
        else {
            // An empty sField reaches here and yields "" because the helper returns null.
            File f = findFileExistInApp(sDatabase, appName, sField);
            sResult = f != null ? f.getAbsolutePath() : "";
        }
        return sResult;
    }

    @Nullable
    private static File findFileExistInApp (@NonNull String sDatabase, @NonNull String appName, @NonNull String sLinkToFile) {
        if (TextUtils.isEmpty(sLinkToFile)) return null;
        final File fileLink = new File(sLinkToFile);
        // Only an existing regular file at an absolute path is used as-is. Otherwise even absolute
        // paths are retried under each search folder.
        if (fileLink.isAbsolute() && fileLink.exists() && fileLink.isFile()) return fileLink;
        // The first folder in RESOURCES_SEARCH order where the path exists wins. That check also
        // accepts directories, unlike the absolute case.
        for (String folder : Utils.RESOURCES_SEARCH) {
            File file = new File(Utils.getAbsolutePath(sDatabase, appName, folder + "/" + sLinkToFile, false));
            if (file.exists()) return file;
        }
        return null;
    }

    public static boolean isDocumentProp (String sType) {
        // Exact, case-sensitive match against these three types.
        String [] sDocumentType = {"PH", "AT", "IMG"};
        return Arrays.asList(sDocumentType).contains(sType);
    }

    public static boolean setDataObjectValue(Context c, @Nullable IXoneObject record2Write, @NonNull String sFieldName, String sField) throws Exception {
        // A null sField becomes a one-element array holding null, which falls into the sField[0]
        // == null branch.
        return setDataObjectValue(c, record2Write, sFieldName, new String[]{sField});
    }

    public static boolean setDataObjectValue(Context c, @Nullable IXoneObject record2Write, @NonNull String sFieldName, Object[] sField) throws Exception {
        // Returns true when a write happened or the type starts with Z. Returns false for a
        // missing record or app, an unchanged value, or null over an already-null field.
        if (record2Write == null) return false;
        IXoneApp app = record2Write.getOwnerApp();
        if (app == null) return false;

        try {
            // Polls in 50 ms steps with no timeout, blocking the calling thread. An interrupt
            // propagates as InterruptedException.
            while (app.IsScriptExecute()) {
                Thread.sleep(50);
            }
            // Busy is set before any read or write, and the finally block resets it on every
            // return or exception.
            app.setisbusy(true);
            String sType = record2Write.FieldPropertyValue(sFieldName, "type");
            // A field with no type is handled as text "T".
            if (TextUtils.isEmpty(sType)) {
                sType = "T";
            }

            if (sField == null) {
                if ((record2Write.GetPropertyValue((sFieldName)) != null)) {
                    record2Write.SetPropertyValue(sFieldName, null);
                    return true;
                }
                return false;
            }
            // An empty array always clears the field and reports true. A null array or null
            // element reports true only if a value existed.
            if (sField.length <= 0) {
                record2Write.SetPropertyValue(sFieldName, null);
                return true;
            }
            if (sField[0] == null) {
                if (record2Write.GetPropertyValue(sFieldName) != null) {
                    record2Write.SetPropertyValue(sFieldName, null);
                    return true;
                }
                return false;
            }
            // Z types are never written but still report a change.
            if (sType.startsWith("Z")) return true;

            // Compares the stored raw string with the new value's toString. Equal text skips all
            // conversion and returns false.
            if (!TextUtils.equals(record2Write.GetRawStringField(sFieldName), sField[0].toString())) {
                if (sType.startsWith("D")) {
                    Calendar cValue;
                    //Dates
                    if (sField[0] instanceof CharSequence) {
                        // Builds a date-then-time string for the parser. For type "DT" the hour
                        // "9:30" (length 4, under 6) becomes "9:30:00", while "09:30:00" is kept.
                        // A blank hour, or any other D type, gets "00:00:00".
                        StringBuilder sb2Build = new StringBuilder((CharSequence) sField[0]);
                        sb2Build.append(" ");
                        if (sField.length > 1 && sType.equals("DT")) {
                            String sHour = String.valueOf(sField[1]).trim();
                            if (!TextUtils.isEmpty(sHour)) {
                                if (sHour.length() < 6) {
                                    sb2Build.append(sHour);
                                    sb2Build.append(":00");
                                } else {
                                    sb2Build.append(sHour);
                                }
                            } else {
                                sb2Build.append("00:00:00");
                            }
                        } else {
                            sb2Build.append("00:00:00");
                        }
                        cValue = Utils.getCalendarFromLocale(c, sb2Build.toString());
                    } else if (sField[0] instanceof Date) {
                        cValue = Calendar.getInstance();
                        cValue.setTime((Date) sField[0]);
                    } else {
                        // Values that are neither text nor Date are ignored, and the current time
                        // is stored.
                        cValue = Calendar.getInstance();
                    }
                    record2Write.SetPropertyValue(sFieldName, cValue);
                    return true;
                } else if (sType.equals("NC")) {
                    //Campo logico 0/1
                    Boolean logical;
                    String sBool = String.valueOf(sField[0]);
                    // Boolean.valueOf is true only for "true", ignoring case, so "1" stores 0.
                    logical = Boolean.valueOf(sBool);
                    if (logical) {
                        record2Write.SetPropertyValue(sFieldName, 1);
                    } else {
                        record2Write.SetPropertyValue(sFieldName, 0);
                    }
                    return true;
                }
                else if (sType.startsWith("N")) {
                    String sNumber = String.valueOf(sField[0]);
                    if (TextUtils.isEmpty(sNumber)) {
                        // Empty text stores 0. A null element never reaches here because it is
                        // handled above.
                        record2Write.SetPropertyValue(sFieldName, 0);
                        return true;
                    }

                    String sOldValue;
                    NumberFormat nfFormatLocal = NumberFormat.getInstance();
                    String sLocalSeparator;
                    if( nfFormatLocal instanceof DecimalFormat){
                        DecimalFormat investDf = ((DecimalFormat)nfFormatLocal);
                        sLocalSeparator = String.valueOf(investDf.getDecimalFormatSymbols().getDecimalSeparator());
                    }else{
                        sLocalSeparator = ".";
                    }

                    // Removes the locale's thousands mark and turns the other mark into the locale
                    // separator. With a "," locale, "1.234,5" has its comma after the dot, giving
                    // "1234,5", while "3.5" becomes "3,5". With a "." locale, "1,234.5" gives
                    // "1234.5" and "3,5" gives "3.5".
                    if(TextUtils.equals(sLocalSeparator, ",")){
                        //el simbolo de decimales es la coma
                        if(sNumber.indexOf(",") > sNumber.indexOf(".")){
                            //El punto hace funciones de separador de miles
                            sOldValue = sNumber.replace(".", "");
                        }else{
                            sOldValue = sNumber.replace(".", sLocalSeparator);
                        }
                    }else{
                        //el simbolo de decimales es el punto
                        if(sNumber.indexOf(".") > sNumber.indexOf(",")){
                            //La coma hace funciones de separador de miles
                            sOldValue = sNumber.replace(",", "");
                        }else{
                            sOldValue = sNumber.replace(",", sLocalSeparator);
                        }
                    }

                    if(sOldValue.startsWith("+")){
                        // A leading plus is dropped so parsing starts at the digits.
                        sOldValue = sOldValue.substring(1);
                    }

                    sOldValue = TextUtils.isEmpty(sOldValue) ? "0" : sOldValue;
                    // NumberFormat.parse stops at the first character it cannot use, so "12abc"
                    // gives 12. It throws ParseException when nothing at the start parses.
                    Number nNumberF  = nfFormatLocal.parse(sOldValue);

                    // A bare "N" stores intValue, which truncates 3.7 to 3. Longer types such as
                    // "N2" store a double.
                    if(sType.length() == 1){
                        //Campo de tipo entero
                        record2Write.SetPropertyValue(sFieldName, nNumberF.intValue());
                        return true;
                    }
                    //Campo de tipo decimal
                    record2Write.SetPropertyValue(sFieldName, nNumberF.doubleValue());
                    return true;
                }else if(StringUtils.ParseBoolValue(record2Write.FieldPropertyValue(sFieldName, "embed"), false) && isDocumentProp(sType)) {
                    //El campo es un documento en modo embed
                    record2Write.SetPropertyValue(sFieldName, sField[0]);
                    return true;
                } else {
                    //No revisamos el numero de elementos del array
                    record2Write.SetPropertyValue(sFieldName, String.valueOf(sField[0]));
                    return true;
                }
            } else {
                // Unchanged value: nothing is written.
                return false;
            }
        } finally {
            // Reset only when the flag is still set, on every exit including early returns and
            // exceptions.
            if(app.isbusy()) {
                app.setisbusy(false);
            }
        }

    }
}
