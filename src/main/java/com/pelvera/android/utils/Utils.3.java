package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;
import xone.utils.ByteArrayBuffer;

public class Utils {

    /**
     * Crea un archivo .nomedia en el directorio "files" que le indique en el parametro. De esta manera Android no
     * escaneará ese directorio en busca de imágenes, ocultando las imágenes de estar directorios en galerias de fotografías
     * del sitema.
     *
     * @param context
     * @param filesPath
     */
    @SuppressWarnings("unused")
    private static void createFilesNoMedia(String context, String filesPath) {
        // Section 1 resolves under the files directory. Lowercasing is off so the ".nomedia" name
        // keeps its case.
        String sFile = getAbsolutePath(context, filesPath, ".nomedia", false, 1);
        if (TextUtils.isEmpty(sFile)) {
            return;
        }

        File oFile = new File(sFile);
        if (oFile.exists()) {
            return;
        }

        File oParentFile = oFile.getParentFile();
        // The parent folder is not created here; without it createNewFile would throw, so the
        // method logs and gives up.
        if (oParentFile != null && !oParentFile.exists()) {
            DebugLog("XoneAndroidFramework", "Cannot create .nomedia on " + oFile.getAbsolutePath() + ", parent folder does not exist");
            return;
        }

        try {
            if (!oFile.createNewFile()) {
                DebugLog("XoneAndroidFramework", "Cannot create .nomedia on " + oFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    private static void createIconsNoMedia(String context, String formatPath) {
        // Section 2 places the marker under the "icons/" folder of formatPath.
        String sFile = getAbsolutePath(context, formatPath, ".nomedia", false, 2);
        if (TextUtils.isEmpty(sFile)) {
            return;
        }

        File oFile = new File(sFile);
        if (oFile.exists()) {
            return;
        }

        File oParentFile = oFile.getParentFile();
        if (oParentFile != null && !oParentFile.exists()) {
            DebugLog("XoneAndroidFramework", "Cannot create .nomedia on " + oFile.getAbsolutePath() + ", parent folder does not exist");
            return;
        }

        try {
            if (!oFile.createNewFile()) {
                DebugLog("XoneAndroidFramework", "Cannot create .nomedia on " + oFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static boolean isGpsHardwarePresent(@NonNull Context context) {
        PackageManager oPackageManager = context.getApplicationContext().getPackageManager();
        return oPackageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static void deleteFilesSafely(@Nullable ArrayList<File> files) {
        if (files == null) {
            return;
        }

        for (File file : files) {
            deleteFileSafely(file);
        }
    }

    public static void deleteFilesSafely(@Nullable File... paths) {
        if (paths == null) {
            return;
        }

        for (File path : paths) {
            deleteFileSafely(path);
        }
    }

    /**
     * Any exception, including SecurityException, is caught and printed, so callers never see a
     * failure; a file that does not exist counts as done.
     */
    public static void deleteFileSafely(@Nullable File path) {
        if (path == null) {
            return;
        }

        try {
            if (!path.exists()) {
                return;
            }

            if (!path.delete()) {
                DebugLog("XoneAndroidFramework", "Error deleting file " + path.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs only the message, or the class simple name when the message is empty, never the stack
     * trace.
     */
    public static void DebugLog(@NonNull CharSequence sTag, @NonNull Throwable oException) {
        String sMessage = oException.getMessage();
        CustomLog.v(sTag, TextUtils.isEmpty(sMessage) ? oException.getClass().getSimpleName() : sMessage);
    }

    public static void DebugLog(@NonNull CharSequence sTag, @NonNull ByteArrayBuffer oObject) {
        CustomLog.v(sTag, oObject);
    }

    public static void DebugLog(@NonNull CharSequence sTag, @NonNull CharSequence sMessage) {
        CustomLog.v(sTag, sMessage);
    }


    public static void DebugLogError(@NonNull CharSequence sTag, @NonNull CharSequence sMessage) {
        CustomLog.e(sTag, sMessage);
    }

    public static void DebugLog(@NonNull CharSequence sTag, @NonNull CharSequence sMessage, boolean bFormat) {
        CustomLog.v(sTag, sMessage, bFormat);
    }

    public static void DebugLog(String sTag, ByteArrayBuffer oObject) {
        CustomLog.v(sTag, oObject);
    }

    public static void DebugLog(String sTag, String sMessage) {
        CustomLog.v(sTag, sMessage);
    }

    public static void DebugLogError(String sTag, String sMessage) {
        CustomLog.e(sTag, sMessage);
    }

    public static void DebugLog(String sTag, String sMessage, boolean bFormat) {
        CustomLog.v(sTag, sMessage, bFormat);
    }

    /**
     * Bare names become "icons/" + name without being resolved to an absolute path; only names
     * containing "/" or starting with "." are resolved through the icons section. An empty or null
     * sPath gives "icons/" or "icons/null".
     */
    public static String getResourcesPath(String context, String formatPath, String sPath) {
        if (!TextUtils.isEmpty(sPath)) {
            String sLowerCasePath = sPath.toLowerCase();
            if (sLowerCasePath.startsWith("http://") || sLowerCasePath.startsWith("https://")) {
                return sPath;
            }

            if (sPath.contains("/") || sPath.startsWith(".")) {
                return getAbsolutePath(context, formatPath, sPath, false, 2);
            }
        }

        return "icons/" + sPath;
    }

    /**
     * Searches the sections in a fixed order, files (1), fonts (3), bd (4) and icons (2), and
     * returns the first existing file. The exception names only the icons candidate, since that
     * was the last one tried.
     */
    @NonNull
    public static String getPathFromAllResources(String context, String formatPath, @NonNull String sPath) throws FileNotFoundException {
        if (!TextUtils.isEmpty(sPath) && (sPath.toLowerCase().startsWith("http://") || sPath.toLowerCase().startsWith("https://"))) {
            return sPath;
        }

        // getFile throws NullPointerException for an empty sPath, so an empty name fails here
        // rather than with FileNotFoundException.
        File oFile = getFile(context, formatPath, sPath, false, 1);
        if (oFile.exists()) {
            return oFile.getAbsolutePath();
        }

        oFile = getFile(context, formatPath, sPath, false, 3);
        if (oFile.exists()) {
            return oFile.getAbsolutePath();
        }

        oFile = getFile(context, formatPath, sPath, false, 4);
        if (oFile.exists()) {
            return oFile.getAbsolutePath();
        }

        oFile = getFile(context, formatPath, sPath, false, 2);
        if (oFile.exists()) {
            return oFile.getAbsolutePath();
        }

        throw new FileNotFoundException("File " + oFile.getName() + " not found on any resource directory");
    }

    /**
     * Formatear un String de ruta de archivo <br>
     * Si se indica, se pasa el String a lower case <br>
     * Se sustituyen las "\" por "/"
     *
     * @param sPath Cadena de ruta a formatear
     * @return Devuelve la ruta formateada
     */
    @NonNull
    public static String fixPath(@NonNull String sPath, boolean bForceLowercase) {
        // Kept despite @NonNull because the annotation is not enforced at runtime.
        if(sPath == null) {
            throw new NullPointerException("fixPath(): Empty path parameter");
        }

        // The recursive call returns after the first replace(), which already swaps every
        // backslash, so it recurses only once.
        if(sPath.contains("\\")) {
            return fixPath(sPath.replace("\\", "/"), bForceLowercase);
        }

        if(bForceLowercase) {
            return sPath.toLowerCase();
        }

        return sPath;
    }

    @Nullable
    public static String getAbsolutePath(String context, String formatPath, String sPath) {
        return getAbsolutePath(context, formatPath, sPath, true, 1);
    }

    /**
     * Devuelve el path real de un archivo de recurso, sustituyendo las barras inversas y las claves de
     * directorio de la aplicación.
     */
    @Nullable
    public static String getAbsolutePath(String context, String formatPath, String sPath, int iSectionType) {
        return getAbsolutePath(context, formatPath, sPath, true, iSectionType);
    }

    /**
     * Devuelve el path real de un archivo de recurso, sustituyendo las barras inversas y las claves de
     * directorio de la aplicación.
     */
    @Nullable
    public static String getAbsolutePath(String context, String formatPath, String sPath, boolean bLowerCase) {
        return getAbsolutePath(context, formatPath, sPath, bLowerCase, 1);
    }

    /**
     * Devuelve el path real de un archivo de recurso, sustituyendo las barras inversas y las claves de
     * directorio de la aplicación.
     */
    @Nullable
    public static String getAbsolutePath(Context context, String sContext, String formatPath, String sPath, boolean bLowerCase, int iSectionType) {
        return getAbsolutePath(sContext, formatPath, sPath, bLowerCase, iSectionType);
    }

    /**
     * Turns the Nullable result of getAbsolutePath into a non-null File, throwing
     * NullPointerException when the path resolves to empty.
     */
    @NonNull
    public static File getFile(String context, String formatPath, String sPath, boolean bLowerCase, int iSectionType) {
        String sAbsolutePath = getAbsolutePath(context, formatPath, sPath, bLowerCase, iSectionType);
        if (TextUtils.isEmpty(sAbsolutePath)) {
            throw new NullPointerException("getFile(): sPath == null");
        }

        return new File(sAbsolutePath);
    }

    /**
     * Resolution order: URLs are returned unchanged; then the app key, then the files key, then
     * explicit "./", "/" or "../" paths; only after those does iSectionType choose the folder (2
     * icons, 1 files, 3 fonts, 4 bd, 5 certificates, anything else files). Returns null only for
     * an empty sPath.
     */
    @Nullable
    public static String getAbsolutePath(String context, String formatPath, String sPath, boolean bLowerCase, int iSectionType) {
        if (TextUtils.isEmpty(sPath)) {
            return null;
        }

        // The scheme check is case-insensitive but returns the original string, so URLs keep their
        // case even when bLowerCase is true.
        String sLowerCasePath = sPath.toLowerCase();
        if (sLowerCasePath.startsWith("http://") || sLowerCasePath.startsWith("https://")) {
            return sPath;
        }

        // Backslashes become slashes before any prefix test, so "\rw\xone\x.png" matches the
        // "/rw/xone" rules below.
        sPath = fixPath(sPath, bLowerCase);

        // The keys depend on bLowerCase: with lowercasing the path is already lower, so the lower
        // key matches; without it only the upper-case spelling is recognised.
        String sFilesPathKey = bLowerCase ? "##app##" : "##APP##";
        String sFilesPathLowerKey = bLowerCase ? "##filespath##" : "##FILESPATH##";

        // A leading slash before the app key is dropped, so that "/##APP##/a" is not taken for an
        // absolute path by the "/" branch below.
        if (sPath.startsWith("/" + sFilesPathKey)) {
            sPath = sPath.replace("/" + sFilesPathKey, sFilesPathKey);
        }

        // The more specific "/rw/xone/iconos" prefix must be tested first; otherwise the general
        // "/rw/xone" rule would map it to the app root instead of "icons".
        if (sPath.startsWith("/rw/xone/iconos")) {
            sPath = sPath.replace("/rw/xone/iconos", sFilesPathKey + "/icons");
        } else if (sPath.startsWith("/rw/xone")) {
            sPath = sPath.replace("/rw/xone", sFilesPathKey);
        }

        if (sPath.startsWith(sFilesPathKey)) {
            // The key is replaced by "." so the path becomes relative to formatPath, e.g.
            // "##APP##/img/a.png" becomes "./img/a.png". replace() swaps every occurrence, not
            // only the leading one.
            sPath = FileUtils.getFormatPathFile(formatPath, sPath.replace(sFilesPathKey, "."));
        } else if (sPath.startsWith(sFilesPathLowerKey)) {
            sPath = FileUtils.getFilesPath(context, sPath.replace(sFilesPathLowerKey, "."));
        } else if (sPath.startsWith("./") || sPath.startsWith("/") || sPath.startsWith("../")) {
            sPath = FileUtils.getFormatPathFile(formatPath, sPath);
        } else if (iSectionType == 2) {
            // Recurso tipo icono
            if (sPath.startsWith("icons/")) {
                sPath = FileUtils.getFormatPathFile(formatPath, sPath);
            } else {
                sPath = FileUtils.getFormatPathFile(formatPath, "icons/" + sPath);
            }
        } else if (iSectionType == 1) {
            // Recursos de ficheros
            sPath = FileUtils.getFilesPath(context, sPath);
        } else if (iSectionType == 3) {
            // Recurso tipo font
            sPath = FileUtils.getFormatPathFile(formatPath, "fonts/" + sPath);
        } else if (iSectionType == 4) {
            // Recurso tipo base dir
            sPath = FileUtils.getFormatPathFile(formatPath, "bd/" + sPath);
        } else if (iSectionType == 5) {
            // Recurso tipo certificado
            sPath = FileUtils.getFormatPathFile(formatPath, "certificates/" + sPath);
        } else {
            sPath = FileUtils.getFilesPath(context, sPath);
        }

        return sPath;
    }

    /**
     *
     * Devuelve el espaciado de línea recomendado para un tamaño de fuente y un tipo de letra.
     *
     * @param align Alineación del texto
     * @param fTextSize Tamaño del texto en sp
     * @param oTypeface Tipo de fuente
     * @return Devuelve un float con el espaciado de línea de la fuente
     */

    public static float getTextFontSpacing(Paint.Align align, float fTextSize, Typeface oTypeface) {
        TextPaint oPaint = new TextPaint();
        oPaint.setARGB(255, 255, 255, 255);
        oPaint.setTextAlign(align);
        oPaint.setTextSize(fTextSize);
        oPaint.setTypeface(oTypeface);
        return oPaint.getFontSpacing();
    }

    /**
     * Devuelve un objeto Rect con el tamaño de un texto respecto a la ventana del dispositivo
     * para cada texto el tamaño real del texto será diferente para cada tamaño de fuente y cada tipo de letra
     *
     * @param sTexto    Texto a evaluar
     * @param align     Alineación del texto
     * @param fTextSize Tamaño del texto en sp
     * @param oTypeface Tipo de fuente
     * @return Objeto Rect con el tamaño del texto respecto a la ventana
     */

    public static Rect getTextSize(String sTexto, Paint.Align align, float fTextSize, Typeface oTypeface) {
        TextPaint oPaint = new TextPaint();
        oPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        oPaint.setTextAlign(align);
        oPaint.setTextSize(fTextSize);
        oPaint.setTypeface(oTypeface);

        Rect oRect = new Rect();
        oPaint.getTextBounds(sTexto, 0, sTexto.length(), oRect);

        return oRect;
    }

    /**
     * Transforma un tamaño dado en DIP (display independent pixels) a un tamaño en píxeles.
     *
     * @param context Objeto Context con el contexto actual
     * @param fSizeInDIP tamaño del texto en DIP
     * @return entero con el tamaño del texto en píxeles
     */

    public static int convertFromDIPtoPixel(@NonNull Context context, float fSizeInDIP) {
        // Uses the application resources, so the result follows the app-wide display metrics
        // rather than any per-activity override. The cast truncates toward zero, e.g. 1.5 dp at
        // density 1.0 gives 1 px.
        return (int) toPixels(context.getApplicationContext().getResources().getDisplayMetrics(), fSizeInDIP);
    }

    /**
     * Transforma un tamaño dado en DIP (display independent pixels) a un tamaño en píxeles.
     *
     * @param res Objeto Resources con los recursos actuales
     * @param fSizeInDIP tamaño del texto en DIP
     * @return entero con el tamaño del texto en píxeles
     */

    public static int convertFromDIPtoPixel(@NonNull Resources res, float fSizeInDIP) {
        return (int) toPixels(res.getDisplayMetrics(), fSizeInDIP);
    }

    /**
     * Convert a value from DP to pixels
     *
     * @param context Context of application
     * @param fDIPValue A single dimension value
     * @return A value converted to pixels
     */

    public static float toPixels(@NonNull Context context, float fDIPValue) {
        return toPixels(context.getApplicationContext().getResources().getDisplayMetrics(), fDIPValue);
    }

    /**
     * Convert a value from DP to pixels
     *
     * @param res Application resources
     * @param fDIPValue A single dimension value
     * @return A value converted to pixels
     */

    public static float toPixels(@NonNull Resources res, float fDIPValue) {
        return toPixels(res.getDisplayMetrics(), fDIPValue);
    }

    /**
     * Convert a value from DP to pixels
     *
     * @param oDisplayMetrics Display metrics
     * @param fDIPValue A single dimension value
     * @return A value converted to pixels
     */

    public static float toPixels(@NonNull DisplayMetrics oDisplayMetrics, float fDIPValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fDIPValue, oDisplayMetrics);
    }


    /**
     * Obtiene el tamaño de la ActionBar en pixeles
     *
     * @param activity Activity que tiene o no ActionBar
     * @return Tamaño de la ActionBar o cero si no está presente
     */
    @SuppressLint("NewApi")
    public static int getActionBarHeightIfPresent(@NonNull Activity activity) {
        TypedValue oTypeValue = new TypedValue();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar oActionBar = activity.getActionBar();
            // Non-zero only when the ActionBar is shown and the theme defines actionBarSize.
            if (oActionBar != null && oActionBar.isShowing() && activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, oTypeValue, true)) {
                return TypedValue.complexToDimensionPixelSize(oTypeValue.data, activity.getResources().getDisplayMetrics());
            }
        }

        return 0;
    }

    /**
     * Obtiene el tamaño de la barra de estado de la actividad actual en pixeles
     *
     * @param oWindow Ventana de la actividad
     * @return Tamaño de la barra de estado de la pantalla
     */

    public static int getStatusBarHeight(@NonNull Window oWindow) {
        Rect oRect = new Rect();

        // The top of the visible frame equals the status bar height only after the window is laid
        // out; before that the result may be 0.
        oWindow.getDecorView().getWindowVisibleDisplayFrame(oRect);
        return oRect.top;
    }

    /**
     * Convierte el contenido de un CharSequence en un valor entero
     *
     * @param sValue Cadena a convertir
     * @param iDefaultValue Valor por defecto
     * @return Devolverá iDefaultValue si no puede realizar la conversión
     */

    public static int getIntegerValue(@Nullable CharSequence sValue, int iDefaultValue) {
        // Integer.decode accepts the "0x", "#" and leading-zero octal forms, so "010" is 8.
        // Out-of-range values return the default.
        if (TextUtils.isEmpty(sValue)) {
            return iDefaultValue;
        }

        try {
            return Integer.decode(sValue.toString());
        } catch (Exception e) {
            return iDefaultValue;
        }
    }

    /**
     * Convierte el contenido de un CharSequence en un valor double
     *
     * @param sValue Cadena a convertir
     * @param iDefaultValue Valor por defecto
     * @return Devolverá iDefaultValue si no puede realizar la conversión
     */

    public static double getDoubleValue(@Nullable CharSequence sValue, double iDefaultValue) {
        if (TextUtils.isEmpty(sValue)) {
            return iDefaultValue;
        }

        try {
            return Double.valueOf(sValue.toString());
        } catch (Exception e) {
            return iDefaultValue;
        }
    }

    /**
     * Devuelve el patrón de fecha que corresponde al string de fecha, para usarlo con {@link SimpleDateFormat}.
     *
     * @param sDate Cadena con la fecha a convertir
     * @return Devuelve un String con el patrón de fecha
     */

    @NonNull
    public static String getCorrectFormatFromStringDate(@NonNull String sDate) {
        // Builds a SimpleDateFormat pattern that always begins with year, month, day, e.g.
        // "2020-05-01T10:30" gives "yyyy-MM-dd'T'HH:mm" and "2020/05/01 10:30:15" gives
        // "yyyy/MM/dd HH:mm:ss".
        StringBuilder sFormatBuilder = new StringBuilder();
        String sFixDate = sDate.trim();

        // Se comprueba el separador
        String sSeparator = "/";

        // Checks the untrimmed sDate, and a "/" at index 0 does not count, so "-" is used whenever
        // no "/" follows the first character.
        if (sDate.indexOf(sSeparator) <= 0) {
            // En caso de que el separador sea un -
            sSeparator = "-";
        }

        sFormatBuilder.append("yyyy").append(sSeparator).append("MM").append(sSeparator).append("dd");

        // Comprobar su tiene hora el valor
        int iIndex = sFixDate.indexOf(" ");
        int iIndexT = sFixDate.indexOf('T');
        // A space takes priority over 'T' as the date-time separator when both appear.
        int iAdd = iIndex != -1 ? 1 : 2;

        if (iIndex != -1 || iIndexT != -1) {
            // Puede contener la hora
            iIndex = sFixDate.indexOf(":");
            if (iIndex >= 0) {
                if (iAdd == 1) {
                    // ' '
                    sFormatBuilder.append(' ');
                } else {
                    sFormatBuilder.append("'T'");
                }

                // Tiene segundos ?
                iIndex = sFixDate.indexOf(':', ++iIndex);
                if (iIndex >= 0) {
                    sFormatBuilder.append("HH:mm:ss");
                } else {
                    sFormatBuilder.append("HH:mm");
                }
            }
        }

        return sFormatBuilder.toString();
    }


    /**
     * Devuelve la fecha formateada con el formato de fecha del dispositivo
     *
     * @param context Contexto actual
     * @return Devuelve un String con la fecha formateada
     */

    public static String toDeviceLocaleDate(@NonNull Context context, @NonNull Date tValue) {
        return DateFormat.getDateFormat(context).format(tValue);
    }

    /**
     * Devuelve la fecha formateada con el formato de fecha del dispositivo
     *
     * @param context Contexto actual
     * @return Devuelve un String con la fecha formateada
     */

    public static String toDeviceLocaleDate(@NonNull Context context, @NonNull Calendar calValue) {
        return toDeviceLocaleDate(context, calValue.getTime());
    }

    /**
     * Devuelve la fecha y la hora formateadas con el formato del dispositivo
     *
     * @param context Contexto actual
     */

    @NonNull
    public static String toDeviceLocaleDateTime(@NonNull Context context, @NonNull Date oValue) {
        StringBuilder sValueBuilder = new StringBuilder(DateFormat.getDateFormat(context).format(oValue));

        sValueBuilder.append(" ");
        sValueBuilder.append(DateFormat.getTimeFormat(context).format(oValue));

        return sValueBuilder.toString();
    }

    /**
     * Devuelve la fecha y hora actuales con el formato del dispositivo
     *
     * @param context Contexto actual
     */

    @NonNull
    public static String getDeviceLocaleCurrentDateTime(@NonNull Context context) {
        Calendar oCal = Calendar.getInstance();

        return toDeviceLocaleDateTime(context, oCal.getTime());
    }

    /**
     * Desplaza la fecha sumándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     */

    public static Date fromLocalToUTCDate(@NonNull Context context, @NonNull Date oValue) {
        return fromLocalToUTCDate(context, oValue, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Desplaza la fecha sumándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     */

    public static Date fromLocalToUTCDate(@NonNull Context context, @NonNull Calendar calValue) {
        return fromLocalToUTCDate(context, calValue.getTime());
    }

    /**
     * Desplaza la fecha sumándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     * @return Devuelve el mismo objeto Date, modificado
     */

    public static Date fromLocalToUTCDate(@NonNull Context context, @NonNull Date oValue, String sFormat) {
        // Adds the default zone offset at this instant and changes the given Date in place, so
        // callers holding the same Date see the shifted value. sFormat and context are not used.
        oValue.setTime(oValue.getTime() + TimeZone.getDefault().getOffset(oValue.getTime()));
        return oValue;
    }

    /**
     * Desplaza la fecha sumándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     */

    public static Date fromUTCToLocalDate(@NonNull Context context, @NonNull Date oValue) {
        return fromUTCToLocalDate(context, oValue, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Desplaza la fecha sumándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     */

    public static Date fromUTCToLocalDate(@NonNull Context context, @NonNull Calendar calValue) {
        return fromUTCToLocalDate(context, calValue.getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Desplaza la fecha sumándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     * @return Devuelve el mismo objeto Date, modificado
     */

    public static Date fromUTCToLocalDate(@NonNull Context context, @NonNull Date oValue, String sFormat) {
        // Same calculation as fromLocalToUTCDate: the offset is added here too, not subtracted,
        // and the argument is changed in place.
        oValue.setTime(oValue.getTime() + TimeZone.getDefault().getOffset(oValue.getTime()));
        return oValue;
    }

    /**
     * Parsea una cadena de caracteres que contiene una fecha según el formato local del dispositivo y devuelve un objeto {@link Date}
     *
     * @param context Contexto actual
     * @param sValue Cadena de fecha a convertir
     * @return Devuelve un objeto {@link Date} con la fecha correcta
     * @throws Exception en caso de no poder convertir la fecha
     */


    public static Date getDateFromLocale(@NonNull Context context, @NonNull String sValue) throws Exception {
        // Casts the device date format to SimpleDateFormat to read its pattern, then appends the
        // time part when the value has one or two colons. The new formats use the default locale
        // rather than the context's.
        SimpleDateFormat oDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
        String sFormat = oDateFormat.toPattern();
        Calendar oCal = Calendar.getInstance();

        String sFixValue = sValue.trim();

        // A colon at index 0 is ignored, so ":10" is parsed with the plain date format.
        if (sFixValue.indexOf(":") > 0) {
            if (sFixValue.indexOf(":", sFixValue.indexOf(":") + 1) > 0) {
                oDateFormat = new SimpleDateFormat(sFormat + " HH:mm:ss");
            }
            else {
                oDateFormat = new SimpleDateFormat(sFormat + " HH:mm");
            }
        }

        return oDateFormat.parse(sFixValue);
    }

    /**
     * Parsea una cadena de caracteres que contiene una fecha según el formato local del dispositivo y devuelve un objeto {@link Calendar}
     *
     * @param context Contexto actual
     * @param sValue Cadena de fecha a convertir
     * @return Devuelve un objeto {@link Calendar} con la fecha correcta
     * @throws Exception en caso de no poder convertir la fecha
     */

    public static Calendar getCalendarFromLocale(@NonNull Context context, @NonNull String sValue) throws Exception {
        SimpleDateFormat oDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
        String sFormat = oDateFormat.toPattern();
        Calendar oCal = Calendar.getInstance();

        oCal.setTime(getDateFromLocale(context, sValue));

        return oCal;
    }

    /**
     * Devuelve la cadena de caracteres formateada con el formato de la fecha de dispositivo a partir del valor de tipo Date, GregorianCalendar o un String.
     *
     * @param context Contexto actual
     * @return Devuelve un objeto String con la fecha formateada acorde al locale del sistema
     * @throws ParseException en caso de no poder convertir la fecha
     */

    @Nullable
    public static String getStringFromDateValue(@NonNull Context context, Object oValue, String sOption) throws ParseException {
        StringBuilder sValue = null;

        if (oValue == null) {
            return null;
        }

        if (oValue instanceof Date) {
            // Date
            if (sOption.equals("DT")) {
                Date oDate = (Date) oValue;

                sValue = new StringBuilder(toDeviceLocaleDate(context, oDate));

                StringBuilder sTime = new StringBuilder(DateFormat.getTimeFormat(context).format(oDate));

                sValue.append(" ").append(sTime);
            } else {
                sValue = new StringBuilder(toDeviceLocaleDate(context, (Date) oValue));
            }
        } else if (oValue instanceof GregorianCalendar) {
            // GregorianCalendar
            if (sOption.equals("DT")) {
                sValue = new StringBuilder(toDeviceLocaleDate(context, (GregorianCalendar) oValue));

                StringBuilder sTime = new StringBuilder(DateFormat.getTimeFormat(context).format(((GregorianCalendar) oValue).getTime()));

                sValue.append(" ").append(sTime);
            } else {
                sValue = new StringBuilder(toDeviceLocaleDate(context, (GregorianCalendar) oValue));
            }
        } else {
            // Any other type must be a String, or the cast throws ClassCastException. An empty
            // string falls through and returns "".
            String sCheckValue = (String) oValue;

            if (sCheckValue.length() > 0) {
                String sCorrectFormat = getCorrectFormatFromStringDate(sCheckValue);

                // Parsed with the pattern guessed from the text itself, not with the device
                // format, so input is expected in year-first order.
                Date oDate = new SimpleDateFormat(sCorrectFormat).parse(sCheckValue);

                if (sOption.equals("DT")) {
                    sValue = new StringBuilder(toDeviceLocaleDate(context, oDate));

                    sValue.append(" ").append(DateFormat.getTimeFormat(context).format(oDate));
                } else {
                    sValue = new StringBuilder(toDeviceLocaleDate(context, oDate));
                }
            }
        }

        if (sValue != null) {
            return sValue.toString();
        }

        return "";
    }

    /**
     * Devuelve un conjunto de Strings con los nombres de los campos que deben recargar información de servidor
     *
     * @param sRefresh cadena con la instrucción refresh
     * @param bResetList Indica si se debe buscar la palabra refresh dentro de la cadena
     * @return Devuelve un HashSet de String con los campos a los cuales afecta el refresh
     */

    @Nullable
    public static HashSet<String> getRefreshFields(@Nullable String sRefresh, boolean bResetList) {
        // Returns null when the text is empty or has no "refresh". A bare "refresh", or "refresh"
        // followed by ",", gives the single marker "255".
        if (TextUtils.isEmpty(sRefresh)) {
            return null;
        }

        String sFind;
        int iStart;

        if (bResetList) {
            sFind = "refresh";
            // 7 is the length of "refresh", so iPos points just after the keyword.
            iStart = 7;
        } else {
            sFind = "";
            iStart = 0;
        }

        // With bResetList false sFind is "", indexOf returns 0, and the whole string is parsed as
        // the field list.
        int iOpenBracket = sRefresh.toLowerCase().indexOf(sFind);

        if (iOpenBracket < 0) {
            return null;
        }

        int iPos = iOpenBracket + iStart;

        // Matches only when "refresh" ends the string; trailing spaces instead reach the split
        // below and give a set holding one empty string.
        if (iPos == sRefresh.length()) {
            HashSet<String> oFields = new HashSet<String>(1);
            oFields.add("255");
            return oFields;
        }

        String sFields = sRefresh.substring(iPos).trim();

        if (sFields.startsWith("(")) {
            iPos = sFields.indexOf(")");
            // An unclosed "(" takes the rest of the text as the list. Field names are not trimmed,
            // so "(a, b)" yields "a" and " b".
            if (iPos < 0) {
                iPos = sFields.length();
            }

            String[] oFields = sFields.substring(1, iPos).split(",");
            return toHashSet(oFields);
        } else if (sFields.startsWith(",")) {
            HashSet<String> oFields = new HashSet<String>(1);
            oFields.add("255");
            return oFields;
        } else {
            String[] oFields = sFields.split(",");
            return toHashSet(oFields);
        }
    }

    @NonNull
    public static HashSet<String> toHashSet(@Nullable String... oArray) {
        if (oArray != null && oArray.length > 0) {
            HashSet<String> oSet = new HashSet<String>(oArray.length);
            Collections.addAll(oSet, oArray);

            return oSet;
        } else {
            return new HashSet<String>();
        }
    }

    /**
     * Removes at most one quote from each end, and they need not match: "'abc\"" becomes "abc". A
     * single "'" becomes "".
     */
    public static String cleanStringValue(@Nullable String sValue) {
        if (TextUtils.isEmpty(sValue)) {
            return sValue;
        }

        // Se quitan las comillas ' o " del principio y del final
        if (sValue.startsWith("'") || sValue.startsWith("\"")) {
            sValue = sValue.substring(1);
        }

        if (sValue.endsWith("'") || sValue.endsWith("\"")) {
            sValue = sValue.substring(0, sValue.length() - 1);
        }

        return sValue;
    }

    @NonNull
    public static CharSequence getFilterStringFormatValue(@NonNull Context context, CharSequence sValue, String sFilter) throws ParseException {
        CharSequence sCleanValue = sValue;

        if (!TextUtils.isEmpty(sCleanValue)) {
            // sqlEscapeString wraps the value in single quotes and doubles any inner ones;
            // cleanStringValue then removes only the outer quotes, so the inner ones stay doubled.
            sCleanValue = DatabaseUtils.sqlEscapeString(sValue.toString());
            sCleanValue = cleanStringValue(sCleanValue.toString());
        }

        // Fecha
        if (sFilter.contains("##F")) {
            String sNewValue;
            Calendar oCal = Calendar.getInstance();

            Date oDate = DateFormat.getDateFormat(context).parse(sCleanValue.toString());

            oCal.setTime(oDate);

            // Asignar HH:MM:SS segun el filtro
            if (sFilter.equals("##FFVAL##")) {
                // Inicio del día
                sCleanValue = sCleanValue + " 00:00:00";

                // HOUR is the 12-hour field, so AM_PM is set to AM first to make the time
                // midnight. The end-of-day branch sets HOUR_OF_DAY directly.
                oCal.set(Calendar.AM_PM, Calendar.AM);

                oCal.set(Calendar.HOUR, 0);
                oCal.set(Calendar.MINUTE, 0);
                oCal.set(Calendar.SECOND, 0);
            } else if (sFilter.equals("##FTVAL##")) {
                // Fin del día
                sCleanValue = sCleanValue + " 23:59:59";

                oCal.set(Calendar.AM_PM, Calendar.PM);

                oCal.set(Calendar.HOUR_OF_DAY, 23);
                oCal.set(Calendar.MINUTE, 59);
                oCal.set(Calendar.SECOND, 59);
            }

            // The appended time gives the pattern its time part, e.g. "01/05/2020 00:00:00" leads
            // to "yyyy-MM-dd HH:mm:ss". Slashes are first turned into "-", so the output always
            // uses dashes and is quoted for SQL.
            sNewValue = "'" + new SimpleDateFormat(getCorrectFormatFromStringDate(sCleanValue.toString().replace("/", "-"))).format(oCal.getTime()) + "'";

            return sNewValue;
        }

        return sCleanValue;
    }


    /**
     * Devuelve si el dispositivo es una tableta o no
     *
     * @param context Contexto actual
     * @return true si el display es tamaño tableta
     */

    public static boolean isTablet(@NonNull Context context) {
        // Large and xlarge layouts count as tablets. The size field is an enumeration, so it is
        // compared, not tested as bit flags.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isMini(@NonNull Context context) {
        // Unlike isTablet, this masks with the NORMAL value (2) as a bit flag, so it is also true
        // for large (3) layouts; small (1) and xlarge (4) fall through to the last test.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) > 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            // xdpi and ydpi are the physical densities, so dividing gives inches, e.g. 480x800 px
            // at 240 dpi is 2 x 3.33 in, about 3.89 in diagonal, so not mini.
            float widthInInches = metrics.widthPixels / metrics.xdpi;
            float heightInInches = metrics.heightPixels / metrics.ydpi;
            double diagonalInInches = Math.sqrt(Math.pow(widthInInches, 2) + Math.pow(heightInInches, 2));

            return diagonalInInches < 3.4d;
        }

        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) > 0;
    }

    public static boolean isHighPhone(@NonNull Context context) {
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) > 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            // Thresholds swap with orientation so that the same panel counts the same way in
            // portrait and landscape.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                return metrics.widthPixels > 700 && metrics.heightPixels > 1200;
            } else {
                return metrics.widthPixels > 1200 && metrics.heightPixels > 700;
            }
        } else {
            return false;
        }
    }

    /**
     * Devuelve la primera vista la referencia que coincida con el ID de una vista del contenido actual.
     * Es similar al proceso del método {@link View#findViewById(int)} pero buscando igualmente de arriba padres de la vista. Si el parámetro viene nulo el resultado será igualmente nulo.
     *
     *
     * @param view Punto inicial de la busqueda
     * @param id Id del elemento a buscar
     * @return Si lo localiza devolvera un objeto {@link View}, si no null
     */

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T getViewFirstID(@Nullable View view, int id) {
        if (view == null) {
            return null;
        }

        if (view.getId() == id) {
            return (T) view;
        } else if (view instanceof ViewGroup) {
            View childView = view.findViewById(id);

            if (childView != null) {
                return (T) childView;
            }
        }

        ViewParent parent = view.getParent();

        // Stops at the view root, whose parent is not a View.
        if (parent instanceof View) {
            return getViewFirstID((View) parent, id);
        }

        return null;
    }
}
