/*
 * Exposes the device's installed-package data to scripts through two routes: Rhino JavaScript,
 * where each annotated method found by reflection is installed as a function property on the
 * instance, and the runtime's name-based Invoke dispatch, which maps lowercase names to the same
 * three methods. Type metadata for those functions is built once into a static table that
 * GetTypeInfo reads. Calling the object itself as a function yields a fresh instance bound to the
 * same context and app data. Results come back as ScriptPackageInfo objects or NativeArrays built
 * from PackageManager queries.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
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
public class XOnePackageManager extends BaseFunction implements IRuntimeObject {
    /**
     * Keyed by lowercased function name, so GetTypeInfo matches regardless of the caller's casing.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Resolved once per class load; addJavascriptFunctions walks this same list for every new
     * instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOnePackageManager.class, ScriptAllowed.class);
    private final Context context;
    private final IXoneApp appData;
    private final PackageManager packageManager;

    @Override
    public Object call(org.mozilla.javascript.Context jsCtx,
                       Scriptable scope,
                       Scriptable thisObj,
                       Object[] args) {
        // Script arguments are ignored; each call returns a new instance rather than this one.
        return new XOnePackageManager(context, appData);
    }

    public XOnePackageManager (Context context, final IXoneApp appData){
        // The held context is always the application context, not the one passed in.
        this.context = context.getApplicationContext();
        this.appData = appData;
        this.packageManager = context.getApplicationContext().getPackageManager();

        // Each installed closure captures its Method and later runs it against this instance.
        addJavascriptFunctions();

    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData(){
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder objGetPackageInfo = new XoneVBSTypeInfoHolder("GetPackageInfo", RuntimeTypeInfoType.RTTI_FUNCTION);
        objGetPackageInfo.AddParam("PackageName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstTypeInfo.put(objGetPackageInfo.getName().toLowerCase(Locale.US), objGetPackageInfo);

        XoneVBSTypeInfoHolder objGetInstalledPackages = new XoneVBSTypeInfoHolder("GetInstalledPackages", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(objGetInstalledPackages.getName().toLowerCase(Locale.US), objGetInstalledPackages);

        XoneVBSTypeInfoHolder objGetInstalledPackageNames = new XoneVBSTypeInfoHolder("GetInstalledPackageNames", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(objGetInstalledPackageNames.getName().toLowerCase(Locale.US), objGetInstalledPackageNames);

        return lstTypeInfo;
    }

    private void addJavascriptFunctions(){

        // With no annotated methods, no properties are added and the object exposes only its
        // Invoke route.
        if(lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods){

            ScriptableObject.putProperty(this, method.getName(), new BaseFunction(){
                @Override
                public Object call(org.mozilla.javascript.Context jsCtx,
                                   Scriptable scope,
                                   Scriptable thisObj,
                                   Object[] args) {
                    // Converting the script arguments and invoking the method is left to
                    // RuntimeObjectTools.
                    return RuntimeObjectTools.invokeJsMethod(XOnePackageManager.this, method, args);
                }
            });
        }
    }

    @Override
    public Object Invoke(String aFunction, int aDispId, Object[] aArguments) throws Exception {

        // Locale.US keeps lowercasing stable on every device locale, e.g. "GetPackageInfo" becomes
        // "getpackageinfo" even under a Turkish locale. Names that match none of the three
        // branches raise IllegalArgumentException, whose message includes getName().
        String strFunction = aFunction.toLowerCase(Locale.US);
        if ( strFunction.equals("getpackageinfo") )
            return getPackageInfo(aArguments);
        else if ( strFunction.equals("getinstalledpackages") )
            return getInstalledPackages();
        else if ( strFunction.equals("getinstalledpackagenames") )
            return getInstalledPackageNames();
        else throw new IllegalArgumentException(getName() + ": Función/método/propiedad " + aFunction + " no implementada.");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        // Returns null for names missing from the static table.
        final String strData = name.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(strData))
            return lstTypeInfoList.get(strData);

        return null;
    }

    @ScriptAllowed
    public ScriptPackageInfo getPackageInfo(Object ... params)
    {
        // Both parameter checks run before params[0] is read. A call such as
        // GetPackageInfo("com.example.app") passes the count check for one argument.
        Utils.CheckNullParameters("GetPackageInfo", params);
        Utils.CheckIncorrectParamCount("GetPackageInfo", params, 1);

        final String name = StringUtils.SafeToString(params[0]);

        return new ScriptPackageInfo(context, packageManager, name);
    }

    @ScriptAllowed
    public NativeArray getInstalledPackages() throws PackageManager.NameNotFoundException {

        // Flag 0 asks for basic package data only.
        List<PackageInfo> infos = packageManager.getInstalledPackages(0);
        final int iLen = infos.size();
        Object[] oPackages = new Object[iLen];
        for (int iPos = 0; iPos < iLen; iPos++){

            PackageInfo info = infos.get(iPos);
            // A second lookup per package. If a package disappears between the list call and this
            // lookup, NameNotFoundException propagates and the whole call fails.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(info.packageName, 0);
            oPackages[iPos] = new ScriptPackageInfo(context, packageManager, appInfo, info);
        }

        return new NativeArray(oPackages);
    }

    @ScriptAllowed
    public NativeArray getInstalledPackageNames(){

        List<PackageInfo> infos = packageManager.getInstalledPackages(0);
        final int iLen = infos.size();
        Object[] oPackages = new Object[iLen];
        for (int iPos = 0; iPos < iLen; iPos++)
        {
            final PackageInfo info = infos.get(iPos);
            // Only the name is copied, so, unlike getInstalledPackages, no per-package lookup
            // happens here.
            oPackages[iPos] = info.packageName;
        }

        return new NativeArray(oPackages);
    }

    @Override
    public Object GetPropertyManager(String aPropertyManagerName, Object[] aArguments) throws XoneScriptException {
        // No property managers are offered; callers get null for any name.
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        // Appears as the prefix of Invoke's error message for unknown functions.
        return "PackageManager";
    }

    @Override
    public IRuntimeScope getScope() {
        // No scope is attached, so callers receive null.
        return null;
    }
}
