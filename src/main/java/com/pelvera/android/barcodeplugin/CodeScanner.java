/*
 * Exposes barcode scanning to two script runtimes: a Rhino JavaScript object and a name-based
 * Invoke dispatcher. When the class loads, reflection collects the methods marked @ScriptAllowed,
 * which are scanFromFile and startCamera. Each constructor registers them as JavaScript properties
 * that forward through invokeJsMethod and unsafeInvoke. scanFromFile resolves a path with
 * CodeUtils, copies the image's pixels and decodes them on the calling thread, using a ZXing
 * reader chosen by code type. The startCamera paths turn positional arguments or an options object
 * into a RunScanWrapper started on the last edit view, which the application context must supply.
 */
package com.pelvera.android.barcodeplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@SuppressWarnings("unused")
@ScriptAllowed
public class CodeScanner extends BaseFunction implements IRuntimeObject {

   /**
    * Keyed by lowercased function name, with entries only for ScanFromFile and StartCamera, so
    * GetTypeInfo returns null for any other name, including internalstartcamera.
    */
   private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
   /**
    * Application-level context; getLastEditView casts it to IXoneAndroidApp, so the application
    * object must implement that interface.
    */
   private Context appContext;
   private IXoneApp appData;

    /**
     * Calling this object as a JavaScript function yields a fresh CodeScanner bound to the same
     * context and app data, with its own registered method properties.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new CodeScanner(appContext, appData);
    }

    public CodeScanner(@NonNull Context context, IXoneApp appData)
    {
        super();
        appContext = context.getApplicationContext();
        this.appData = appData;
        // Relies on lstScriptAllowedMethods, which the static initializer has filled before any
        // instance can be built.
        addJavascriptFunctions();
    }
    private static final ArrayList<Method> lstScriptAllowedMethods;

    static {
        // Only methods declared directly on CodeScanner are scanned, so the list holds
        // scanFromFile and startCamera; startCameraJs and internalStartCamera carry no annotation
        // and are not exposed to JavaScript.
        lstScriptAllowedMethods = SafeGetAnnotatedMethods(CodeScanner.class, ScriptAllowed.class);
    }

    /**
     * Each entry names a function and its two string parameters; the third AddParam argument is
     * false for the first parameter and true for the second.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
    {
        Hashtable<String, IRuntimeTypeInfo> ret = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder rtti = new XoneVBSTypeInfoHolder("ScanFromFile", RuntimeTypeInfoType.RTTI_FUNCTION);
        rtti.AddParam("data", RuntimeParameterType.RTTI_PARAM_STRING, false);
        rtti.AddParam("scantype", RuntimeParameterType.RTTI_PARAM_STRING, true);
        ret.put(rtti.getName().toLowerCase(Locale.US), rtti);

        rtti = new XoneVBSTypeInfoHolder("StartCamera", RuntimeTypeInfoType.RTTI_FUNCTION);
        rtti.AddParam("data", RuntimeParameterType.RTTI_PARAM_STRING, false);
        rtti.AddParam("scantype", RuntimeParameterType.RTTI_PARAM_STRING, true);
        ret.put(rtti.getName().toLowerCase(Locale.US), rtti);

        return ret;
    }

    /**
     * Each property is an anonymous BaseFunction that closes over this instance and the Method, so
     * a script call such as scanner.scanFromFile(path) reaches the Java method on the right
     * object.
     */
    private void addJavascriptFunctions()  {
        if (lstScriptAllowedMethods.size() <= 0)
            return;
        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction(){
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object args[]) {
                    return CodeScanner.invokeJsMethod(CodeScanner.this, method, args);
                }
            });
        }
    }

    /**
     * Empty argument arrays are turned into null, and any throwable, including the target method's
     * own exception unwrapped by unsafeInvoke, is wrapped in WrappedException so Rhino raises it
     * in the script.
     */
    private static <T> T invokeJsMethod(@Nullable Object instance, @NonNull Method mtd, @Nullable Object[] args) {

        try {
            T ret;
            if ((args != null) && (args.length <= 0))
                args = null;

            ret = unsafeInvoke(instance, mtd, args);
            return ret;
        } catch (Throwable t) {
            throw new WrappedException(t);
        }
    }

    /**
     * For a varargs method the whole array becomes its single varargs parameter; both script
     * methods here are varargs, so a script call with no arguments arrives as a null oParams and
     * CheckNullParameters rejects it.
     */
    private static <T> T unsafeInvoke(@Nullable Object instance, @NonNull Method mtd, @Nullable Object... args) throws Throwable {
        try {
            if (mtd.isVarArgs())
                return (T) mtd.invoke(instance, new Object[]{args});
            else if (args == null)
                return (T) mtd.invoke(instance);
            else
                return (T) mtd.invoke(instance, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Rethrow the exception thrown by the invoked method itself
            Throwable cause = e.getCause();
            if (cause != null)
                throw cause;
            throw e;
        }
    }

   /**
    * Returns an empty, non-null list when either argument is null, so callers can iterate without
    * checks.
    */
   @NonNull
    public static ArrayList<Method> SafeGetAnnotatedMethods(@NonNull Class<?> cls, @NonNull Class<? extends Annotation> anotation) {
        ArrayList<Method> lst = new ArrayList<>();
        if (cls == null)
            return lst;

        if (anotation == null)
            return lst;

        for (final Method method : cls.getDeclaredMethods()) {
            if (method.isAnnotationPresent(anotation)) {
                lst.add(method);
            }
        }
        return lst;
    }

    public String getName() {
        return CodeScanner.class.getSimpleName();
    }

    /**
     * Lookup ignores case: "SCANFROMFILE" and "ScanFromFile" both map to the key "scanfromfile".
     */
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        String sName = name.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(sName))
            return lstTypeInfoList.get(sName);
        return null;
    }

    public Object GetPropertyManager(String name, Object[] oParams) {
        return null;
    }

    /**
     * Matching ignores case, and internalstartcamera is reachable only through this dispatcher.
     * Unknown names throw UnsupportedOperationException instead of returning null.
     */
    public Object Invoke(String strName,int iParamCount, Object[] oParams) throws FileNotFoundException, FormatException, ChecksumException, InterruptedException {
        String strLowerName = strName.toLowerCase(Locale.US);
        Object oRet = null;
        if (strLowerName.equals("scanfromfile")) {
            oRet = scanFromFile(oParams);
        } else if (strLowerName.equals("startcamera")) {
            oRet = startCamera(oParams);
        } else if (strLowerName.equals("internalstartcamera")) {
            oRet = internalStartCamera(oParams);
        } else {
            throw new UnsupportedOperationException(getName() + ": Function " + strName + " not implemented.");
        }
        return oRet;
    }

    public IRuntimeScope getScope() {
        return null;
    }

    public String getDefaultMethod() {
        return null;
    }

    /**
     * oParams[0] is a script path resolved by CodeUtils.getFilePath, and the optional oParams[1]
     * is a code type. An http or https path passes resolution unchanged but then fails the File
     * existence check. The method returns the string form of the ZXing Result.
     */
    @ScriptAllowed
    public String scanFromFile(Object... oParams) throws FileNotFoundException, FormatException, ChecksumException {
        CodeUtils.CheckNullParameters("ScanFromFile", oParams);

        final String sPath = CodeUtils.getFilePath(appData.getApplicationName(), appData.getAppPath(), CodeUtils.SafeToString(oParams[0]));
        // An empty first argument has already made getFilePath throw; this check covers an empty
        // resolved path.
        if (TextUtils.isEmpty(sPath)) {
            throw new NullPointerException("ScanFromFile" + "(): sPath == null");
        }

        final File imageFile = new File(sPath);
        if (!imageFile.exists() || !imageFile.isFile()) {
            throw new FileNotFoundException("ScanFromFile: " + imageFile.getAbsolutePath() + " does not exists");
        }

        String sCodeType = null;
        // Lowercasing lets getReaderByCodeType's exact matches accept any case, e.g. "EAN13"
        // becomes "ean13".
        if (oParams.length >= 2)
            sCodeType = CodeUtils.SafeToString(oParams[1]).toLowerCase(Locale.US);

        final Reader reader =  getReaderByCodeType(sCodeType);

        final String sImagePath = imageFile.getAbsolutePath();
        // decodeFile returns null for data it cannot decode, and getWidth then throws
        // NullPointerException inside the try.
        Bitmap image = BitmapFactory.decodeFile(sImagePath);
        int[] intArray;
        int iWidth;
        int iHeight;
        try {
            iWidth = image.getWidth();
            iHeight = image.getHeight();
            // Holds one ARGB int per pixel, e.g. 1280×720 gives 921600 entries; copying them lets
            // the bitmap be recycled before decoding.
            intArray = new int[iWidth * iHeight];
            image.getPixels(intArray, 0, iWidth, 0, 0, image.getWidth(), iHeight);
        } finally {
            CodeUtils.recycleBitmapSafely(image);
            image = null;
        }
        final RGBLuminanceSource source = new RGBLuminanceSource(iWidth, iHeight, intArray);
        final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        final Result result;
        // Only NotFoundException is translated; FormatException and ChecksumException propagate as
        // declared.
        try {
            result = reader.decode(bitmap);
        } catch (NotFoundException e) {
            throw new IllegalStateException("Code not found on image");
        }

        return result.toString();
    }

   /**
    * Accepts one to four arguments and returns this, so calls can chain; the scan runs inside
    * RunScanWrapper, and its outcome is not part of the return value.
    */
   @ScriptAllowed
   public CodeScanner startCamera(Object... oParams) throws InterruptedException {
       CodeUtils.CheckNullParameters("StartCamera", oParams);

       if ((oParams.length < 1) || (oParams.length > 4))
           throw new IllegalArgumentException("StartCamera" + "(): Incorrect parameter count");

       final IXoneActivity mainActivity = getLastEditView();

       // A single options object goes to startCameraJs. Any other single argument is cast to
       // Function and used as the callback, with the last edit view's data object, no target node
       // or code type, confirmation on, scan rectangle off and file saving on.
       if (oParams.length == 1) {
           if (oParams[0] instanceof NativeObject)
               return startCameraJs((NativeObject)oParams[0]);
           new RunScanWrapper((FragmentActivity)mainActivity,
                mainActivity.getDataObject(),
                null,
                null,
                true,
                false,
                true,
                (Function) oParams[0]).runScanWrapper();
           return this;
       }
       // Two arguments: a callback plus a code type; the other settings match the one-argument
       // form.
       if (oParams.length == 2) {
           new RunScanWrapper((FragmentActivity)mainActivity,
                   mainActivity.getDataObject(),
                   null,
                   CodeUtils.SafeToString(oParams[1]),
                   true,
                   false,
                   true,
                   (Function) oParams[0]).runScanWrapper();
           return this;
       }
       // Three arguments add the confirmation flag through Boolean.parseBoolean, so only "true" in
       // any case enables it and "1" disables it, unlike the ParseBoolValue used for four
       // arguments.
       if (oParams.length == 3) {
           new RunScanWrapper((FragmentActivity)mainActivity,
                   mainActivity.getDataObject(),
                   null,
                   CodeUtils.SafeToString(oParams[1]),
                   Boolean.parseBoolean(CodeUtils.SafeToString(oParams[2])),
                   false,
                   true,
                   (Function) oParams[0]).runScanWrapper();
           return this;
       }

       // Four arguments: data object, target property path, code type and confirmation flag (true
       // when unrecognised), with no callback.
       final IXoneObject xoneDataObject = (IXoneObject) oParams[0];
       final String sTargetPropertyPath = CodeUtils.SafeToString(oParams[1]);
       final String sCodeType = CodeUtils.SafeToString(oParams[2]);
       final boolean bConfirmPictureDialog = CodeUtils.ParseBoolValue(CodeUtils.SafeToString(oParams[3]), true);
       new RunScanWrapper((FragmentActivity) mainActivity,
               xoneDataObject,
               sTargetPropertyPath,
               sCodeType,
               bConfirmPictureDialog,
               false,
               true,
               null).runScanWrapper();

       return this;
   }

   /**
    * Reads the keys dataObject, targetNode, codeType, confirmPicture, useScanRectangle, saveFile
    * and callback, and absent keys take defaults. Here useScanRectangle defaults to true, while
    * every positional form passes false.
    */
   private CodeScanner startCameraJs(@NonNull NativeObject obj) throws InterruptedException {
       final IXoneActivity mainActivity = getLastEditView();
       final IXoneObject xoneDataObject;
       // Without dataObject, falls back to the global script "self", or to null when that is not
       // an IXoneObject.
       if (obj.containsKey("dataObject"))
           xoneDataObject = (IXoneObject)obj.get("dataObject");
       else
           xoneDataObject = getSelfObject();

       final String sTargetNode = SafeGetString(obj, "targetNode", null);
       final String sCodeType = SafeGetString(obj, "codeType", null);
       final boolean bConfirmPictureDialog = SafeGetBoolean(obj, "confirmPicture", true);
       final boolean bUseScanRectangle = SafeGetBoolean(obj, "useScanRectangle", true);
       final boolean bSaveImageFile = SafeGetBoolean(obj, "saveFile", true);
       final Function callback = SafeGetFunction(obj, "callback", null);

       new RunScanWrapper((FragmentActivity)mainActivity,
               xoneDataObject,
               sTargetNode,
               sCodeType,
               bConfirmPictureDialog,
               bUseScanRectangle,
               bSaveImageFile,
               callback).runScanWrapper();

       return this;
   }

    /**
     * Needs exactly two arguments, an IXoneActivity and a value passed on in string form, and uses
     * RunScanWrapper's two-argument constructor.
     */
    public CodeScanner internalStartCamera(Object... oParams) throws InterruptedException {
        CodeUtils.CheckNullParameters("StartCamera", oParams);
        CodeUtils.CheckIncorrectParamCount("StartCamera", oParams, 2);
        final IXoneActivity mainActivity = (IXoneActivity) oParams[0];
        final String sPropmList = oParams[1].toString();

        new RunScanWrapper(mainActivity, sPropmList).runScanWrapper();

        return this;
    }

    /**
     * Throws ClassCastException unless the application context is an IXoneAndroidApp and its last
     * edit view an IXoneActivity; startCamera further casts the result to FragmentActivity.
     */
    private IXoneActivity getLastEditView() {
        return (IXoneActivity) ((IXoneAndroidApp) appContext).getLastEditView();
    }

    /**
     * Matching is exact and case-sensitive, so callers pass lowercase names. Null, empty or
     * unrecognised types such as "maxicode" fall back to MultiFormatReader, which tries every
     * format it supports.
     */
    @NonNull
    private static Reader getReaderByCodeType(String sCodeType) {
        if (TextUtils.isEmpty(sCodeType))
            return new MultiFormatReader();

        Reader reader;

        if (sCodeType.compareTo("aztec") == 0)
            reader = new AztecReader();
        else if (sCodeType.compareTo("codabar") == 0)
            reader = new CodaBarReader();
        else if (sCodeType.compareTo("code128") == 0)
            reader = new Code128Reader();
        else if (sCodeType.compareTo("code39") == 0)
            reader = new Code39Reader();
        else if (sCodeType.compareTo("code93") == 0)
            reader = new Code93Reader();
        else if (sCodeType.compareTo("datamatrix") == 0)
            reader = new DataMatrixReader();
        else if (sCodeType.compareTo("qrcode") == 0)
            reader = new QRCodeReader();
        else if (sCodeType.compareTo("upca") == 0)
            reader = new UPCAReader();
        else if (sCodeType.compareTo("upce") == 0)
            reader = new UPCEReader();
        else if (sCodeType.compareTo("ean13") == 0)
            reader = new EAN13Reader();
        else if (sCodeType.compareTo("ean8") == 0)
            reader = new EAN8Reader();
        else if (sCodeType.compareTo("pdf417") == 0)
            reader = new PDF417Reader();
        else if (sCodeType.compareTo("interleaved2of5") == 0)
            reader = new ITFReader();
        else
            reader = new MultiFormatReader();

        return reader;
    }

    /**
     * The three SafeGet helpers return the default for a null object, an empty key or an absent
     * key. A present key whose value is null yields "" here, not sDefault.
     */
    public static String SafeGetString(@Nullable NativeObject nativeObject, @NonNull String sPropertyName, @Nullable String sDefault) {
        if (nativeObject == null)
            return sDefault;

        if (TextUtils.isEmpty(sPropertyName))
            return sDefault;

        if (!nativeObject.containsKey(sPropertyName))
            return sDefault;

        return CodeUtils.SafeToString(nativeObject.get(sPropertyName));
    }

    /**
     * Values go through ParseBoolValue, so "1", "0", "true" and "false" (trimmed, any case) are
     * recognised, and any other value gives bDefault.
     */
    public static boolean SafeGetBoolean(@Nullable NativeObject nativeObject, @NonNull String sPropertyName, boolean bDefault) {
        if (nativeObject == null)
            return bDefault;

        if (TextUtils.isEmpty(sPropertyName))
            return bDefault;

        if (!nativeObject.containsKey(sPropertyName))
            return bDefault;

        return CodeUtils.ParseBoolValue(CodeUtils.SafeToString(nativeObject.get(sPropertyName)), bDefault);
    }

    /**
     * A present value that is not a Function throws ClassCastException.
     */
    public static Function SafeGetFunction(@Nullable NativeObject nativeObject, @NonNull String sPropertyName, @Nullable Function fDefault) {
        if (nativeObject == null)
            return fDefault;

        if (TextUtils.isEmpty(sPropertyName))
            return fDefault;

        if (!nativeObject.containsKey(sPropertyName))
            return fDefault;

        return (Function)nativeObject.get(sPropertyName);
    }

    /**
     * Reads "self" from the JavaScript global scope on every call.
     */
    @Nullable
    private IXoneObject getSelfObject() {
        final Object xoneObject = XOneJavascript.getGlobalScope().get("self");
        if (!(xoneObject instanceof IXoneObject))
            return null;
        return (IXoneObject)xoneObject;
    }
}
