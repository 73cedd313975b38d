package com.pelvera.barcodegenerator;

public final class R {
    private R() {}
}
