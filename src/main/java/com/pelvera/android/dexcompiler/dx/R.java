package com.pelvera.android.dexcompiler.dx;

public final class R {
    private R() {}
}
