package com.android.xone.statesaver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Bundle of persistable values kept in the inherited mMap. Besides the types XmlUtils writes
 * itself, saveToXml also writes nested bundles, Parcelable and Serializable values, each under its
 * own tag, and restoreFromXml reads those tags back.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public final class PersistableBundleCompat extends BaseBundleCompat implements Cloneable, Parcelable {
    private static Method mParcelablePushAllowFds;
    private static Method mParcelableRestoreAllowFds;

    private static final String ATTR_CLASSNAME = "classname";
    private static final String ATTR_NAME = "name";

    private static final String TAG_PERSISTABLEMAP = "pbundle_as_map";
    private static final String TAG_PARCELABLE = "parcelable_object";
    private static final String TAG_SERIALIZABLE = "serializable_object";

    /**
     * Alias of the shared empty parcel, so toString can test mParcelledData against it by
     * identity.
     */
    private static final Parcel EMPTY_PARCEL = BaseBundleCompat.EMPTY_PARCEL;

    public PersistableBundleCompat() {
        super();
    }

    /**
     * Constructs a PersistableBundle containing no mappings and the given
     * initial capacity.
     *
     * @param capacity the initial capacity of the PersistableBundle
     */
    public PersistableBundleCompat(int capacity) {
        super(capacity);
    }

    /**
     * Initializes this bundle from another one.
     *
     * @param b Bundle to be cloned into this bundle.
     */
    public PersistableBundleCompat(PersistableBundleCompat b) {
        super(b);
    }

    /**
     * Constructs a PersistableBundle from the mappings in a PersistableBundle. May fail
     * if {@code map} contains invalid elements.
     *
     * @param map a Map instance, will often be a PersistableBundle
     *            (with the same restrictions).
     *
     * @hide
     */
    private PersistableBundleCompat(Map<String, ?> map) {
        // The whole map is copied first. The loop then swaps nested Map values for nested bundles
        // in place and checks every other value's type. A bad value throws, so no half-checked
        // bundle is ever returned.
        super();
        putAll(map);

        // Now verify each value
        //noinspection ForLoopReplaceableByForEach
        for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            Object value = map.get(key);
            // Nested maps are converted recursively, so a tree of maps becomes a tree of bundles.
            if (value instanceof Map) {
                // Fix up any Maps by replacing them with PersistableBundleCompat
                putPersistableBundleCompat(
                        key, new PersistableBundleCompat((Map<String, ?>) value));
            } else if (!(value instanceof Integer)
                    && !(value instanceof Long)
                    && !(value instanceof Double)
                    && !(value instanceof String)
                    && !(value instanceof int[])
                    && !(value instanceof long[])
                    && !(value instanceof double[])
                    && !(value instanceof String[])
                    && !(value instanceof PersistableBundleCompat)
                    && (value != null)
                    && !(value instanceof Boolean)
                    && !(value instanceof boolean[])
                    && !(value instanceof Parcelable)
                    && !(value instanceof Serializable)) {
                // Null, boxed primitives, Strings, their arrays, nested bundles and any Parcelable
                // or Serializable pass the check. Anything else aborts construction.
                throw new IllegalArgumentException("Bad value in PersistableBundleCompat key="
                        + key + " value=" + value);
            }
        }
    }

    /**
     * Constructs a PersistableBundle from a Parcel.
     */
    public PersistableBundleCompat(@NonNull Parcel in, int length) {
        super(in, length);
    }

    /**
     * Creates a new instance of PersistableBundle that contains a single string
     * mapping.
     *
     * @param key   the string key for the mapping
     * @param value the string value for the mapping
     * @return a newly created PersistableBundle holding the given values
     * @hide
     */
    public static PersistableBundleCompat forPair(String key, String value) {
        PersistableBundleCompat b = new PersistableBundleCompat(1);
        b.putString(key, value);
        return b;
    }

    /**
     * Clones the current PersistableBundle. The internal map is cloned, but the keys and
     * values to which it refers are copied by reference.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The result of super.clone() is discarded. The copy returned comes from the copy
        // constructor.
        super.clone();
        return new PersistableBundleCompat(this);
    }

    /**
     * Inserts a PersistableBundle value into the mapping of this Bundle, replacing
     * any existing value for the given key.  The value may be null.
     *
     * @param key   a String
     * @param value a Bundle object, or null
     */
    public void putPersistableBundleCompat(@NonNull String key, @Nullable PersistableBundleCompat value) {
        // The bundle is unparcelled first, so data still held as a parcel is moved into mMap
        // before this key is set.
        unparcel();
        mMap.put(key, value);
    }

    /**
     * Returns the value associated with the given key, or null if
     * no mapping of the desired type exists for the given key or a null
     * value is explicitly associated with the key.
     *
     * @param key a String
     * @return a Bundle value, or null
     */
    @Nullable
    public PersistableBundleCompat getPersistableBundleCompat(@NonNull String key) {
        unparcel();
        Object o = mMap.get(key);
        if (o == null) {
            return null;
        }
        // A value of another type gives a warning and null instead of an exception.
        try {
            return (PersistableBundleCompat)o;
        } catch (ClassCastException e) {
            typeWarning(key, o, "Bundle", e);
            return null;
        }
    }

    /**
     * Writes a nested bundle, wrapped in its own tag, to the XmlSerializer.
     * @param pbundle: Bundle content to serialize.
     * @param sKey: Object key.
     * @hide
     */
    private static void serializePersistableBundleCompat(@NonNull XmlSerializer out, @NonNull PersistableBundleCompat pbundle, @NonNull String sKey)
            throws IOException, XmlPullParserException
    {
        // The nested bundle is written as its own map inside a pbundle_as_map element, and its key
        // goes in the name attribute.
        out.startTag(null, TAG_PERSISTABLEMAP);
        out.attribute(null, ATTR_NAME, sKey);

        pbundle.saveToXml(out);
        out.endTag(null, TAG_PERSISTABLEMAP);
    }

    /**
     * Serializes a Parcelable object (as Base64 string) to a XMLSerializer.
     * @throws IOException
     */
    private static void serializeParcelable(@NonNull XmlSerializer out, @NonNull Parcelable object, @NonNull String sKey)
            throws IOException
    {
        Parcel p = Parcel.obtain();
        // Flags of 0 ask for a plain write, not a write of a return value.
        object.writeToParcel(p, 0);

        byte[] bytes = p.marshall();
        // NO_WRAP keeps the Base64 text on one line, so the element holds a single text node.
        String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);

        out.startTag(null, TAG_PARCELABLE);
        // The name attribute must stay first and classname second. restoreParcelableFromXml reads
        // the class name by attribute index 1.
        out.attribute(null, ATTR_NAME, sKey);
        out.attribute(null, ATTR_CLASSNAME, object.getClass().getName());
        out.text(encoded);
        out.endTag(null, TAG_PARCELABLE);
    }

    private static void serializeSerializable(@NonNull XmlSerializer out, @NonNull Serializable object, @NonNull String sKey)
            throws IOException
    {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        byte[] bytes;

        try
        {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // The value goes through standard Java serialization, so every object it reaches must
            // be Serializable.
            oos.writeObject(object);
            bytes = baos.toByteArray();
        }
        finally
        {
            Utils.closeSafely(oos, baos);
        }
        String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);

        out.startTag(null, TAG_SERIALIZABLE);
        out.attribute(null, ATTR_NAME, sKey);
        out.text(encoded);
        out.endTag(null, TAG_SERIALIZABLE);
    }

    public void saveToBinaryFile(@NonNull File file, int android_build_version_code)
            throws IOException
    {
        // The bundle is unparcelled first, so the file is written from mMap.
        unparcel();

        BundleBinaryFile binaryFile = new BundleBinaryFile(file, android_build_version_code);
        binaryFile.write(this);
    }

    /**
     * Types XmlUtils does not handle are passed to OtherTypesWriter, and it throws for any it
     * cannot write.
     */
    public void saveToXml(XmlSerializer out) throws IOException, XmlPullParserException
    {
        unparcel();
        XmlUtils.writeMapXml(mMap, out, new OtherTypesWriter());
    }

    public void saveToXml(File file)
            throws IOException, XmlPullParserException
    {
        FileOutputStream fos = null;

        try
        {
            // FileOutputStream truncates an existing file, so a failed write leaves it incomplete.
            fos = new FileOutputStream(file);
            FastXmlSerializer serializer = new FastXmlSerializer();
            serializer.setOutput(fos, "UTF-8");

            saveToXml(serializer);

            // The serializer buffers output, so it is flushed before the stream is closed in
            // finally.
            serializer.flush();
        }
        finally
        {
            Utils.closeSafely(fos);
        }
    }

    /**
     * Same as restoreFromBinaryFile, with every exception wrapped in a RuntimeException for
     * callers that cannot handle checked ones.
     */
    public static PersistableBundleCompat restoreFromBinaryFileUnsafe(File file, int itarget_version)
    {
        try
        {
            return restoreFromBinaryFile(file, itarget_version);
        }
        catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // File descriptors are disallowed while this bundle is written. The previous setting is
        // restored in finally, even if the write throws.
        boolean bRestoreAllowFds = invokePushAllowFds(parcel, false);
        try {
            writeToParcelInner(parcel, i);
        } finally {
            invokeRestoreAllowFds(parcel, bRestoreAllowFds);
        }
    }

    /**
     * Calls the hidden Parcel.pushAllowFds by reflection and caches the Method. A missing method
     * or a failed call is rethrown as RuntimeException.
     */
    @SuppressLint("PrivateApi")
    private static boolean invokePushAllowFds(Parcel parcel, boolean oldValue) {
        try {
            if (mParcelablePushAllowFds == null) {
                mParcelablePushAllowFds = Parcel.class.getDeclaredMethod("pushAllowFds",
                        boolean.class);
                mParcelablePushAllowFds.setAccessible(true);
            }
            return (Boolean) mParcelablePushAllowFds.invoke(parcel, oldValue);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counterpart of invokePushAllowFds. It calls the hidden Parcel.restoreAllowFds by reflection,
     * with the same caching and error handling.
     */
    @SuppressLint("PrivateApi")
    private static boolean invokeRestoreAllowFds(Parcel parcel, boolean oldValue) {
        try {
            if (mParcelableRestoreAllowFds == null) {
                mParcelableRestoreAllowFds = Parcel.class.getDeclaredMethod("restoreAllowFds",
                        boolean.class);
                mParcelableRestoreAllowFds.setAccessible(true);
            }
            return (Boolean) mParcelableRestoreAllowFds.invoke(parcel, oldValue);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


    private static class OtherTypesWriter implements XmlUtils.WriteMapCallback
    {
        /**
         * Escribir elementos no preparados.
         */
        @Override
        public void writeUnknownObject(Object obj, String sKey, XmlSerializer out)
                throws XmlPullParserException, IOException
        {
            // The order matters. This class is itself Parcelable, so bundles must be caught first.
            // An object that is both Parcelable and Serializable is written as Parcel bytes.
            if (obj instanceof PersistableBundleCompat)
                serializePersistableBundleCompat(out, (PersistableBundleCompat)obj, sKey);
            else if (obj instanceof Parcelable)
                serializeParcelable(out, (Parcelable)obj, sKey);
            else if (obj instanceof Serializable)
                serializeSerializable(out, (Serializable)obj, sKey);
            else
                throw new XmlPullParserException("No se pudo serializar esta clase de objeto: " + obj);
        }
    }


    /**
     * Restaura un bundle desde un archivo binario.
     * @hide
     */
    public static PersistableBundleCompat restoreFromBinaryFile(File file, int android_build_version_code)
            throws IOException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException
    {
        BundleBinaryFile binaryFile = new BundleBinaryFile(file, android_build_version_code);

        return binaryFile.read();
    }

    public static PersistableBundleCompat restoreFromXmlFile(File file)
            throws XmlPullParserException, IOException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException
    {
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(file);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(fis, "UTF-8");

            return restoreFromXml(parser);
        }
        finally
        {
            Utils.closeSafely(fis);
        }
    }

    /**
     * Read the PersistableMap content from given {@link XmlPullParser}. Thus
     * function expects that the entire map structure is encapsulated in an
     * outer tag given by {@link PersistableBundleCompat#TAG_PERSISTABLEMAP}, like the
     * implementation in {@link PersistableBundleCompat#saveToXml(XmlSerializer)}
     * does.
     *
     * @throws NoSuchFieldException
     * @throws ClassNotFoundException
     * @throws XmlPullParserException
     * @throws IOException
     * @throws IllegalAccessException
     * @hide
     */
    public static PersistableBundleCompat restoreFromXml(XmlPullParser in)
            throws IOException, XmlPullParserException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException
    {
        // The parser starts on the bundle's own tag. Its name is passed on so that readThisMapXml
        // knows which end tag closes the map.
        final int outerDepth = in.getDepth();
        final String startingTag = in.getName();
        final String[] tagName = new String[1];

        while (true) {
            int eventType = in.next();
            // If the element closes or the document ends before any child start tag, the result is
            // an empty bundle.
            if (eventType == XmlPullParser.END_DOCUMENT ||
                    (eventType == XmlPullParser.END_TAG && in.getDepth() >= outerDepth)) {
                return new PersistableBundleCompat();
            }

            if (eventType == XmlPullParser.START_TAG) {
                // The map read here still passes through the checking constructor, so each value
                // must be one of the accepted types.
                return new PersistableBundleCompat(XmlUtils.readThisMapXml(in, startingTag, tagName, new OtherTypesReader()));
            }
        }
    }

    public static class OtherTypesReader implements XmlUtils.ReadMapCallback
    {
        /**
         * Reads an unknown or platform-dependent object.
         */
        @Override
        public Object readThisUnknownObjectXml(XmlPullParser in, String tag)
                throws XmlPullParserException, IOException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException
        {
            // The tags match the ones OtherTypesWriter writes.
            if (TAG_PERSISTABLEMAP.equals(tag))
                return restoreFromXml(in);
            else if (TAG_PARCELABLE.equals(tag))
                return restoreParcelableFromXml(in);
            else if (TAG_SERIALIZABLE.equals(tag))
                return restoreSerializableFromXml(in);

            throw new XmlPullParserException("No se pudo deserializar esta clase de objeto " + tag);
        }
    }


    /**
     *  Restaura un objeto de un SerializerXML en forma de TEXT (Base64)
     * @throws IOException
     * @throws XmlPullParserException
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @throws ClassNotFoundException
     * @hide
     */
    public static Parcelable restoreParcelableFromXml(XmlPullParser in)
            throws IOException, XmlPullParserException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException
    {
        final int outerDepth = in.getDepth();
        in.getName();
        // The class name is written as the second attribute, after the key
        final String classname = in.getAttributeValue(1);
        String value = null;

        // Only the first text node is used as the Base64 value. If the element ends with no text,
        // the result is null.
        while (true) {
            int eventType = in.next();
            if (eventType == XmlPullParser.END_DOCUMENT ||
                    (eventType == XmlPullParser.END_TAG && in.getDepth() >= outerDepth)) {
                return null;
            }
            if (eventType == XmlPullParser.TEXT) {
                value = in.getText();
                break;
            }
        }

        // Moves past the text, so the parser is left on this element's end tag.
        in.nextTag();
        byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
        // The Parcelable is rebuilt with the CREATOR found for the class name stored in the
        // classname attribute.
        Parcelable.Creator creator = ClassCache.getCachedCreator(classname);

        Parcel p = Parcel.obtain();
        p.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end of the data. It must be rewound to 0 before
        // the creator reads.
        p.setDataPosition(0);
        return (Parcelable)creator.createFromParcel(p);
    }


    /**
     *  Restaura un objeto de un SerializerXML en forma de TEXT (Base64)
     * @throws IOException
     * @throws XmlPullParserException
     * @throws ClassNotFoundException
     * @hide
     */
    public static Serializable restoreSerializableFromXml(XmlPullParser in)
            throws IOException, XmlPullParserException, ClassNotFoundException
    {
        final int outerDepth = in.getDepth();
        in.getName();

        String value = null;

        while (true)
        {
            int eventType = in.next();
            if (eventType == XmlPullParser.END_DOCUMENT ||
                    (eventType == XmlPullParser.END_TAG && in.getDepth() >= outerDepth))
                return null;

            if (eventType == XmlPullParser.TEXT)
            {
                value = in.getText();
                break;
            }
        }

        // Moves past the text, so the parser is left on this element's end tag.
        in.nextTag();
        byte[] bytes = Base64.decode(value, Base64.NO_WRAP);

        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try
        {
            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);
            // Any class in the stream must be loadable here, or readObject throws
            // ClassNotFoundException.
            return (Serializable)ois.readObject();
        }
        finally {
            Utils.closeSafely(ois, bais);
        }
    }

    public static final Parcelable.Creator<PersistableBundleCompat> CREATOR =
            new Parcelable.Creator<PersistableBundleCompat>() {
                @Override
                public PersistableBundleCompat createFromParcel(@NonNull Parcel in) {
                    return parcelToPersistableBundleCompat(in);
                }

                @Override
                public PersistableBundleCompat[] newArray(int size) {
                    return new PersistableBundleCompat[size];
                }
            };

    public static PersistableBundleCompat parcelToPersistableBundleCompat(@NonNull Parcel in) {
        final int length = in.readInt();
        // A negative length marks a null bundle in the parcel.
        if (length < 0) {
            return null;
        }
        return new PersistableBundleCompat(in, length);
    }

    @Override
    public synchronized String toString() {
        // A still-parcelled bundle is described only by its data size, so toString does not
        // unparcel it.
        if (mParcelledData != null) {
            if (mParcelledData == EMPTY_PARCEL) {
                return "PersistableBundleCompat[EMPTY_PARCEL]";
            } else {
                return "PersistableBundleCompat[mParcelledData.dataSize=" +
                        mParcelledData.dataSize() + "]";
            }
        }
        return "PersistableBundleCompat[" + mMap.toString() + "]";
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are reported. writeToParcel disallows them while writing.
        return 0;
    }
}
