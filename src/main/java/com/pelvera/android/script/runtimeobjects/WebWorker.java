/*
 * Lets scripts run a JavaScript function on a background thread pool and get back a wrapped Future
 * for it. A script obtains a worker by calling this function object, configures it through methods
 * exposed as JavaScript properties (callback, named executor, optional self object), then calls
 * start(). Executors are kept in a static map keyed by name, so workers that use the same name
 * share one pool. While the callback runs on a pool thread, the global scope's "self" is swapped
 * for the worker's object and restored afterwards.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class WebWorker extends BaseFunction implements IRuntimeObject {

    private static final String TAG = "WebWorker";
    private static final String DEFAULT_EXECUTOR_NAME = "default";

    /**
     * Each method returned here becomes a same-named function property on every instance, which is
     * how scripts reach setCallback, setExecutor, setSelfObject and start.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection
        .SafeGetAnnotatedMethods(WebWorker.class, ScriptAllowed.class);

    /**
     * Static, so pools are shared by name across all workers; the first setExecutor or start for a
     * name decides that pool's size.
     */
    private static final ConcurrentHashMap<String, ExecutorService> mapExecutors = new ConcurrentHashMap<>();

    private Function jsCallback;
    private IXoneObject selfObject;
    /**
     * Starts as "default", so start() works without setExecutor; that pool is single-threaded
     * unless setExecutor first created it with a bigger size.
     */
    private String sExecutor = DEFAULT_EXECUTOR_NAME;

    @SuppressWarnings("unused")
    public WebWorker() {
        super();
        addJavascriptFunctions();
    }

    @Override
    public Object Invoke(String controlName, int propid, Object[] arguments)
        throws Exception {
        // The worker is only usable from JavaScript; the VBScript dispatch path always fails.
        throw new UnsupportedOperationException(
            "This object is not available on VBScript");
    }

    @Nullable
    private static <T> T invokeJsMethod(@Nullable Object instance, @NonNull Method method, @Nullable Object[] arguments) {
        try {
            // Do not pass default arguments
            if ((arguments != null) && (arguments.length <= 0)) {
                // An empty array becomes null so a no-parameter method such as start() is called
                // through method.invoke(instance) instead of with a zero-length argument list.
                arguments = null;
            }
            return unsafeInvoke(instance, method, arguments);
        } catch (Throwable e) {
            throw new WrappedException(e);
        }
    }

    @Nullable
    private static <T> T unsafeInvoke(@Nullable Object instance, @NonNull Method method, @Nullable Object... arguments) throws Throwable {
        try {
            if (method.isVarArgs()) {
                // The whole script argument array is passed as the single varargs parameter, e.g.
                // setExecutor("io", 4) from JavaScript arrives as args = ["io", 4].
                return (T) method.invoke(instance, new Object[]{arguments});
            } else if (arguments == null) {
                return (T) method.invoke(instance);
            } else {
                return (T) method.invoke(instance, arguments);
            }
        } catch(IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch(InvocationTargetException e) {
            // Unwraps the reflective wrapper so the exception that the method itself threw reaches
            // invokeJsMethod, which then wraps it in WrappedException for Rhino.
            final Throwable throwable = e.getCause();
            if (throwable != null) {
                throw throwable;
            }
            throw e;
        }
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for(final Method method : lstScriptAllowedMethods) {
            // Each property captures its own Method and always targets this instance, whatever
            // receiver the script calls it on.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction(){
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                                   Scriptable thisObj, Object[] args) {
                    return invokeJsMethod(WebWorker.this, method, args);
                }
            });
        }
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                       Scriptable thisObj, Object[] args) {
        // Every call returns a new worker instead of configuring this function object, so each
        // script-side worker keeps its own callback and executor name.
        WebWorker webWorker = new WebWorker();

        if ((args == null) || (args.length <= 0)) {
            return webWorker;
        }

        if (args[0] == null) {
            throw new IllegalArgumentException(TAG + "(): Empty argument");
        }

        Function jsCallback;
        String sExecutor = DEFAULT_EXECUTOR_NAME;

        // Accepts either a bare function (default executor) or an options object, e.g. {callback:
        // f, executor: "io"} sets callback f and executor "io".
        if (args[0] instanceof Function) {
            jsCallback = (Function)args[0];
        } else if(args[0] instanceof NativeObject) {
            NativeObject options = (NativeObject)args[0];
            jsCallback = RhinoUtils.SafeGetFunction(options,"callback", null);
            sExecutor = RhinoUtils.SafeGetString(options,"executor", DEFAULT_EXECUTOR_NAME);
        } else {
            throw new IllegalArgumentException(TAG + "(): Invalid argument of type " +
                    args[0].getClass().getSimpleName());
        }

        webWorker.setCallback(jsCallback);
        // Called with one argument, so the pool size requested is 1; if "io" already exists as a
        // 4-thread pool this throws IllegalStateException.
        webWorker.setExecutor(sExecutor);

        return webWorker;
    }

    @ScriptAllowed
    public WebWorker setCallback(Object... args) {
        Utils.CheckNullParameters("SetCallback", args);
        Utils.CheckIncorrectParamCount("SetCallback", args, 1);

        jsCallback = (Function)args[0];

        if (jsCallback == null) {
            throw new IllegalArgumentException("SetCallback" + "(): Empty callback argument");
        }

        return this;
    }

    @ScriptAllowed
    public WebWorker setExecutor(Object... args) {
        Utils.CheckNullParameters("SetExecutor", args);
        Utils.CheckIncorrectParamRange("SetExecutor", args, 1, 2);

        sExecutor = StringUtils.SafeToString(args[0], null);
        if (TextUtils.isEmpty(sExecutor)) {
            throw new IllegalArgumentException("SetExecutor" + "(): Empty executor argument");
        }

        // Pool size is the optional second argument and falls back to 1 when it is absent or not
        // convertible.
        final int poolSize = (args.length > 1) ? NumberUtils.SafeToInt(args[1], 1) : 1;

        ExecutorService executor = mapExecutors.get(sExecutor);
        if (executor == null) {
            if (poolSize == 1) {
                executor = Executors.newSingleThreadExecutor();
            } else {
                executor = Executors.newFixedThreadPool(poolSize);
            }
            mapExecutors.put(sExecutor, executor);
        } else {
            // The first call for a name fixes its size: setExecutor("io", 4) creates a 4-thread
            // pool, and a later setExecutor("io") compares 4 with 1 and throws.
            if (getPoolSize(executor) != poolSize) {
                throw new IllegalStateException("SetExecutor" + "(): Cannot change thread pool size after instantiation");
            }
        }

        return this;
    }

    @ScriptAllowed
    public WebWorker setSelfObject(Object... args) {
        Utils.CheckNullParameters("SetSelfObject", args);
        Utils.CheckIncorrectParamCount("SetSelfObject", args, 1);

        Object selfObject = args[0];
        if (!(selfObject instanceof IXoneObject)) {
            throw new IllegalArgumentException("SetSelfObject" + "(): Argument must be a DataObject instance");
        }

        this.selfObject = (IXoneObject)selfObject;

        return this;
    }

    @ScriptAllowed
    public FutureScriptWrapper<?> start() {
        if (jsCallback == null) {
            throw new IllegalStateException("Start" + "(): You must call setCallback() first");
        }

        if (TextUtils.isEmpty(sExecutor)) {
            throw new IllegalStateException("Start" + "(): You must call setExecutor() first");
        }

        ExecutorService executor = mapExecutors.get(sExecutor);
        if (executor == null) {
            // If no executor has been set, we will set a default single thread executor
            executor = Executors.newSingleThreadExecutor();
            mapExecutors.put(sExecutor, executor);
        }

        if (selfObject == null) {
            // Try to get the current 'self' object
            this.selfObject = getSelfObject();
        }

        // The callback runs on a pool thread; the returned wrapper exposes the Future to the
        // script.
        final Future<?> future = executor.submit(new CallableWrapper<>(jsCallback, selfObject));

        return new FutureScriptWrapper<>(future);
    }

    private static int getPoolSize(ExecutorService executorService) {
        // Pools from newFixedThreadPool are ThreadPoolExecutor and report their core size; any
        // other executor counts as size 1.
        if (executorService instanceof ThreadPoolExecutor) {
            return ((ThreadPoolExecutor) executorService).getCorePoolSize();
        }

        // If it was not a thread pool executor, then it should be a single thread executor
        return 1;
    }

    @Nullable
    private IXoneObject getSelfObject() {
        final Object js_self = XOneJavascript.getGlobalScope().get("self");

        // Any value that is not an IXoneObject, including a missing one, yields null.
        return (js_self instanceof IXoneObject) ? (IXoneObject)(js_self) : null;
    }

    /**
     * Carries one callback and its self object into the executor and runs the callback on the pool
     * thread.
     */
    @SuppressWarnings("unchecked")
    private static class CallableWrapper<T> implements Callable<T> {

        @NonNull
        private final Function jsCallback;

        @Nullable
        private final IXoneObject selfObject;

        public CallableWrapper(@NonNull Function jsCallback, @Nullable IXoneObject selfObject) {
            this.jsCallback = jsCallback;
            this.selfObject = selfObject;
        }

        @Override
        public T call() {
            // The callback gets no arguments, and its return value becomes the Future's result.
            return invokeCallback(jsCallback);
        }

        private T invokeCallback(@NonNull Function jsCallback, @NonNull Object... args) {
            // Take a reference to the JsContext global scope
            final ScriptableObject scope = XOneJavascript.getGlobalScope();
            if (scope == null) {
                // Without a global scope the callback runs with no "self" swap.
                return (T) XOneJavascript.run(jsCallback, args);
            }

            // Put this worker's self object in the JsContext while the callback runs
            final Object js_self = ScriptableObject.getProperty(scope, "self");
            // The global scope is shared, so any code reading "self" while this callback runs sees
            // this worker's object; the finally block puts the previous value back even when the
            // callback throws.
            ScriptableObject.putProperty(scope, "self", selfObject);
            try {
                return (T) XOneJavascript.run(jsCallback, args);
            } finally {
                // Restore the previous object on the JsContext scope
                ScriptableObject.putProperty(scope, "self", js_self);
            }
        }
    }

    @Override
    public Object GetPropertyManager(String arg0, Object[] arg1)
        throws XoneScriptException {
        // The remaining runtime-object members return null or fixed values; getName supplies the
        // TAG used in error messages.
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String arg0) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return TAG;
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
