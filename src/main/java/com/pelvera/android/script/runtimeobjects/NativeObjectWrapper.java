/*
 * Exposes a Java class or object to the scripting runtime through reflection, so scripts can call
 * its methods, read and write its fields, and change what is wrapped while running. A constructor
 * or one of the control calls FindClass, FindClassInExternalPackage, WrapObject or NewInstance
 * sets the wrapped class and object. init then checks the class for @ScriptAllowed, gathers the
 * annotated fields and methods of the whole class chain into name-keyed maps, and builds type info
 * from them. Invoke is the single entry point: it routes control calls first, then method calls,
 * property sets and property gets to reflection, and convertValueToVBScript turns results into
 * values the script engine can hold. The maps, the wrapped object and the case flag are instance
 * state that the control calls rewrite, so one wrapper points at one class at a time.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.plugins.XOnePluginLoader;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import dalvik.system.PathClassLoader;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.StringUtils;

@SuppressWarnings({"WeakerAccess", "unused"})
@ScriptAllowed
public class NativeObjectWrapper implements IRuntimeObject, IDisposable
{
    // Class whose annotated members are exposed; null for the context-only constructor until a
    // control call sets it, and again after dispose.
    private Class<?> wrappedClass = null;
    // Target of instance method calls and field access; null when only a class was found, in which
    // case only static members can be used.
    private Object wrappedObject = null;
    // Annotated fields of the class and its superclasses, keyed by name, lowercased with Locale.US
    // when bIgnoreCaseMethodName is set.
    private HashMap<String, Field> mapWrappedObjectFields = new HashMap<>();
    // Annotated methods by name, each list holding overloads in the order they were collected,
    // subclass declarations first; findCorrectMethodOverload takes the first entry whose
    // parameters match.
    private HashMap<String, ArrayList<Method>> mapWrappedObjectMethods = new HashMap<>();
    // Per-instance type info built by createTypeInfoData from the two maps; stays null until init
    // has run.
    private Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = null;
    // Application context rather than the caller's context; it supplies the package manager and
    // class loader for FindClassInExternalPackage, which casts it to IXoneAndroidApp.
    private final Context context;
    @Nullable
    private final IScriptRuntime scriptRuntime;
    // When true, map and type info keys are lowercased and Invoke lowercases the requested name,
    // so "GetValue" and "getvalue" reach the same member; when false names must match exactly.
    private boolean bIgnoreCaseMethodName;

    // Starts with nothing wrapped and does not run init, so the maps stay empty and
    // lstTypeInfoList null until FindClass, FindClassInExternalPackage or WrapObject is invoked on
    // it.
    public NativeObjectWrapper(@NonNull Context context,
                               @Nullable IScriptRuntime scriptRuntime)
    {
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
    }

    // Wraps a class without an instance, so only static members can be used until NewInstance
    // creates one; init throws SecurityException if the class fails the check.
    public NativeObjectWrapper(@NonNull Context context,
                               @Nullable IScriptRuntime scriptRuntime,
                               @NonNull Class<?> c,
                               boolean bIgnoreCaseMethodName)
    {
        wrappedClass = c;
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        this.bIgnoreCaseMethodName = bIgnoreCaseMethodName;

        init();
    }

    // Creates an instance of the given class from the parameters, then sets up the wrapper with
    // case-insensitive names; any failure, the security check included, is rethrown wrapped in a
    // RuntimeException.
    public NativeObjectWrapper(@NonNull Context context,
                               @Nullable IScriptRuntime scriptRuntime,
                               @NonNull Class<?> c,
                               @NonNull Object[] parameters)
    {
        try
        {
            wrappedClass = c;
            // Runs before the context fields are set; it only needs wrappedClass, plus getName for
            // its error messages.
            newWrappedObjectInstance(parameters);

            this.context = context.getApplicationContext();
            this.scriptRuntime = scriptRuntime;
            bIgnoreCaseMethodName = true;

            init();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }


    // Wraps an existing object; its runtime class, not the declared type, decides which members
    // are exposed, and init throws SecurityException when that class lacks @ScriptAllowed and is
    // not a ScriptableObject.
    public NativeObjectWrapper(@NonNull Context context,
                               @Nullable IScriptRuntime scriptRuntime,
                               @NonNull Object o,
                               boolean bIgnoreCaseMethodName)
    {
        if (o == null)
            throw new NullPointerException("wrappedObject == null");

        wrappedObject = o;
        wrappedClass = o.getClass();

        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        this.bIgnoreCaseMethodName = bIgnoreCaseMethodName;

        init();
    }



    // Same as the Class-based constructor, but the class is resolved with Class.forName, so a
    // ClassNotFoundException also ends up inside the RuntimeException.
    public NativeObjectWrapper(@NonNull Context context,
                               @Nullable IScriptRuntime scriptRuntime,
                               @NonNull String className,
                               @NonNull Object[] parameters)
    {
        try
        {
            wrappedClass = Class.forName(className);
            newWrappedObjectInstance(parameters);

            this.context = context.getApplicationContext();
            this.scriptRuntime = scriptRuntime;
            bIgnoreCaseMethodName = true;

            init();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    // Shorthand that treats member names case-insensitively.
    public NativeObjectWrapper(@NonNull Context context,
                               @Nullable IScriptRuntime scriptRuntime,
                               @NonNull Object o)
    {
        this(context, scriptRuntime, o, true);
    }

    // Shorthand that treats member names case-insensitively.
    public NativeObjectWrapper(@NonNull Context context,
                               @Nullable IScriptRuntime scriptRuntime,
                               @NonNull Class<?> c)
    {
        this(context, scriptRuntime, c, true);
    }

    // Type info for the six control calls, built once at class load and shared by all instances;
    // names are stored in their mixed-case form.
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoListControlMethods = createTypeInfoDataControlMethods();


    // Must run after wrappedClass is set and each time it changes: check the class, then refill
    // the member maps, then rebuild type info.
    private void init()
    {
        Class<?> c = getWrappedClass();

        // A class passes when it carries @ScriptAllowed or extends the Rhino ScriptableObject;
        // otherwise SecurityException is thrown before any member is read.
        if (!doSecurityCheck(c, false)
        &&  !ScriptableObject.class.isAssignableFrom(c))
            throwSecurityException();

        // Clearing is needed because the control calls re-run init on a live instance; without it,
        // members of the previous class would stay callable.
        mapWrappedObjectFields.clear();
        mapWrappedObjectMethods.clear();
        getWrappedClassMembers();
        // Type info is built last, since it reads the freshly filled maps.
        createTypeInfoData();
    }

    // Sets wrappedObject from the current wrappedClass; with arguments the constructor comes from
    // findCorrectConstructor, and no match becomes a NullPointerException naming the class.
    private void newWrappedObjectInstance(Object[] parameters)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, InstantiationException
    {
        if (parameters == null || parameters.length == 0)
        {
            // With no arguments only a public no-arg constructor is used, and no @ScriptAllowed
            // check is made on it, though the class itself must pass the check first. With
            // arguments, only annotated declared constructors are considered.
            if (!doSecurityCheck(wrappedClass, false)
            &&  !ScriptableObject.class.isAssignableFrom(wrappedClass))
                throwSecurityException();

            Constructor<?> con = wrappedClass.getConstructor();
            con.setAccessible(true);
            wrappedObject = con.newInstance();
        }
        else
        {
            Constructor<?> con = findCorrectConstructor(parameters);
            if (con == null)
                throw new NullPointerException(getName() +
                        ": Constructor adecuado no encontrado.");

            wrappedObject = con.newInstance(parameters);
        }
    }

    // Needed because Class.isInstance is false for every primitive type, so a boxed Integer would
    // never match an int parameter; matching is exact, e.g. an Integer against a long parameter
    // gives false, as does a Float against double.
    private static boolean isBoxedParameter(Object parameter, Class<?> parameterType)
    {
        if (parameter instanceof Integer
        &&  (parameterType.equals(int.class)
        ||  parameterType.equals(Integer.class)))
            return true;

        if (parameter instanceof Float
        &&  (parameterType.equals(float.class)
        ||  parameterType.equals(Float.class)))
            return true;

        if (parameter instanceof Double
        &&  (parameterType.equals(double.class)
        ||  parameterType.equals(Double.class)))
            return true;

        return (parameter instanceof Long
                &&  (parameterType.equals(long.class)
                ||  parameterType.equals(Long.class)));
    }

    public Class<?> getWrappedClass()
    {
        return wrappedClass;
    }

    public Object getWrappedObject()
    {
        return wrappedObject;
    }

    // Walks from the wrapped class up through its superclasses, so inherited annotated members are
    // reachable; getSuperclass returns null past Object and for interfaces, which ends the loop,
    // and an array class is skipped entirely.
    private void getWrappedClassMembers()
    {
        Class c = getWrappedClass();

        while (c != null
        &&     !c.isArray())
        {
            addClassFields(c);
            addClassMethods(c);
            c = c.getSuperclass();
        }
    }

    // Only fields carrying @ScriptAllowed are kept; setAccessible lets private ones be read and
    // written through the map.
    private void addClassFields(Class<?> c)
    {
        Field[] fields = c.getDeclaredFields();

        for (Field f: fields)
        {
            f.setAccessible(true);

            if (doSecurityCheck(f, false))
            {
                if (bIgnoreCaseMethodName)
                    mapWrappedObjectFields.put(f.getName().toLowerCase(Locale.US), f);
                else
                    mapWrappedObjectFields.put(f.getName(), f);
            }
        }
    }

    // Adds the annotated methods declared by one class to the per-name overload lists.
    private void addClassMethods(Class<?> c)
    {
        String methodName;
        Method[] methods = c.getDeclaredMethods();

        for (Method m: methods)
        {
            m.setAccessible(true);

            if (doSecurityCheck(m, false))
            {
                if (bIgnoreCaseMethodName)
                    methodName = m.getName().toLowerCase(Locale.US);
                else
                    methodName = m.getName();

                ArrayList<Method> list = mapWrappedObjectMethods.get(methodName);

                // The first method seen under this name starts its list unconditionally.
                if (list == null)
                {
                    list = new ArrayList<>();
                    mapWrappedObjectMethods.put(methodName, list);
                    list.add(m);
                }
                else
                {
                    // For a later method of the same name, a method with the same parameter types
                    // is looked up on its declaring class's superclass; the method is added when
                    // none is found or when isTopLevelOverridenMethod accepts the pair, and is
                    // left out otherwise.
                    Method superMethod = getSuperclassOverridenMethod(m);

                    if (superMethod == null)
                        list.add(m);
                    else
                    if (isTopLevelOverridenMethod(m, superMethod))
                        list.add(m);
                }
            }
        }
    }

    // Returns the superclass method with the same name and parameter types, or null when the
    // declaring class has no superclass or WrapReflection.SafeGetMethod finds none.
    private static Method getSuperclassOverridenMethod(Method m)
    {
        Method superMethod;
        Class superClass = m.getDeclaringClass().getSuperclass();

        if (superClass == null)
            return null;

        Class[] parameterTypes = m.getParameterTypes();

        superMethod = WrapReflection.SafeGetMethod(superClass, m.getName(),
                parameterTypes);

        return superMethod;
    }

    // True when the superclass method's declaring class is the same as or a supertype of m's
    // declaring class.
    private static boolean isTopLevelOverridenMethod(Method m, Method superMethod)
    {
        Class<?> c = m.getDeclaringClass();
        Class<?> cSuper = superMethod.getDeclaringClass();

        return cSuper.isAssignableFrom(c);
    }

    // Every member and class check goes through here: an element is usable only if it carries
    // @ScriptAllowed; the callers in this class pass false and decide themselves whether to throw.
    private boolean doSecurityCheck(AnnotatedElement element, boolean throwException)
    {
        if (element.getAnnotation(ScriptAllowed.class) == null)
        {
            if (throwException)
                throwSecurityException();

            return false;
        }

        return true;
    }

    // The message uses getName, so it shows the wrapped class's simple name, or this class's name
    // when nothing is wrapped.
    private void throwSecurityException()
    {
        throw new SecurityException("Native element " + getName()
                + " not allowed for use in scripts.");
    }

    // Values the script engine can already hold, which convertValueToVBScript returns unchanged:
    // null, other runtime objects, character sequences and the boxed Integer, Float, Double and
    // Long.
    private static boolean isProcessedValue(Object value)
    {
        if (value == null)
            return true;

        if (value instanceof IRuntimeObject)
            return true;

        if (value instanceof CharSequence)
            return true;

        if (value instanceof Integer)
            return true;

        if (value instanceof Float)
            return true;

        if (value instanceof Double)
            return true;

        if (value instanceof Long)
            return true;

        if (int.class.isInstance(value))
            return true;

        if (float.class.isInstance(value))
            return true;

        if (double.class.isInstance(value))
            return true;

        return long.class.isInstance(value);
    }

    // Scans declared constructors, keeping only annotated ones of the same arity; a null argument
    // matches any parameter type, and other arguments must be instances of it or a boxed match.
    // The first passing constructor in getDeclaredConstructors order wins, and unlike method
    // calls, NativeObjectWrapper arguments are not unwrapped here.
    private Constructor<?> findCorrectConstructor(Object[] parameters)
    {
        Class<?> c = getWrappedClass();
        Constructor<?>[] constructors = c.getDeclaredConstructors();

        for (Constructor<?> con: constructors)
        {
            con.setAccessible(true);

            if (doSecurityCheck(con, false))
            {
                Class<?>[] parameterTypes = con.getParameterTypes();

                if (parameterTypes.length == parameters.length)
                {
                    int i;

                    for (i = 0; i < parameterTypes.length; i++)
                    {
                        if (parameters[i] == null)
                            continue;

                        Class<?> parameterClass = parameterTypes[i];

                        if (parameterClass.isInstance(parameters[i])
                        ||  isBoxedParameter(parameters[i], parameterClass))
                            continue;

                        break;
                    }

                    // Reaching the end without a break means every argument matched.
                    if (i == parameterTypes.length)
                        return con;
                }
            }
        }

        return null;
    }

    // Returns the first method in list order whose parameters fit; a null array only matches a
    // no-argument method. Wrapper arguments are replaced in the caller's array by their wrapped
    // object, so that array can go straight to Method.invoke. Example: arguments {5} against
    // foo(String) then foo(int): the Integer fails String and breaks at index 0, then matches int
    // through isBoxedParameter, so foo(int) is returned.
    private static Method findCorrectMethodOverload(@NonNull ArrayList<Method> methods,
                                                    @Nullable Object[] parameters)
    {
        for (int i = 0; i < methods.size(); i++)
        {
            Method method = methods.get(i);
            Class<?>[] parameterTypes = method.getParameterTypes();

            if (parameters == null && parameterTypes.length == 0)
                return method;

            if (parameters != null
                    && parameterTypes.length == parameters.length)
            {
                int j;

                for (j = 0; j < parameterTypes.length; j++)
                {
                    if (parameters[j] == null)
                        continue;

                    if (isBoxedParameter(parameters[j], parameterTypes[j]))
                        continue;

                    if (parameters[j] instanceof NativeObjectWrapper)
                        parameters[j] = ((NativeObjectWrapper)parameters[j])
                                .getWrappedObject();

                    Class<?> parameterClass = parameterTypes[j];

                    if (parameterClass.isInstance(parameters[j]))
                        continue;

                    break;
                }

                if (j == parameterTypes.length)
                    return method;
            }
        }

        return null;
    }

    // Names handled by the wrapper itself, compared ignoring case whatever bIgnoreCaseMethodName
    // says; Invoke checks them before the wrapped methods, so a wrapped method with one of these
    // names cannot be called.
    private static boolean isControlMethod(String methodName)
    {
        if (methodName.compareToIgnoreCase("FindClass") == 0)
            return true;

        if (methodName.compareToIgnoreCase("FindClassInExternalPackage") == 0)
            return true;

        if (methodName.compareToIgnoreCase("NewInstance") == 0)
            return true;

        if (methodName.compareToIgnoreCase("WrapObject") == 0)
            return true;

        if (methodName.compareToIgnoreCase("ListMethods") == 0)
            return true;

        return methodName.compareToIgnoreCase("ListFields") == 0;
    }

    // Dispatches to the matching control method; the trailing null is reached only for names
    // isControlMethod rejects.
    private Object invokeControlMethod(String methodName, Object[] parameters)
            throws
            NoSuchMethodException,
            InstantiationException,
            IllegalAccessException,
            InvocationTargetException,
            PackageManager.NameNotFoundException,
            ClassNotFoundException
    {
        if (methodName.compareToIgnoreCase("FindClass") == 0)
            return findClass(parameters);

        if (methodName.compareToIgnoreCase("FindClassInExternalPackage") == 0)
            return findClassInExternalPackage(parameters);

        if (methodName.compareToIgnoreCase("NewInstance") == 0)
            return newInstance(parameters);

        if (methodName.compareToIgnoreCase("WrapObject") == 0)
            return wrapObject(parameters);

        if (methodName.compareToIgnoreCase("ListMethods") == 0)
            return listMethods();

        if (methodName.compareToIgnoreCase("ListFields") == 0)
            return listFields();

        return null;
    }

    // Expects a class name and an ignore-case flag; the flag is read with Boolean.parseBoolean on
    // its string form, so "True" gives true while "1" or "yes" give false.
    @SuppressWarnings("WeakerAccess")
    @ScriptAllowed
    public Object findClass(Object... parameters)
    {
        Utils.CheckNullParameters("FindClass", parameters);
        Utils.CheckIncorrectParamCount("FindClass", parameters, 2);

        String className;

        className = StringUtils.SafeToString(parameters[0]);

        wrappedClass = WrapReflection.SafeGetClass(className);
        bIgnoreCaseMethodName = Boolean.parseBoolean(StringUtils
                .SafeToString(parameters[1]));

        // WrapReflection.SafeGetClass gives null for an unknown class, which is turned into a
        // NullPointerException naming it.
        if (wrappedClass == null)
            throw new NullPointerException("FindClass(): Class " + className
                    + " not found");

        // Any previously wrapped object is dropped, and init clears the member maps before
        // collecting the members of the new class.
        wrappedObject = null;
        init();

        return null;
    }

    // Loads a class from another installed APK: its signing certificates are checked against the
    // app's trusted list first, then a PathClassLoader over the APK and its lib directory,
    // parented to this app's loader, resolves the class.
    @ScriptAllowed
    public Object findClassInExternalPackage(Object... parameters)
            throws PackageManager.NameNotFoundException, ClassNotFoundException
    {
        Utils.CheckNullParameters("FindClassInExternalPackage", parameters);
        Utils.CheckIncorrectParamCount("FindClassInExternalPackage",
                parameters, 3);

        String packageName;
        String className;

        packageName = StringUtils.SafeToString(parameters[0]);
        className = StringUtils.SafeToString(parameters[1]);
        bIgnoreCaseMethodName = Boolean.parseBoolean(StringUtils
                .SafeToString(parameters[2]));

        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // Requires the application context to implement IXoneAndroidApp; otherwise the cast throws
        // ClassCastException.
        XOnePluginLoader.doApkSecuritySignatureCheck(packageInfo.signatures,
                ((IXoneAndroidApp) context).getTrustedSigningCertificates());

        String sourceDir = packageInfo.applicationInfo.sourceDir;
        String libDir = packageInfo.applicationInfo.dataDir + "/lib";

        PathClassLoader classLoader =
                new PathClassLoader(sourceDir, libDir,
                        context.getClassLoader());

        wrappedClass = classLoader.loadClass(className);

        init();

        return null;
    }

    // Creates a new wrapped object of the current class from the script's arguments, replacing any
    // previous one; the maps are not rebuilt because the class stays the same.
    @SuppressWarnings("unused")
    @ScriptAllowed
    public Object newInstance(Object... parameters)
            throws InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException
    {
        newWrappedObjectInstance(parameters);
        return null;
    }

    // Expects the object and an ignore-case flag; the object's runtime class replaces the wrapped
    // class, and init rebuilds the members for it.
    @ScriptAllowed
    public Object wrapObject(Object... parameters)
    {
        Utils.CheckNullParameters("WrapObject", parameters);
        Utils.CheckIncorrectParamCount("WrapObject", parameters, 2);

        wrappedObject = parameters[0];
        wrappedClass = getWrappedObject().getClass();
        bIgnoreCaseMethodName = Boolean.parseBoolean(StringUtils
                .SafeToString(parameters[1]));

        init();

        return null;
    }

    // Returns the map keys, one per name however many overloads it has, lowercased when names
    // ignore case, in HashMap iteration order; an empty map gives an empty array.
    @SuppressWarnings("unused")
    @ScriptAllowed
    public NativeArray listMethods()
    {
        if (mapWrappedObjectMethods != null
        &&  mapWrappedObjectMethods.size() > 0)
        {
            String[] methods = new String[mapWrappedObjectMethods.size()];
            Set<String> keys = mapWrappedObjectMethods.keySet();
            int i = 0;

            for (String key: keys)
            {
                methods[i] = key;
                i++;
            }

            return new NativeArray(methods);
        }

        return new NativeArray(0L);
    }

    // Same as listMethods, for field names.
    @SuppressWarnings("unused")
    @ScriptAllowed
    public NativeArray listFields()
    {
        if (mapWrappedObjectFields != null
        &&  mapWrappedObjectFields.size() > 0)
        {
            String[] fields = new String[mapWrappedObjectFields.size()];
            Set<String> keys = mapWrappedObjectFields.keySet();
            int i = 0;

            for (String key: keys)
            {
                fields[i] = key;
                i++;
            }

            return new NativeArray(fields);
        }

        return new NativeArray(0L);
    }

    // Checked in order: ready values pass through, object arrays and iterables become
    // one-dimensional script arrays, enums become their constant name, and anything else is
    // wrapped in a new NativeObjectWrapper with the same context, runtime and case setting, whose
    // init throws SecurityException when the value's class is not annotated.
    private Object convertValueToVBScript(String methodName,
                                          Object value)
    {
        if (isProcessedValue(value))
            return value;

        if (value instanceof Object[])
            return objectArrayToXOneVBScriptVariable(methodName,
                    (Object[])value);

        if (value instanceof Iterable<?>)
            return iterableToXOneVBScriptVariable(methodName,
                    (Iterable<?>)value);

        if (value instanceof Enum<?>)
            return ((Enum)value).name();

        return new NativeObjectWrapper(context, scriptRuntime, value,
                bIgnoreCaseMethodName);
    }

    // Unwraps wrapper arguments in place so Field.set receives the underlying Java object; a null
    // array is left for SetProperty to treat as assigning null.
    private static void prepareSetterParameters(Object[] parameters)
    {
        if (parameters == null)
            return;

        for (int i = 0; i < parameters.length; i++)
        {
            if (parameters[i] instanceof NativeObjectWrapper)
                parameters[i] = ((NativeObjectWrapper)parameters[i])
                        .getWrappedObject();
        }
    }

    // Builds an array variable named after the method plus ".result". The dimensions array first
    // gives the size, then is reused as the index of each element: for three elements it holds 3
    // at creation, then 0, 1 and 2. An element whose assignment throws is printed and left
    // unassigned.
    private static XoneVBSVariable objectArrayToXOneVBScriptVariable(String methodName,
                                                                     Object[] arrayFrom)
    {
        int[] dimensions = new int[1];
        dimensions[0] = arrayFrom.length;

        XoneVBSVariable arrToReturn =
                new XoneVBSVariable(methodName + ".result", dimensions, null);

        for (int i = 0; i < arrayFrom.length; i++)
        {
            try
            {
                dimensions[0] = i;

                arrToReturn
                        .GetEvaluator(dimensions)
                        .AssignValue(arrayFrom[i]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return arrToReturn;
    }

    // Iterates twice, first to count and then to assign, so the iterable must yield the same
    // elements on each pass.
    private static XoneVBSVariable iterableToXOneVBScriptVariable(String methodName,
                                                                  Iterable<?> iterable)
    {
        int length = 0;
        int i = 0;

        for (Object obj: iterable)
            length++;

        int[] dimensions = new int[1];
        dimensions[0] = length;

        XoneVBSVariable arrToReturn =
                new XoneVBSVariable(methodName + ".result", dimensions, null);

        for (Object obj: iterable)
        {
            try
            {
                dimensions[0] = i;

                arrToReturn
                        .GetEvaluator(dimensions)
                        .AssignValue(obj);

                i++;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return arrToReturn;
    }

    // Prefers the wrapped object's text, then the class, then the default Object text.
    @NonNull
    @Override
    public String toString()
    {
        Object o = getWrappedObject();
        
        if (o != null)
            return o.toString();

        Class<?> c = getWrappedClass();

        if (c != null)
            return c.toString();

        return super.toString();
    }

    // Used in every error message of this class, so it must work even when nothing is wrapped.
    @Override
    public String getName()
    {
        Class<?> c = getWrappedClass();

        if (c != null)
            return c.getSimpleName();

        return NativeObjectWrapper.class.getSimpleName();
    }

    // Null when the wrapper was built without a script runtime.
    @Override
    public IRuntimeScope getScope()
    {
        if (scriptRuntime == null)
            return null;

        return scriptRuntime.getCurrentScope();
    }

    // Each control call is registered as a function, with named parameters for those that take
    // fixed arguments.
    private static Hashtable<String, IRuntimeTypeInfo>
    createTypeInfoDataControlMethods()
    {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<>();
        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("FindClass", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("classname", RuntimeParameterType.RTTI_PARAM_STRING, false);
        typeInfo.AddParam("ignorecase", RuntimeParameterType.RTTI_PARAM_BOOLEAN, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("FindClassInExternalPackage", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("packagename", RuntimeParameterType.RTTI_PARAM_STRING, false);
        typeInfo.AddParam("classname", RuntimeParameterType.RTTI_PARAM_STRING, false);
        typeInfo.AddParam("ignorecase", RuntimeParameterType.RTTI_PARAM_BOOLEAN, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("NewInstance", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("WrapObject", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("classname", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        typeInfo.AddParam("ignorecase", RuntimeParameterType.RTTI_PARAM_BOOLEAN, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("ListMethods", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("ListFields", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);



        return lstTypeInfoList;
    }

    // Rebuilt from scratch on each init. Each method name becomes a function entry whose
    // parameters come only from the first overload in its list, named with random ten-letter
    // strings since reflection gives none; each field name becomes a property entry. Keys are the
    // map keys, so they are lowercased exactly when member names are.
    private void createTypeInfoData()
    {
        XoneVBSTypeInfoHolder typeInfo;
        lstTypeInfoList = new Hashtable<>();

        // Agregamos los métodos
        for (Map.Entry<String, ArrayList<Method>> entry : mapWrappedObjectMethods.entrySet())
        {
            String type = entry.getKey();

            Method meth = entry.getValue().get(0);
            typeInfo = new XoneVBSTypeInfoHolder(type, RuntimeTypeInfoType.RTTI_FUNCTION);
            for (Class<?> clase : meth.getParameterTypes())
            {
                int type_base = 255;
                // The parameter type itself is compared. Types that match none of these tests,
                // such as Object, keep type 255; arrays get 7.
                if(clase == Float.class
                        || clase == Double.class
                        || clase == float.class
                        || clase == double.class)
                    type_base = 5;
                else if(clase == Long.class
                        || clase == long.class)
                    type_base = 3;
                else if(Number.class.isAssignableFrom(clase)
                        || clase == int.class
                        || clase == short.class
                        || clase == byte.class)
                    type_base = 2;
                else if(clase == Boolean.class
                        || clase == boolean.class)
                    type_base = 6;
                else if(CharSequence.class.isAssignableFrom(clase))
                    type_base = 1;
                else if(Calendar.class.isAssignableFrom(clase))
                    type_base = 4;
                else if(clase.isArray())
                    type_base = 7;

                typeInfo.AddParam(Utils.getRandomAlphabeticString(10), type_base, false);
            }
            lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        }

        // Agregamos las propiedades
        for (Map.Entry<String, Field> entry : mapWrappedObjectFields.entrySet())
        {
            String type = entry.getKey();
            typeInfo = new XoneVBSTypeInfoHolder(type, RuntimeTypeInfoType.RTTI_PROPERTY);
            lstTypeInfoList.put(typeInfo.getName(), typeInfo);
        }
    }

    /**
     *
     * @param name      : Método a ejecutar
     * @param opType    : Tipo de llamada
     * @param params    : Parametros
     * @return          : Objeto tras ejecutar el método
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    @Override
    public Object Invoke(String name, int opType, Object[] params)
            throws InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException,
            PackageManager.NameNotFoundException, ClassNotFoundException
    {
        // Control calls are matched before the name is lowercased, since isControlMethod ignores
        // case on its own; only method calls (opType 0) go there, so property access under those
        // names still reaches the wrapped class.
        if (opType == 0
        &&  isControlMethod(name))
            return invokeControlMethod(name, params);

        // Convertimos el nombre del método
        if (bIgnoreCaseMethodName)
            name = name.toLowerCase(Locale.US);

        // 0: llamada a método, 1: asignar propiedad, 2: leer propiedad
        switch (opType) {
            case 0:
                return InvokeMethod(name, params);
            case 1:
                // Setter arguments are unwrapped here, while method arguments are unwrapped during
                // overload matching.
                prepareSetterParameters(params);
                return SetProperty(name, params);
            case 2:
                return GetProperty(name);
        }

        // Any opType other than 0, 1 or 2 ends here.
        throw new UnsupportedOperationException(getName()
                + ": Unknown operation type.");
    }

    // Looks up the overload list under the already case-adjusted name, picks the overload and
    // invokes it; a static method may run with no wrapped object, as Method.invoke ignores the
    // target for static methods.
    private Object InvokeMethod(String methodName, Object[] parameters)
            throws InvocationTargetException, IllegalAccessException
    {
        ArrayList<Method> lstMethods = mapWrappedObjectMethods.get(methodName);
        if (lstMethods == null)
            throw new UnsupportedOperationException(getName()
                    + ": Método " + methodName + " no implementado.");

        Method m = findCorrectMethodOverload(lstMethods, parameters);

        if (m == null)
            throw new NullPointerException(getName() + ": Sobrecarga de método "
                    + methodName + " no encontrada.");

        if (!Modifier.isStatic(m.getModifiers())
        &&  wrappedObject == null)
            throw new NullPointerException(getName() + ": El método "
                    + methodName
                    + " no es estático pero el objeto envuelto es null");

        // parameters may already hold unwrapped objects put there by findCorrectMethodOverload; an
        // exception thrown by the method arrives as InvocationTargetException.
        Object retVal = m.invoke(wrappedObject, parameters);
        return convertValueToVBScript(methodName, retVal);
    }

    // For a static field the wrapped object is ignored; for an instance field a null wrapped
    // object makes Field.get throw NullPointerException.
    private Object GetProperty(String propName) throws IllegalAccessException
    {
        Field f = mapWrappedObjectFields.get(propName);

        if (f == null)
            throw new UnsupportedOperationException(getName()
                    + ": Property " + propName + " not implemented.");

        Object retVal = f.get(wrappedObject);
        return convertValueToVBScript(propName, retVal);
    }

    // A null parameter array assigns null; otherwise exactly one value is required, e.g. params
    // {42} sets the field to 42, with Field.set unboxing the Integer for an int field.
    private Object SetProperty(String propName, Object[] parameters)
            throws IllegalAccessException
    {
        Field f = mapWrappedObjectFields.get(propName);

        if (f == null)
            throw new UnsupportedOperationException(getName()
                    + ": Property " + propName + " not implemented.");

        if (parameters == null)
            f.set(wrappedObject, null);
        else
        {
            Utils.CheckIncorrectParamCount(propName, parameters, 1);
            f.set(wrappedObject, parameters[0]);
        }

        return null;
    }

    // Tries the shared control-method table with the lowercased name first, then this instance's
    // table with the lowercased name when names ignore case, or the exact name otherwise; null
    // when nothing matches.
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String propName)
    {
        String lowerPropName = propName.toLowerCase(Locale.US);

        if (lstTypeInfoListControlMethods.containsKey(lowerPropName))
            return lstTypeInfoListControlMethods.get(lowerPropName);

        if (bIgnoreCaseMethodName)
        {
            if (lstTypeInfoList.containsKey(lowerPropName))
                return lstTypeInfoList.get(lowerPropName);
        }
        else
        {
            if (lstTypeInfoList.containsKey(propName))
                return lstTypeInfoList.get(propName);
        }

        return null;
    }

    // Wraps the named member in a property manager tied to this object and the runtime, passing
    // the type info from GetTypeInfo, which may be null, along with the caller's parameters.
    @Override
    public Object GetPropertyManager(String name, Object[] parameters)
            throws XoneScriptException
    {
        XoneVBSPropertyManager mgr = new XoneVBSPropertyManager(name, this,
                scriptRuntime, GetTypeInfo(name));
        mgr.setParameters(parameters);
        return mgr;
    }

    // Drops the wrapped object and class, clears and nulls the maps and type info, then reports
    // success; afterwards the wrapper has nothing left to look up, so it should not be invoked
    // again.
    @Override
    public boolean dispose()
    {
        wrappedObject = null;
        wrappedClass = null;

        if (mapWrappedObjectMethods != null)
        {
            mapWrappedObjectMethods.clear();
            mapWrappedObjectMethods = null;
        }

        if (mapWrappedObjectFields != null)
        {
            mapWrappedObjectFields.clear();
            mapWrappedObjectFields = null;
        }

        if (lstTypeInfoList != null)
        {
            lstTypeInfoList.clear();
            lstTypeInfoList = null;
        }

        return true;
    }

    @Override
    public String getDefaultMethod()
    {
        return "";
    }
}
