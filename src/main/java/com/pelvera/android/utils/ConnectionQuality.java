/*
 * Four connection speed grades, declared from fastest to slowest.
 */
package com.pelvera.android.utils;

public enum ConnectionQuality{
    VERY_FAST,FAST,SLOW,VERY_SLOW;
}
