package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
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
import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

/**
 * Script-visible INI reader and writer. The parsed data lives in ifh, which stays null until
 * ParseFromString or ParseFromFile succeeds, and each successful parse replaces it.
 */
@ScriptAllowed
public class IniParser extends BaseFunction implements IRuntimeObject {

    /**
     * Calling the object itself as a JavaScript function returns a fresh parser that shares this
     * context and app, not this instance.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new IniParser(this.context, this.appData);
    }

    private static final String NAME = IniParser.class.getSimpleName();

    private final IXoneApp appData;
    private final Context context;
    private IniFileHandler ifh;

    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(IniParser.class, ScriptAllowed.class);

    public IniParser(Context ctx, IXoneApp data) {
        // Only the application context is kept, so getAndroidApp() can cast it to IXoneAndroidApp
        // whichever context the caller passes in.
        context = ctx.getApplicationContext();
        appData = data;

        // Every @ScriptAllowed method becomes a JavaScript property on this instance when it is
        // constructed.
        addJavascriptFunctions();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public IRuntimeScope getScope() {
        // This assumes appData also implements IScriptRuntime; if it does not, the cast throws
        // ClassCastException.
        return ((IScriptRuntime) appData).getCurrentScope();
    }

    @Override
    public Object Invoke(final String sFieldAndOrMethod, final int cbType, final Object[] parameters) throws Exception {
        // Names are matched case-insensitively, so "ParseFromString" and "parsefromstring" reach
        // the same method.
        final String lcName  = sFieldAndOrMethod.toLowerCase();

        if (lcName.compareTo("parsefromstring") == 0) {
            return parseFromString(parameters);
        } else if (lcName.compareTo("parsefromfile") == 0) {
            return parseFromFile(parameters);
        } else if (lcName.compareTo("serialize") == 0) {
            return serialize();
        } else if (lcName.compareTo("save") == 0) {
            return save(parameters);
        } else if (lcName.compareTo("getvalue") == 0) {
            return getValue(parameters);
        } else if (lcName.compareTo("setvalue") == 0) {
            return setValue(parameters);
        } else if (lcName.compareTo("getvaluebysection") == 0) {
            return getValueBySection(parameters);
        } else if (lcName.compareTo("setvaluebysection") == 0) {
            return setValueBySection(parameters);
        }

        throw new IllegalArgumentException(getName() + ": Función/método/propiedad " + sFieldAndOrMethod + " no implementada.");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(final String sFieldAndOrMethod) {
        // Locale.US is used so lookups match the lowercase keys stored by createTypeInfoData()
        // whatever the device locale is.
        final String sLCName  = sFieldAndOrMethod.toLowerCase(Locale.US);
        IRuntimeTypeInfo lst = null;

        if (lstTypeInfoList.containsKey(sLCName)) {
            lst = lstTypeInfoList.get(sLCName);
        }

        return lst;
    }

    @Override
    public Object GetPropertyManager(String sPropertyName, Object[] parameters) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    /**
     * ParseFromString. Decodes an INI string and loads data in memory
     * @param parameters sIniString = INI string
     * @return Returns the instance reference
     * @throws Exception  When sIniString argument is empty, or when
     *                    the argument cannot be parsed
     */

    @ScriptAllowed
    public IniParser parseFromString(Object... parameters)
            throws Exception {

        final String sIniString;
        final String sMethodName = "ParseFromString";
        
        Utils.CheckNullParameters(sMethodName, parameters);
        Utils.CheckIncorrectParamCount(sMethodName, parameters, 1);

        sIniString = StringUtils.SafeToString(parameters[0], null);

        // Both a null argument and "" are rejected, because SafeToString is given a null default.
        if (TextUtils.isEmpty(sIniString)) {
            throw new IllegalArgumentException(sMethodName + "(): Empty INI string");
        }

        final StringReader sr = new StringReader(sIniString);

        try {
            // The handler is created before loading, so if LoadFileUnsafe throws, ifh is left
            // holding a new handler instead of the earlier data.
            this.ifh = new IniFileHandler();
            this.ifh.LoadFileUnsafe(sr);
        } finally {
            // The reader is closed whether or not the parse succeeds.
            Utils.closeSafely(sr);
        }

        return this;
    }

    /**
     * ParseFromFile. Decodes an INI file and loads data in memory
     * @param parameters sIniFile = INI file path (full path or relative path)
     * @return Returns the instance reference
     * @throws IllegalArgumentException  When the path is empty, or when
     *                                   the file does not exist
     */

