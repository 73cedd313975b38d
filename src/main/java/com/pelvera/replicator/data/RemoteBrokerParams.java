/*
 * Carries six string settings for a remote broker (two mapped values, destination, key, protocol
 * and URL) between Android components as a Parcelable. Callers create it with the no-argument
 * constructor and fill it through setters. writeToParcel writes a version int and then the six
 * strings in a fixed order. The Parcel constructor checks that version and reads the strings back
 * in the same order.
 */
package com.pelvera.replicator.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.xone.statesaver.InvalidClassVersionException;

public class RemoteBrokerParams implements Parcelable
{
    /**
     * Written first into every parcel, and a parcel whose leading int differs is rejected, so this
     * must change whenever the written fields or their order change.
     */
    private static final int PARCELABLE_VERSION = 1;

    /**
     * Android calls createFromParcel to rebuild an instance when unparcelling; newArray only
     * allocates a typed array of null slots.
     */
    public static final Creator<RemoteBrokerParams> CREATOR = new Creator<RemoteBrokerParams>()
    {
        @Override
        public RemoteBrokerParams createFromParcel(Parcel in)
        {
            return new RemoteBrokerParams(in);
        }

        @Override
        public RemoteBrokerParams[] newArray(int size)
        {
            return new RemoteBrokerParams[size];
        }
    };
    private String sRemoteMapped;
    private String sRemoteDownloadMapped;
    private String sRemoteDest;
    private String sRemoteKey;
    private String sProtocol;
    private String sUrl;

    public RemoteBrokerParams()
    {
    }

    public void setRemoteMapped(String sRemoteMapped)
    {
        this.sRemoteMapped = sRemoteMapped;
    }

    public void setRemoteDownloadFileMapped(String sRemoteDownloadMapped)
    {
        this.sRemoteDownloadMapped = sRemoteDownloadMapped;
    }

    public void setRemoteDest(String sRemoteDest)
    {
        this.sRemoteDest = sRemoteDest;
    }

    public void setRemoteKey(String sRemoteKey)
    {
        this.sRemoteKey = sRemoteKey;
    }

    public void setProtocol(String sProtocol)
    {
        this.sProtocol = sProtocol;
    }

    public void setUrl(String sUrl)
    {
        this.sUrl = sUrl;
    }

    public String getRemoteMapped()
    {
        return sRemoteMapped;
    }

    public String getRemoteDownloadMapped()
    {
        return sRemoteDownloadMapped;
    }

    public String getRemoteDest()
    {
        return sRemoteDest;
    }

    public String getRemoteKey()
    {
        return sRemoteKey;
    }

    public String getProtocol()
    {
        return sProtocol;
    }

    public String getUrl()
    {
        return sUrl;
    }

    /**
     * The read order must match writeToParcel exactly, because a Parcel stores no field names, so
     * swapping two lines would silently move values between fields.
     */
    protected RemoteBrokerParams(Parcel in)
    {
        int nVersion = in.readInt();

        // A version mismatch throws before any string is read.
        if(nVersion != PARCELABLE_VERSION)
            throw new InvalidClassVersionException();

        sRemoteMapped = in.readString();
        sRemoteDownloadMapped = in.readString();
        sRemoteDest = in.readString();
        sRemoteKey = in.readString();
        sProtocol = in.readString();
        sUrl = in.readString();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(PARCELABLE_VERSION);
        dest.writeString(sRemoteMapped);
        dest.writeString(sRemoteDownloadMapped);
        dest.writeString(sRemoteDest);
        dest.writeString(sRemoteKey);
        dest.writeString(sProtocol);
        dest.writeString(sUrl);
    }
}
