package com.android.xone.statesaver;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Binary file of a PersistableBundleCompat. Layout: the Android build version the file was written
 * on, the entry count, then per entry a TypeInfo (key and value class name) and the value bytes
 * with their length. Parcelable values are stored as Parcel bytes, which only the same Android
 * version can read back, hence the version check on read; other values go through Java
 * serialization. A null value is stored with an empty class name and no bytes.
 */
public class BundleBinaryFile {

    private final File m_file;
    private final int m_nVersionCode;

    /**
     * @param android_build_version_code version written to the file, and required on read
     */
    public BundleBinaryFile(@NonNull File file, int android_build_version_code) {
        m_file = file;
        m_nVersionCode = android_build_version_code;
    }

    /**
     * The bundle must be unparcelled; values neither Parcelable nor Serializable fail with
     * IOException.
     */
    public void write(@NonNull PersistableBundleCompat bundle) throws IOException {
        DataOutputStream out = null;

        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_file)));
            out.writeInt(m_nVersionCode);
            // Opening truncates the file, so a failure part-way leaves an incomplete file, which
            // read() then fails on.
            out.writeInt(bundle.mMap.size());

            for (Map.Entry<String, Object> entry : bundle.mMap.entrySet()) {
                Object value = entry.getValue();
                if (value == null) {
                    // No length follows a null value, so read() must check for the empty class
                    // name before reading a length.
                    new TypeInfo(entry.getKey(), "").write(out);
                    continue;
                }

                new TypeInfo(entry.getKey(), value.getClass().getName()).write(out);
                byte[] data = toBytes(value);
                // The length prefix lets read() take exactly this value's bytes.
                out.writeInt(data.length);
                out.write(data);
            }

            out.flush();
        } finally {
            Utils.closeSafely(out);
        }
    }

    /**
     * Fails with InvalidClassVersionException when the file was written on another Android
     * version.
     */
    @NonNull
    public PersistableBundleCompat read()
            throws IOException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        DataInputStream in = null;

        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(m_file)));
            // Checked before anything else is read, because Parcel bytes from another version
            // cannot be read back.
            if (in.readInt() != m_nVersionCode)
                throw new InvalidClassVersionException();

            int nCount = in.readInt();
            HashMap<String, Object> map = new HashMap<>(nCount);
            TypeInfo typeInfo = new TypeInfo();

            for (int i = 0; i < nCount; i++) {
                typeInfo.read(in);
                String sClassName = typeInfo.getClassName();
                if (sClassName.length() == 0) {
                    map.put(typeInfo.getKey(), null);
                    continue;
                }

                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                map.put(typeInfo.getKey(), fromBytes(sClassName, data));
            }

            // The bundle is built only after every entry has been read, so a failing file never
            // yields a partial bundle.
            PersistableBundleCompat bundle = new PersistableBundleCompat(nCount);
            bundle.putAll(map);
            return bundle;
        } finally {
            Utils.closeSafely(in);
        }
    }

    private static byte[] toBytes(Object value) throws IOException {
        // Parcelable is tested before Serializable here and in fromBytes, so a class that is both
        // is stored and read as Parcel bytes on both sides.
        if (value instanceof Parcelable) {
            Parcel p = Parcel.obtain();
            try {
                ((Parcelable) value).writeToParcel(p, 0);
                return p.marshall();
            } finally {
                // marshall() has copied the bytes out, so the parcel can be recycled at once.
                p.recycle();
            }
        }

        if (value instanceof Serializable) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            try {
                oos.writeObject(value);
            } finally {
                Utils.closeSafely(oos);
            }
            // Read only after closing, which flushes the object stream's own buffer into baos.
            return baos.toByteArray();
        }

        throw new IOException("Cannot write value of class " + value.getClass().getName());
    }

    /**
     * Parcelable classes are rebuilt through their public static CREATOR field.
     */
    private static Object fromBytes(String sClassName, byte[] data)
            throws IOException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Class<?> valueClass = Class.forName(sClassName);

        if (Parcelable.class.isAssignableFrom(valueClass)) {
            Parcelable.Creator<?> creator = (Parcelable.Creator<?>) valueClass.getField("CREATOR").get(null);
            Parcel p = Parcel.obtain();
            try {
                p.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end, so it is reset before CREATOR reads.
                p.setDataPosition(0);
                return creator.createFromParcel(p);
            } finally {
                p.recycle();
            }
        }

        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return ois.readObject();
        } finally {
            Utils.closeSafely(ois);
        }
    }
}
