package com.pelvera.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the classes, methods, fields and constructors that scripts may reach. It is read by
 * reflection at run time: JavascriptAllowedClassShutter checks classes, NativeObjectWrapper checks
 * members, and WrapReflection.SafeGetAnnotatedMethods lists the methods bound as script functions.
 * A class inherits it, so subclasses of a script class (XoneUser, XoneCompany) stay reachable.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface ScriptAllowed {
}
