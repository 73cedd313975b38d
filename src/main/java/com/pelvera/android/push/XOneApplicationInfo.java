/*
 * Describes one installed application folder: a title, a notify flag, the folder path, and CRC32
 * checksums of the folder's app.ini and license.ini taken when the object is built. The public
 * constructor reads both checksums from disk through Utils.getFileChecksum, and isSameCrcChecksum
 * computes them again later to tell whether either file has changed since. The object can travel
 * through a Parcel, and the Parcel constructor must read fields in exactly the order writeToParcel
 * writes them, so the two change together. The installed flag is the only mutable field and starts
 * false from the public constructor.
 */
package com.pelvera.android.push;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class XOneApplicationInfo implements Parcelable {

    private final String sTitle;
    private final boolean bShowNotify;
    private final File fAppPath;
    private final File fAppIniPath;
    private final File fLicenseIniPath;
    private final String sAppIniCrcChecksum;
    private final String sLicenseIniCrcChecksum;
    /**
     * Only non-final field; changed through setInstalled and carried across parcelling.
     */
    private boolean bIsInstalled;

    /**
     * Reads fields in the same order as writeToParcel writes them; the three paths are rebuilt
     * from the absolute path strings written there.
     */
    protected XOneApplicationInfo(Parcel in) {
        sTitle = in.readString();
        // Booleans travel as a single byte, 1 for true and 0 for false.
        bShowNotify = in.readByte() != 0;
        fAppPath = new File(in.readString());
        fAppIniPath = new File(in.readString());
        fLicenseIniPath = new File(in.readString());
        sAppIniCrcChecksum = in.readString();
        sLicenseIniCrcChecksum = in.readString();
        bIsInstalled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sTitle);
        dest.writeByte((byte) (bShowNotify ? 1 : 0));
        // Paths are written in absolute form, so a relative path given to the public constructor
        // comes back absolute after parcelling.
        dest.writeString(fAppPath.getAbsolutePath());
        dest.writeString(fAppIniPath.getAbsolutePath());
        dest.writeString(fLicenseIniPath.getAbsolutePath());
        dest.writeString(sAppIniCrcChecksum);
        dest.writeString(sLicenseIniCrcChecksum);
        dest.writeByte((byte) (bIsInstalled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XOneApplicationInfo> CREATOR = new Creator<XOneApplicationInfo>() {
        @Override
        public XOneApplicationInfo createFromParcel(Parcel in) {
            return new XOneApplicationInfo(in);
        }

        @Override
        public XOneApplicationInfo[] newArray(int size) {
            return new XOneApplicationInfo[size];
        }
    };

    /**
     * Both ini files are expected inside path, and their checksums are taken at once; failures
     * from Utils.getFileChecksum reach the caller as IOException or NoSuchAlgorithmException.
     */
    public XOneApplicationInfo(@Nullable String title, boolean showNotify, @NonNull File path)
            throws IOException, NoSuchAlgorithmException {
        sTitle = title;
        bShowNotify = showNotify;
        fAppPath = path;
        // Fixed file names under the folder, e.g. path /data/app1 gives /data/app1/app.ini and
        // /data/app1/license.ini.
        fAppIniPath = new File(fAppPath, "app.ini");
        fLicenseIniPath = new File(fAppPath, "license.ini");
        sAppIniCrcChecksum = Utils.getFileChecksum(fAppIniPath, "crc32");
        sLicenseIniCrcChecksum = Utils.getFileChecksum(fLicenseIniPath, "crc32");
    }

    @Nullable
    public String getTitle() {
        return sTitle;
    }

    public boolean getShowNotify() {
        return bShowNotify;
    }

    @NonNull
    public File getPath() {
        return fAppPath;
    }

    public void setInstalled(boolean value) {
        this.bIsInstalled = value;
    }

    public boolean isInstalled() {
        return bIsInstalled;
    }

    /**
     * Stops at the first differing checksum, so license.ini is read only when app.ini still
     * matches; compareTo returning 0 means the two strings are equal.
     */
    public boolean isSameCrcChecksum() throws IOException, NoSuchAlgorithmException {
        String s = Utils.getFileChecksum(fAppIniPath, "crc32");
        if (sAppIniCrcChecksum.compareTo(s) != 0) {
            return false;
        }

        s = Utils.getFileChecksum(fLicenseIniPath, "crc32");

        return sLicenseIniCrcChecksum.compareTo(s) == 0;
    }
}
