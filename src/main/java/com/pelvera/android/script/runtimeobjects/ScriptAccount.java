/*
 * Wraps an Android Account so scripts can read its name and type. JavaScript reaches them through
 * function properties built from the @ScriptAllowed methods, and the VBScript runtime through a
 * lowercase-keyed type-info table and name dispatch in Invoke. Scripts cannot create instances
 * because call throws; Java code builds them with a non-null account and an optional runtime that
 * supplies the current scope.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.Account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

public class ScriptAccount extends BaseFunction implements IRuntimeObject {
    /**
     * Keys are lowercase member names, for example "getaccountname"; the table is built once and
     * shared by all instances.
     */
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;
    //Lista de métodos del prototipo que deben ser publicados en JavaScript
    private static final ArrayList<Method> lstScriptAllowedMethods;

    static {
        //Lista enumerada con los tipos de datos y elementos expuestos
        lstTypeInfoList = createTypeInfoData();

        //Recopilamos el listado de métodos con la anotación @ScriptAllowed. Estos métodos
        //se publicarán en el objeto de Javascript
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptAccount.class, ScriptAllowed.class);
    }

    private final Account account;
    /**
     * May be null, in which case getScope returns null.
     */
    private IScriptRuntime scriptRuntime;

    public ScriptAccount(@NonNull Account account, @Nullable IScriptRuntime scriptRuntime) {
        // @NonNull is not enforced at runtime, so a null account is rejected explicitly.
        if (account == null)
            throw new IllegalArgumentException("Account object cannot be null");

        this.account = account;
        this.scriptRuntime = scriptRuntime;
        addJavascriptFunctions();
    }

    @Override
    public ScriptAccount call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a JS function or constructor always throws; instances come only
        // from Java.
        throw new UnsupportedOperationException("Cannot instance objects of Account type");
    }

    /**
     * Añade de forma dinámica a este objeto de JavaScript una función por cada método
     * marcado con la anotación @ScriptAllowed.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptAccount.this, method, args);
                }
            });
        }
    }

    /**
     * Crea la información de tipo y expone la información de la clase mediante el
     * uso de una lista indexada por el nombre en minúsculas de cada elemento.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstHolders = new Hashtable<>();

        XoneVBSTypeInfoHolder ti1 = new XoneVBSTypeInfoHolder("GetAccountName", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstHolders.put(ti1.getName().toLowerCase(), ti1);

        XoneVBSTypeInfoHolder ti2 = new XoneVBSTypeInfoHolder("GetAccountType", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstHolders.put(ti2.getName().toLowerCase(), ti2);

        return lstHolders;
    }

    @Override
    public String getName() {
        return ScriptAccount.class.getSimpleName();
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public IRuntimeScope getScope() {
        IScriptRuntime scriptRuntime = this.scriptRuntime;
        return (scriptRuntime == null) ? null : scriptRuntime.getCurrentScope();
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        // Lowercased with the default locale, whereas Invoke uses Locale.US; a null name throws
        // NullPointerException and an unknown name gives null.
        String fName = name.toLowerCase();
        if (lstTypeInfoList.containsKey(fName))
            return lstTypeInfoList.get(fName);

        return null;
    }

    @Override
    public Object Invoke(String name, int i, Object[] objects) {
        // Matching ignores case: "GetAccountName" becomes "getaccountname" and returns
        // account.name. Any other name throws IllegalArgumentException; the int and argument array
        // are ignored.
        String method = name.toLowerCase(Locale.US);
        if (method.equals("getaccountname"))
            return getAccountName();
        else if (method.equals("getaccounttype"))
            return getAccountType();
        else
            throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    @ScriptAllowed
    public String getAccountName() {
        return account.name;
    }

    @ScriptAllowed
    public String getAccountType() {
        return account.type;
    }

    public Account getWrappedAccount() {
        return account;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] objects) throws XoneScriptException {
        // No properties are managed here; the result is always null.
        return null;
    }
}
