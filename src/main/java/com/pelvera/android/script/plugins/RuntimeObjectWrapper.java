/*
 * Adapts a plugin object that does not implement IRuntimeObject so that script code can call it
 * through Rhino or through the IRuntimeObject interface. The constructor collects the object's
 * @ScriptAllowed methods once, and that list feeds two views. One is a type info table keyed by
 * lowercased name, used by GetTypeInfo. The other is one Rhino function property per method on the
 * wrapper itself, each forwarding to RuntimeObjectTools.invokeJsMethod. Invoke serves the
 * interface path, matching names without regard to case and calling the method directly.
 */
package com.pelvera.android.script.plugins;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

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
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

/**
 * Wraps an object and exposes its methods so they can be invoked directly from JavaScript.
 * 
 */
public class RuntimeObjectWrapper extends BaseFunction implements IRuntimeObject
{
    /**
     * Calling the wrapper itself as a JavaScript function ignores the arguments and returns a new
     * wrapper over the same object, context and app data, which runs the reflection scan again.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        return new RuntimeObjectWrapper(context, appData, object);
    }

    private final Context context;
    private final IXoneApp appData;
    private final Object object;
    private final Class<?> clazz;
    private final ArrayList<Method> lstScriptAllowedMethods;
    private final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;

    public RuntimeObjectWrapper(@NonNull Context _context, @Nullable IXoneApp _appData, @NonNull Object _object)
    {
        if (_object == null)
            throw new NullPointerException("Error while wrapping plugin object, object is null");

        context = _context.getApplicationContext();
        appData = _appData;
        clazz = _object.getClass();
        object = _object;
        // Assigned before the two calls below because both iterate this list.
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(clazz, ScriptAllowed.class);
        lstTypeInfoList = createTypeInfoData();
        addJavascriptFunctions();
    }

    /**
     * Keys are lowercased with Locale.US, so overloads or names that differ only in case collapse
     * into one entry, and the last one put wins.
     */
    private Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
    {
        Hashtable<String, IRuntimeTypeInfo> lstResult = new Hashtable<>();

        for (final Method method : lstScriptAllowedMethods)
        {
            if (method == null)
                continue;

            XoneVBSTypeInfoHolder obj = new XoneVBSTypeInfoHolder(
                    method.getName(),
                    RuntimeTypeInfoType.RTTI_FUNCTION
            );

            lstResult.put(obj.getName().toLowerCase(Locale.US), obj);
        }
        return lstResult;
    }

    /**
     * Property names keep the method's exact case, so JavaScript must use that spelling; where
     * overloads share a name, the last one registered replaces the others.
     */
    private void addJavascriptFunctions()
    {
        int nMethods = lstScriptAllowedMethods.size();

        if (nMethods <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods)
        {
            BaseFunction function = new BaseFunction()
            {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
                {
                    return RuntimeObjectTools.invokeJsMethod(object, method, args);
                }
            };

            ScriptableObject.putProperty(this, method.getName(), function);
        }
    }

    @Override
    public String getName()
    {
        return clazz.getSimpleName();
    }

    /**
     * Serves only plain method calls, so nFlags must be zero. The first allowed method whose name
     * matches without regard to case wins; for example, "GetValue" matches getvalue.
     */
    @Override
    public Object Invoke(String sMember, int nFlags, Object[] args) throws Exception
    {
        if (TextUtils.isEmpty(sMember))
            throw new IllegalArgumentException("Empty function name argument");
        if (nFlags != 0)
            throw new UnsupportedOperationException("Only method invocations is supported on this object");

        String sFunction = sMember.toLowerCase(Locale.US);

        for (Method method : lstScriptAllowedMethods)
        {
            if (method == null)
                continue;

            if (method.getName().toLowerCase(Locale.US).compareTo(sFunction) == 0)
                return method.invoke(object, new Object[] {args});
        }
        throw new UnsupportedOperationException("Method " + sMember + " not implemented on " + clazz.getName());
    }

    /**
     * Returns the RTTI_FUNCTION info for an allowed method name in any case, or null when nothing
     * matches; a null name fails at toLowerCase.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sMember)
    {
        String	sMemberInfo;

        sMemberInfo = sMember.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(sMemberInfo))
            return lstTypeInfoList.get(sMemberInfo);

        return null;
    }

    @Override
    public Object GetPropertyManager(String sName, Object[] params) throws XoneScriptException
    {
        return null;
    }

    @Override
    public IRuntimeScope getScope()
    {
        return null;
    }

    @Override
    public String getDefaultMethod()
    {
        return "";
    }
}
