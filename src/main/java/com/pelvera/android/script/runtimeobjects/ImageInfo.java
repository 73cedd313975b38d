/*
 * Reads an image file's header to give scripts its MIME type, width, height and EXIF tags without
 * decoding the pixels. The constructor checks the file and reads the header once into
 * BitmapFactory.Options, which the getters then read. The same four functions are reachable two
 * ways: by name through Invoke/GetTypeInfo, and as script properties built from the @ScriptAllowed
 * methods.
 */
package com.pelvera.android.script.runtimeobjects;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
@SuppressWarnings("java:S110")
public class ImageInfo extends BaseFunction implements IRuntimeObject {

    private static final String TAG = "ImageInfo";
    /**
     * Keys are lower-cased names so GetTypeInfo can match regardless of the caller's casing.
     */
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ImageInfo.class, ScriptAllowed.class);
    private final BitmapFactory.Options options;
    private final File file;

    /**
     * Fails fast with NullPointerException for null and FileNotFoundException for a missing path
     * or a directory, so later getters can assume a readable file path.
     */
    public ImageInfo(@NonNull final File tmpFile) throws FileNotFoundException {
        if (tmpFile == null) {
            throw new NullPointerException("ImageInfo(): Empty file argument");
        }

        if (!tmpFile.exists()) {
            throw new FileNotFoundException("ImageInfo(): File " + tmpFile.getAbsolutePath() + " not found");
        }

        if (!tmpFile.isFile()) {
            throw new FileNotFoundException("ImageInfo(): Path " + tmpFile.getAbsolutePath() + " is not a file");
        }

        file = tmpFile;

        options = getOptionsFromImageFile(file);
        if (options == null) {
            throw new NullPointerException("ImageInfo(): Bitmap options is null");
        }

        addJavascriptFunctions();
    }

    private static BitmapFactory.Options getOptionsFromImageFile(final File file) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only parses the header and fills outWidth,
        // outHeight and outMimeType; on a decode failure the sizes are -1 and the MIME type is
        // null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        final Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = new Hashtable<>();
        final XoneVBSTypeInfoHolder functionGetMimeType = new XoneVBSTypeInfoHolder("GetMimeType",
                RuntimeTypeInfoType.RTTI_FUNCTION);

        lstTypeInfo.put(functionGetMimeType.getName().toLowerCase(), functionGetMimeType);

        final XoneVBSTypeInfoHolder functionGetWidth = new XoneVBSTypeInfoHolder("GetWidth",
                RuntimeTypeInfoType.RTTI_FUNCTION);

        lstTypeInfo.put(functionGetWidth.getName().toLowerCase(), functionGetWidth);

        final XoneVBSTypeInfoHolder functionGetHeight = new XoneVBSTypeInfoHolder("GetHeight",
                RuntimeTypeInfoType.RTTI_FUNCTION);

        lstTypeInfo.put(functionGetHeight.getName().toLowerCase(), functionGetHeight);


        final XoneVBSTypeInfoHolder functionGetExifMetadata = new XoneVBSTypeInfoHolder("GetExifMetadata",
                RuntimeTypeInfoType.RTTI_FUNCTION);

        lstTypeInfo.put(functionGetExifMetadata.getName().toLowerCase(), functionGetExifMetadata);

        return lstTypeInfo;
    }

    private void addJavascriptFunctions() {

        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for(final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope,
                                   Scriptable thisObj, Object[] args)
                {

                    return RuntimeObjectTools.invokeJsMethod(ImageInfo.this, method, args);
                }
            });
        }
    }

    /**
     * Name matching is case-insensitive ("GETWIDTH" and "getWidth" both work); the rcType and
     * argument array are not consulted, and unknown names throw IllegalArgumentException.
     */
    @Override
    public Object Invoke(String name, int rcType, Object[] array) throws Exception {

        final String toLower = name.toLowerCase();

        if (toLower.equals("getmimetype")) {
            return getMimeType();
        }

        if (toLower.equals("getwidth")) {
            return getWidth();
        }

        if (toLower.equals("getheight")) {
            return getHeight();
        }

        if (toLower.equals("getexifmetadata")) {
            return getExifMetadata();
        }

        throw new IllegalArgumentException("Function or property " + name + " not implemented");
    }

    @ScriptAllowed
    public String getMimeType() {
        return options.outMimeType;
    }

    @ScriptAllowed
    public int getWidth() {
        return options.outWidth;
    }

    @ScriptAllowed
    public int getHeight() {
        return options.outHeight;
    }

    @ScriptAllowed
    public NativeObject getExifMetadata() throws IOException {

        final NativeObject jsObj = new NativeObject();
        // Opening the file here, not in the constructor, means EXIF parsing happens on every call
        // and any read failure surfaces as IOException to the caller.
        final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // Only tags listed in ImageDrawing.lstExifTags are looked up; tags absent or empty in the
        // file are skipped, so the result holds only present values, as strings.
        for(final String key : ImageDrawing.lstExifTags ) {
            final String data = exif.getAttribute(key);
            if (TextUtils.isEmpty(data)) {
                continue;
            }
            ScriptableObject.putProperty(jsObj, key, data);
        }

        return jsObj;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        // Returns null for any name not among the four registered functions.
        return lstTypeInfoList.get(name.toLowerCase());
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) throws XoneScriptException {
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

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
