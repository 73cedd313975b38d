package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class ImageDrawing extends BaseFunction implements IRuntimeObject, IDisposable {
    private static final String TAG = "ImageDrawing";
    private Context context;
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint textPaint;
    private Typeface textTypeface;
    private int nWidth;
    private int nHeight;

    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ImageDrawing.class, ScriptAllowed.class);

    /**
     * The list is shared and read-only. Adding to it at runtime throws
     * UnsupportedOperationException.
     */
    public final static List<String> lstExifTags = initExifTagsList();

    // The Exif tag names
    private static List<String> initExifTagsList() {
        // HEADER
        final List<String> lstTags = new ArrayList<>();
        lstTags.add("Artist");
        lstTags.add("BitsPerSample");
        lstTags.add("Compression");
        lstTags.add("Copyright");
        lstTags.add("DateTime");
        lstTags.add("ImageDescription");
        lstTags.add("JPEGInterchangeFormat");
        lstTags.add("JPEGInterchangeFormatLength");
        lstTags.add("Make");
        lstTags.add("Model");
        lstTags.add("Orientation");
        lstTags.add("PhotometricInterpretation");
        lstTags.add("PlanarConfiguration");
        lstTags.add("PrimaryChromaticities");
        lstTags.add("ReferenceBlackWhite");
        lstTags.add("ResolutionUnit");
        lstTags.add("RowsPerStrip");
        lstTags.add("SamplesPerPixel");
        lstTags.add("Software");
        lstTags.add("StripByteCounts");
        lstTags.add("StripOffsets");
        lstTags.add("TransferFunction");
        lstTags.add("WhitePoint");
        lstTags.add("XResolution");
        lstTags.add("YCbCrCoefficients");
        lstTags.add("YCbCrPositioning");
        lstTags.add("YCbCrSubSampling");
        lstTags.add("YResolution");
        // EXIF Sub IFD
        lstTags.add("ApertureValue");
        lstTags.add("BrightnessValue");
        lstTags.add("CFAPattern");
        lstTags.add("ColorSpace");
        lstTags.add("ComponentsConfiguration");
        lstTags.add("CompressedBitsPerPixel");
        lstTags.add("Contrast");
        lstTags.add("CustomRendered");
        lstTags.add("DateTimeDigitized");
        lstTags.add("DateTimeOriginal");
        lstTags.add("DeviceSettingDescription");
        lstTags.add("DigitalZoomRatio");
        lstTags.add("ExifVersion");
        lstTags.add("ExposureBiasValue");
        lstTags.add("ExposureIndex");
        lstTags.add("ExposureMode");
        lstTags.add("ExposureProgram");
        lstTags.add("ExposureTime");
        lstTags.add("FNumber");
        lstTags.add("FNumber");
        lstTags.add("FileSource");
        lstTags.add("Flash");
        lstTags.add("FlashEnergy");
        lstTags.add("FlashpixVersion");
        lstTags.add("FocalLength");
        lstTags.add("FocalLengthIn35mmFilm");
        lstTags.add("FocalPlaneResolutionUnit");
        lstTags.add("FocalPlaneXResolution");
        lstTags.add("FocalPlaneYResolution");
        lstTags.add("GainControl");
        lstTags.add("ISOSpeedRatings");
        lstTags.add("ISOSpeedRatings");
        lstTags.add("ImageUniqueID");
        lstTags.add("LightSource");
        lstTags.add("MakerNote");
        lstTags.add("MaxApertureValue");
        lstTags.add("MeteringMode");
        lstTags.add("OECF");
        lstTags.add("PixelXDimension");
        lstTags.add("PixelYDimension");
        lstTags.add("RelatedSoundFile");
        lstTags.add("Saturation");
        lstTags.add("SceneCaptureType");
        lstTags.add("SceneType");
        lstTags.add("SensingMethod");
        lstTags.add("Sharpness");
        lstTags.add("ShutterSpeedValue");
        lstTags.add("SpatialFrequencyResponse");
        lstTags.add("SpectralSensitivity");
        lstTags.add("SubSecTime");
        lstTags.add("SubSecTimeDigitized");
        lstTags.add("SubSecTimeDigitized");
        lstTags.add("SubSecTimeOriginal");
        lstTags.add("SubSecTimeOriginal");
        lstTags.add("SubjectArea");
        lstTags.add("SubjectDistance");
        lstTags.add("SubjectDistanceRange");
        lstTags.add("SubjectLocation");
        lstTags.add("UserComment");
        lstTags.add("WhiteBalance");
        // GPS info
        lstTags.add("GPSAltitude");
        lstTags.add("GPSAltitudeRef");
        lstTags.add("GPSAreaInformation");
        lstTags.add("GPSDOP");
        lstTags.add("GPSDateStamp");
        lstTags.add("GPSDestBearing");
        lstTags.add("GPSDestBearingRef");
        lstTags.add("GPSDestDistance");
        lstTags.add("GPSDestDistanceRef");
        lstTags.add("GPSDestLatitude");
        lstTags.add("GPSDestLatitudeRef");
        lstTags.add("GPSDestLongitude");
        lstTags.add("GPSDestLongitudeRef");
        lstTags.add("GPSDifferential");
        lstTags.add("GPSImgDirection");
        lstTags.add("GPSImgDirectionRef");
        lstTags.add("GPSLatitude");
        lstTags.add("GPSLatitudeRef");
        lstTags.add("GPSLongitude");
        lstTags.add("GPSLongitudeRef");
        lstTags.add("GPSMapDatum");
        lstTags.add("GPSMeasureMode");
        lstTags.add("GPSProcessingMethod");
        lstTags.add("GPSSatellites");
        lstTags.add("GPSSpeed");
        lstTags.add("GPSSpeedRef");
        lstTags.add("GPSStatus");
        lstTags.add("GPSTimeStamp");
        lstTags.add("GPSTrack");
        lstTags.add("GPSTrackRef");
        lstTags.add("GPSVersionID");
        // Interoperability
        lstTags.add("InteroperabilityIndex");
        // Thumbnail
        lstTags.add("ThumbnailImageLength");
        lstTags.add("ThumbnailImageWidth");
        return Collections.unmodifiableList(lstTags);
    }

    @Override
    public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Each script-side call builds a fresh, empty ImageDrawing that shares this object's
        // context. No bitmap exists until Create is called on the new instance.
        return new ImageDrawing(this.context, ((IXoneAndroidApp)this.context).appData());
    }

    public ImageDrawing(Context context, IXoneApp app){
        // Avoid memory leaks
        this.context = context.getApplicationContext();
        addJavascriptFunctions();
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData(){
        final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
        XoneVBSTypeInfoHolder objTypeInfo;
        String szObjName;

        objTypeInfo = new XoneVBSTypeInfoHolder("Create", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("width", RuntimeParameterType.RTTI_PARAM_INT, false);
        objTypeInfo.AddParam("height", RuntimeParameterType.RTTI_PARAM_INT, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("SetBackground", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("backgroundimage", RuntimeParameterType.RTTI_PARAM_STRING, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("SetBackgroundColor", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("backgroundcolor", RuntimeParameterType.RTTI_PARAM_STRING, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("SetFont", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("font", RuntimeParameterType.RTTI_PARAM_STRING, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("SetFontSize", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("size", RuntimeParameterType.RTTI_PARAM_INT, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("SetFontColor", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("color", RuntimeParameterType.RTTI_PARAM_INT, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("SetFontStyle", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("style", RuntimeParameterType.RTTI_PARAM_STRING, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("AddTextSetXY", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("text", RuntimeParameterType.RTTI_PARAM_STRING, false);
        objTypeInfo.AddParam("xpos", RuntimeParameterType.RTTI_PARAM_INT, false);
        objTypeInfo.AddParam("ypos", RuntimeParameterType.RTTI_PARAM_INT, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("AddImageSetXY", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
        objTypeInfo.AddParam("xpos", RuntimeParameterType.RTTI_PARAM_INT, false);
        objTypeInfo.AddParam("ypos", RuntimeParameterType.RTTI_PARAM_INT, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("GetImageInfo", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("Save", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("destinationfile", RuntimeParameterType.RTTI_PARAM_STRING, true);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("Rotate", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("sourcefile", RuntimeParameterType.RTTI_PARAM_STRING, false);
        objTypeInfo.AddParam("destinationfile", RuntimeParameterType.RTTI_PARAM_STRING, false);
        objTypeInfo.AddParam("degrees", RuntimeParameterType.RTTI_PARAM_INT, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("CopyExifMetadata", RuntimeTypeInfoType.RTTI_FUNCTION);
        objTypeInfo.AddParam("originalfile", RuntimeParameterType.RTTI_PARAM_STRING, false);
        objTypeInfo.AddParam("destinationfile", RuntimeParameterType.RTTI_PARAM_STRING, false);
        szObjName = objTypeInfo.getName();
        lstTypeInfoList.put(szObjName.toLowerCase(), objTypeInfo);

        return lstTypeInfoList;
    }

    /**
     * Add methods with @ScriptAllowed annotation
     */
    private void addJavascriptFunctions() {
        final ImageDrawing parent = this;

        // If not annotated methods, return.
        if (lstScriptAllowedMethods.size() <= 0){ return; }

        for(final Method method : lstScriptAllowedMethods) {
            BaseFunction jsFunction = new BaseFunction(){
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(parent, method, args);
                }
            };
            // Each @ScriptAllowed method becomes a script property under its Java name. Calls go
            // through invokeJsMethod with this instance as the target, so script calls and Invoke
            // share the same state.
            ScriptableObject.putProperty(this, method.getName(), jsFunction);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String szName) {
        // Keys are stored lower-cased in createTypeInfoData, so lookups here do not depend on
        // case.
        return lstTypeInfoList.get(szName.toLowerCase());
    }

    @Override
    public Object Invoke(String szName, int lFlags, Object[] lstArgs) throws Exception {
        try{
            String szNameLower = szName.toLowerCase();

            if(szNameLower.equals("create"))
                return create(lstArgs);

            // These setters match by suffix, so any name ending in the setter's name reaches it.
            // The suffixes do not overlap: "setbackgroundcolor" does not end with "setbackground",
            // and "setfontsize" does not end with "setfont".
            if(szNameLower.endsWith("setbackground"))
                return setBackground(lstArgs);

            if(szNameLower.endsWith("setbackgroundcolor"))
                return setBackgroundColor(lstArgs);

            if(szNameLower.endsWith("setfont"))
                return setFont(lstArgs);

            if(szNameLower.endsWith("setfontsize"))
                return setFontSize(lstArgs);

            if(szNameLower.endsWith("setfontcolor"))
                return setFontColor(lstArgs);

            if(szNameLower.endsWith("setfontstyle"))
                return setFontStyle(lstArgs);

            if(szNameLower.equals("addtextsetxy"))
                return addTextSetXY(lstArgs);

            if(szNameLower.equals("addimagesetxy"))
                return addImageSetXY(lstArgs);

            if(szNameLower.equals("getimageinfo"))
                return getImageInfo(lstArgs);

            if(szNameLower.equals("save"))
                return save(lstArgs);

            if(szNameLower.equals("rotate"))
                return rotate(lstArgs);

            if(szNameLower.equals("copyexifmetadata"))
                return copyExifMetadata(lstArgs);

        } catch(Exception e){
            // Any failure in a dispatched call disposes the whole drawing: bitmap, canvas, paint
            // and typeface are dropped, and the script must call Create again. The exception is
            // then rethrown unchanged.
            dispose();
            throw e;
        }
        // This throw sits outside the try, so an unknown name does not dispose the current
        // drawing.
        throw new IllegalArgumentException("Function or property " + szName + " not implemented");
    }

    @Override
    public Object GetPropertyManager(String szName, Object[] lstArgs) {
        return null;
    }

    /**
     * Creates a new blank ImageDrawing object
     *
     * @param objArgs Width and height of the desired image
     */
    @ScriptAllowed
    public ImageDrawing create(Object ... objArgs){
        Utils.CheckNullParameters("Create", objArgs);
        Utils.CheckIncorrectParamCount("Create", objArgs, 2);
        // An unparsable argument becomes 0 and is rejected below. Negative sizes are not checked
        // here and reach Bitmap.createBitmap, which throws for them.
        nWidth = NumberUtils.SafeToInt(objArgs[0], 0);
        nHeight = NumberUtils.SafeToInt(objArgs[1], 0);

        if (nWidth == 0) throw new IllegalArgumentException("Create(): Width not set");
        if (nHeight == 0) throw new IllegalArgumentException("Create(): Height not set");

        // ARGB_8888 takes 4 bytes per pixel, so a 1000x1000 drawing holds about 4 MB until it is
        // disposed or saved.
        bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // A new drawing starts fully white, not transparent, so a PNG save has no transparent
        // areas unless something later draws over them.
        canvas.drawColor(Color.WHITE);
        return this;
    }

    /**
     * Sets the picture specified as a parameter as background image.
     *
     * @param parameters File to be used as background image
     * @return The currently modified ImageDrawing object.
     * @throws FileNotFoundException
     */
    @ScriptAllowed
    public ImageDrawing setBackground(Object ... parameters) throws FileNotFoundException {
        Utils.CheckNullParameters("SetBackground", parameters);
        Utils.CheckIncorrectParamCount("SetBackground", parameters, 1);
        // Width and height are checked before the bitmap itself, because the background is scaled
        // to exactly these stored sizes.
        if (nWidth == 0) throw new IllegalArgumentException("SetBackground(): Width not set");
        if (nHeight == 0) throw new IllegalArgumentException("SetBackground(): Height not set");
        isBitmapCreated("SetBackground");

        IXoneAndroidApp app = getAndroidApp();
        final String szTarget = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(parameters[0]), false, 2);
        if (TextUtils.isEmpty(szTarget)) throw new IllegalArgumentException("SetBackground(): Cannot find target path");
        final File image = new File(szTarget);

        if ( !image.exists() || !image.isFile() ) {
            throw new FileNotFoundException("Error SetBackground(): File does not exist");
        }

        final Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
        // We want to scale the bitmap to exactly the canvas's pixel dimensions.
        final Bitmap scaledMap = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, false);

        canvas.drawBitmap(scaledMap, 0, 0, null);

        // createScaledBitmap may return the source object itself when the sizes already match. The
        // isRecycled checks keep the second recycle from acting on an object that is already
        // recycled.
        if (!scaledMap.isRecycled()) scaledMap.recycle();
        if (!bitmap.isRecycled()) bitmap.recycle();
        return this;
    }

    /**
     * Sets the color specified as a parameter as background color
     *
     * @param parameters String parameter specified by Color.parseColor call for setting a specific color
     * @return The currently modified ImageDrawing object.
     */
    @ScriptAllowed
    public ImageDrawing setBackgroundColor(Object ... parameters){
        Utils.CheckNullParameters("SetBackgroundColor", parameters);
        Utils.CheckIncorrectParamCount("SetBackgroundColor", parameters, 1);
        isBitmapCreated("SetBackgroundColor");

        // Color.parseColor throws IllegalArgumentException for a string it does not recognise.
        // Through Invoke, that also disposes the drawing.
        final int bc = Color.parseColor(StringUtils.SafeToString(parameters[0]));
        canvas.drawColor(bc);
        return this;
    }

    /**
     * Sets the typeface located on the TTF file specified as a parameter
     *
     * @param parameters A ttf or otf file
     * @return The currently modified ImageDrawing object.
     * @throws FileNotFoundException If any with the specified name can be found on the application's storage area
     */
    @ScriptAllowed
    public ImageDrawing setFont(Object ... parameters) throws FileNotFoundException {
        Utils.CheckNullParameters("SetFont", parameters);
        Utils.CheckIncorrectParamCount("SetFont", parameters, 1);
        isBitmapCreated("SetFont");

        IXoneAndroidApp app = getAndroidApp();
        final String szTargetFile = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(parameters[0]), false, 3);
        if (TextUtils.isEmpty(szTargetFile)) throw new IllegalArgumentException("SetFont(): Cannot find target path");
        final File fontFile = new File(szTargetFile);

        if ( !fontFile.exists() || !fontFile.isFile() ) {
            throw new FileNotFoundException("Error SetFont(): File does not exist");
        }

        if (textPaint == null) textPaint = getDefaultTextPaint();
        // Setting a font file replaces any style set earlier. Call SetFontStyle after SetFont to
        // combine the two.
        textTypeface = Typeface.createFromFile(fontFile);
        textPaint.setTypeface(textTypeface);
        return this;
    }

    /**
     * Sets the size of the font to use
     *
     * @param parameters The size of the font
     * @return The currently modified ImageDrawing object.
     */
    @ScriptAllowed
    public ImageDrawing setFontSize(Object ... parameters){
        Utils.CheckNullParameters("SetFontSize", parameters);
        Utils.CheckIncorrectParamCount("SetFontSize", parameters, 1);
        isBitmapCreated("SetFontSize");

        // -1 is the "not a number" sentinel, so a literal -1 is rejected as well. Zero and other
        // negative sizes are passed to the paint as they are.
        final int fontSize = NumberUtils.SafeToInt(parameters[0], -1);
        if (fontSize == -1) throw new IllegalArgumentException("Error SetFontSize(): Invalid font size");
        if (textPaint == null) textPaint = getDefaultTextPaint();
        textPaint.setTextSize(fontSize);
        return this;
    }

    /**
     * Sets the color to use when adding text onto the bitmap
     *
     * @param objParameters The color that will be used for coloring the text added onto the bitmap
     * @return The currently modified ImageDrawing object.
     */
    @ScriptAllowed
    public ImageDrawing setFontColor(Object ... objParameters){
        Utils.CheckNullParameters("SetFontColor", objParameters);
        Utils.CheckIncorrectParamCount("SetFontColor", objParameters, 1);
        isBitmapCreated("SetFontColor");
        // An unrecognised colour falls back to black instead of throwing. Unlike the other
        // setters, this one calls toString directly on the argument.
        final int nColor = StringUtils.SafeToColor(objParameters[0].toString(), Color.BLACK);
        if (textPaint == null) textPaint = getDefaultTextPaint();
        textPaint.setColor(nColor);
        return this;
    }

    /**
     * Sets the style to use when using the ImageDrawing.addText* methods.
     *
     * @param objParameters Desired style to be used (Valid values are: normal, bold, italic and bolditalic).
     * @return The currently modified ImageDrawing object.
     */
    @ScriptAllowed
    public ImageDrawing setFontStyle(Object ... objParameters){
        Utils.CheckNullParameters("SetFontStyle", objParameters);
        Utils.CheckIncorrectParamCount("SetFontStyle", objParameters, 1);
        isBitmapCreated("SetFontStyle");

        final String style = StringUtils.SafeToString(objParameters[0]);
        if (TextUtils.isEmpty(style)) throw new IllegalArgumentException("Error SetFontStyle(): Invalid font style");

        final int nStyle;
        if (style.compareToIgnoreCase("normal") == 0) nStyle = Typeface.NORMAL;
        else if (style.compareToIgnoreCase("bold") == 0) nStyle = Typeface.BOLD;
        else if (style.compareToIgnoreCase("italic") == 0) nStyle = Typeface.ITALIC;
        else if (style.compareToIgnoreCase("bolditalic") == 0) nStyle = Typeface.BOLD_ITALIC;
        else nStyle = -1;
        if (nStyle == -1) throw new IllegalArgumentException("Error SetFontStyle(): Invalid font style");

        // With no font file loaded, styles are derived from sans-serif.
        if (textTypeface == null) textTypeface = getDefaultTextTypeface();
        if (textPaint == null) textPaint = getDefaultTextPaint();
        // The style is applied to the current typeface, so a loaded font file keeps its family and
        // only changes its weight or slant.
        textTypeface = Typeface.create(textTypeface, nStyle);
        textPaint.setTypeface(textTypeface);
        return this;
    }

    /**
     * Adds the specified text at the specified location on the bitmap.
     *
     * @param objParameters Parameters needed for executing the function
     * @return The currently modified ImageDrawing object.
     */
    @ScriptAllowed
    public ImageDrawing addTextSetXY(Object ... objParameters){
        Utils.CheckNullParameters("AddTextSetXY", objParameters);
        Utils.CheckIncorrectParamRange("AddTextSetXY", objParameters, 3, 4);
        isBitmapCreated("AddTextSetXY");

        final String sText = StringUtils.SafeToString(objParameters[0]);
        final int xPos = NumberUtils.SafeToInt(objParameters[1], -1);
        final int yPos = NumberUtils.SafeToInt(objParameters[2], -1);
        // The optional fourth argument is a rotation in degrees; if it is missing or unparsable,
        // the text is not rotated.
        final float rotationDegrees = (objParameters.length > 3) ? NumberUtils.SafeToFloat(objParameters[3], 0f) : 0f;

        if (TextUtils.isEmpty(sText)) throw new IllegalArgumentException("AddTextSetXY(): Error, sText is empty");
        // -1 doubles as the parse-failure sentinel, so -1 cannot be used as a coordinate. Other
        // negative positions are accepted.
        if (xPos == -1) throw new IllegalArgumentException("AddTextSetXY(): Error, xPos == -1");
        if (yPos == -1) throw new IllegalArgumentException("AddTextSetXY(): Error, yPos == -1");

        if (textPaint == null) textPaint = getDefaultTextPaint();

        final Rect bounds = new Rect();
        textPaint.getTextBounds(sText, 0, sText.length(), bounds );

        if ( rotationDegrees != 0f ) {
            // These two translations cancel each other out. The canvas state is saved here and
            // restored after drawing, so the rotation below applies only to this text.
            canvas.save();
            canvas.translate(xPos, yPos);
            canvas.translate(-xPos, -yPos);
            // The pivot is the centre of the text's bounds measured from the baseline point (xPos,
            // yPos), so the text turns about its own centre.
            canvas.rotate(rotationDegrees, xPos + bounds.exactCenterX(), yPos + bounds.exactCenterY());
            canvas.drawText(sText, xPos, yPos, textPaint);
            canvas.restore();
        } else {
            final int textHeight = bounds.height();
            final int xUpper = xPos;
            // drawText places the baseline at y. Shifting by height minus bottom moves the top of
            // the glyphs to yPos. Example: bounds top -14, bottom 4, height 18, yPos 10 gives a
            // baseline at 24 and a glyph top at 10.
            final int yUpper = (yPos + textHeight) - bounds.bottom;

            canvas.drawText(sText, xUpper, yUpper, textPaint);
        }
        return this;
    }

    /**
     * Adds the specified image at the specified location on the bitmap, optionally scaling it.
     *
     * @param objParameters the parameters necessary for executing this function
     * @return The currently modified ImageDrawing object.
     * @throws FileNotFoundException Thrown when the image path specified does not exist
     */
    @ScriptAllowed
    public ImageDrawing addImageSetXY(Object ... objParameters) throws FileNotFoundException {
        Utils.CheckNullParameters("AddImageSetXY", objParameters);
        Utils.CheckIncorrectParamRange("AddImageSetXY", objParameters, 3, 5);
        isBitmapCreated("AddImageSetXY");

        IXoneAndroidApp app = getAndroidApp();
        final String szTargetFile = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(objParameters[0]), false, 1);
        if (TextUtils.isEmpty(szTargetFile)) throw new IllegalArgumentException("AddImageSetXY(): Cannot find target path");
        final File fontFile = new File(szTargetFile);
        final int xPos = NumberUtils.SafeToInt(objParameters[1], -1);
        final int yPos = NumberUtils.SafeToInt(objParameters[2], -1);
        final int newWidth = objParameters.length > 3 ? NumberUtils.SafeToInt(objParameters[3], -1) : -1;
        // Width and height are optional. If only one is given, the other comes from the file's own
        // size in decodeBitmap.
        final int newHeight = objParameters.length > 4 ? NumberUtils.SafeToInt(objParameters[4], -1) : -1;

        if ( !fontFile.exists() || !fontFile.isFile() ) {
            throw new FileNotFoundException("AddImageSetXY(): Error, file does not exist");
        }
        if (xPos == -1) throw new IllegalArgumentException("AddImageSetXY(): Error, xPos == -1");
        if (yPos == -1) throw new IllegalArgumentException("AddImageSetXY(): Error, yPos == -1");
        if (textPaint == null) textPaint = getDefaultTextPaint();

        // decodeBitmap throws instead of returning null. The decoded image is recycled in the
        // finally block even if drawing fails, because the canvas keeps no reference to it.
        final Bitmap smallBitmap = decodeBitmap(fontFile, newWidth, newHeight);
        try {
            canvas.drawBitmap(smallBitmap, xPos, yPos, null);
        } finally {
            Utils.recycleBitmapSafely(smallBitmap);
        }
        return this;
    }

    /**
     * Returns an ImageInfo object describing the target picture
     *
     * @param parameters Path to the target picture
     * @return An ImageInfo object describing the specified target picture
     * @throws FileNotFoundException Thrown when the specified target picture cannot be found
     * @see ImageInfo
     */
    @ScriptAllowed
    public ImageInfo getImageInfo(Object... parameters) throws FileNotFoundException {
        Utils.CheckNullParameters("GetImageInfo", parameters);
        Utils.CheckIncorrectParamCount("GetImageInfo", parameters, 1);

        IXoneAndroidApp app = getAndroidApp();
        final String szTarget = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(parameters[0]), false, 2);
        if (TextUtils.isEmpty(szTarget)) throw new IllegalArgumentException("GetImageInfo(): Cannot find target path");
        final File image = new File(szTarget);

        if ( !image.exists() || !image.isFile() ) {
            throw new FileNotFoundException("GetImageInfo(): File does not exist");
        }

        // This call does not need Create, and it leaves the drawing untouched.
        return new ImageInfo(image);
    }

    /**
     * Saves the current image to a file
     *
     * @param theParameters Can be a javascript object specifying the target file and quality (0 (worst) to 100 (best))
     *                      or just the String indicating the target path.
     * @return The path of the generated file. If no destination is specified a random file name will be generated.
     * @throws FileNotFoundException
     */
    @ScriptAllowed
    public String save(Object... theParameters) throws FileNotFoundException {
        File targetFile = null;
        int quality = 100;
        final IXoneAndroidApp xoneApp = getAndroidApp();

        // Save may be called with no arguments at all. A random PNG name is then generated below.
        if ( theParameters != null && theParameters.length > 0 ) {
            Utils.CheckIncorrectParamRange("Save", theParameters, 1, 2);
            if ( theParameters[0] instanceof NativeObject ) {
                final NativeObject params = (NativeObject) theParameters[0];
                targetFile = RhinoUtils.SafeGetFile(xoneApp, params, "target");
                // With an object argument, "target" and "targetQuality" are read; a missing target
                // also leads to the random name.
                quality = RhinoUtils.SafeGetInt(params, "targetQuality", 100);
            } else {   // Arguments-based version
                targetFile = Utils.getFile(xoneApp.getAppName(),xoneApp.getExecutionPath(),
                        StringUtils.SafeToString(theParameters[0]), false, 1);
                if (theParameters.length >= 2) {
                    quality = NumberUtils.SafeToInt(theParameters[1], 100);
                }
            }
        }

        // Ensure a correct quality parameter
        if (quality < 0 || quality > 100) throw new IllegalArgumentException("Save(): Quality parameter must be between 0 and 100");

        // Parameters are validated before the bitmap check, so a bad quality is reported even when
        // no drawing exists.
        isBitmapCreated("Save");

        if (targetFile == null) {
            String randomFileName = "dr_" + UUID.randomUUID().toString() + ".png";
            targetFile = Utils.getFile(xoneApp.getAppName(), xoneApp.getExecutionPath(), randomFileName, false, 1);
        }

        // The format comes only from the target's name suffix, compared case-insensitively. Any
        // other extension is rejected instead of defaulting.
        final String saveTargetPath = targetFile.getName().toLowerCase();
        if ( saveTargetPath.endsWith(".png") ) {
            flushBitmapToFile(targetFile, Bitmap.CompressFormat.PNG, quality);
        } else if ( saveTargetPath.endsWith(".jpg") || saveTargetPath.endsWith(".jpe") || saveTargetPath.endsWith(".jpeg")) {
            flushBitmapToFile(targetFile, Bitmap.CompressFormat.JPEG, quality);
        } else if ( saveTargetPath.endsWith(".webp" )) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                flushBitmapToFile(targetFile, Bitmap.CompressFormat.WEBP, quality);    // Use WebP if the API supports it
            } else {
                throw new UnsupportedOperationException("Save(): WebP compression algorithm is only available on Android >= 4.X.X");
            }
        } else {
            throw new IllegalArgumentException("Save(): Unknown target format");
        }

        // The returned path is the caller's only way to find a randomly named file.
        return targetFile.getAbsolutePath();
    }

    /**
     * Rotates the specified image using the specified rotation in degrees
     *
     * @param theParameters Can be a javascript object specifying the source file, target file, the rotation in degrees
     *                      and the target quality (1 (worst) to 100 (best))
     *                      or just the String indicating the source path and target path and rotation degrees.
     * @return true if success, throws error if fails.
     * @throws FileNotFoundException
     */
    @ScriptAllowed
    public boolean rotate(Object... theParameters) throws FileNotFoundException {
        File inputFile;
        File outputFile;
        int degrees = -1;
        int quality = 100;
        Bitmap originBitmap = null;
        Bitmap alteredBitmap = null;
        Bitmap.CompressFormat inputFormat;
        FileOutputStream ostream = null;
        Utils.CheckNullParameters("Rotate", theParameters);
        Utils.CheckIncorrectParamRange("Rotate", theParameters, 1, 4);
        final IXoneAndroidApp xoneApp = getAndroidApp();

        if ( theParameters[0] instanceof NativeObject ) {
            final NativeObject params = (NativeObject) theParameters[0];
            inputFile = RhinoUtils.SafeGetFile(xoneApp, params, "source");
            outputFile = RhinoUtils.SafeGetFile(xoneApp, params, "target");
            // Here "degrees" has no default, unlike "targetQuality".
            degrees = RhinoUtils.SafeGetInt(params, "degrees");
            quality = RhinoUtils.SafeGetInt(params, "targetQuality", 100);
        } else {   // Arguments-based version
            if ( theParameters.length < 3 ) {
                throw new IllegalArgumentException("Rotate(): Incorrect parameter count");
            }
            inputFile = Utils.getFile(xoneApp.getAppName(),xoneApp.getExecutionPath(),
                    StringUtils.SafeToString(theParameters[0], null), false, 1);
            outputFile = Utils.getFile(xoneApp.getAppName(),xoneApp.getExecutionPath(),
                    StringUtils.SafeToString(theParameters[1], null), false, 1);
            degrees = NumberUtils.SafeToInt(theParameters[2], -1);
            if (theParameters.length >= 4) {
                quality = NumberUtils.SafeToInt(theParameters[3], 100);
            }
        }

        // Ensure degrees parameter is not empty
        if (degrees == -1) throw new IllegalArgumentException("Rotate(): Empty degrees parameter");
        // Ensure a correct quality parameter
        if (quality <= 0 || quality > 100) throw new IllegalArgumentException("Rotate(): Target quality parameter must be a value between 1 and 100");

        // The output encoding follows the source file's extension, not the target's. For example,
        // a .jpg source written to "out.png" is stored as JPEG data.
        inputFormat = getTargetImageExtension(inputFile);

        try {
            // Rotate works on files only and does not touch this object's drawing, so it needs no
            // prior Create.
            originBitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath());
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);

            // The filtered transform grows the result to fit the rotated content. For example,
            // 100x50 rotated by 90 degrees gives 50x100, and angles that are not multiples of 90
            // give a larger bounding box.
            alteredBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(),
                    matrix, true);

            ostream = new FileOutputStream(outputFile);
            alteredBitmap.compress(inputFormat, quality, ostream);

            return true;
        } finally {
            // Both bitmaps and the stream are released whether compression succeeds or throws.
            PicturesUtils.recycleBitmapSafely(originBitmap, alteredBitmap);
            Utils.closeSafely(ostream);
        }
    }

    /**
     * Copies all the Exif metadata from a file to another.
     *
     * The source file must be compatible with the ExifInterface class's specification.
     *
     * @param parameters the source and target files
     * @return The current object, or throws an error.
     * @throws IOException
     */
    @ScriptAllowed
    public ImageDrawing copyExifMetadata(Object... parameters) throws IOException {
        Utils.CheckNullParameters("CopyExifMetadata", parameters);
        Utils.CheckIncorrectParamCount("CopyExifMetadata", parameters, 2);

        IXoneAndroidApp app = getAndroidApp();
        final String sSrcFile = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(parameters[0]), false, 1);
        final String sDestFile = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(parameters[1]), false, 1);

        if (TextUtils.isEmpty(sSrcFile)) throw new IllegalArgumentException("CopyExifMetadata(): Source file not specified");
        if (TextUtils.isEmpty(sDestFile)) throw new IllegalArgumentException("CopyExifMetadata(): Destination file not specified");

        final File originFile = new File(sSrcFile);
        final File targetFile = new File(sDestFile);

        // Both files must already exist, because the tags are written into the existing target
        // file.
        if ( !originFile.exists() || !originFile.isFile() ) {
            throw new FileNotFoundException("CopyExifMetadata(): Source file does not exist");
        }
        if ( !targetFile.exists() || !targetFile.isFile() ) {
            throw new FileNotFoundException("CopyExifMetadata(): Destination file does not exist");
        }

        // The static overload does the copy; this wrapper only resolves paths and checks that the
        // files exist.
        copyExifMetadata(originFile, targetFile);
        return this;
    }

    /**
     * Copies all the Exif metadata from a file to another
     *
     * @param srcFile The origin file
     * @param targetFile The target file
     * @throws IOException
     */
    public static ExifInterface copyExifMetadata(File srcFile, File targetFile) throws IOException {
        final HashMap<String, String> savedAttributes = new HashMap<String, String>();
        String szTag;
        String szTagOutput;

        final ExifInterface exif = new ExifInterface(srcFile.getAbsolutePath());

        // Only tags named in lstExifTags are copied, and empty values are skipped. Names listed
        // twice just overwrite the same map entry with the same value.
        for( String key : lstExifTags ) {
            szTag = exif.getAttribute(key);
            if(TextUtils.isEmpty(szTag)) { continue; }
            savedAttributes.put(key, szTag);
        }

        final ExifInterface targetExif = new ExifInterface(targetFile.getAbsolutePath());
        // HashMap order is arbitrary, so tags are set in no particular order. They are all written
        // to disk together by saveAttributes.
        for( String key : savedAttributes.keySet() ) {
            szTagOutput = savedAttributes.get(key);
            targetExif.setAttribute(key, szTagOutput);
        }
        // saveAttributes rewrites the target file in place; the source file is only read.
        targetExif.saveAttributes();

        return targetExif;
    }

    /**
     * Copies all the Exif metadata from a file to another, modifying the size of the target file
     *
     * @param srcFile The source file
     * @param targetFile The target file
     * @param newWidth The new target width
     * @param newHeight The new target height
     * @throws IOException
     */
    public static ExifInterface copyExifMetadataWithNewSizeTags(File srcFile, File targetFile, final int newWidth, final int newHeight) throws IOException {
        final HashMap<String, String> savedAttributes = new HashMap<String, String>();
        String szTag;
        String szTagOutput;

        final ExifInterface exif = new ExifInterface(srcFile.getAbsolutePath());

        for( String key : lstExifTags ) {
            szTag = exif.getAttribute(key);
            if(TextUtils.isEmpty(szTag)) { continue; }
            // Orientation is never carried over, so the target is read in its stored pixel
            // orientation.
            if ( key.compareTo(ExifInterface.TAG_ORIENTATION) == 0) continue;

            // Size tags take the new dimensions instead of the source values. A tag is only
            // written if the source had a non-empty value for it.
            if ( key.compareTo(ExifInterface.TAG_IMAGE_WIDTH) == 0 || key.compareTo(ExifInterface.TAG_PIXEL_X_DIMENSION) == 0 ) {
                szTag = String.valueOf(newWidth);
            } else if ( key.compareTo("ImageHeight") == 0 || key.compareTo(ExifInterface.TAG_PIXEL_Y_DIMENSION) == 0) {
                szTag = String.valueOf(newHeight);
            }
            savedAttributes.put(key, szTag);
        }

        final ExifInterface targetExif = new ExifInterface(targetFile.getAbsolutePath());
        for( String key : savedAttributes.keySet() ) {
            szTagOutput = savedAttributes.get(key);
            targetExif.setAttribute(key, szTagOutput);
        }
        targetExif.saveAttributes();

        return targetExif;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    /**
     * Throws an error if this object is not yet initialized
     *
     * @param szCallerMethodName used for customizing the exception message
     */
    private void isBitmapCreated(final String szCallerMethodName){
        // Both the bitmap and the canvas must exist. Dispose clears both, and a save clears only
        // the bitmap.
        if (bitmap == null || canvas == null) throw new IllegalStateException(szCallerMethodName+"(): Error, bitmap is not created");
        if (bitmap.isRecycled()) throw new IllegalStateException(szCallerMethodName+"(): Error, bitmap is recycled");
    }

    /**
     * Returns a valid Typeface object
     *
     * @return A valid Typeface object
     */
    private static Typeface getDefaultTextTypeface(){ return Typeface.SANS_SERIF; }

    /**
     * Returns a valid Paint object
     *
     * @return A valid Paint object
     */
    private static Paint getDefaultTextPaint(){
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // 18 is in pixels, because Paint.setTextSize does not scale by screen density.
        paint.setTextSize(18);
        return paint;
    }

    /**
     * Flushes the generated picture to the specified target with the specified quality.
     *
     * @param outputFile the file to which the picture will be flushed
     * @param compressFormat the format of the target picture (png, jpg, webp, etc.)
     * @param quality the desired quality of the target picture (0 (worst) to 100 (best))
     *
     * @throws FileNotFoundException Thrown when the target file is not found
     */
    private void flushBitmapToFile(final File outputFile, final Bitmap.CompressFormat compressFormat, final int quality) throws FileNotFoundException {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(outputFile);
            bitmap.compress(compressFormat, quality, fos);
        } finally {
            Utils.closeSafely(fos);
            Utils.recycleBitmapSafely(bitmap);
            // The main bitmap is always recycled and cleared after writing, even if compress or
            // opening the stream throws. After any save, every drawing call fails in
            // isBitmapCreated until Create runs again.
            bitmap = null;
        }
    }

    /**
     * Returns a valid XoneAndroidApp object
     *
     * @return A valid XoneAndroidApp object
     */
    private IXoneAndroidApp getAndroidApp(){ return (IXoneAndroidApp)context.getApplicationContext(); }

    /**
     * Returns the target compress format according to the target image extension.
     *
     * @param targetFile the file that will be used to get the target image's format
     * @return a valid Bitmap.CompressFormat matching the target extension.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @NonNull
    private static Bitmap.CompressFormat getTargetImageExtension(final File targetFile) {
        final String name = targetFile.getName();
        final int index = name.lastIndexOf(".");
        final String targetImageExt;

        // A name without a dot defaults to PNG. A name like ".webp" has its dot at index 0, and
        // its whole name is taken as the extension.
        if ( index == -1 ) return Bitmap.CompressFormat.PNG;    // No extension detected for target file

        targetImageExt = name.substring(index).trim();

        if (TextUtils.isEmpty(targetImageExt)) return Bitmap.CompressFormat.PNG; // Just a precaution
        // Lowercase independently of the default locale
        final String fixedTargetImageExt = targetImageExt.toLowerCase(Locale.US);

        if ( fixedTargetImageExt.endsWith(".jpg") || fixedTargetImageExt.endsWith(".jpeg") ) {
            return Bitmap.CompressFormat.JPEG;
        } else if ( fixedTargetImageExt.endsWith(".png") ) {
            return Bitmap.CompressFormat.PNG;
        } else if ( fixedTargetImageExt.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP;
        } else {
            return  Bitmap.CompressFormat.PNG;
        }
    }

    /**
     * Decodes a picture from a file, optionally resizing it to the desired dimensions
     *
     * @param targetFile picture to be loaded
     * @param newWidth the new width of the picture
     * @param newHeight the new height of the picture
     * @return a valid Bitmap decoded from theTargetFile
     *
     * @throws NullPointerException if the image cannot be decoded
     */
    @NonNull
    private Bitmap decodeBitmap(@NonNull final File targetFile, int newWidth, int newHeight) {
        Bitmap result = null;
        // If neither size is given, the file is decoded at full size. Otherwise the file is read
        // for bounds only, without allocating pixels.
        if (newWidth == -1 && newHeight == -1) {
            result = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
        } else {
            // Retrieve picture size so we can resize it correctly
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(targetFile.getAbsolutePath(), opts);
            // A missing dimension takes the file's own value, so aspect ratio is not kept. For
            // example, an 800x600 file with newWidth 200 asks for 200x600.
            if (newWidth == -1) {
                newWidth = opts.outWidth;
            }
            if (newHeight == -1) {
                newHeight = opts.outHeight;
            }

            result = PicturesUtils.getPicture(targetFile, newWidth, newHeight, false);
        }

        // Both decode paths can return null for an unreadable file; this is turned into an
        // exception so callers never draw null.
        if (result == null) {
            throw new NullPointerException("Cannot decode image " + targetFile.getAbsolutePath());
        }

        return result;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public boolean dispose() {
        boolean success = false;
        try {
            // Dispose can be called more than once, because every step checks for null or recycled
            // state first.
            canvas = null;
            if ( bitmap != null ) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
            }

            textPaint = null;
            textTypeface = null;
            // The return value only reports whether clearing the fields threw; the caller gets no
            // exception either way.
            success = true;
        } catch (Exception ex ) {
            ex.printStackTrace();
            success=false;
        }
        return success;
    }
}
