package com.pelvera.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;

/**
 * What a tracking row needs from license.ini's 24-character licence number: the number itself, the
 * MID (characters 18 to 21) and the database id (characters 22 and 23), plus this device's id (the
 * row's PIN). The parts are read on each call, so a short or non-numeric licence throws there and
 * not when the helper is built.
 */
public class LicenseInfo
{
    private final Context context;
    private final String sLicenseNumber;

    public LicenseInfo(@NonNull final Context context, final String sLicenseNumber)
    {
        // Holding the application context keeps any Activity passed in from being retained by this
        // helper.
        this.context = context.getApplicationContext();
        this.sLicenseNumber = sLicenseNumber;
    }

    public String getLicenseNumber()
    {
        return sLicenseNumber;
    }

    // For example, "0042" at positions 18 to 21 gives 42.
    public int getMid()
    {
        return Integer.parseInt(sLicenseNumber.substring(18, 22));
    }

    public int getDbId()
    {
        // For example, "07" at positions 22 and 23 gives 7. A licence shorter than 24 characters
        // throws StringIndexOutOfBoundsException here.
        return Integer.parseInt(sLicenseNumber.substring(22, 24));
    }

    public String getDeviceId()
    {
        return Utils.getDeviceId(context);
    }
}
