package com.pelvera.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dalvik.system.PathClassLoader;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reflection helpers for looking up classes, methods, fields and constructors by name. The "Safe"
 * variants turn lookup and access failures into a null return, so a null result cannot tell "not
 * found" apart from a member that really holds or returns null.
 */
public class WrapReflection {
    private static final String TAG = "Reflection";

    /**
     * Returns null rather than throwing when the name cannot be resolved. Any exception raised
     * while loading or initialising the class is also reported as null.
     */
    @Nullable
    public static Class<?> checkIfClassExist(String sClassId) {
        Class<?> rv;

        try {
            rv = Class.forName(sClassId);
        }
        catch(Exception e) {
            return null;
        }
        return rv;

    }

    /**
     * Walks up the hierarchy from cClass until it reaches the superclass whose name equals
     * sMatchDirect, then reads fieldName from that class's own declared fields on oClass. If the
     * top of the hierarchy is reached first, or the field is absent there, it returns null.
     */
    @Nullable
    public static <T> T getSuperPrivateField(Object oClass, Class<?> cClass, String fieldName, String sMatchDirect) {
        Class<?> superClass = cClass.getSuperclass();

        if(superClass == null)
            return null;

        // Only the exact matching class is searched. Fields with the same name in the classes in
        // between are ignored.
        if(superClass.getName().equals(sMatchDirect)) {
            for(Field field : superClass.getDeclaredFields()) {
                if(fieldName.equals(field.getName())) {
                    try {
                        field.setAccessible(true);
                        return (T) field.get(oClass);
                    }
                    catch(IllegalAccessException e) {

                    }
                }
            }
        }
        else
            return getSuperPrivateField(oClass, superClass, fieldName, sMatchDirect);

        return null;
    }

    /**
     * Looks only in the immediate superclass of oClass's runtime class, not further up and not in
     * the class itself.
     */
    @Nullable
    public static <T> T getSuperPrivateField(Object oClass, String fieldName) {
        Class<?> superClass = oClass.getClass().getSuperclass();
        for(Field field : superClass.getDeclaredFields()) {
            if(fieldName.equals(field.getName())) {
                try {
                    field.setAccessible(true);
                    return (T) field.get(oClass);
                }
                catch(IllegalAccessException e) {

                }
            }
        }

        return null;
    }

    /**
     * Scans only methods declared on the runtime class, not inherited ones. The first method whose
     * name matches and whose parameter count matches oParams is invoked. A null oParams invokes
     * the first method with that name with no arguments. It returns null when no method qualifies.
     */
    @Nullable
    public static <T> T invokePrivateMethod(Object oObject, String sMethodId, Object[] oParams) throws Exception {
        for(Method oMethod : oObject.getClass().getDeclaredMethods())
            if(sMethodId.equals(oMethod.getName()))
                try {
                    oMethod.setAccessible(true);

                    // When the name matches but the count differs, the loop moves on to the next
                    // overload instead of failing.
                    if(oParams == null)
                        return (T) oMethod.invoke(oObject);
                    else if(oMethod.getParameterTypes().length == oParams.length)
                        return (T) oMethod.invoke(oObject, oParams);
                }
                catch(InvocationTargetException e) {
                    // Only the cause's message is kept. The original exception type and stack
                    // trace are not passed on to the caller.
                    if(e.getCause() == null)
                        throw e;
                    else
                        throw new Exception(e.getCause().getMessage());
                }

        return null;
    }


    /**
     * Parameter types come from the runtime classes of oParams. A method declared with a primitive
     * or supertype parameter (for example int, when passing an Integer) is therefore not found.
     * Every element must be non-null, and only public methods, including inherited ones, are
     * found.
     */
    public static <T> T invoke(Object oObject, String sMethodId, Object[] oParams) throws Exception {
        Class cClass = oObject.getClass();
        Class[] cClasses = new Class[oParams.length];

        for(int x = 0 ; x < oParams.length ; x++)
            cClasses[x] = oParams[x].getClass();

        return (T) cClass.getMethod(sMethodId, cClasses).invoke(oObject, oParams);
    }