    @ScriptAllowed
    public IniParser parseFromFile(Object... parameters) {
        final String sMethodName = "ParseFromFile";

        Utils.CheckNullParameters(sMethodName, parameters);
        Utils.CheckIncorrectParamCount(sMethodName, parameters, 1);

        IXoneAndroidApp app = getAndroidApp();

        // A relative path is resolved against the app name and execution path. A null argument
        // comes back from SafeToString as null and is then handled by getAbsolutePath.
        final String sFilePath = Utils.getAbsolutePath(
                app.getAppName(),
                app.getExecutionPath(),
                StringUtils.SafeToString(parameters[0], null),
                false,
                1);

        if (TextUtils.isEmpty(sFilePath)) {
            throw new IllegalArgumentException(sMethodName + "(): Please specify INI file path");
        }

        final File fi = new File(sFilePath);

        // A directory is rejected in the same way as a missing path.
        if (!fi.exists() || !fi.isFile()) {
            throw new IllegalArgumentException(sMethodName + "(): INI file does not exist");
        }

        this.ifh = new IniFileHandler();
        this.ifh.LoadFile(fi);

        return this;
    }

    /**
     * Serialize. Encodes the loaded data as an INI string
     * @return Returns the INI string
     * @throws Exception When there are no loaded data
     */

    @ScriptAllowed
    public String serialize()
            throws IOException {

        // Throws IllegalStateException if nothing has been parsed yet.
        checkIfOpen("Serialize");

        return this.ifh.serialize();
    }

    /**
     * Save. Save the loaded data as an INI file
     * @param parameters sIniFile = INI file path (full path or relative path)
     * @return Returns the instance reference
     * @throws Exception When there are no loaded data or the destination file cannot be overwritten
     */

    @ScriptAllowed
    public IniParser save(Object... parameters)
            throws Exception {

        final String sMethodName = "Save";

        // Open state is checked before the parameters, so an unloaded parser reports "Not open
        // yet" even when it is also given bad arguments.
        checkIfOpen(sMethodName);

        Utils.CheckNullParameters(sMethodName, parameters);
        Utils.CheckIncorrectParamCount(sMethodName, parameters, 1);

        IXoneAndroidApp app = getAndroidApp();

        final String sTargetFile = Utils.getAbsolutePath(
                app.getAppName(),
                app.getExecutionPath(),
                StringUtils.SafeToString(parameters[0], null),
                false,
                1);

        if (TextUtils.isEmpty(sTargetFile)) {
            throw new IllegalArgumentException(sMethodName + "(): Please specify INI file path");
        }

        final File fi = new File(sTargetFile);

        // An existing file is deleted first, so if the following save fails, the old file is
        // already gone. Directories are left alone.
        if (fi.exists() && fi.isFile()) {
            if (!fi.delete()) {
                throw new IOException(sMethodName + "(): Cannot overwrite existing file");
            }
        }

        this.ifh.save(fi);

        return this;
    }

    /**
     * Getvalue. Retrieves the value of a field given its name
     * @param parameters sKey = Name of the field the value of which is to be retrieved
     * @return Returns the value of the field
     * @throws Exception When the data have not been loaded, or the parameter is empty
     */

    @ScriptAllowed
    public String getValue(Object... parameters) {
        final String sMethodName = "GetValue";
        final String sKey;

        Utils.CheckNullParameters(sMethodName, parameters);
        Utils.CheckIncorrectParamCount(sMethodName, parameters, 1);

        // This call, unlike the parse methods, uses SafeToString without a null default. The empty
        // check still rejects "".
        sKey = StringUtils.SafeToString(parameters[0]);

        if (TextUtils.isEmpty(sKey)) {
            throw new IllegalArgumentException(sMethodName + "(): Empty key paramenter");
        }

        // ifh is not checked for being open here, so calling this before any parse fails on a null
        // handler.
        return this.ifh.getValue(sKey);
    }

    /**
     * Setvalue. Sets the value of a field given its name
     * @param parameters sKey   = Name of the field
     *                   sValue = Value of the field
     * @return Returns the instance reference
     * @throws Exception When the data have not been loaded, or the first parameter is empty
     */

    @ScriptAllowed
    public IniParser setValue(Object... parameters) {
        final String sMethodName = "SetValue";

        Utils.CheckNullParameters(sMethodName, parameters);
        Utils.CheckIncorrectParamCount(sMethodName, parameters, 2);

        final String sKey = StringUtils.SafeToString(parameters[0]);
        final String sValue = StringUtils.SafeToString(parameters[1]);

        if (TextUtils.isEmpty(sKey)) {
            throw new IllegalArgumentException(sMethodName + "(): Empty key paramenter");
        }

        // ifh is not checked for being open here, so calling this before any parse fails on a null
        // handler.
        this.ifh.setValue(sKey, sValue);

        return this;
    }

