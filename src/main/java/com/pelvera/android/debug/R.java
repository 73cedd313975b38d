package com.pelvera.android.debug;

public final class R
{
	private R()
	{
	}
}
