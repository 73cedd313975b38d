/*
 * Exposes a script-callable "Generate" function that draws a code for a text onto a 300x300 bitmap
 * and writes it as a PNG file under the app's path. Class loading builds a case-insensitive
 * type-info table and reflectively collects the methods annotated @ScriptAllowed. Each constructor
 * then registers one JavaScript property per collected method, and each property routes through
 * invokeJsMethod and unsafeInvoke. Host runtimes can also reach generate by name through Invoke.
 * Calling the object itself as a JavaScript function yields a fresh instance built from the same
 * context.
 */
package com.pelvera.android.barcodeplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
public class QRGenerator extends BaseFunction implements IRuntimeObject {

    /**
     * Must be an IXoneAndroidApp as well as a Context, because call() casts it to reach appData().
     */
    private Context context;
    private IXoneApp appData;

    /**
     * Keys are lowercased with Locale.US, so GetTypeInfo matches "Generate", "GENERATE" and
     * "generate" alike; this static is initialised before the method list below and before any
     * instance exists.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Holds only methods declared on QRGenerator itself; in this class that is generate, the one
     * method carrying the annotation.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = SafeGetAnnotatedMethods(QRGenerator.class, ScriptAllowed.class);

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {

        // Arguments are ignored; the new instance registers its own JavaScript properties in its
        // constructor, just as this one did.
        QRGenerator objInstance = new QRGenerator(this.context, ((IXoneAndroidApp)this.context).appData());

        return objInstance;
    }

    public QRGenerator(Context context, IXoneApp appData) {

        this.context = context;
        this.appData = appData;
        addJavascriptFunctions();
    }

    /**
     * Describes a single function, "Generate", with two string parameters, data then destination,
     * matching the order generate reads args[0] and args[1].
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {

        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
        String functionName = "Generate";

        XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder(functionName, RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("data", RuntimeParameterType.RTTI_PARAM_STRING, false);
        typeInfo.AddParam("destination", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstTypeInfoList.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        return lstTypeInfoList;
    }

    /**
     * Each property is named exactly as the Java method (for example "generate"), and its closure
     * captures both the Method and this instance.
     */
    private void addJavascriptFunctions() {

        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method method : lstScriptAllowedMethods) {

            ScriptableObject.putProperty(this,
                    method.getName(),
                    new BaseFunction() {

                        @Override
                        public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {

                            return QRGenerator.invokeJsMethod(QRGenerator.this, method, args);
                        }
                    });
        }
    }

    /**
     * An empty argument array is turned into null, so a JavaScript call with no arguments reaches
     * generate with a null array; every failure is wrapped in WrappedException so Rhino can
     * surface it to the script.
     */
    private static <T> T invokeJsMethod(Object target, Method method, Object[] args) {

        try {
            return unsafeInvoke(target, method, args != null && args.length <= 0 ? null : args);
        } catch (Throwable e) {
            throw new WrappedException(e);
        }
    }

    // Rethrows the original cause of an InvocationTargetException when there is one
    private static <T> T unsafeInvoke(Object target, Method method, Object... args) throws Throwable {

        try {
            // A varargs method receives the whole array as its single parameter; e.g.
            // generate("abc","out.png") becomes invoke(target, {{"abc","out.png"}}), so generate
            // sees args of length 2 instead of reflection spreading two strings over one
            // parameter.
            if (method.isVarArgs()) {
                return (T) method.invoke(target, new Object[]{args});
            }
            if (args == null) {
                return (T) method.invoke(target);
            }
            return (T) method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                throw cause;
            }
            throw e;
        }
    }

    @NonNull
    public static ArrayList<Method> SafeGetAnnotatedMethods(@NonNull Class<?> clazz, @NonNull Class<? extends Annotation> annotation) {

        final ArrayList<Method> result = new ArrayList<>();

        // Returns an empty list instead of failing when either argument is null, despite the
        // @NonNull annotations.
        if (clazz == null || annotation == null) return result;

        for (Method method: clazz.getDeclaredMethods()) {

            if (method.isAnnotationPresent(annotation)) {
                result.add(method);
            }
        }

        return result;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sFuncName) {

        // Lowercases with the same locale used when the table was built; unknown names return
        // null.
        String sLowercasedName = sFuncName.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sLowercasedName)) {
            return lstTypeInfoList.get(sLowercasedName);
        }
        return null;
    }

    @Override
    public QRGenerator Invoke(String sFuncName, int iLineNumber, Object[] args) throws ClassNotFoundException, FileNotFoundException, InvocationTargetException, IllegalAccessException, NoSuchMethodException {

        // Dispatch is case-insensitive and knows only "generate"; any other name falls through to
        // the exception below, whose message is built from getName().
        switch (sFuncName.toLowerCase(Locale.US)) {
            case "generate":
                return generate(args);
        }

        throw new IllegalArgumentException(
                getName() + ": Funci\u00f3n " + sFuncName + " no implementada.");
    }

    /**
     * Generate and save QRCode to specified file
     *
     * @param args Function arguments with this order:
     *             0- String sCodigo
     *             1- String sSaveTo
     */
    @ScriptAllowed
    public QRGenerator generate(Object... args) throws FileNotFoundException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        // Both checks run before args[0] and args[1] are read, so a null array or a count other
        // than 2 fails here.
        CodeUtils.CheckNullParameters("generate", args);
        CodeUtils.CheckIncorrectParamCount("generate", args, 2);

        Bitmap bitmap = null;
        String sCodigo = CodeUtils.SafeToString(args[0]);
        // The destination given by the script is resolved against the application name and app
        // path by CodeUtils.getFilePath.
        String sFileName = CodeUtils.getFilePath(this.appData.getApplicationName(),
                this.appData.getAppPath(), CodeUtils.SafeToString(args[1]));

        // Opened before the try, so a FileNotFoundException here leaves nothing to clean up; once
        // it is open, the finally block closes it even if drawing fails.
        FileOutputStream out = new FileOutputStream(sFileName);
        try {
            // The drawing class is loaded by name, so a missing class or method surfaces as
            // ClassNotFoundException or NoSuchMethodException to the caller.
            Class<?> mClass = Class.forName("com.pelvera.barcode.BarcodeGeneratorZXing");
            Method mMethod = mClass.getDeclaredMethod("generate", int.class, String.class, Canvas.class);

            // Draw the code onto a 300x300 bitmap
            bitmap = Bitmap.createBitmap(300,300, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();

            canvas.setBitmap(bitmap);
            // Static method, hence the null target; it receives the fixed int 21, the text and the
            // canvas that wraps the bitmap.
            mMethod.invoke(null, 21, sCodigo, canvas);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Runs on success and on failure; bitmap is still null if the failure came before
            // createBitmap.
            CodeUtils.recycleBitmapSafely(bitmap);
            CodeUtils.closeSafely(out);
        }

        // Returns the same instance so script calls can be chained.
        return this;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String sName, Object[] args) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "QRGenerator";
    }

}