    /**
     * Busca y llama a un método estático de la clase indicada, deduciendo los tipos de los parámetros a partir de
     * las clases de los objetos recibidos.<br/>
     * Si ya se tiene el objeto {@link Method}, es mejor usar el {@link #SafeStaticInvoke(Method, Object...)}.
     * @param sClass Clase en la que se buscará el método
     * @param sMethodName Nombre del método a invocar
     * @param oParams Parámetros que recibe el método.
     * @param <T> Se forzará un cast del retorno del método a este tipo, si el método no devuelve valor, se devolverá un null.
     * @return Objeto con lo que retorne el método, siempre y cuando el nombre y los parámetros coincidan. Si el método no
     * se encuentra, o los parámetros están mal, se devolverá un null.
     */
    @Nullable
    public static <T> T SafeStaticInvoke(Class<?> sClass, String sMethodName, Object... oParams) {
        // A null array makes the lookup target the no-argument method.
        Class[] cClasses = null;

        if(oParams != null && oParams.length > 0) {
            cClasses = new Class[oParams.length];

            // Types come from the runtime classes, so each parameter must be non-null and match
            // the declared type exactly.
            for(int x = 0 ; x < oParams.length ; x++)
                cClasses[x] = oParams[x].getClass();
        }

        // If the method is not found, SafeInvoke receives a null Method and returns null.
        return SafeInvoke((Object) null, SafeGetMethod(sClass, sMethodName, cClasses), oParams);
    }

    /**
     * Intenta obtener la clase a partir de su nombre, y busca y ejecuta un método estático dentro de esa clase
     * usando la reflection.
     * @param sClassName Nombre de la clase en la que se buscará el método.
     * @param sMethodName Nombre del método a buscar y llamar
     * @param oParams Parámetros que se le pasarán al método
     * @param <T> Tipo que devolverá el método
     * @return Objeto con lo devuelto por el método. Si no se encuentra la clase o el método, se devolverá null. NOTA: un
     * null no basta para saber si el método no se encontró, porque el método puede devolver null de forma válida.
     */
    @Nullable
    public static <T> T SafeStaticInvoke(String sClassName, String sMethodName, Object... oParams) {
        Class[] cClasses = null;

        // Same type deduction as the Class overload: exact runtime classes, non-null elements.
        if(oParams != null && oParams.length > 0) {
            cClasses = new Class[oParams.length];

            for(int x = 0 ; x < oParams.length ; x++)
                cClasses[x] = oParams[x].getClass();
        }

        return SafeInvoke((Object) null, SafeGetMethod(sClassName, sMethodName, cClasses), oParams);
    }

    /**
     * Invoca un método estático ya obtenido con reflection.
     * @param oMethod Objeto de tipo {@link Method} obtenido con reflection.
     * @param oParams Parámetros que se le pasarán al método
     * @param <T> Tipo que devolverá el método.
     * @return Objeto devuelto por el método, o null si no se encontró el método (o el método devolvió null).
     */
    @Nullable
    public static <T> T SafeStaticInvoke(Method oMethod, Object... oParams) {
        // A null target object is what makes reflection treat the method as static.
        return SafeInvoke(null, oMethod, oParams);
    }

    /**
     * Intentará invocar el método proporcionado (por nombre) del objeto indicado.
     * @param oObject Objeto en el que se invocará el método.
     * @param sMethodName Nombre del método a invocar
     * @param oParams Parametros que se le pasarán al método.
     * @param <T> Tipo del valor que devolverá el método
     * @return Objeto con lo que devuelva el método invocado, o null si no se encuentra el método, o el retorno
     * es null.
     */
    @Nullable
    public static <T> T SafeInvoke(Object oObject, String sMethodName, Object... oParams) {
        // A null target yields null rather than an exception.
        if(oObject == null)
            return null;

        Class<?> cClass = oObject.getClass();

        // With no parameters this goes through the no-argument overloads so the lookup targets a
        // zero-parameter method.
        if(oParams != null && oParams.length > 0) {
            Class[] cClasses = new Class[oParams.length];
            for(int x = 0 ; x < oParams.length ; x++)
                cClasses[x] = oParams[x].getClass();

            return SafeInvoke(oObject, SafeGetMethod(cClass, sMethodName, cClasses), oParams);
        }
        else
            return SafeInvoke(oObject, SafeGetMethod(cClass, sMethodName));
    }

