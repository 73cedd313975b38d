package com.pelvera.android.script.runtimeobjects;

import androidx.annotation.Nullable;

import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

/*
 * Script object that wraps an instance of an arbitrary Java class created by reflection.
 */
public class XoneCreateObject implements IRuntimeObject {
    private String sClassName;
    private Object object;
    private IScriptRuntime scriptRuntime;


    /**
     * Types of all parameters except the first one, or null if there are none.
     */
    @Nullable
    private static Class[] getClassParametersType(Object[] oParameters) {
        // Element 0 is the class name, so a single-element array has no constructor or method
        // argument types and yields null, which callers read as "use the no-argument form".
        if (oParameters != null && oParameters.length > 1) {
            try {
                Class[] classParametersType = new Class[oParameters.length - 1];
                for (int iIndex = 1; iIndex < oParameters.length; iIndex++) {
                    // Types come from the runtime class of each argument, so the lookup matches
                    // only a member declared with exactly those classes; an Integer argument will
                    // not find an int or Number parameter, and a null argument raises inside the
                    // loop and ends in a null return.
                    classParametersType[iIndex - 1] = oParameters[iIndex].getClass();
                }

                return classParametersType;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public XoneCreateObject(IScriptRuntime scriptRuntime, final String oProgId, Object... oParameters) {
        this.scriptRuntime = scriptRuntime;
        sClassName = oProgId;

        try {
            Class<?> cls = Class.forName(sClassName);

            Object[] aTypeSource = new Object[oParameters == null ? 1 : oParameters.length + 1];
            if (oParameters != null)
                System.arraycopy(oParameters, 0, aTypeSource, 1, oParameters.length);
            Class[] classParametersType = getClassParametersType(aTypeSource);
            // A failure is rethrown unchecked, as in the varargs constructor.
            if (classParametersType == null) {
                object = cls.newInstance();
            } else {
                Constructor<?> constructor = cls.getConstructor(classParametersType);
                Object[] args = new Object[oParameters.length];
                System.arraycopy(oParameters, 0, args, 0, args.length);
                object = constructor.newInstance(args);
            }
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public XoneCreateObject(IScriptRuntime scriptRuntime, Object... oParameters) {
        // The varargs form takes the class name as the first element and the constructor arguments
        // after it; with no parameters at all the wrapper stays empty and every call below answers
        // null.
        this.scriptRuntime = scriptRuntime;
        object = null;

        if (oParameters == null || oParameters.length == 0) {
            return;
        }

        sClassName = StringUtils.SafeToString(oParameters[0]);

        try {
            Class<?> cls = Class.forName(sClassName);
            Class[] classParametersType = getClassParametersType(oParameters);
            if (classParametersType == null) {
                // A class with public constructors goes through getConstructor, which reports a
                // missing no-argument constructor as NoSuchMethodException; otherwise newInstance
                // is tried directly.
                if (cls.getConstructors().length > 0) {
                    object = cls.getConstructor().newInstance();
                } else {
                    object = cls.newInstance();
                }
            } else {
                Constructor<?> constructor = cls.getConstructor(classParametersType);
                Object[] args = new Object[oParameters.length - 1];
                System.arraycopy(oParameters, 1, args, 0, args.length);
                object = constructor.newInstance(args);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a name of the object
     *
     * @return object's name
     */
    @Override
    public String getName() {
        return object == null ? null : object.getClass().getName();
    }

    /**
     * Returns a default method name. <br>
     * Ex: object with name oConnection and default method "Execute". <br>
     * It allows to write oConnection.Execute as oConnection
     *
     * @return default method or null if not implemented
     */
    @Override
    public String getDefaultMethod() {
        if (object == null) {
            return null;
        }

        return null;
    }

    /**
     * Gets execution scope of current runtime object. It if local or global to all scripts.
     *
     * @return current scope
     */
    @Override
    public IRuntimeScope getScope() {
        if (object == null) {
            return null;
        }

        return null;
    }

    /**
     * Call to the object function
     *
     * @param sFunctionName Function name to call
     * @param iFlag         Invoke flags. This parameters differentiates different type of calls.
     *                      Ex. invoke as method, property get/set.
     * @param oParameters   Parameters of the invoked function
     * @return result of the executed function or statement
     */
    @Override
    public Object Invoke(final String sFunctionName, int iFlag, Object[] oParameters) throws Exception {
        if (object == null) {
            return null;
        }
        Class cls = object.getClass();

        Field field;
        try {
            // A public field of the same name takes priority over a method; only an exact,
            // case-sensitive name match is found.
            field = cls.getField(sFunctionName);
        } catch (NoSuchFieldException e) {
            field = null;
        }
        if (field != null) {
            return evaluateField(field, oParameters, iFlag);
        } else {
            // The script arguments go after the name slot that getClassParametersType skips, so
            // each of them gives a type.
            Object[] aTypeSource = new Object[oParameters == null ? 1 : oParameters.length + 1];
            if (oParameters != null)
                System.arraycopy(oParameters, 0, aTypeSource, 1, oParameters.length);
            Method method = cls.getMethod(sFunctionName, getClassParametersType(aTypeSource));
            // getMethod throws NoSuchMethodException rather than returning null, so a missing
            // method leaves Invoke through that exception.
            if (method == null) {
                throw new XoneScriptException("Function: " + sFunctionName + " not found.",
                        -100,
                        scriptRuntime.getCurrentCodeLine()
                );
            }

            return evaluateMethod(method, oParameters);
        }
    }

    @Nullable
    private Object evaluateMethod(Method method, Object[] oParameters) {
        try {
            return method.invoke(object, oParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Flag 1 sets the field, flag 2 reads it.
     */
    @Nullable
    private Object evaluateField(Field field, Object[] oParameters, int iFlag) {
        // Flags other than 1 and 2 do nothing and return null; setting also returns null.
        if (iFlag == 1) {
            try {
                if (oParameters == null || oParameters.length == 0) {
                    field.set(object, null);
                } else {
                    // Only the first parameter is written to the field; extra ones are ignored.
                    Object oValue = oParameters[0];
                    field.set(object, oValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (iFlag == 2) {
            try {
                return field.get(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Get information (name, type) of a sFunctionName
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sMemberName) {
        if (object == null) {
            return null;
        }
        try {
            Class cls = object.getClass();

            Field field;
            try {
                field = cls.getField(sMemberName);
            } catch (NoSuchFieldException e) {
                field = null;
            }
            if (field != null) {
                return createFieldTypeInfo(field);
            } else {
                Method method = null;
                for (int i = 0; i < cls.getMethods().length; i++) {
                    // Matching ignores case and the first public method of that name wins,
                    // whatever its parameters are.
                    if (sMemberName.equalsIgnoreCase(cls.getMethods()[i].getName().toLowerCase())) {
                        method = cls.getMethods()[i];
                        break;
                    }
                }

                // When no name matches, method stays null and no type info is built.
                if (method != null) {
                    return createMethodTypeInfo(method);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    private static IRuntimeTypeInfo createMethodTypeInfo(Method method) {
        try {
            XoneVBSTypeInfoHolder xoneObjTypeInfo = new XoneVBSTypeInfoHolder(
                    method.getName(),
                    RuntimeTypeInfoType.RTTI_FUNCTION);

            Class[] lstTypes = method.getParameterTypes();
            for (int iI = 0; iI < lstTypes.length; iI++) {
                // Only String parameters get an entry, named by their position; for parameters
                // (int, String) the list holds just "arg1".
                if (lstTypes[iI].getName().compareToIgnoreCase(String.class.getName().toLowerCase()) == 0) {
                    xoneObjTypeInfo.AddParam("arg" + iI, 1, false);
                }
            }

            return xoneObjTypeInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    private static IRuntimeTypeInfo createFieldTypeInfo(Field field) {
        try {
            XoneVBSTypeInfoHolder xoneObjTypeInfo = new XoneVBSTypeInfoHolder(
                    field.getName(),
                    RuntimeTypeInfoType.RTTI_PROPERTY);

            return xoneObjTypeInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Gets property manager of the current object.
     *
     * @param sFunctionName function name (or property) to get property manager.
     * @return IPropertyManager of the object or NULL if not found/implemented
     */
    @Override
    public Object GetPropertyManager(String sFunctionName, Object[] oParameters) throws XoneScriptException {
        if (object == null) {
            return null;
        }
        // The property manager is built for any name, with null type info when the member is not
        // found.
        XoneVBSPropertyManager xoneVBSPropertyManager = new XoneVBSPropertyManager(
                sFunctionName,
                this,
                scriptRuntime,
                GetTypeInfo(sFunctionName));

        xoneVBSPropertyManager.setParameters(oParameters);

        return xoneVBSPropertyManager;
    }
}
