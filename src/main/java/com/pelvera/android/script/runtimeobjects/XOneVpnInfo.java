/*
 * Exposes network and VPN status to scripts from one of two sources. One constructor stores an
 * Android Network with its NetworkCapabilities, and the other stores a java.net.NetworkInterface;
 * in each instance the unused source stays null. Scripts reach the checks in two ways. Invoke
 * dispatches by a case-insensitive name. The constructors also add a JavaScript property for each
 * @ScriptAllowed method, which forwards through RuntimeObjectTools. A check whose source is null
 * returns false instead of throwing.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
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
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public class XOneVpnInfo extends BaseFunction implements IRuntimeObject {
    /**
     * Maps lowercase names to type info and is filled once in the static block. Only three names
     * are listed, so GetTypeInfo returns null for the other names Invoke accepts.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;
    private static final ArrayList<Method> lstScriptAllowedMethods;
    private final Context context;
    private final IXoneApp app;
    private final NetworkInterface networkInterface;
    private final Network network;
    private final NetworkCapabilities networkCapabilities;

    /**
     * Used by JavaScript
     *
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Builds the new instance only from network and networkCapabilities, so interface queries
        // such as isUp on the result return false.
        return new XOneVpnInfo(context, app, network, networkCapabilities);
    }

    static {
        // Both static fields are set before any constructor can run, which matters because the
        // constructors read lstScriptAllowedMethods.
        lstTypeInfoList = createTypeInfoData();
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneVpnInfo.class, ScriptAllowed.class);
    }

    public XOneVpnInfo(Context context, IXoneApp app, Network network, NetworkCapabilities networkCapabilities) {
        this.context = context.getApplicationContext();
        this.app = app;
        this.networkInterface = null;
        this.network = network;
        this.networkCapabilities = networkCapabilities;
        // Called last in both constructors, once every field is assigned.
        addJavascriptFunctions();
    }

    public XOneVpnInfo(Context context, IXoneApp app, NetworkInterface networkInterface) {
        this.context = context.getApplicationContext();
        this.app = app;
        this.networkInterface = networkInterface;
        network = null;
        networkCapabilities = null;
        addJavascriptFunctions();
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData(){
        IRuntimeTypeInfo objTypeInfo;
        Hashtable<String, IRuntimeTypeInfo> lstData = new Hashtable<>();

        objTypeInfo = new XoneVBSTypeInfoHolder("IsMeteredNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Keys are lowercased with Locale.US, the same way GetTypeInfo lowercases its argument;
        // for example "IsUp" is stored under "isup".
        lstData.put(objTypeInfo.getName().toLowerCase(Locale.US), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("IsRestrictedNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(objTypeInfo.getName().toLowerCase(Locale.US), objTypeInfo);

        objTypeInfo = new XoneVBSTypeInfoHolder("IsUp", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(objTypeInfo.getName().toLowerCase(Locale.US), objTypeInfo);

        return lstData;
    }

    private void addJavascriptFunctions() {
        // With no annotated methods found, no properties are added.
        if (lstScriptAllowedMethods.size() <= 0) return;

        for(final Method method: lstScriptAllowedMethods){
            // Each property uses the exact Java method name, such as "isMeteredNetwork", so these
            // JavaScript names are case sensitive, unlike Invoke.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // Each wrapper captures its own final loop variable, so it calls the matching
                    // method on this instance.
                    return RuntimeObjectTools.invokeJsMethod(XOneVpnInfo.this, method, args);
                }
            });
        }
    }

    @Override
    public Object Invoke(String s, int i, Object[] objects) throws SocketException {
        // Lowercasing lets "IsUp", "ISUP" and "isup" all reach isUp(). The arguments i and objects
        // are ignored.
        String lowerMethod = s.toLowerCase(Locale.US);

        if (lowerMethod.equals("ismeterednetwork")){
            return isMeteredNetwork();
        }
        else if (lowerMethod.equals("isrestrictednetwork")){
            return isRestrictedNetwork();
        }
        else if (lowerMethod.equals("isup")){
            return isUp();
        }
        else if (lowerMethod.equals("isloopback")){
            return isLoopback();
        }
        else if (lowerMethod.equals("ispointtopoint")){
            return isPointToPoint();
        }
        else if (lowerMethod.equals("isvirtual")){
            return isVirtual();
        }

        // Any other name throws, and the message includes getName() and the requested name.
        throw new UnsupportedOperationException(this.getName() + ": Función/método/propiedad " + s + " no implementada.");
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isMeteredNetwork(){
        if (networkCapabilities == null){
            return false;
        }

        // A network is metered when it lacks NOT_METERED, so a network without that capability
        // returns true.
        return !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isRestrictedNetwork(){
        if (networkCapabilities == null){
            return false;
        }

        // A network is restricted when it lacks NOT_RESTRICTED.
        return !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean isUp() throws SocketException {
        if (networkInterface == null){
            return false;
        }

        // Can throw SocketException, which passes out through Invoke unchanged.
        return networkInterface.isUp();
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean isLoopback() throws SocketException {
        if (networkInterface == null){
            return false;
        }

        return networkInterface.isLoopback();
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean isPointToPoint() throws SocketException {
        if (networkInterface == null){
            return false;
        }

        return networkInterface.isPointToPoint();
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean isVirtual(){
        if (networkInterface == null){
            return false;
        }

        return networkInterface.isVirtual();
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        IRuntimeTypeInfo objRc = null;


        // Lowercases the name to match the keys built in createTypeInfoData; an unknown name
        // yields null.
        s = s.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(s)){
            objRc = lstTypeInfoList.get(s);
        }

        return objRc;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getName() {
        // Also appears in Invoke's error message.
        return "VpnInfo";
    }
}
