/*
 * Runs one script file in a Rhino context in one of three ways: through the interpreter, from a
 * precompiled script found by name, or by compiling it to JVM bytecode, translating that into a
 * dex file in a cache directory and loading the class from it. evaluateFile picks the path from
 * the bCompile flag, the context's optimization level and bDelayCompilation. In delayed mode it
 * runs the file interpreted and queues compileScriptFile, through ScriptCompilationCallable, on
 * one background thread shared by all instances. Source for execution comes from the fileLoader,
 * while getScriptText and getLine read the file from disk and cache its text until reset or
 * dispose.
 */
package com.pelvera.android.javascript;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.dex.Dex;
import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.cf.direct.StdAttributeFactory;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.dex.DexOptions;
import com.android.dx.dex.cf.CfOptions;
import com.android.dx.dex.cf.CfTranslator;
import com.android.dx.dex.file.DexFile;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.optimizer.ClassCompiler;

import xone.interfaces.IXoneFileLoader;

public class JavascriptIncludeFile implements IDisposable {
    /**
     * A separator is appended after every line read, so cached and compiled text ends with the
     * platform separator even when the file's last line has none.
     */
    private final static String NEWLINE = System.getProperty("line.separator");
    /**
     * The executor is created lazily by submitCompilationTask and shared by all instances, so
     * queued background compilations run one at a time in submission order.
     */
    private static ExecutorService compilerExecutor;
    /**
     * This static counter is shown in the progress broadcast and rises with every foreground
     * compilation across all instances.
     */
    private static int nCompileCount = 0;
    private final File fInclude;
    private final boolean bIsCryptoFile;
    private final boolean bDelayCompilation;
    private final boolean bCompile;
    private final IXoneFileLoader fileLoader;
    private final String sCharsetEncoding;
    /**
     * Holds the cached file text filled by getScriptText; a null or empty value means the file is
     * read again.
     */
    private StringBuilder strScriptText = null;

    public JavascriptIncludeFile(@NonNull IXoneFileLoader fileLoader, @NonNull File fInclude, boolean bIsCryptoFile, String sCharsetEncoding, boolean bDelayCompilation, boolean bCompile) {
        // The annotations do not stop nulls at run time, so the constructor rejects them here;
        // these three values are used unchecked later.
        if (fileLoader == null || fInclude == null || sCharsetEncoding == null) {
            throw new NullPointerException();
        }

        this.fileLoader = fileLoader;
        this.fInclude = fInclude;
        this.bIsCryptoFile = bIsCryptoFile;
        this.sCharsetEncoding = sCharsetEncoding;
        this.bDelayCompilation = bDelayCompilation;
        this.bCompile = bCompile;
    }