    /**
     * Unlike SafeInvoke, failures reach the caller. InvocationTargetException is unwrapped so the
     * caller sees the exception the method itself threw.
     */
    @Nullable
    public static <T> T UnsafeInvoke(Object oObject, Method oMethod, Object... oParams) throws Exception {
        try {
            // A varargs method receives its trailing arguments packed into its array argument.
            if(oMethod.isVarArgs())
                return (T) oMethod.invoke(oObject, packVarArgs(oMethod, oParams));
            else {
                if(oParams == null)
                    return (T) oMethod.invoke(oObject);
                else
                    return (T) oMethod.invoke(oObject, oParams);
            }
        }
        catch(InvocationTargetException e) {
            // An Error or other non-Exception cause cannot be rethrown as Exception, so the
            // wrapper is rethrown instead.
            Throwable targetException = e.getCause();
            if (targetException instanceof RuntimeException) {
                throw (RuntimeException) targetException;
            }
            else if (targetException instanceof Exception) {
                throw (Exception) targetException;
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Intenta invocar un método obtenido con reflection.
     * @param oObject Si el método a invocar es de nivel de instancia, se deberá proporcionar el objeto instanciado en el que
     * se quiera invocar.
     * @param oMethod El método que se debe invocar.
     * @param oParams Parametros que se pasaran al método.
     * @return Objeto devuelto por el retorno del método, o null si ocurrio un error al invocar, o el método devuelve null.
     */
    @Nullable
    public static <T> T SafeInvoke(Object oObject, Method oMethod, Object... oParams) {
        // A null Method, as produced by a failed SafeGetMethod, results in null with no
        // invocation.
        if(oMethod == null)
            return null;

        try {
            // Calling through varargs with no arguments gives an empty array, not null. That case
            // reaches the last branch, which invokes with zero arguments.
            if(oParams == null)
                return (T) oMethod.invoke(oObject);
            else if(oMethod.isVarArgs())
                return (T) oMethod.invoke(oObject, packVarArgs(oMethod, oParams));
            else
                return (T) oMethod.invoke(oObject, oParams);
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static Object[] packVarArgs(Method oMethod, Object[] oParams) {
        Class<?>[] cTypes = oMethod.getParameterTypes();
        int iFixed = cTypes.length - 1;
        if(oParams == null || (iFixed == 0 && cTypes[0] == Object[].class))
            return new Object[] { oParams };
        if(oParams.length < iFixed || (oParams.length == cTypes.length && (oParams[iFixed] == null || cTypes[iFixed].isInstance(oParams[iFixed]))))
            return oParams;
        Object oVarArgs = Array.newInstance(cTypes[iFixed].getComponentType(), oParams.length - iFixed);
        for(int x = iFixed ; x < oParams.length ; x++)
            Array.set(oVarArgs, x - iFixed, oParams[x]);
        Object[] oArgs = new Object[cTypes.length];
        System.arraycopy(oParams, 0, oArgs, 0, iFixed);
        oArgs[iFixed] = oVarArgs;
        return oArgs;
    }

    /**
     * Intenta obtener el valor de un campo de un objeto.
     * @param oObject Objeto a consultar
     * @param sFieldName Nombre del campo a leer
     * @param <T> Tipo del campo
     * @return Objeto con el valor del campo, o un null si no se encontro el campo.
     */
    @Nullable
    public static <T> T SafeInvokeGetField(@Nullable Object oObject, @Nullable CharSequence sFieldName) {
        if(oObject == null)
            return null;

        // Null and empty names are both treated as not found.
        if(TextUtils.isEmpty(sFieldName))
            return null;

        Class<?> cClass = oObject.getClass();
        // SafeGetField makes the field accessible, so private fields declared on the runtime class
        // can be read.
        Field oField = SafeGetField(cClass, sFieldName.toString());
        if(oField == null)
            return null;

        try {
            return (T) oField.get(oObject);
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Intenta obtener el valor de un campo de un objeto.
     * @param oObject Objeto a consultar
     * @param oField Campo a leer (Field)
     * @param <T> Tipo del campo
     * @return Objeto con el valor del campo, o un null si no se pudo leer el campo.
     */
    @Nullable
    public static <T> T SafeInvokeGetField(Object oObject, Field oField) {
        // The field must already be accessible. Here a null oObject is valid only for static
        // fields.
        try {
            return (T) oField.get(oObject);
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Se intentará obtener el valor de un campo estático, no se necesita el objeto.
     * @param oField Campo obtenido usando Reflection.
     * @param <T> Tipo del campo
     * @return Objeto con el valor del campo, o un null si no se pudo leer el campo.
     */
    public static <T> T SafeStaticInvokeGetField(Field oField) {
        return SafeInvokeGetField(null, oField);
    }

    /**
     * Intentrá colocar un valor a un campo estático de clase.
     * @param oField Campo obtenido usando Reflection.
     * @param oData Objeto con el valor que se colocará en el campo.
     */
    public static void SafeStaticInvokeSetField(Field oField, Object oData) {
        SafeInvokeSetField(null, oField, oData);
    }

    /**
     * Intenta colocar el valor en el campo del objeto indicado.
     * @param oObject Objecto donde está el campo.
     * @param oField Campo obtenido usando Reflection.
     * @param oData Objeto con el valor que se colocará en el campo.
     */
    public static void SafeInvokeSetField(Object oObject, Field oField, Object oData) {
        // A null field is ignored silently, so a failed SafeGetField lookup does not throw.
        if(oField == null)
            return;

        try {
            oField.set(oObject, oData);
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs every method declared on the named class. It returns false if the class is missing or
     * has no declared methods.
     */
    public static boolean listClassMethods(String sClassId) {
        Class<?> cClass;
        boolean bMethods = false;

        try {
            cClass = Class.forName(sClassId);
            bMethods = listClassMethods(cClass);
        }
        catch (ClassNotFoundException e) {
            Log.v(TAG, "Class " + sClassId + " not found");
        }

        return bMethods;
    }

    /**
     * Only methods declared by the class itself are logged, one line each: the name followed by
     * its parameter type names.
     */
    public static boolean listClassMethods(Class<?> sClassId) {
        boolean bMethods = false;

        try {
            if(sClassId == null) {
                Log.v(TAG, "listClassMethods(Class sClassId): Error, sClassId == null");
                return false;
            }

            Log.v(TAG, "Listing of class " + sClassId.getCanonicalName() + " methods");
            Method[] oMethods = sClassId.getDeclaredMethods();

            if(oMethods.length == 0) {
                Log.v(TAG, "No methods found on this class.");
                return false;
            }

            for(Method oMethod : oMethods) {
                String txTmp;

                txTmp = oMethod.getName();
                StringBuilder sMessage = new StringBuilder(txTmp);

                Class[] cParameters = oMethod.getParameterTypes();

                if(cParameters.length != 0)
                    for(Class cClass : cParameters)
                        sMessage.append(" ").append(cClass.getName());

                Log.v(TAG, sMessage.toString());
            }

            Log.v(TAG, "End of methods listing");

            bMethods = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bMethods;
    }


    /**
     * Logs every field declared on the named class. It returns false if the class is missing or
     * has no declared fields.
     */
    public static boolean listClassFields(String sClass) {
        boolean bFields = false;
        Class<?> cClass;

        try {
            cClass = Class.forName(sClass);
            bFields = listClassFields(cClass);
        }
        catch(ClassNotFoundException e) {
            Log.v(TAG, "Class " + sClass + " not found");
        }

        return bFields;
    }

    public static boolean listClassFields(Class<?> cClass) {
        boolean bFields = false;

        try {
            if(cClass == null) {
                Log.v(TAG, "listClassFields(): Error, clazz == null");
                return false;
            }

            Log.v(TAG, "Listing of class " + cClass.getCanonicalName() + " fields");
            Field[] oFields = cClass.getDeclaredFields();

            int iFields = oFields.length;

            if(iFields == 0) {
                Log.v(TAG, "No fields found on this class.");
                return false;
            }

            for(Field oField : oFields) {
                StringBuilder txTmp = new StringBuilder("Field: ");

                txTmp.append(oField.getName());
                txTmp.append(" Type: ");
                txTmp.append(oField.getType().getCanonicalName());

                // Only static values can be read without an instance. Instance fields are logged
                // with their name and type only.
                if(Modifier.isStatic(oField.getModifiers())) {
                    oField.setAccessible(true);
                    Object oObj = oField.get(null);
                    String sObj = "null";

                    if(oObj != null)
                        sObj = oObj.toString();

                    txTmp.append(" Value: ").append(sObj.toString());
                }
                Log.v(TAG, txTmp.toString());
            }

            Log.v(TAG, "End of fields listing");

            bFields = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bFields;
    }

    public static void listClassInterfaces(Object oObject) {
        if(oObject == null) {
            Log.v(TAG, "listClassInterfaces(): Error, object == null");
            return;
        }

        listClassInterfaces(oObject.getClass());
    }

    /**
     * Collects the interfaces of the class and of all its superclasses into a single log entry.
     */
    public static void listClassInterfaces(Class<?> cClass) {
        if(cClass == null) {
            Log.v(TAG, "listClassInterfaces(): Error, clazz == null");
            return;
        }

        StringBuilder sMessage = new StringBuilder();
        sMessage.append("Listing interfaces for class: ").append(cClass.getName());
        listClassInterfaces(cClass, sMessage);
        Log.v(TAG, sMessage.toString());
    }

    /**
     * Recurses through superclasses until getSuperclass returns null, appending to the shared
     * builder.
     */
    private static void listClassInterfaces(Class<?> cClass, StringBuilder sMessage) {
        if(cClass == null)
            return;

        Class<?>[] cInterfaces = cClass.getInterfaces();

        for(Class<?> cInterface : cInterfaces) {
            if(cInterface != null) {
                String sInterfaceName = cInterface.getName();
                sMessage.append("\nInterface ").append(sInterfaceName);
            }
        }

        Class<?> cSuperClass = cClass.getSuperclass();

        if(cSuperClass != null) {
            sMessage.append("\nListing inherited interfaces from superclass: ").append(cSuperClass.getName());
            listClassInterfaces(cSuperClass, sMessage);
        }
    }



    /**
     * Loads a class from another installed package's APK and returns its declared method. That
     * method may be private and is not inherited, and it is not made accessible here. Any failure,
     * such as the package not being installed, gives null.
     */
    @Nullable
    public static Method getReflectedExternalStaticMethod(Context applicationcontext, String packageName, String className, String methodName, Class<?>... parameterTypes){
        try {
            Context targetContext = applicationcontext.getApplicationContext();
            PackageInfo pi = targetContext.getPackageManager().getPackageInfo(packageName, 0);
            String apkPath = pi.applicationInfo.sourceDir;
            // Native libraries of the other package are looked up under its data directory.
            String libPath = pi.applicationInfo.dataDir + "/lib";

            // A new loader is created on every call, so classes loaded by separate calls are
            // distinct Class objects.
            PathClassLoader loader = new PathClassLoader(apkPath, libPath, targetContext.getClassLoader());
            return loader.loadClass(className).getDeclaredMethod(methodName, parameterTypes);

        }catch(Exception e){
            Log.v(TAG, "Fallo al buscar el método " + methodName);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same loading steps as getReflectedExternalStaticMethod. It logs each declared method with
     * its parameter list and returns false on any failure.
     */
    public static boolean listMethodsInExternalClass(Context applicationcontext, String packageName, String className){
        try {
            Context targetContext = applicationcontext.getApplicationContext();
            PackageInfo pi = targetContext.getPackageManager().getPackageInfo(packageName, 0);
            String apkPath = pi.applicationInfo.sourceDir;
            String libPath = pi.applicationInfo.dataDir + "/lib";

            PathClassLoader loader = new PathClassLoader(apkPath, libPath, targetContext.getClassLoader());
            Class<?> clazz = loader.loadClass(className);

            for (Method methodClass : clazz.getDeclaredMethods()){
                Class<?>[] parameterTypes = methodClass.getParameterTypes();
                String metodo = "Método: " + methodClass.getName();

                StringBuilder parameters = new StringBuilder("(");

                int counter = 0;
                for(Class<?> parameter : parameterTypes) {
                    parameters.append(parameter.getCanonicalName()).append(" ").append(parameter.getSimpleName());
                    // Adds a separator after every parameter except the last.
                    if(counter < parameterTypes.length - 1)
                        parameters.append(", ");
                    counter++;
                }

                parameters.append(")");
                metodo += parameters.toString();

                Log.v(TAG, metodo);
            }
            return true;

        }catch(Exception e){
            Log.v(TAG, "Fallo al inspeccionar la clase " + className);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Obtiene una clase a partir de su nombre.
     * @param sClassName Nombre de la clase.
     * @return La clase encontrada, o null si no existe.
     */
    @Nullable
    public static Class<?> SafeGetClass(String sClassName) {
        try {
            return Class.forName(sClassName);
        }
        catch(ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Busca un método dentro de una clase cualquiera.
     * @param sClassName Nombre de la clase en la que se buscará el método.
     * @param sMethodName Nombre del método a buscar.
     * @param sParams Array de nombres de clase de los parámetros de ese método.
     * @return Objeto de tipo {@link Method} con el método encontrado, o null si no se encontró.
     */
    @Nullable
    public static Method SafeGetMethod(String sClassName, String sMethodName, String... sParams) {
        // Null and empty class names are treated as not found.
        if(TextUtils.isEmpty(sClassName))
            return null;

        try {
            if(sParams == null || sParams.length == 0)
                return SafeGetMethod(Class.forName(sClassName), sMethodName);
            else {
                // Each name must be a fully qualified class name that Class.forName can resolve. A
                // single unknown parameter type makes the whole lookup return null.
                Class[] tmpClasses = new Class[sParams.length];
                for(int x = 0 ; x < sParams.length ; x++)
                    tmpClasses[x] = Class.forName(sParams[x]);

                return SafeGetMethod(Class.forName(sClassName), sMethodName, tmpClasses);
            }
        }
        catch(ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Busca un método sin parámetros dentro de una clase cualquiera.
     * @param sClassName Nombre de la clase en la que se buscará el método.
     * @param sMethodName Nombre del método a buscar.
     * @return Objeto de tipo {@link Method} con el método encontrado, o null si no se encontró.
     */
    @Nullable
    public static Method SafeGetMethod(String sClassName, String sMethodName) {
        if(TextUtils.isEmpty(sClassName))
            return null;

        try {
            return SafeGetMethod(Class.forName(sClassName), sMethodName, (Class[]) null);
        }
        catch(ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Busca un método dentro de una clase cualquiera.
     * @param sClassName Nombre de la clase en la que se buscará el método.
     * @param sMethodName Nombre del método a buscar.
     * @param cParams Array de las clases de los parámetros de este método.
     * @return Objeto de tipo {@link Method} con el método encontrado, o null si no se encontró.
     */
    @Nullable
    public static Method SafeGetMethod(String sClassName, String sMethodName, Class<?>... cParams) {
        if(TextUtils.isEmpty(sClassName))
            return null;

        try {
            return SafeGetMethod(Class.forName(sClassName), sMethodName, cParams);
        }
        catch(ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Misma función que a través de un nombre de clase, pero evita tener que realizar la llamada extra de obtener objecto
     * de clase a partir de una clase, y luego obtener el método, cuando se tiene ya el objeto.
     * @param oObject Obejto del que se extraera la clase y se buscará el método.
     * @param sMethodName Nombre del método a buscar.
     * @param cParams Array de las clases de los parámetros de este método.
     * @return Objeto de tipo {@link Method} con el método encontrado, o null si no se encontró.
     */
    @Nullable
    public static Method SafeGetMethod(Object oObject, String sMethodName, Class<?>... cParams) {
        if(oObject == null)
            return null;

        return SafeGetMethod(oObject.getClass(), sMethodName, cParams);
    }

    @Nullable
    public static Method SafeGetMethod(Class<?> cClass, String sMethodName) {
        return SafeGetMethod(cClass, sMethodName, (Class[]) null);
    }

    @Nullable
    public static Method SafeGetMethod(Class<?> cClass, String sMethodName, Class<?>... cParams) {
        if(cClass == null)
            return null;

        Method oMethod;

        try {
            oMethod = cClass.getMethod(sMethodName, cParams);
        }
        catch(NoSuchMethodException e) {
            try {
                oMethod = cClass.getDeclaredMethod(sMethodName, cParams);
            }
            catch(NoSuchMethodException e1) {
                return null;
            }
        }

        // Makes non-public methods callable by the SafeInvoke overloads without further setup.
        oMethod.setAccessible(true);
        return oMethod;
    }

    /**
     * Obtienen objeto constructor
     * @param sClassName Nombre de la clase.
     * @param cParams Clases de los parámetros del constructor.
     * @return El constructor encontrado, o null si no se encontró.
     */
    @Nullable
    public static Constructor<?> SafeGetConstructor(String sClassName, Class<?>... cParams) {
        Class<?> tmpClass = SafeGetClass(sClassName);

        if(tmpClass == null)
            return null;

        return SafeGetConstructor(tmpClass, cParams);
    }

    /**
     * Obtener referencia a constructores. No habrá problemas si el constructor no esta autorizador por estar escrito como private
     * @param cClass Clase del constructor.
     * @param cParams Clases de los parámetros del constructor.
     * @return El constructor encontrado, o null si no se encontró.
     */
    @Nullable
    public static Constructor<?> SafeGetConstructor(Class<?> cClass, Class<?>... cParams) {
        if(cClass == null)
            return null;

        Constructor<?> cConstructor;

        try {
            cConstructor = cClass.getConstructor(cParams);
        }
        catch(NoSuchMethodException e) {
            try {
                cConstructor = cClass.getDeclaredConstructor(cParams);
            }
            catch(NoSuchMethodException e1) {
                return null;
            }
        }

        cConstructor.setAccessible(true);

        return cConstructor;
    }

    /**
     * Crea una instancia de un objeto pasando su clase por parámetro, y evitando que se caiga si ocurre un error.
     * @param oClass Class que se tendrá que instanciar
     * @param <T> Tipo de la instancia
     * @return La nueva instancia, o null si ocurre un error.
     */
    @Nullable
    public static <T> T SafeNewInstance(Class<?> oClass) {
        if(oClass == null)
            return null;

        try {
            // Needs an accessible no-argument constructor. Any failure, including an exception
            // thrown by the constructor, gives null.
            return (T) oClass.newInstance();
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Crear nueva instancia
     * @param cConstructor Constructor a utilizar.
     * @param oParams Parámetros del constructor.
     * @param <T> Tipo de la instancia
     * @return La nueva instancia, o null si ocurre un error.
     */
    @Nullable
    public static <T> T SafeNewInstance(Constructor<?> cConstructor, Object... oParams) {
        if(cConstructor == null)
            return null;

        try {
            return (T) cConstructor.newInstance(oParams);
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Función sencilla que intenta obtener una clase, y de ser posible generar una instancia a partir de la misma.
     * Esto no lo es asi si la clase necesita parámetros, en cuyo caso, se deberá utilizar el constructor por parámetro,
     * accediendo al constructor desde el nombre de la clase
     * @param sClassName Nombre de la clase para la instancia
     * @param oParams Parámetros que se pasan al constructor sin parámetros de la clase.
     * @param <T> Tipo de la instancia
     * @return La nueva instancia, o null si ocurre un error.
     */
    public static <T> T SafeNewInstance(String sClassName, Object... oParams) {
        // Only the no-argument constructor is looked up, so oParams must be empty for newInstance
        // to succeed. Otherwise the call fails and null is returned.
        Constructor<?> cConstructor = SafeGetConstructor(sClassName);
        if(cConstructor == null)
            return null;

        try {
            return (T) cConstructor.newInstance(oParams);
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Public fields are searched first, including inherited ones, then fields declared on oClass
     * itself. The result is made accessible.
     */
    public static Field SafeGetField(Class<?> oClass, String sField) {
        if(oClass == null)
            return null;

        Field oField;

        try {
            oField = oClass.getField(sField);
        }
        catch(NoSuchFieldException e) {
            try {
                oField = oClass.getDeclaredField(sField);
            }
            catch(NoSuchFieldException e1) {
                return null;
            }
        }

        oField.setAccessible(true);

        return oField;
    }

    /**
     * Only public fields, including inherited ones. The returned list is fixed-size, so adding to
     * it throws, except for the empty list returned when oClass is null.
     */
    public static List<Field> SafeGetFields(Class<?> oClass) {
        if(oClass == null)
            return new ArrayList<>();

        return Arrays.asList(oClass.getFields());
    }

    @NonNull
    public static ArrayList<Method> SafeGetAnnotatedMethods(@NonNull Class<?> oClass, @NonNull Class<? extends Annotation> oAnnotation) {
        ArrayList<Method> oMethods = new ArrayList<>();

        if(oClass == null)
            return oMethods;

        if(oAnnotation == null)
            return oMethods;


        for (final Method oMethod : oClass.getDeclaredMethods())
            if (oMethod.isAnnotationPresent(oAnnotation))
                oMethods.add(oMethod);

        return oMethods;
    }
}
