package com.pelvera.android.calendarintegrated;

public final class R
{
    private R()
    {
    }
}