    @Override
    public boolean dispose() {
        try {
            // Only the cached text is dropped, so the object can still be evaluated and reads its
            // text again when asked.
            strScriptText = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void submitCompilationTask(ScriptCompilationCallable callable) {
        if (compilerExecutor == null) {
            compilerExecutor = Executors.newSingleThreadExecutor();
        }

        compilerExecutor.submit(callable);
    }

    public File getFile() {
        return fInclude;
    }

    public String getIncludeFileEncoding() {
        return sCharsetEncoding;
    }

    public String getName() {
        return fInclude.getName();
    }

    public StringBuilder getScriptText() throws IOException {
        // An empty cached buffer counts as missing, so an empty file is read again on every call.
        if (!TextUtils.isEmpty(strScriptText))
            return strScriptText;

        StringBuilder strBuffer = new StringBuilder();
        FileInputStream fis = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        String line;

        try {
            fis = new FileInputStream(getFile());
            // Text is decoded with the encoding given at construction; an unknown charset name
            // makes this throw before anything is read.
            inputStreamReader = new InputStreamReader(fis, getIncludeFileEncoding());
            reader = new BufferedReader(inputStreamReader);

            while ((line = reader.readLine()) != null) {
                strBuffer.append(line);
                strBuffer.append(NEWLINE);
            }
        } finally {
            Utils.closeSafely(fis, inputStreamReader, reader);
        }

        // The buffer is cached for getLine and later calls, and callers get the cached object
        // itself, so any change they make to it stays.
        return strScriptText = strBuffer;
    }

    public void reset() {
        strScriptText = null;
    }

    public <T> T evaluateFile(Context ctx, Scriptable scope) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // With compilation turned off, the context is set to interpreted mode, so the check below
        // takes the interpreter path.
        if (!bCompile)
            ctx.setOptimizationLevel(-1);

        if (ctx.getOptimizationLevel() < 0)
            return runInInterpreterMode(ctx, scope);

        // The class name is built from the value getCrc32 returns for the file, so the same file
        // maps to the same class name and dex file name.
        final String compiledClassName = "js_" + XOneJavascript.getCrc32(getFile());
        // If a precompiled script exists under that name, it runs directly; a loader that is not
        // an app passes 0 as the limit argument.
        Script script = XOneJavascript.getPrecompiledScript(compiledClassName,
                fileLoader instanceof IXoneAndroidApp ?
                        XOneJavascript.getMaxDexFiles((IXoneAndroidApp) fileLoader) : 0);
        if (script != null)
            return (T) script.exec(ctx, scope);

        CompilerEnvirons ce = new CompilerEnvirons();
        ce.initFromContext(ctx);
        // Delayed mode returns the interpreted result now and compiles in the background; the
        // compiled class is not used for this call.
        if (bDelayCompilation) {
            T exec;
            // The level is lowered only for the interpreted run and restored in finally, even if
            // the script throws, so the queued compile sees the original level.
            final int nInitialOptimizationLevel = ctx.getOptimizationLevel();
            try {
                ctx.setOptimizationLevel(-1);
                exec = runInInterpreterMode(ctx, scope);
            } finally {
                ctx.setOptimizationLevel(nInitialOptimizationLevel);
            }

            // This is reached only after the interpreted run succeeds; a script that throws leaves
            // nothing queued.
            submitCompilationTask(new ScriptCompilationCallable(this, ce, compiledClassName));
            return exec;
        }

        // Compiling in the foreground can take a while, so a progress message is broadcast first.
        notifyScriptFileCompilation();

        final Class<?> cls = compileScriptFile(ce, compiledClassName);
        // The generated class is a Script with a no-argument constructor; it is created and run in
        // the caller's context and scope.
        return (T) ((Script) cls.newInstance()).exec(ctx, scope);
    }

    private void notifyScriptFileCompilation() {
        // Only an app loader can be cast to an Android Context, so other loaders send no message.
        if (!(fileLoader instanceof IXoneAndroidApp))
            return;

        android.content.Context context = ((android.content.Context) fileLoader).getApplicationContext();
        Intent intent = new Intent("LoadAppActivityReceiver");
        intent.putExtra("loadAppCommand", "updateMessages");
        // The counter is formatted into the message and then incremented, so the first compilation
        // shows 0.
        intent.putExtra("textValue", context.getString(R.string.compiling_script_files, nCompileCount++));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private Class<?> compileScriptFile(CompilerEnvirons ce, @NonNull String sClassFileName) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, ClassNotFoundException {
        final long lStartTimeInMillis = System.currentTimeMillis();

        final File fScript = getFile();
        final String compiledFileName = fScript.getName();
        final String fullCompiledFileName = fScript.getAbsolutePath();
        final Object[] objects;

        InputStream fDumperInput = null;
        try {
            // The source compiled is the text supplied by the loader, which handles encrypted files.
            if ((fDumperInput = fileLoader.LoadFile(compiledFileName, bIsCryptoFile)) == null)
                throw new NullPointerException("Cannot load file " + fullCompiledFileName);

            StringBuilder strScriptFile = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(fDumperInput, getIncludeFileEncoding()));
            String line;
            while ((line = reader.readLine()) != null)
                strScriptFile.append(line).append(NEWLINE);
            objects = new ClassCompiler(ce).compileToClassFiles(strScriptFile.toString(), getName(), 1, sClassFileName);
        } finally {
            Utils.closeSafely(fDumperInput);
        }

        final DexOptions dexOptions = new DexOptions();
        // The dex targets the running device's API level, since it is only loaded on this device.
        dexOptions.minSdkVersion = Build.VERSION.SDK_INT;

        DexFile dx = new DexFile(dexOptions);
        DirectClassFile cf = new DirectClassFile((byte[]) objects[1],
                sClassFileName + ".class", true);

        cf.setAttributeFactory(StdAttributeFactory.THE_ONE);
        // Reading the magic makes the class file parse and check its header before translation.
        cf.getMagic();

        CfOptions cfOptions = new CfOptions();
        // Level 10 and above turns on dx optimization; 11 and above also hands the dex to native
        // compilation below.
        if (fileLoader instanceof IXoneAndroidApp &&
                XOneJavascript.getScriptOptimizationLevel((IXoneAndroidApp) fileLoader) >= 10) {
            cfOptions.optimize = true;
        }

        dx.add(CfTranslator.translate(new DxContext(), cf, null, cfOptions, dexOptions, dx));

        // The in-memory dex is written into the cache directory under the class name, overwriting
        // any earlier file with that name.
        final Dex dex = new Dex(dx.toDex(null, false));
        final File dexFile = new File(XOneJavascript.getCompiledClassesCacheDirectory(), sClassFileName + ".dex");
        dex.writeTo(dexFile);

        if (fileLoader instanceof IXoneAndroidApp) {
            final int nOptimizationLevel = XOneJavascript.getScriptOptimizationLevel((IXoneAndroidApp) fileLoader);
            if (nOptimizationLevel >= 11) {
                XOneJavascript.toNativeCodeCompilation(dexFile, sClassFileName, nOptimizationLevel);
            }
        }

        // DexFileLoader builds a new class loader over the written file for every load.
        Class<?> cls = DexFileLoader.loadClass(dexFile, sClassFileName);

        Utils.DebugLog("XoneJavaScript", "Compilation of " + compiledFileName +
                " took " + (System.currentTimeMillis() - lStartTimeInMillis) + " ms.");
        return cls;
    }

    @SuppressWarnings("unchecked")
    private <T> T runInInterpreterMode(Context ctx, Scriptable scope) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        final File fScript = getFile();
        final String compiledFileName = fScript.getName();
        final String fullCompiledFileName = fScript.getAbsolutePath();

        InputStreamReader streamReader = null;
        InputStream fDumperInput = null;

        try {
            if ((fDumperInput = fileLoader.LoadFile(compiledFileName, bIsCryptoFile)) == null)
                throw new NullPointerException("Cannot load file " + fullCompiledFileName);

            streamReader = new InputStreamReader(fDumperInput, getIncludeFileEncoding());
            Script script = ctx.compileReader(streamReader, getName(), 1, null);
            return (T) script.exec(ctx, scope);
        } finally {
            Utils.closeSafely(streamReader, fDumperInput);
        }
    }

