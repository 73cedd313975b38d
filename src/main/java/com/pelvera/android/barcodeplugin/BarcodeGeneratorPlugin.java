/*
 * Provides a script-callable barcode generator whose state is configured step by step before an
 * image is produced. Scripts reach it in two ways. Invoke dispatches by lower-cased name, with
 * GetTypeInfo describing the parameters. Alternatively, each @ScriptAllowed method is exposed as a
 * Rhino function property. The setters store the barcode type, resolution, destination file and
 * rotation in instance fields and return the instance. Generate then reads that state, draws the
 * barcode into a bitmap through the ZXing-based generator or a reflectively loaded fallback, and
 * writes the result to the destination file as a PNG.
 */
package com.pelvera.android.barcodeplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import com.google.zxing.WriterException;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.barcode.BarcodeGeneratorZXing;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public class BarcodeGeneratorPlugin extends BaseFunction implements IRuntimeObject {

    private final Context context;
    private final IXoneApp appData;

    /**
     * The fallback generator is looked up by reflection. If the class is absent, generateOnBarcode
     * stays null and only the ZXing path is used.
     */
    public BarcodeGeneratorPlugin(Context context, IXoneApp appData) {
        this.context = context;
        this.appData = appData;
        try
        {
            Class clazz = Class.forName("com.pelvera.barcode.BarcodeGenerator");
            // The field initializer that sets generateOnBarcode to null runs before this
            // constructor body, so the reflective result assigned here is kept.
            generateOnBarcode = clazz.getDeclaredMethod("generate", int.class, String.class, Canvas.class);
        }
        catch (ClassNotFoundException ignored) {}
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // Binding the script functions needs the static method list, and static fields are
        // initialised at class load, before any constructor runs.
        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Each script call of the object returns a fresh instance with its own state. The context
        // must implement IXoneAndroidApp, or the cast throws.
        return new BarcodeGeneratorPlugin(context, ((IXoneAndroidApp) context).appData());
    }

    /**
     * These static fields are shared by all instances. The type-info table is keyed by lower-cased
     * function name, so it matches the lookups in GetTypeInfo and Invoke.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods = BarcodeGeneratorPlugin.SafeGetAnnotatedMethods(BarcodeGeneratorPlugin.class, ScriptAllowed.class);

    /**
     * This field is null unless the constructor found the fallback generator. It is invoked
     * statically, so no receiver object is needed.
     */
    private Method generateOnBarcode = null;
    /**
     * Stays -1 until setType matches a known type name.
     */
    private int nBarcodeType = -1;
    /**
     * Bitmap size in pixels used by generate unless setResolution changes it.
     */
    private int nWidth = 300, nHeight = 300;
    private String sDestinationFile = null;
    private double nRotation = 0;

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
        // SetType(Barcode)
        final XoneVBSTypeInfoHolder typeInfoHolder = new XoneVBSTypeInfoHolder("SetType", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfoHolder.AddParam("barcodetype", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstTypeInfoList.put(typeInfoHolder.getName().toLowerCase(Locale.US), typeInfoHolder);
        // SetResolution(dWidth, dHeight)
        final XoneVBSTypeInfoHolder widthInfoHolder = new XoneVBSTypeInfoHolder("SetResolution", RuntimeTypeInfoType.RTTI_FUNCTION);
        widthInfoHolder.AddParam("width", RuntimeParameterType.RTTI_PARAM_INT, false);
        widthInfoHolder.AddParam("height", RuntimeParameterType.RTTI_PARAM_INT, false);
        lstTypeInfoList.put(widthInfoHolder.getName().toLowerCase(Locale.US), widthInfoHolder);
        // SetDestinationFile(fileName)
        final XoneVBSTypeInfoHolder ExportoImgInfoHolder = new XoneVBSTypeInfoHolder("SetDestinationFile", RuntimeTypeInfoType.RTTI_FUNCTION);
        ExportoImgInfoHolder.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstTypeInfoList.put(ExportoImgInfoHolder.getName().toLowerCase(Locale.US), ExportoImgInfoHolder);
        // SetRotation(nDegrees)
        final XoneVBSTypeInfoHolder rotationInfoHolder = new XoneVBSTypeInfoHolder("SetRotation", RuntimeTypeInfoType.RTTI_FUNCTION);
        rotationInfoHolder.AddParam("degrees", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        lstTypeInfoList.put("setrotation", rotationInfoHolder);
        // Generate(barcodeData). Devuelve True/False
        final XoneVBSTypeInfoHolder generateInfoHolder = new XoneVBSTypeInfoHolder("Generate", RuntimeTypeInfoType.RTTI_FUNCTION);
        generateInfoHolder.AddParam("data", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstTypeInfoList.put(generateInfoHolder.getName().toLowerCase(Locale.US), generateInfoHolder);

        return lstTypeInfoList;
    }

    /**
     * Each annotated method becomes a property named after its Java name, for example setType. Its
     * closure calls that method on this instance, so chained script calls act on the same object.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) return;
        for (final Method method : lstScriptAllowedMethods) {
            BaseFunction function = new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return invokeJsMethod(BarcodeGeneratorPlugin.this, method, args);
                }
            };
            ScriptableObject.putProperty(this, method.getName(), function);
        }
    }

    private static <T> T invokeJsMethod(Object baInstance, Method method, Object[] args) {
        try {
            // An empty argument array is turned into null. The exposed setters and generate are
            // all varargs, so unsafeInvoke then passes that null as their whole parameter array.
            return (args != null && args.length <= 0) ?
                    BarcodeGeneratorPlugin.<T>unsafeInvoke(baInstance, method, (Object[]) null) :
                    BarcodeGeneratorPlugin.<T>unsafeInvoke(baInstance, method, args);
        } catch (Throwable t) {
            // Any failure, including argument checks, reaches the script engine as a Rhino
            // WrappedException.
            throw new WrappedException(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T unsafeInvoke(Object baInstance, Method method, Object... args) throws Throwable {
        try {
            // A varargs method receives the entire argument array as its single parameter, so it
            // is wrapped in a one-element array for reflection.
            if (method.isVarArgs())
                return (T) method.invoke(baInstance, new Object[]{args});
            else if (args == null)
                return (T) method.invoke(baInstance);
            return (T) method.invoke(baInstance, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // The real exception thrown by the target method is rethrown instead of the reflection
            // wrapper, so scripts see the original error.
            Throwable cause = e.getCause();
            if (cause != null) throw cause;
            throw e;
        }
    }

    @NonNull
    public static ArrayList<Method> SafeGetAnnotatedMethods(@NonNull Class<?> clazz, @NonNull Class<? extends Annotation> annotationClass) {
        ArrayList<Method> res = new ArrayList<>();
        if (clazz != null && annotationClass != null) {
            // getDeclaredMethods covers this class only, private methods included but no inherited
            // ones. Null arguments yield an empty list.
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotationClass)) {
                    res.add(method);
                }
            }
        }
        return res;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sProp) {
        String sLCProp = sProp.toLowerCase(Locale.US);
        // Unknown names return null rather than throwing.
        if (lstTypeInfoList.containsKey(sLCProp))
            return lstTypeInfoList.get(sLCProp);
        return null;
    }

    @Override
    public Object GetPropertyManager(String sProperty, Object[] parameters) {
        return null;
    }

    @Override
    public Object Invoke(String sProperty, int line, Object[] parameters) throws InvocationTargetException, WriterException, IllegalAccessException, IOException {
        String sProp = sProperty.toLowerCase(Locale.US);
        // Matching is case-insensitive because the name is lower-cased first, so "SETTYPE" and
        // "SetType" both dispatch to setType.
        if (sProp.equals("settype")) return setType(parameters);
        else if (sProp.equals("setresolution")) return setResolution(parameters);
        else if (sProp.equals("setdestinationfile")) return setDestinationFile(parameters);
        else if (sProp.equals("setrotation")) return setRotation(parameters);
        else if (sProp.equals("generate")) return generate(parameters);
        throw new IllegalArgumentException(getName() + ": Función " + sProperty + " no implementada.");
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "BarcodeGenerator";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @ScriptAllowed
    public BarcodeGeneratorPlugin setType(Object... parameters) {
        CodeUtils.CheckNullParameters("SetType", parameters);
        CodeUtils.CheckIncorrectParamCount("SetType", parameters, 1);
        String BarcodeTyp = CodeUtils.SafeToString(parameters[0]);
        // A linear search runs through the first 25 type names with an exact, case-sensitive
        // comparison. A match at index 3, for example, breaks the loop with nBarcodeType set to 3.
        for (nBarcodeType = 0; nBarcodeType < 25; nBarcodeType++) {
            if (BarcodeTyp.compareTo(BarcodeGeneratorZXing.BARCODES_TYPE[nBarcodeType]) == 0)
                break;
        }
        // The loop only reaches 25 when no entry matched.
        if (nBarcodeType == 25)
            throw new IllegalArgumentException(this.getName() + ": Unknown code type " + BarcodeTyp);
        return this;
    }

    @ScriptAllowed
    public BarcodeGeneratorPlugin setResolution(Object... parameters) {
        CodeUtils.CheckNullParameters("SetResolution", parameters);
        CodeUtils.CheckIncorrectParamCount("SetResolution", parameters, 2);
        // The values are stored as given, and generate uses them directly as the bitmap's width
        // and height.
        nWidth = CodeUtils.SafeToInt(parameters[0]);
        nHeight = CodeUtils.SafeToInt(parameters[1]);
        return this;
    }

    @ScriptAllowed
    public BarcodeGeneratorPlugin setDestinationFile(Object... parameters) {
        CodeUtils.CheckNullParameters("SetDestinationFile", parameters);
        CodeUtils.CheckIncorrectParamCount("SetDestinationFile", parameters, 1);
        // The path is resolved against the application's name and path before being stored, so
        // scripts may pass a relative name.
        sDestinationFile = CodeUtils.getFilePath(appData.getApplicationName(), appData.getAppPath(), CodeUtils.SafeToString(parameters[0]));
        return this;
    }

    @ScriptAllowed
    public BarcodeGeneratorPlugin setRotation(Object... parameters) {
        CodeUtils.CheckNullParameters("SetRotation", parameters);
        CodeUtils.CheckIncorrectParamCount("SetRotation", parameters, 1);
        // Degrees are passed to the rotation matrix in generate, and 0 means no rotation.
        nRotation = CodeUtils.SafeToDouble(parameters[0], 0.0f);
        return this;
    }

    @ScriptAllowed
    public boolean generate(Object... parameters) throws IOException, WriterException, InvocationTargetException, IllegalAccessException {
        CodeUtils.CheckNullParameters("Generate", parameters);
        CodeUtils.CheckIncorrectParamCount("Generate", parameters, 1);
        String data = CodeUtils.SafeToString(parameters[0]);

        // The destination file comes from setDestinationFile, so that call must come before
        // generate.
        final File f = new File(sDestinationFile);
        final File parentDir = f.getParentFile();
        // Missing parent directories are created first. Failure to create them is reported as an
        // IOException before the file is opened.
        if (!parentDir.exists() && !parentDir.mkdirs())
            throw new IOException("Generate(): Cannot create parent directory " + parentDir.getAbsolutePath());
        // The file is opened before drawing starts, so a false result leaves it created but empty.
        final FileOutputStream fos = new FileOutputStream(f);

        Bitmap bitmap = null;
        Bitmap outBitmap = null;
        try {
            bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            boolean myCodeUsed = true;
            // The ZXing-based generator is tried first. The reflective fallback is called only
            // when it returns false and the fallback was found.
            boolean res = BarcodeGeneratorZXing.generate(nBarcodeType, data, canvas);
            if (!res && generateOnBarcode != null) {
                res = (Boolean) generateOnBarcode.invoke(null, nBarcodeType, data, canvas);
                myCodeUsed = false;
            }

            // Rotation is applied only to output from the ZXing path. A 400x200 bitmap rotated by
            // 90 degrees becomes 200x400, because the new bitmap takes the rotated bounds.
            if (res && myCodeUsed && nRotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate((float) nRotation);
                outBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                outBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else if (res) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            return res;
        }
        finally {
            // Both bitmaps are released and the stream closed on every path, including exceptions
            // thrown while drawing.
            CodeUtils.recycleBitmapSafely(bitmap, outBitmap);
            CodeUtils.closeSafely(fos);
        }
    }
}
