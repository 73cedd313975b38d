package com.pelvera.android.securelib;

public final class R
{
    // Prevent object construction
    private R() { }
}
