/*
 * Loads classes from a dex file through a DexClassLoader that writes its optimized output to an
 * "optimized" folder next to that dex file.
 */
package com.pelvera.android.javascript;

import androidx.annotation.NonNull;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;

public class DexFileLoader {
    private DexFileLoader() {
    }

    public static DexClassLoader getClassLoader(@NonNull File fileDex) throws IOException {
        final File optimizedDir;

        optimizedDir = new File(fileDex.getParentFile(), "optimized");
        // An existing folder is reused; if it cannot be created, an IOException is thrown before
        // any loader is built.
        if ((!optimizedDir.exists()) && (!optimizedDir.mkdirs())) {
            throw new IOException("Cannot create optimized directory for class cache");
        }

        // Each call builds a new loader whose parent is this class's loader, so app classes
        // resolve through it.
        return new DexClassLoader(fileDex.getAbsolutePath(), optimizedDir.getAbsolutePath(), null, DexFileLoader.class.getClassLoader());
    }

    public static Class<?> loadClass(@NonNull File fileDex, @NonNull String sClassName) throws ClassNotFoundException, IOException {
        return getClassLoader(fileDex).loadClass(sClassName);
    }
}