    public String getLine(int nLineNum) throws IOException {
        StringReader stringReader = null;
        BufferedReader reader = null;

        try {
            stringReader = new StringReader(getScriptText().toString());
            reader = new BufferedReader(stringReader);

            String strLine = null;
            // Reading nLineNum lines leaves line nLineNum, counted from 1, in strLine; for 0 or
            // less nothing is read, and past the end readLine gives null.
            for (int i = 0; i < nLineNum; ++i)
                strLine = reader.readLine();

            // Missing and empty lines both return null; any other line is returned trimmed.
            if (TextUtils.isEmpty(strLine))
                return null;

            return strLine.trim();
        } finally {
            Utils.closeSafely(reader, stringReader);
        }
    }

    /**
     * This is the background task queued by evaluateFile in delayed mode; the class it returns is
     * dropped, since the Future from submit is not kept.
     */
    private static class ScriptCompilationCallable implements Callable<Class<?>> {
        private static final String TAG = "ScriptCompilationCallable";
        private final JavascriptIncludeFile jsIncludeFile;
        private final CompilerEnvirons compilerEnv;
        private final String sUniqueName;

        public ScriptCompilationCallable(@NonNull JavascriptIncludeFile fFile, CompilerEnvirons compilerEnv, String sUniqueName) {
            this.jsIncludeFile = fFile;
            this.compilerEnv = compilerEnv;
            this.sUniqueName = sUniqueName;
        }

        @Override
        public Class<?> call() throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, ClassNotFoundException {
            // The worker thread is named after the file so it shows which script the shared
            // compiler thread is working on.
            Thread.currentThread().setName(TAG + "##" + jsIncludeFile.getName());

            return jsIncludeFile.compileScriptFile(compilerEnv, sUniqueName);
        }
    }
}
