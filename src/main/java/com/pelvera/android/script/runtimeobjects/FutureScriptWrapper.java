/*
 * Wraps a Future so scripts can poll it, cancel it and fetch its result, while Java code still
 * uses it through the Future interface by delegation. The constructor rejects a null future, then
 * registers each @ScriptAllowed method as a script property that calls invokeJsMethod.
 * invokeJsMethod and unsafeInvoke perform the reflective call and unwrap
 * InvocationTargetException, so the script receives the invoked method's own exception wrapped in
 * a Rhino WrappedException.
 */
package com.pelvera.android.script.runtimeobjects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

public class FutureScriptWrapper<T> extends BaseFunction implements Future<T> {

    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(FutureScriptWrapper.class, ScriptAllowed.class);
    private final Future<?> future;

    public FutureScriptWrapper(@NonNull Future<?> future) {

        // The explicit check matters because @NonNull is not enforced at runtime.
        if (future == null)
            throw new IllegalArgumentException("Future object must not be null");

        this.future = future;
        addJavascriptFunctions();
    }

    @Nullable
    public static <T> T invokeJsMethod(@Nullable Object context, @NonNull Method method, @Nullable Object[] arguments) {
        try {
            // An empty argument array becomes null, so a parameterless method such as isDone,
            // called from script with no arguments, goes through method.invoke(context).
            return unsafeInvoke(context, method, arguments != null && arguments.length <= 0 ? null : arguments);
        }
        catch(Throwable exception) {
            // Wrapping any Throwable in WrappedException lets Rhino raise it as a script error.
            throw new WrappedException(exception);
        }
    }

    @Nullable
    public static <T> T unsafeInvoke(@Nullable Object context, @NonNull Method method, @Nullable Object... arguments) throws Throwable {

        try {

            // A varargs method takes the whole array as its single parameter; without the extra
            // Object[] layer, invoke would spread the elements across parameters.
            if (method.isVarArgs()) {
                return (T)method.invoke(context, new Object[]{arguments});
            }
            else {
                return (arguments == null) ? (T)method.invoke(context) : (T)method.invoke(context, arguments);
            }
        }
        catch(IllegalAccessException exception) {
            throw new RuntimeException(exception);
        }
        catch(InvocationTargetException exception) {

            // Rethrowing the cause hides the reflection layer, so callers see the invoked method's
            // exception itself; the wrapper is thrown only when it carries no cause.
            final Throwable cause = exception.getCause();

            if (cause != null) {
                throw cause;
            }

            throw exception;
        }
    }

    private void addJavascriptFunctions() {

        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods)
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call (Context context, Scriptable scope, Scriptable thisObj, Object[] arguments)
                {
                    return invokeJsMethod(FutureScriptWrapper.this, method, arguments);
                }
            });
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public T get() throws ExecutionException, InterruptedException {
        // The cast is unchecked because the field is typed Future<?>.
        return (T)future.get();}

    @Override
    public T get(long timeOut, @NonNull TimeUnit timeUnit) throws ExecutionException, InterruptedException, TimeoutException {
        return (T)future.get(timeOut, timeUnit);
    }

    @ScriptAllowed
    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @ScriptAllowed
    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @ScriptAllowed
    public boolean cancel() {
        // The script-facing cancel always allows interrupting a running task.
        return cancel(true);
    }

    @ScriptAllowed
    public T getResult() throws Throwable {
        try {
            return (T)future.get();
        }
        catch (ExecutionException exception) {

            // Unwrapping gives the script the task's own failure instead of the ExecutionException
            // around it.
            final Throwable throwable = exception.getCause();

            if (throwable != null)
                throw throwable;

            throw exception;
        }
    }
}
