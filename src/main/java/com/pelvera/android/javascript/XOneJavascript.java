/*
 * Runs JavaScript on Rhino for an Android app, either interpreted or compiled to Dalvik bytecode
 * and cached on disk and in memory. Each entry point gets a context through getRhinoContext, which
 * on first use sets up the global context factory, the cache directory and one shared global scope
 * with lazy host-object getters. Each call then runs against a fresh object that has the shared
 * global scope as its parent. In compiled mode, the script's CRC32 names a class. That class is
 * looked up in memory, then in a merged dex, then in its own .dex file, and only then compiled
 * with dx and optionally ahead-of-time compiled with dex2oat. Failures are turned into exceptions
 * whose text names the source, line, column and script location.
 */
package com.pelvera.android.javascript;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.dex.Dex;
import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.cf.direct.StdAttributeFactory;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.dex.DexOptions;
import com.android.dx.dex.cf.CfOptions;
import com.android.dx.dex.cf.CfTranslator;
import com.android.dx.dex.file.DexFile;
import com.android.dx.merge.CollisionPolicy;
import com.android.dx.merge.DexMerger;
import com.pelvera.android.javascript.debugguer.DebugCallback;
import com.pelvera.android.javascript.debugguer.Dim;
import com.pelvera.android.javascript.debugguer.ScriptInfo;
import com.pelvera.android.javascript.exceptions.XOneJavascriptException;
import com.pelvera.android.javascript.objects.CreateObjectGetter;
import com.pelvera.android.javascript.objects.NativeAlertFunction;
import com.pelvera.android.javascript.objects.NativeConfirmFunction;
import com.pelvera.android.javascript.objects.NativeConsole;
import com.pelvera.android.javascript.objects.NativeCreateObjectFunction;
import com.pelvera.android.javascript.objects.NativeJavascriptObjectGetter;
import com.pelvera.android.javascript.objects.NativePromptFunction;
import com.pelvera.android.javascript.objects.ReservedObjectGetter;
import com.pelvera.android.javascript.objects.promises.Promise;
import com.pelvera.android.javascript.objects.xml.parser.NativeDOMParser;
import com.pelvera.android.javascript.objects.xml.serializer.NativeXMLSerializer;
import com.pelvera.android.utils.LoggerManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.optimizer.ClassCompiler;

@SuppressWarnings({"unused", "WeakerAccess"})
public class XOneJavascript {

    // Name of the subdirectory, under the app's code cache or cache directory, that holds the
    // per-script .dex files and the merged dex.
    private static final String COMPILED_CLASSES_DIRECTORY = "classes";

    // In-memory cache of instantiated compiled scripts, keyed by class name ("js_" plus the CRC32
    // of the script text); it is filled by the compile path and by both disk lookups.
    private static final ConcurrentHashMap<String, Script> mapScriptClasses = new ConcurrentHashMap<>();
    // Platform line separator, used between the lines of every generated exception message.
    private static final String NEWLINE = System.getProperty("line.separator");

    // Context factory installed as Rhino's global factory by init; its being null is how init and
    // initDebugImpl detect that setup has not happened yet.
    private static BaseContextFactory xoneContextFactory = null;
    // Scope shared by every run; init reports a null value here so getRhinoContext can rebuild it,
    // and reset sets it back to null to force that.
    private static ScriptableObject globalRhinoScope = null;
    // Class loader over js_merged.dex; it is created lazily and set back to null after a merge so
    // the next lookup reopens the rewritten file.
    private static DexClassLoader mergedDexClassLoader;
    // Debugger attached to the context factory by initDebugImpl; it is only read and written
    // inside synchronized methods.
    private static Dim debugImpl = null;
    // Memoized cache directory; once set, the parameterless getCompiledClassesCacheDirectory can
    // be used without an app instance.
    private static File fCache;
    // Output of mergeDexFiles; it ends in ".dex", so listDexFiles counts it and it takes part in
    // the next merge too.
    private static final String MERGED_DEX_FILE_NAME = "js_merged.dex";

    // Reflective handle on Throwable's message field, used to replace the message of an exception
    // that native code raised under a script so the original exception can be rethrown carrying
    // script context; null when reflection is refused.
    @Nullable
    private static Field fDetailMessage = null;

    static {
        // Context must be initialized before ScriptRuntime, or Rhino 1.7.15 leaves Context.emptyArgs null
        Context.getCurrentContext();
        try {
            // If this lookup fails, the field stays null and messages of wrapped exceptions are
            // left as they were, which is what the log line below warns about.
            fDetailMessage = WrapReflection.SafeGetField(Throwable.class, "detailMessage");
        } catch (Throwable t) {
            DebugLog("Cannot access detailMessage field of Throwable class. Javascript exceptions will be less detailed");
        }
    }

    @Nullable
    public static synchronized Dim getDebugImpl() {
        return debugImpl;
    }

    // Makes sure the factory exists before attaching, since the debugger hooks into
    // xoneContextFactory; a second call while a debugger is present changes nothing.
    public static synchronized void initDebugImpl(final IXoneAndroidApp xoneAndroidApp) {
        if (xoneContextFactory == null)
            init(xoneAndroidApp);

        if (debugImpl == null) {
            debugImpl = new Dim(xoneAndroidApp);
            debugImpl.setGuiCallback(new DebugCallback());
            debugImpl.attachTo(xoneContextFactory);
        }
    }

    public static synchronized void disposeDebugImpl() {
        if (debugImpl != null) {
            debugImpl.dispose();
            // The GUI callback is cleared after dispose, so dispose still sees it; the field is
            // then nulled even when no debugger was present.
            debugImpl.setGuiCallback(null);
        }
        debugImpl = null;
    }

