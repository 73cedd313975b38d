package com.pelvera.android.drawables;

public final class R {

	// not meant to be instantiated
	private R() {
	}

}
