/*
 * Wraps one installed Android package's ApplicationInfo and PackageInfo as a script object that
 * both the JavaScript engine and the name-based runtime can call. On the JavaScript side, each
 * constructor ends by registering every @ScriptAllowed method as a property that forwards to
 * RuntimeObjectTools. On the other side, Invoke dispatches by lower-cased name and GetTypeInfo
 * describes the members from a static table. Both static lists are built at class load, so they
 * are ready before any constructor runs. GetIcon is the only member with an argument and side
 * effects: it renders the app icon and writes it as a PNG file.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

@ScriptAllowed
public class ScriptPackageInfo extends BaseFunction implements IRuntimeObject {
    /**
     * Calling the object as a function yields a fresh wrapper: it reuses the already-loaded infos
     * when packageInfo is set, and otherwise needs a non-empty stored package name.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        if (packageInfo != null)
            return new ScriptPackageInfo(context, packageManager, applicationInfo, packageInfo);

        if (TextUtils.isEmpty(sPackageName))
            throw new NullPointerException();

        return new ScriptPackageInfo(context, packageManager, sPackageName);
    }

    /**
     * Looks the package up by name with flags 0, so no optional component lists are loaded. An
     * empty name is rejected the same way as null, because TextUtils.isEmpty covers both.
     */
    public ScriptPackageInfo(@NonNull Context context, @NonNull PackageManager packageManager, @NonNull String sPackageName) {
        if (context == null)
            throw new IllegalArgumentException("context == null");

        if (packageManager == null)
            throw new IllegalArgumentException("packageManager == null");

        if (TextUtils.isEmpty(sPackageName))
            throw new IllegalArgumentException("sPackageName == null");

        this.context = context;
        this.packageManager = packageManager;
        this.sPackageName = sPackageName;

        try
        {
            this.applicationInfo = packageManager.getApplicationInfo(sPackageName, 0);
            this.packageInfo = packageManager.getPackageInfo(sPackageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Converts the checked lookup failure into an unchecked argument error, so callers see
            // one exception type for every bad-input case.
            throw new IllegalArgumentException("Package " + sPackageName + " not found");
        }

        addJavascriptFunctions();
    }

    /**
     * Wraps infos the caller has already fetched and does no PackageManager lookup. sPackageName
     * stays null, so call() relies on packageInfo in this case.
     */
    public ScriptPackageInfo(@NonNull Context context, @NonNull PackageManager packageManager, @NonNull ApplicationInfo applicationInfo, @NonNull PackageInfo packageInfo) {
        if (context == null)
            throw new IllegalArgumentException("context == null");

        if (packageManager == null)
            throw new IllegalArgumentException("packageManager == null");

        if (applicationInfo == null)
            throw new IllegalArgumentException("applicationInfo == null");

        if (packageInfo == null)
            throw new IllegalArgumentException("packageInfo == null");

        this.context = context;
        this.packageManager = packageManager;
        this.applicationInfo = applicationInfo;
        this.packageInfo = packageInfo;
        this.sPackageName = null;
        addJavascriptFunctions();
    }

    /**
     * Opens (creates or truncates) the file before encoding. FileNotFoundException comes from
     * opening it, and a false result from compress becomes a RuntimeException.
     */
    public static File toPngFile(Drawable drawable, File file) throws FileNotFoundException {
        Bitmap bitmap = toBitmap(drawable);

        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
                throw new RuntimeException("Cannot compress drawable to PNG file");
        }
        finally {
            // Runs whether compress succeeds, returns false or throws, so the stream is never left
            // open.
            Utils.closeSafely(fos);
        }

        return file;
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is, with no copy. Any other drawable, or a
     * BitmapDrawable with no bitmap, is drawn onto a new ARGB_8888 bitmap.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null)
            {
                return bitmapDrawable.getBitmap();
            }
        }

        final Bitmap bitmap;
        // Drawables with no intrinsic size, such as one reporting -1 by -1, would make
        // createBitmap fail, so a 1x1 bitmap is used instead.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
        {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        else
        {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Sets the bounds to the full canvas so the whole bitmap is painted, for example 48x48 for
        // a drawable with an intrinsic size of 48x48.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Throws ClassCastException if the application context does not implement IXoneAndroidApp.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) context.getApplicationContext();
    }

    private final Context context;
    private final PackageManager packageManager;
    private final ApplicationInfo applicationInfo;
    private final PackageInfo packageInfo;
    private final String sPackageName;

    /**
     * Each property's function captures this instance and its Method, so scripts call it as
     * obj.getLabel() with no receiver to bind.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for(final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptPackageInfo.this, method, args);
                }
            });
        }
    }

    @Override
    public Object Invoke(String functionName, int dispID, Object[] arg) throws Exception {
        // Uses Locale.US so that names such as "IsEnabled" lower-case the same way on every device
        // locale, e.g. to "isenabled".
        final String func = functionName.toLowerCase(Locale.US);
        if (func.equals("getpackagename"))
            return getPackageName();
        else if (func.equals("getlabel"))
            return getLabel();
        else if (func.equals("getdescription"))
            return getDescription();
        else if (func.equals("geticon"))
            return getIcon(arg);
        else if (func.equals("getversionname"))
            return getVersionName();
        else if (func.equals("getversioncode"))
            return getVersionCode();
        else if (func.equals("getminsdkversion"))
            return getMinSdkVersion();
        else if (func.equals("isenabled"))
            return isEnabled();

        // Unknown names fail with an error that includes the object name "PackageInfo" and the
        // requested name as given.
        throw new IllegalArgumentException(getName() + ": Función/método/propiedad " + functionName + " no implementada.");
    }

    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptPackageInfo.class, ScriptAllowed.class);

    /**
     * Keys are stored lower-cased so that GetTypeInfo can match member names without regard to
     * case.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = new Hashtable<>();
        XoneVBSTypeInfoHolder rti;

        rti = new XoneVBSTypeInfoHolder("GetPackageName", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(rti.getName().toLowerCase(Locale.US), rti);

        rti = new XoneVBSTypeInfoHolder("GetLabel", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(rti.getName().toLowerCase(Locale.US), rti);

        rti = new XoneVBSTypeInfoHolder("GetDescription", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(rti.getName().toLowerCase(Locale.US), rti);

        rti = new XoneVBSTypeInfoHolder("GetIcon", RuntimeTypeInfoType.RTTI_FUNCTION);
        // GetIcon declares a single string parameter, matching the one argument the method
        // requires.
        rti.AddParam("TargetPath", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstTypeInfo.put(rti.getName().toLowerCase(Locale.US), rti);

        rti = new XoneVBSTypeInfoHolder("GetVersionName", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(rti.getName().toLowerCase(Locale.US), rti);

        rti = new XoneVBSTypeInfoHolder("GetVersionCode", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(rti.getName().toLowerCase(Locale.US), rti);

        rti = new XoneVBSTypeInfoHolder("GetMinSdkVersion", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(rti.getName().toLowerCase(Locale.US), rti);

        rti = new XoneVBSTypeInfoHolder("IsEnabled", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(rti.getName().toLowerCase(Locale.US), rti);

        return lstTypeInfo;
    }

    @Override
    public Object GetPropertyManager(String propName, Object[] propParams) throws XoneScriptException {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String memberName) {
        // Lower-cases the name to match the table's keys. Unknown members give null rather than an
        // exception.
        memberName = memberName.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(memberName))
            return lstTypeInfoList.get(memberName);

        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @ScriptAllowed
    public String getPackageName() {
        return applicationInfo.packageName;
    }

    @ScriptAllowed
    public String getLabel() {
        // Empty and null labels both become "", so scripts always receive a string.
        CharSequence label = applicationInfo.loadLabel(packageManager);
        if (TextUtils.isEmpty(label))
            return "";

        return label.toString();
    }

    @ScriptAllowed
    public String getDescription() {
        CharSequence description = applicationInfo.loadDescription(packageManager);
        if (TextUtils.isEmpty(description))
            return "";

        return description.toString();
    }

    @ScriptAllowed
    public String getIcon(Object... args) throws Exception {
        // Validates the argument array before args[0] is read. A value that converts to an empty
        // string is rejected afterwards.
        Utils.CheckNullParameters("GetIcon", args);
        Utils.CheckIncorrectParamCount("GetIcon", args, 1);
        String sTargetPath = StringUtils.SafeToString(args[0]);
        if (TextUtils.isEmpty(sTargetPath))
            throw new IllegalArgumentException("GetIcon(): Empty target path argument");
        // Resolves the script-supplied path against the app name and execution path returned by
        // getApp().
        File targetFile = Utils.getFile(getApp().getAppName(), getApp().getExecutionPath(), sTargetPath, false, 1);

        // A null icon returns null before the PNG is written, so no file is produced.
        Drawable icon = applicationInfo.loadIcon(packageManager);
        if (icon == null)
            return null;

        return toPngFile(icon, targetFile).getAbsolutePath();
    }

    @ScriptAllowed
    public String getVersionName() {
        return packageInfo.versionName;
    }

    @ScriptAllowed
    public int getVersionCode() {
        return packageInfo.versionCode;
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.N)
    public int getMinSdkVersion() {
        // ApplicationInfo.minSdkVersion exists only from API 24 (N), so on older systems this
        // throws instead of reading the field.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            throw new UnsupportedOperationException("getMinSdkVersion() is only available on Android >= 7.X.X");

        return applicationInfo.minSdkVersion;
    }

    @ScriptAllowed
    public int getTargetSdkVersion() {
        return applicationInfo.targetSdkVersion;
    }

    @ScriptAllowed
    public boolean isEnabled() {
        return applicationInfo.enabled;
    }

    @Override
    public String getName() {
        return "PackageInfo";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