    @Nullable
    public static DebugCallback getGuiDebugCallback() {
        // Goes through the synchronized getter, so the cast below works on a consistent snapshot
        // of debugImpl.
        final Dim dim = getDebugImpl();

        if (dim==null) {
            return null;
        }

        return (DebugCallback)dim.getGuiCallback();
    }

    public static ScriptableObject getGlobalScope() {
        return globalRhinoScope;
    }

    // Calls an already-compiled function without initializing anything, so it relies on an earlier
    // getRhinoContext call having built globalRhinoScope; the function runs with a null this and a
    // fresh child object of the global scope as its scope.
    public static <T> T run(@NonNull Function rhinoFunction, Object... parameters) {
        final Context rhinoContext = enterContext();
        try {
            Scriptable rhinoScope = rhinoContext.newObject(globalRhinoScope);

            return (T)rhinoFunction.call(rhinoContext, rhinoScope, null, parameters);
        } finally {
            // Pairs with enterContext above; the context must be exited on every path, or it stays
            // attached to this thread.
            Context.exit();
        }
    }

    // Same as the previous overload, except that customGlobal becomes the function's this value;
    // the scope is still a fresh child of the shared global scope.
    public static <T> T run(@NonNull ScriptableObject customGlobal, @NonNull Function rhinoFunction, Object... parameters) {
        final Context rhinoContext = enterContext();
        try {
            Scriptable rhinoScope = rhinoContext.newObject(globalRhinoScope);

            return (T)rhinoFunction.call(rhinoContext, rhinoScope, customGlobal, parameters);
        } finally {
            Context.exit();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T run(final android.content.Context context, @NonNull CharSequence scriptName, @NonNull CharSequence scriptText, Map<String, Object> xOneObjects, Hashtable<String, JavascriptIncludeFile> scriptIncludeFiles) throws Exception {
        final IXoneAndroidApp xoneAndroidApp = (IXoneAndroidApp)context;
        // Enters a Rhino context here; the finally block at the end of this method is what exits
        // it, including when compilation or execution throws.
        final Context rhinoContext = getRhinoContext(xoneAndroidApp, xOneObjects);

        try {
            // A new object whose parent is the shared global scope, so names the script defines at
            // top level go on this per-call object and the global scope keeps only the shared
            // objects.
            final Scriptable rhinoScope = rhinoContext.newObject(globalRhinoScope);
            // The caller's objects are put on the per-call object as well as on the global scope
            // (getRhinoContext already put them there), so they are visible here even though the
            // global copy is overwritten by later calls.
            addXOneScriptObjects(rhinoScope, xOneObjects);

            LoggerManager.DebugLogJs("Executing script: " + scriptName);

            // A negative optimization level on the context, for example -1, selects the
            // interpreter, which compiles to in-memory bytecode on every call and never touches
            // the dex cache.
            if (rhinoContext.getOptimizationLevel() < 0) {
                // non-compiled mode, fast start
                return (T)rhinoContext.compileString(scriptText.toString(), "", 1, null).exec(rhinoContext, rhinoScope);
            }

            // compiled mode, slow start but fast uptime
            final String className="js_" + getCrc32(scriptText.toString());
            // A value of 0, the default when the app has no data, turns off merging in
            // getPrecompiledScriptFromMergedFile.
            final int maxDexFiles=getMaxDexFiles(xoneAndroidApp);
            // Checks memory, then js_merged.dex, then js_<crc>.dex; a non-null result means this
            // exact text was compiled before, because the class name is derived from the text
            // itself.
            Script xoneScript = getPrecompiledScript(className, maxDexFiles);

            if (xoneScript!=null)
                return (T) xoneScript.exec(rhinoContext, rhinoScope);  // already compiled, fast start

            // Start of the timer for the whole compile, dex, load and first run, reported in the
            // log below.
            final long       beforeMs = System.currentTimeMillis();

            final CompilerEnvirons compilerEnv = new CompilerEnvirons();
            compilerEnv.initFromContext(rhinoContext);
            final ClassCompiler compiler=new ClassCompiler(compilerEnv);
            // Rhino returns alternating names and bytecode arrays, so index 1 is the bytecode of
            // the main script class named className.
            final Object[]           compiled = compiler.compileToClassFiles(scriptText.toString(), "", 1, className);

            final DexOptions dexOptions = new DexOptions();
            // Targets the running device's API level, since the output is only loaded on this
            // device.
            dexOptions.minSdkVersion = android.os.Build.VERSION.SDK_INT;
            final DexFile dex = new DexFile(dexOptions);

            DirectClassFile cff = new DirectClassFile((byte[])compiled[1], className + ".class", true);
            cff.setAttributeFactory(StdAttributeFactory.THE_ONE);
            cff.getMagic();

            final CfOptions cfOptions=new CfOptions();
            // Levels 10 and up turn on dx optimization, 11 and up add native compilation, and 12
            // and 13 add dex2oat flags; the default of 9 enables none of these.
            final int          optLevelApiJavascript=getScriptOptimizationLevel(xoneAndroidApp);

            if (optLevelApiJavascript>=10)
                cfOptions.optimize = true;

            // Translates the single Java class into Dalvik form and adds it to the dex being
            // built.
            dex.add(CfTranslator.translate(new DxContext(), cff, null, cfOptions, dexOptions, dex));

            final Dex dexCompiled = new Dex(dex.toDex(null, false));
            final File dexCompileFile = new File(getCompiledClassesCacheDirectory(xoneAndroidApp), className + ".dex");

            // Written as js_<crc>.dex so later runs, even after a restart, find it in
            // getPrecompiledScriptFromSpecificFile or after a merge.
            dexCompiled.writeTo(dexCompileFile);

            if (optLevelApiJavascript>=11) {
                // translate the created .dex into device native code
                // the native code will be created in the same directory as the original file, in a subdirectory, so it must be writable
                final File dexFile = dexCompileFile;

                // Produces dex2oat output beside the .dex file; it is skipped with only a log
                // message outside API 24 to 28, or when dex2oat is missing or not executable.
                toNativeCodeCompilation(dexFile, className, optLevelApiJavascript);
            }

            final Class requiredClass = DexFileLoader.loadClass(dexCompileFile, className);

            // The compiled class implements Rhino's Script, and a new instance is what exec runs
            // against a scope.
            xoneScript=(Script)requiredClass.newInstance();

            // add the class to the cache
            mapScriptClasses.put(className, xoneScript);
            // The class is cached before it runs, so a script that throws at runtime is still not
            // recompiled next time.
            final Object result = xoneScript.exec(rhinoContext, rhinoScope);
            final long       afterMs = System.currentTimeMillis();

            final long durationMs=afterMs-beforeMs;

            DebugLog("Compilation of " + scriptName + " took " + durationMs + " ms.");

            return (T)result;
        } catch (WrappedException we) {
            final Throwable wrapped = we.getWrappedException();
            // These two exception types are passed through unchanged and unwrapped, keeping their
            // own messages; the casts mean they must be RuntimeException subclasses.
            if (wrapped instanceof PluginNotInstalledException)
                throw (RuntimeException)wrapped;
            if (wrapped instanceof XoneFailWithMessageException)
                throw (RuntimeException)wrapped;
            // errors are rethrown still wrapped, anything else is unwrapped with a detailed message
            if (wrapped instanceof Error) {
                throw we;
            } else {
                final ScriptInfo scriptInfo = new ScriptInfo(scriptName, scriptText);
                // Builds a message with the cause, source, line, column, the source line text and
                // the collection and node of the script, which then replaces the wrapped
                // exception's message.
                final String scriptExceptionText=getScriptExceptionText(scriptInfo, we);

                // When fDetailMessage is null the message is left unchanged; the original
                // exception object is thrown either way.
                WrapReflection.SafeInvokeSetField(wrapped, fDetailMessage, scriptExceptionText);

                if (wrapped instanceof RuntimeException) {
                    throw (RuntimeException)wrapped;
                } else if (wrapped instanceof Exception) {
                    throw (Exception)wrapped;
                } else if (wrapped!=null) {
                    // A Throwable that is neither an Exception nor an Error is wrapped once more;
                    // the final branch covers a WrappedException with no wrapped value.
                    throw new RuntimeException(wrapped);
                } else {
                    throw we;
                }
            }
        } catch (JavaScriptException | PluginNotInstalledException | XoneFailWithMessageException je) {
            // Exceptions thrown by the script itself and the two pass-through types keep their
            // identity here, because they are also RhinoException or would otherwise reach the
            // generic handler below.
            throw je;
        } catch (RhinoException re) {
            // Any other Rhino failure, such as a syntax or ECMA error, is blamed on an include
            // file when its source name matches one; otherwise it is blamed on this script.
            final JavascriptIncludeFile javascriptIncludeFile = findIncludeFile(re, scriptIncludeFiles);

            if (javascriptIncludeFile != null) {
                throw new XOneJavascriptException(javascriptIncludeFile, re);
            } else {
                final ScriptInfo scriptInfo = new ScriptInfo(scriptName, scriptText);
                throw new XOneJavascriptException(scriptInfo, re);
            }
        } finally {
            LoggerManager.DebugLogJs("End executing script: " + scriptName);
            // Runs after the log line and matches the enterContext done in getRhinoContext.
            Context.exit();
        }
    }

    @Nullable
    private static JavascriptIncludeFile findIncludeFile(@NonNull RhinoException re, @NonNull Hashtable<String, JavascriptIncludeFile> scriptIncludeFiles) {
        final String sourceName = re.sourceName();

        // With no source name there is nothing to match, and an empty string would otherwise match
        // every key through endsWith.
        if (TextUtils.isEmpty(sourceName)) {
            return null;
        }

        if (scriptIncludeFiles == null) {
            return null;
        }

        for (String keyName : scriptIncludeFiles.keySet()) {
            if (keyName.endsWith(sourceName)) {
                return scriptIncludeFiles.get(keyName);
            }
        }

        return null;
    }

    // Returns true when the shared global scope still has to be built, either on first use or
    // after reset; the factory, listener and cache directory are set up only once.
    private static boolean init(IXoneAndroidApp xoneAndroidApp) {
        if (xoneContextFactory == null) {
            // Memoizes the cache directory while an app instance is at hand, so the parameterless
            // getter used later by the cache lookups does not throw.
            getCompiledClassesCacheDirectory(xoneAndroidApp);
            xoneContextFactory = getContextFactory();
            xoneContextFactory.addListener(new XOneContextListener(xoneAndroidApp));
        }

        return globalRhinoScope == null;
    }

    private static Context getRhinoContext(IXoneAndroidApp xoneAndroidApp, Map<String, Object> xOneObjects) {
        final boolean newGlobal = init(xoneAndroidApp);
        // Entered only after init, so getContextFactory returns the factory that already has the
        // listener attached.
        final Context rhinoContext = enterContext();

        if (newGlobal) {
            // Standard objects and the lazy host getters are added only when the scope is new; a
            // reused scope only gets the caller's objects again.
            globalRhinoScope = rhinoContext.initStandardObjects();

            addXOneScriptObjects(globalRhinoScope, xOneObjects);
            addCompiledRuntimeMembers(xoneAndroidApp, globalRhinoScope);
        } else {
            addXOneScriptObjects(globalRhinoScope, xOneObjects);
        }

        return rhinoContext;
    }

    public static int getScriptOptimizationLevel(@Nullable IXoneAndroidApp xoneAndroidApp)
    {
        // 9 is the default whenever there is no app or no app data; it is below every threshold
        // tested in run.
        if (xoneAndroidApp==null)
            return 9;

        final IXoneApp xoneApp=xoneAndroidApp.appData();

        return xoneApp==null?9:xoneApp.getScriptOptimizationLevel();
    }

    public static int getMaxDexFiles(@Nullable IXoneAndroidApp xoneAndroidApp)
    {
        // 0 means no merging of compiled dex files.
        if (xoneAndroidApp==null)
            return 0;

        final IXoneApp xoneApp=xoneAndroidApp.appData();

        return xoneApp==null?0:xoneApp.getMaxDexFiles();
    }

    @SuppressWarnings({"unchecked", "TryWithIdenticalCatches"})
    public static <T> T run(android.content.Context context, Function rhinoFunction, Map<String, Object> xOneObjects, Object... parameters) throws Exception {
        final IXoneAndroidApp xoneAndroidApp = (IXoneAndroidApp)context;
        if (parameters==null)
            parameters=new Object[0];
        final Context rhinoContext = getRhinoContext(xoneAndroidApp, xOneObjects);

        try {
            final Scriptable rhinoScope = rhinoContext.newObject(globalRhinoScope);
            addXOneScriptObjects(rhinoScope, xOneObjects);

            return (T)rhinoFunction.call(rhinoContext, rhinoScope, null, parameters);
        } catch (WrappedException we) {
            final Throwable wrapped = we.getWrappedException();

            if (wrapped instanceof PluginNotInstalledException)
                throw (RuntimeException)wrapped;

            String funcName = null;
            // Starts the message from the exception alone, since a bare function has no script
            // text to quote; the function name, or "anonymous", is then added on a new line.
            final StringBuilder exceptionMessageText=getScriptExceptionText(we);

            if (rhinoFunction instanceof BaseFunction)
                funcName = ((BaseFunction) rhinoFunction).getFunctionName();

            exceptionMessageText.append(NEWLINE);

            if (!TextUtils.isEmpty(funcName)) {
                exceptionMessageText.append("In function: ").append(funcName);
            } else {
                exceptionMessageText.append("In anonymous function");
            }

            // Only the message is replaced; the same exception object is rethrown below.
            WrapReflection.SafeInvokeSetField(wrapped, fDetailMessage, exceptionMessageText.toString());

            if (wrapped instanceof RuntimeException) {
                throw (RuntimeException)wrapped;
            } else if (wrapped instanceof Exception) {
                throw (Exception)wrapped;
            } else if (wrapped instanceof Error) {
                throw (Error)wrapped;
            } else if (wrapped!=null) {
                throw new RuntimeException(wrapped);
            } else {
                throw we;
            }

        } catch (JavaScriptException je) {
            // JavaScriptException are exceptions thrown intentionally
            // inside the Javascript code, WrappedException is
            // the Java wrapper when an Exception is thrown by the native
            // code behind Javascript code (callbacks, API access, etc...)
            throw je;
        } catch (RhinoException re) {
            // Other Rhino failures get a generic wrapper with no script or include file
            // information.
            throw new XOneJavascriptException(re);
        } finally {
            Context.exit();
        }
    }

    // Converts each value with TypeConverter, and wraps anything that is still not a Rhino object
    // with javaToJS so scripts see a JavaScript-facing wrapper; a later entry with the same key
    // overwrites an earlier one on the same scope.
    private static void addXOneScriptObjects(Scriptable rhinoScope, Map<String, Object> xOneObjects) {
        if (xOneObjects == null)
            return;

        if (xOneObjects.size() == 0)
            return;

        for (Map.Entry<String, Object> xoneObject : xOneObjects.entrySet()) {
            String key = xoneObject.getKey();
            Object object = TypeConverter.toJavascript(xoneObject.getValue());

            if (!(object instanceof Scriptable))
                object = Context.javaToJS(object, rhinoScope);

            ScriptableObject.putProperty(rhinoScope, key, object);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T evaluateIncludeFile(android.content.Context context, Map<String, Object> xOneObjects, JavascriptIncludeFile javascriptIncludeFile) throws IOException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, IllegalAccessException, ClassNotFoundException, InstantiationException {
        final IXoneAndroidApp xoneAndroidApp = (IXoneAndroidApp)context;

        if (javascriptIncludeFile == null)
            throw new NullPointerException("Error, empty include file argument");

        final Context rhinoContext = getRhinoContext(xoneAndroidApp, xOneObjects);
        final ScriptableObject rhinoScope = XOneJavascript.globalRhinoScope;

        if (rhinoScope == null) {
            // Exits here by hand because the try/finally that normally exits the context has not
            // started yet.
            Context.exit();
            throw new NullPointerException("Error, cannot obtain global javascript execution scope");
        }

        try {
            return (T) javascriptIncludeFile.evaluateFile(rhinoContext, rhinoScope);
        } catch (RhinoException re) {
            throw new XOneJavascriptException(javascriptIncludeFile, re);
        } finally {
            Context.exit();
        }
    }

    // Registers the three families of lazily created host objects on the global scope; any Rhino
    // failure while registering them is rethrown as XOneJavascriptException.
    private static void addCompiledRuntimeMembers(@NonNull IXoneAndroidApp xoneAndroidApp, @NonNull ScriptableObject rhinoScope) {
        // Add objects
        try {
            addNativeJavascriptObjects(xoneAndroidApp, rhinoScope);

            addCreateObjects(xoneAndroidApp, rhinoScope);
            addReservedObjects(xoneAndroidApp, rhinoScope);

        } catch (RhinoException re) {
            throw new XOneJavascriptException(re);
        }
    }

    private static void addNativeJavascriptObjects(IXoneAndroidApp xoneAndroidApp, ScriptableObject rhinoScope) {
        // Each name becomes a getter property on the global scope, so the object is produced by
        // the getter only when a script reads the name.
        addNativeJavascriptObject(xoneAndroidApp, rhinoScope, NativeConsole.class, "console");
        addNativeJavascriptObject(xoneAndroidApp, rhinoScope, NativeCreateObjectFunction.class, "createObject");
        addNativeJavascriptObject(xoneAndroidApp, rhinoScope, NativeAlertFunction.class, "alert");
        addNativeJavascriptObject(xoneAndroidApp, rhinoScope, NativePromptFunction.class, "prompt");
        addNativeJavascriptObject(xoneAndroidApp, rhinoScope, NativeConfirmFunction.class, "confirm");
        addNativeJavascriptObject(xoneAndroidApp, rhinoScope, NativeDOMParser.class, "DOMParser");
        addNativeJavascriptObject(xoneAndroidApp, rhinoScope, NativeXMLSerializer.class, "XMLSerializer");
        addNativeJavascriptObject(xoneAndroidApp, rhinoScope, Promise.class, "Promise");
    }

    private static void addCreateObjects(IXoneAndroidApp xoneAndroidApp, ScriptableObject rhinoScope) {
        // Each name is passed to CreateObjectGetter both as the global property name and as the
        // type it builds; registering the same name twice leaves the later getter in place.
        addCreateObject(xoneAndroidApp, rhinoScope, "FileManager");
        addCreateObject(xoneAndroidApp, rhinoScope, "WebSocket");
        addCreateObject(xoneAndroidApp, rhinoScope, "XOneNFC");
        addCreateObject(xoneAndroidApp, rhinoScope, "DebugTools");
        addCreateObject(xoneAndroidApp, rhinoScope, "ImageDrawing");
        addCreateObject(xoneAndroidApp, rhinoScope, "BluetoothSerialPort");
        addCreateObject(xoneAndroidApp, rhinoScope, "SerialPort");
        addCreateObject(xoneAndroidApp, rhinoScope, "AndroidIntent");
        addCreateObject(xoneAndroidApp, rhinoScope, "Bundle");
        addCreateObject(xoneAndroidApp, rhinoScope, "IniParser");
        addCreateObject(xoneAndroidApp, rhinoScope, "WifiManager");
        addCreateObject(xoneAndroidApp, rhinoScope, "WifiConfiguration");
        addCreateObject(xoneAndroidApp, rhinoScope, "Animation");
        addCreateObject(xoneAndroidApp, rhinoScope, "SqlManager");
        addCreateObject(xoneAndroidApp, rhinoScope, "SerialPort");
        addCreateObject(xoneAndroidApp, rhinoScope, "SystemDebug");
        addCreateObject(xoneAndroidApp, rhinoScope, "AccountManager");
        addCreateObject(xoneAndroidApp, rhinoScope, "GpsTools");
        addCreateObject(xoneAndroidApp, rhinoScope, "Worker");
        addCreateObject(xoneAndroidApp, rhinoScope, "OAuth2");
        addCreateObject(xoneAndroidApp, rhinoScope, "XOnePrinter");
        addCreateObject(xoneAndroidApp, rhinoScope, "XOnePDF");
        addCreateObject(xoneAndroidApp, rhinoScope, "BarcodeGenerator");
        addCreateObject(xoneAndroidApp, rhinoScope, "QRGenerator");
        addCreateObject(xoneAndroidApp, rhinoScope, "XOneOCR");
        addCreateObject(xoneAndroidApp, rhinoScope, "XOneTwitter");
        addCreateObject(xoneAndroidApp, rhinoScope, "XOneSigner");
        addCreateObject(xoneAndroidApp, rhinoScope, "KeyStore");
        addCreateObject(xoneAndroidApp, rhinoScope, "PinpadPayment");
        addCreateObject(xoneAndroidApp, rhinoScope, "Loomis");
    }

    private static void addReservedObjects(IXoneAndroidApp xoneAndroidApp, ScriptableObject rhinoScope) {
        // Each getter is given the member name to look up on the app object when a script reads
        // the global with that name.
        addReservedObject(xoneAndroidApp, rhinoScope, "codeScanner");
        addReservedObject(xoneAndroidApp, rhinoScope, "replica");
        addReservedObject(xoneAndroidApp, rhinoScope, "pushMessage");
        addReservedObject(xoneAndroidApp, rhinoScope, "$http");
        addReservedObject(xoneAndroidApp, rhinoScope, "systemSettings");
        addReservedObject(xoneAndroidApp, rhinoScope, "fingerprintManager");
        addReservedObject(xoneAndroidApp, rhinoScope, "biometricsManager");
        addReservedObject(xoneAndroidApp, rhinoScope, "clipboard");
        addReservedObject(xoneAndroidApp, rhinoScope, "packageManager");
        addReservedObject(xoneAndroidApp, rhinoScope, "deviceInfo");
        addReservedObject(xoneAndroidApp, rhinoScope, "smsService");
        addReservedObject(xoneAndroidApp, rhinoScope, "serial");
        addReservedObject(xoneAndroidApp, rhinoScope, "bluetoothSerial");
        addReservedObject(xoneAndroidApp, rhinoScope, "bleSerial");
        addReservedObject(xoneAndroidApp, rhinoScope, "xonenfc");
        addReservedObject(xoneAndroidApp, rhinoScope, "crypto");
        addReservedObject(xoneAndroidApp, rhinoScope, "sensorManager");
        addReservedObject(xoneAndroidApp, rhinoScope, "efiDiagItv");
        addReservedObject(xoneAndroidApp, rhinoScope, "paymentManager");
    }

    private static void addNativeJavascriptObject(IXoneAndroidApp xoneAndroidApp, ScriptableObject rhinoScope, Class<?> nativeClassType, String publicJavascriptObjectName) {
        // In setGetterOrSetter, a non-null name makes the index 0 irrelevant, and false installs
        // the object as a getter, not a setter.
        rhinoScope.setGetterOrSetter(publicJavascriptObjectName, 0, new NativeJavascriptObjectGetter(xoneAndroidApp, nativeClassType), false);
    }

    private static void addCreateObject(IXoneAndroidApp xoneAndroidApp, ScriptableObject rhinoScope, String nativeClassTypeName) {
        rhinoScope.setGetterOrSetter(nativeClassTypeName, 0, new CreateObjectGetter(xoneAndroidApp, nativeClassTypeName), false);
    }

    private static void addReservedObject(IXoneAndroidApp xoneAndroidApp, ScriptableObject rhinoScope, String xOneAndroidAppMemberName) {
        rhinoScope.setGetterOrSetter(xOneAndroidAppMemberName, 0, new ReservedObjectGetter(xoneAndroidApp, xOneAndroidAppMemberName), false);
    }

    @NonNull
    private static StringBuilder getScriptExceptionText(RhinoException re) {
        final String sourceName = re.sourceName();
        final int lineNumber = re.lineNumber();
        final int columnNumber = re.columnNumber();
        final boolean fromNative = re instanceof WrappedException;
        String exceptionClassName = null;
        String exceptionDescription = null;

        if (fromNative) {
            final Throwable wrapped = ((WrappedException) re).getWrappedException();

            // For a WrappedException the Java exception's class and message describe the failure
            // better than Rhino's generic text.
            exceptionClassName = wrapped.getClass().getSimpleName();
            exceptionDescription = wrapped.getMessage();
        }

        if (TextUtils.isEmpty(exceptionDescription)) {
            exceptionDescription = re.details();        // Javascript exception cause
        }

        StringBuilder exceptionMessageText = new StringBuilder();
        // The order of the tests matters: a WrappedException is checked first, and the last branch
        // catches other Rhino exceptions, including JavaScriptException.
        if (fromNative) {
            exceptionMessageText.append("Javascript runtime exception in native method.");
        } else if (re instanceof EvaluatorException) {
            exceptionMessageText.append("Javascript evaluator exception.");
        } else if (re instanceof EcmaError) {
            exceptionMessageText.append("Javascript runtime exception.");
        } else {
            exceptionMessageText.append("Javascript exception.");
        }

        exceptionMessageText.append(NEWLINE);

        if (!TextUtils.isEmpty(exceptionClassName)) {
            exceptionMessageText.append("Exception type: ").append(exceptionClassName).append(NEWLINE);
        }

        // A source named exactly "XoneScript" is left out, as is an empty source name.
        if (!TextUtils.isEmpty(sourceName) && sourceName.compareTo("XoneScript") != 0) {
            exceptionMessageText.append("Source: ").append(sourceName).append(NEWLINE);
        }

        if (!TextUtils.isEmpty(exceptionDescription)) {
            exceptionMessageText.append("Cause: ").append(exceptionDescription).append(NEWLINE);
        }

        if (lineNumber != 0) {
            exceptionMessageText.append("Line number: ").append(lineNumber);

            if (columnNumber != 0) {
                exceptionMessageText.append(NEWLINE);
            }
        }

        if (columnNumber != 0) {
            exceptionMessageText.append("Column number: ").append(columnNumber);
        }

        return exceptionMessageText;
    }

    @NonNull
    public static String getScriptExceptionText(JavascriptIncludeFile includeFile, RhinoException re) throws IOException {
        final StringBuilder exceptionMessageText = getScriptExceptionText(re);
        // Adds the text of the failing line when the include file can supply it, then the include
        // file's name.
        final String line = includeFile.getLine(re.lineNumber());

        if (!TextUtils.isEmpty(line)) {
            exceptionMessageText.append(NEWLINE);
            exceptionMessageText.append("Line: ").append(line);
        }

        exceptionMessageText.append(NEWLINE);
        exceptionMessageText.append("In include file: ").append(includeFile.getName());

        return exceptionMessageText.toString();
    }

    @NonNull
    public static String getScriptExceptionText(ScriptInfo scriptInfo, RhinoException re) throws IOException {
        final StringBuilder exceptionMessageText = getScriptExceptionText(re);
        final CharSequence collectionName = scriptInfo.getCollectionName();
        final CharSequence nodeName = scriptInfo.getNodeName();
        final String line = scriptInfo.getLine(re.lineNumber());

        if (!TextUtils.isEmpty(line)) {
            exceptionMessageText.append(NEWLINE);
            exceptionMessageText.append("Line: ").append(line);
        }

        if (!TextUtils.isEmpty(collectionName)) {
            exceptionMessageText.append(NEWLINE);
            exceptionMessageText.append("In collection name: ").append(collectionName);
        }

        exceptionMessageText.append(NEWLINE);

        if (nodeName.equals("onchange")) {
            exceptionMessageText.append("In <onchange> node field: ").append(scriptInfo.getFieldName());
        } else {
            exceptionMessageText.append("In node: ").append(nodeName);
        }

        return exceptionMessageText.toString();
    }

    // Forces the next getRhinoContext to build a new global scope with fresh standard objects and
    // host getters; compiled script caches are kept.
    public static void reset() {
        globalRhinoScope = null;
    }

    private static Context enterContext() {
        return getContextFactory().enterContext();
    }

    // Installs a BaseContextFactory as Rhino's process-wide global the first time. Any global that
    // was already set explicitly is cast, so it must be a BaseContextFactory.
    private static BaseContextFactory getContextFactory() {
        if (!ContextFactory.hasExplicitGlobal()) {
            final BaseContextFactory baseContextFactory = new BaseContextFactory();
            ContextFactory.getGlobalSetter().setContextFactoryGlobal(baseContextFactory);
            return baseContextFactory;
        }

        return (BaseContextFactory) ContextFactory.getGlobal();
    }

    @Nullable
    public static Script getPrecompiledScript(String className, int maxDexFiles) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        final Script scriptInCache=mapScriptClasses.get(className);

        if (scriptInCache!=null)
            return scriptInCache;

        // try the merged dex file first
        Script compiledScript=getPrecompiledScriptFromMergedFile(className, maxDexFiles);

        if (compiledScript!=null)
            return compiledScript;

        compiledScript=getPrecompiledScriptFromSpecificFile(className);

        return compiledScript;
    }

    @Nullable
    private static Script getPrecompiledScriptFromMergedFile(@NonNull String className, int maxDexFiles) throws IOException, InstantiationException, IllegalAccessException {
        final File dirCompilers = getCompiledClassesCacheDirectory();
        final File[] filesDex = listDexFiles(dirCompilers);

        // none, compile it
        if (filesDex.length <= 0)
            return null;

        // merge only if the feature is enabled
        if (maxDexFiles > 0) {
            // do we have to merge? If not, try to find the class in the rest of files
            if (filesDex.length > maxDexFiles) {
                // we need to merge all of them
                mergeDexFiles(filesDex);
                // force reloading the merged file
                mergedDexClassLoader = null;
            }
        }

        // The loader is reused between lookups and rebuilt only after a merge, or when it was
        // never opened.
        if (mergedDexClassLoader == null) {
            // if merged does not exist, the file needs to be compiled
            final File mergedDexFile = new File(dirCompilers, MERGED_DEX_FILE_NAME);
            if (!mergedDexFile.exists()) {
                // not found, proceed to compile it
                return null;
            }

            mergedDexClassLoader = DexFileLoader.getClassLoader(mergedDexFile);
        }

        final Class requiredClass;

        try {
            requiredClass = mergedDexClassLoader.loadClass(className);
        } catch (ClassNotFoundException cnfe) {
            // not found, proceed to compile it
            return null;
        }

        // Instances found through the merged loader are cached too, so later runs of this class
        // skip the disk.
        final Script xoneScript = (Script)requiredClass.newInstance();

        // add the class to the cache
        mapScriptClasses.put(className, xoneScript);

        return xoneScript;
    }

    @Nullable
    private static Script getPrecompiledScriptFromSpecificFile(String className) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        final File fDex = new File(getCompiledClassesCacheDirectory(), className + ".dex");

        if (!fDex.exists())
            return null;

        final Dex dex = new Dex(fDex);
        // Loads the class from the script's own .dex file; each instance found this way is cached
        // in memory as well.
        final Class requiredClass = DexFileLoader.loadClass(fDex, className);
        final Script scriptToPrecompile = (Script)requiredClass.newInstance();

        mapScriptClasses.put(className, scriptToPrecompile);

        return scriptToPrecompile;
    }

    public static void mergeDexFiles() throws IOException {
        // Merges every .dex currently in the cache directory, including an existing js_merged.dex,
        // whatever the maxDexFiles setting.
        mergeDexFiles(listDexFiles(getCompiledClassesCacheDirectory()));
    }

    private static void mergeDexFiles(File... files) throws IOException {
        final File compiledDirectories = getCompiledClassesCacheDirectory();
        final File mergedDexFile = new File(compiledDirectories, MERGED_DEX_FILE_NAME);
        final Dex[] dexes = new Dex[files.length];

        for (int i = 0; i < files.length; i++)
            dexes[i] = new Dex(files[i]);

        // CollisionPolicy.FAIL makes the merge fail, and not pick one, when the same class is
        // defined in more than one input.
        final Dex result = new DexMerger(dexes, CollisionPolicy.FAIL, new DxContext()).merge();

        if (result == null)
            throw new IOException("Cannot merge dex files");

        result.writeTo(mergedDexFile);
        // Copied into an ArrayList because the list from Arrays.asList does not support remove;
        // the merged file, when it was one of the inputs, is removed so it is not deleted.
        final ArrayList<File> filesToDelete = new ArrayList<>(Arrays.asList(files));

        filesToDelete.remove(mergedDexFile);
        Utils.deleteFilesSafely(filesToDelete);
    }

    private static File[] listDexFiles(File fDirectory) {
        // Accepts only names ending in ".dex" directly inside fDirectory; empty names are rejected
        // before the suffix test.
        return fDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (!fDirectory.equals(dir))
                    return false;
                if (TextUtils.isEmpty(filename))
                    return false;

                return filename.endsWith(".dex");
            }
        });
    }

    @NonNull
    public static File getCompiledClassesCacheDirectory() {
        return getCompiledClassesCacheDirectory(null);
    }

    @NonNull
    public static String getCrc32(@NonNull File inputFile) throws IOException {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(inputFile);

            return getCrc32(fis);
        } finally {
            Utils.closeSafely(fis);
        }
    }

    @NonNull
    public static String getCrc32(@NonNull String data) throws IOException {
        ByteArrayInputStream bais = null;

        try {
            final byte []dataBytes;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dataBytes = data.getBytes(StandardCharsets.UTF_8);
            } else {
                dataBytes = data.getBytes("UTF-8");
            }
            bais = new ByteArrayInputStream(dataBytes);

            return getCrc32(bais);
        } finally {
            Utils.closeSafely(bais);
        }
    }

    @NonNull
    public static String getCrc32(InputStream in) throws IOException {
        final CRC32 checksum = new CRC32();
        final CheckedInputStream cis = new CheckedInputStream(in, checksum);

        try {
            byte[] buf = new byte[128];
            while (cis.read(buf) >= 0) {
            }

            return String.valueOf(cis.getChecksum().getValue());
        } finally {
            Utils.closeSafely(cis);
        }
    }

    @NonNull
    public static File getCompiledClassesCacheDirectory(@Nullable IXoneAndroidApp xoneAndroidApp) {
        if (fCache != null) {
            makeDirectoryIfNeeded(fCache);
            return fCache;
        }

        if (xoneAndroidApp == null)
            throw new NullPointerException("Error, IXoneAndroidApp is null");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            fCache = new File(xoneAndroidApp.getCodeCacheDir(), COMPILED_CLASSES_DIRECTORY);
        else
            fCache = new File(xoneAndroidApp.getCacheDir(), COMPILED_CLASSES_DIRECTORY);

        makeDirectoryIfNeeded(fCache);
        return fCache;
    }

    private static void makeDirectoryIfNeeded(@Nullable File fDirectory) {
        if (fDirectory == null)
            return;

        if (!fDirectory.exists()) {
            // A directory that is missing and cannot be created is fatal, because every compile
            // path writes into it.
            if (!fDirectory.mkdirs())
                throw new RuntimeException("Cannot create compiled scripts cache directory");
        }
    }

    // Drops only the in-memory instances; the next lookup for each script loads it again from
    // disk.
    public static void clearMemoryClassCache() {
        mapScriptClasses.clear();
    }

    public static void clearDiskClassCache(@NonNull IXoneAndroidApp xoneAndroidApp) {
        final File dirCache = getCompiledClassesCacheDirectory(xoneAndroidApp);

        if (dirCache.exists()) {
            // A failed deletion is only logged, and the directory is recreated afterwards if it is
            // missing.
            if (!dirCache.delete()) {
                DebugLog("clearDiskClassCache(): Directory deletion failed");
            }
        }

        if (!dirCache.exists()) {
            if (!dirCache.mkdirs()) {
                DebugLog("clearDiskClassCache(): Cannot recreate cache directory");
            }
        }
    }

    // Memory is cleared first so no cached instance remains for a class whose file is being
    // removed.
    public static void clearAllClassCaches(@NonNull IXoneAndroidApp xoneAndroidApp) {
        clearMemoryClassCache();
        clearDiskClassCache(xoneAndroidApp);
    }

    // Runs dex2oat on the freshly written dex only on API 24 to 28. Each case where it is skipped
    // is logged and returns, while a failure of the command itself propagates as a
    // RuntimeException.
    public static void toNativeCodeCompilation(File dexFile, String scriptName, int optLevelApiJavascript) {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
            DebugLog("Script optimization level is >= 11, but Android version is lower than Nougat. Native code compilation is unavailable");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DebugLog("Script optimization level is >= 11, but Android version is greater than Oreo. Direct native code compilation is unavailable, compilation will be done in the background");
            return;
        }

        final File compiler=new File("/system/bin/dex2oat");

        if (!compiler.exists()) {
            DebugLog("Compiler executable /system/bin/dex2oat does not exist. Skipping compilation of javascript code");
            return;
        }

        if (!compiler.canExecute()) {
            DebugLog("Cannot execute compiler /system/bin/dex2oat, insufficient permissions. Skipping compilation of javascript code");
            return;
        }

        try {
            final String cpuType = getCpuType();
            final File oatFile;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 and up read the output from oat/<isa>/<name>.odex next to the dex; older
                // versions use optimized/<name>.dex.
                oatFile = new File(dexFile.getParentFile(), "oat/"+cpuType+"/"+scriptName+".odex");
            } else {
                oatFile = new File(dexFile.getParentFile(), "optimized/"+scriptName+".dex");
            }

            File parent = oatFile.getParentFile();

            if (parent != null && !parent.exists()) {
                // dex2oat cannot create the output's parent directory itself, so it is made here
                // and a failure aborts through the catch below.
                if (!parent.mkdirs())
                    throw new IOException("Cannot create directory " + parent.getAbsolutePath());
            }

            final StringBuilder commandLine=new StringBuilder();
            commandLine.append(compiler.getAbsolutePath());
            commandLine.append(" --instruction-set=").append(cpuType);
            commandLine.append(" --dex-file=").append(dexFile.getAbsolutePath());
            commandLine.append(" --oat-file=").append(oatFile.getAbsolutePath());
            commandLine.append(" --compiler-filter=everything");

            // For example, level 12 on API 28 adds code deduplication only, while level 13 also
            // turns off compact dex; below API 28 neither flag is added at any level.
            if (optLevelApiJavascript>=12 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) // level 12 and up: code deduplication on API 28+
                commandLine.append(" --deduplicate-code=true");

            if (optLevelApiJavascript>=13 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) // level 13 and up: no compact dex on API 28+
                commandLine.append(" --compact-dex-level=none");

            // The "&" class loader context is passed only above API 26, that is on API 27 and 28
            // within the range allowed above.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
                commandLine.append(" --class-loader-context=&");

            Utils.runCommand(commandLine);

        } catch (RuntimeException re) {
            // Runtime exceptions keep their type, and checked ones such as IOException are
            // wrapped, so callers only ever see unchecked exceptions.
            throw re;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @NonNull
    private static String getCpuType() {
        final String cpuTypeLowerCase = System.getProperty("os.arch");

        if (cpuTypeLowerCase == null) {
            return "arm";
        }

        switch (cpuTypeLowerCase) {
            case "arm":
                return "arm";
            case "aarch64":
                return "arm64";
            case "x86":
            case "i686":
                return "x86";
            default:
                return "arm";
        }
    }

    private static void DebugLog(@Nullable final CharSequence text) {
        // Empty or null messages are dropped before reaching the shared logger.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        Utils.DebugLog("XoneJavaScript", text);
    }
}