    /**
     * GetvalueBySection. Retrieves the value of a field given its name and its section name
     * @param parameters sSection = Name of the section
     *                   sKey   = Name of the field the value of which is to be retrieved
     * @return Returns the value of the field
     * @throws Exception When the data have not been loaded, or the key parameter is empty
     */

    @ScriptAllowed
    public String getValueBySection(Object... parameters) {
        final String sMethodName = "GetValueBySection";
        final String sSection;
        final String sKey;

        Utils.CheckNullParameters(sMethodName, parameters);
        Utils.CheckIncorrectParamCount(sMethodName, parameters, 2);

        // An empty section name is accepted; only the key must be non-empty.
        sSection = StringUtils.SafeToString(parameters[0]);
        sKey = StringUtils.SafeToString(parameters[1]);

        if (TextUtils.isEmpty(sKey)) {
            throw new IllegalArgumentException(sMethodName + "(): Empty key paramenter");
        }

        return this.ifh.getValue(sSection, sKey);
    }

    /**
     * SetValueBySection. Sets the value of a field given its name and the section name
     * @param parameters sSection   = Name of the section
     *                   sKey       = Name of the field
     *                   sValue     = Value of the field
     * @return Returns the instance reference
     * @throws Exception When the data have not been loaded, or the key parameter is empty
     */

    @ScriptAllowed
    public IniParser setValueBySection(Object... parameters) {
        final String sMethodName = "SetValueBySection";

        Utils.CheckNullParameters(sMethodName, parameters);
        Utils.CheckIncorrectParamCount(sMethodName, parameters, 3);

        final String sSection = StringUtils.SafeToString(parameters[0]);
        final String sKey = StringUtils.SafeToString(parameters[1]);
        final String sValue = StringUtils.SafeToString(parameters[2]);

        if (TextUtils.isEmpty(sKey)) {
            throw new IllegalArgumentException(sMethodName + "(): Empty key paramenter");
        }

        this.ifh.setValue(sSection, sKey, sValue);

        return this;
    }

    /**
     * Guard for methods that need loaded data. Only Serialize and Save call it.
     */
    private void checkIfOpen (String sMethodName) {
        if (this.ifh == null) {
            throw new IllegalStateException(sMethodName + "(): Not open yet");
        }
    }

    private IXoneAndroidApp getAndroidApp() {
        return (IXoneAndroidApp) context.getApplicationContext();
    }

    /**
     * Keys must be lowercase, because GetTypeInfo lowercases the name before looking it up.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lst = new Hashtable<>();
        XoneVBSTypeInfoHolder ti;

        ti = new XoneVBSTypeInfoHolder("parsefromstring", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("inistring", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lst.put(ti.getName(), ti);

        ti = new XoneVBSTypeInfoHolder("parsefromfile", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("inifile", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lst.put(ti.getName(), ti);

        ti = new XoneVBSTypeInfoHolder("serialize", RuntimeTypeInfoType.RTTI_FUNCTION);
        lst.put(ti.getName(), ti);

        ti = new XoneVBSTypeInfoHolder("save", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("inifile", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lst.put(ti.getName(), ti);

        ti = new XoneVBSTypeInfoHolder("getvalue", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("key", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lst.put(ti.getName(), ti);

        ti = new XoneVBSTypeInfoHolder("setvalue", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("key", RuntimeParameterType.RTTI_PARAM_STRING, false);
        ti.AddParam("value", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lst.put(ti.getName(), ti);

        ti = new XoneVBSTypeInfoHolder("getvaluebysection", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("section", RuntimeParameterType.RTTI_PARAM_STRING, false);
        ti.AddParam("key", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lst.put(ti.getName(), ti);

        ti = new XoneVBSTypeInfoHolder("setvaluebysection", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("section", RuntimeParameterType.RTTI_PARAM_STRING, false);
        ti.AddParam("key", RuntimeParameterType.RTTI_PARAM_STRING, false);
        ti.AddParam("value", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lst.put(ti.getName(), ti);

        return lst;
    }

    private void addJavascriptFunctions() {
        // Nothing is registered when no annotated methods are found.
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods) {
            // Each wrapper captures its own Method, and calls go back through this outer instance.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {

                @Override
                public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(IniParser.this, method, args);
                }
            });
        }
    }
}
