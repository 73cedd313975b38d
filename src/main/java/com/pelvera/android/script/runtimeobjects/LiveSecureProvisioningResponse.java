/*
 * Holds five strings fixed at construction and exposes them to scripts as read-only properties by
 * two routes: the IRuntimeObject route (GetTypeInfo, GetPropertyManager, Invoke) and Rhino's
 * ScriptableObject get/put. Both routes read through GetProperty, and every write attempt throws,
 * so the values never change after the constructor. Java code can read the same values through the
 * plain getters at the end.
 */
package com.pelvera.android.script.runtimeobjects;

import com.pelvera.android.script.exceptions.PropertyNotFoundException;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;

public class LiveSecureProvisioningResponse extends ScriptableObject implements IRuntimeObject {

    private static final String NAME = LiveSecureProvisioningResponse.class.getSimpleName();
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    private final String sDatabasePath;
    private final String sLivePackageName;
    private final String sLiveReceiver;
    private final String sAppName;
    private final String sIdTask;

    /**
     * Built once when the class loads and shared by all instances; each entry is a parameterless
     * RTTI_PROPERTY keyed by its all-lowercase name, which is the form GetTypeInfo looks up.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
    {
        Hashtable<String, IRuntimeTypeInfo> lst = new Hashtable<>();
        XoneVBSTypeInfoHolder ti;

        ti = new XoneVBSTypeInfoHolder("databasepath", RuntimeTypeInfoType.RTTI_PROPERTY);
        lst.put(ti.getName(), ti);

        ti = new XoneVBSTypeInfoHolder("livepackagename", RuntimeTypeInfoType.RTTI_PROPERTY);
        lst.put(ti.getName(), ti);

        ti = new XoneVBSTypeInfoHolder("livereceiver", RuntimeTypeInfoType.RTTI_PROPERTY);
        lst.put(ti.getName(), ti);

        ti = new XoneVBSTypeInfoHolder("appname", RuntimeTypeInfoType.RTTI_PROPERTY);
        lst.put(ti.getName(), ti);

        ti = new XoneVBSTypeInfoHolder("idtask", RuntimeTypeInfoType.RTTI_PROPERTY);
        lst.put(ti.getName(), ti);

        return lst;
    }

    /**
     * Assigned only in the constructor; it supplies the current scope and is handed to each
     * property manager.
     */
    private IScriptRuntime runtime;

    public LiveSecureProvisioningResponse(final IScriptRuntime _runtime, final String _sDatabasePath, final String _sLivePackageName, final String _sLiveReceiver, final String _sAppName, final String _sIdTask) {
        runtime = _runtime;

        sDatabasePath      = _sDatabasePath;
        sLivePackageName   = _sLivePackageName;
        sLiveReceiver      = _sLiveReceiver;
        sAppName           = _sAppName;
        sIdTask            = _sIdTask;
    }

    public String getName() {
        return NAME;
    }

    public IRuntimeScope getScope() {
        return runtime.getCurrentScope();
    }

    /**
     * Lowercasing with Locale.US lets any casing match a key, so "IdTask" finds "idtask". An
     * unknown name returns null instead of throwing.
     */
    public IRuntimeTypeInfo GetTypeInfo(final String sFieldAndOrMethod) {
        final String sLCName  = sFieldAndOrMethod.toLowerCase(Locale.US);
        IRuntimeTypeInfo lst = null;

        if (lstTypeInfoList.containsKey(sLCName)) {
            lst = lstTypeInfoList.get(sLCName);
        }

        return lst;
    }

    public Object GetPropertyManager(final String sFieldAndOrMethod, final Object[] parameters) throws XoneScriptException {
        // For a name missing from the table the type info passed here is null.
        XoneVBSPropertyManager newVBSPropertyManager = new XoneVBSPropertyManager(sFieldAndOrMethod, this, runtime, this.GetTypeInfo(sFieldAndOrMethod));
        newVBSPropertyManager.setParameters(parameters);
        return newVBSPropertyManager;
    }

   /**
    * The name is lowercased before dispatch, so only the lowercase labels in GetProperty are
    * reached from here. cbType 2 reads, 1 and 0 throw, and any other value reaches the last throw.
    * Example: ("IdTask", 2) becomes "idtask" and returns sIdTask.
    */
   public Object Invoke(final String sFieldAndOrMethod, final int cbType, final Object[] parameters) throws Exception {
        final String sLCName  = sFieldAndOrMethod.toLowerCase(Locale.US);

        if (cbType == 2) {  //Leer valor
            return GetProperty(sLCName);
        } else if (cbType == 1) { //Incorrecto: propiedad "readonly"
            throw new UnsupportedOperationException("Properties of object " + getName() + " are read-only");
        } else if (cbType == 0) {//Incorrecto: no llamamos a métodos desde aqui
            throw new UnsupportedOperationException("Cannot set properties of object " + getName());
        }

         throw new UnsupportedOperationException(getName() + ": Operacion no permitida");
    }

    /**
     * Matches either the exact camelCase form or the all-lowercase form; a mixed form such as
     * "DatabasePath" falls through to PropertyNotFoundException.
     */
    private Object GetProperty(final String sPropertyName) {
        switch (sPropertyName) {
            case "databasePath":
            case "databasepath":
                return sDatabasePath;
            case "livePackageName":
            case "livepackagename":
                return sLivePackageName;
            case "liveReceiver":
            case "livereceiver":
                return sLiveReceiver;
            case "appName":
            case "appname":
                return sAppName;
            case "idTask":
            case "idtask":
                return sIdTask;
        }

        throw new PropertyNotFoundException(getName() + ": Propiedad " + sPropertyName + " no implementada.");
    }

    //Para Javascript
    @Override
    public String getClassName() {
        return NAME;
    }

    /**
     * Rhino passes the name unchanged, so camelCase names work here. A name GetProperty does not
     * know is not an error and falls back to the inherited ScriptableObject lookup.
     */
    @Override
    public Object get(String sPropertyName, Scriptable start) {
        try {
            return GetProperty(sPropertyName);
        } catch (PropertyNotFoundException e)
        {
            return super.get(sPropertyName, start);
        }
    }

    /**
     * Every JavaScript assignment throws, so the constructed values cannot be replaced from
     * script.
     */
    @Override
    public void put(String sPropertyName, Scriptable start, Object value) {
        throw new UnsupportedOperationException("Cannot set properties of object " + getName());
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Plain accessors for Java callers, bypassing script dispatch and name matching.
     */
    public String getDatabasePath() {
        return sDatabasePath;
    }

    public String getLivePackageName() {
        return sLivePackageName;
    }

    public String getLiveReceiver() {
        return sLiveReceiver;
    }

    public String getAppName() {
        return sAppName;
    }

    public String getIdTask() {
        return sIdTask;
    }
}
