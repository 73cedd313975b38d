package com.pelvera.barcodegeneratorzxing;

public final class R {
    private R() {}
}
