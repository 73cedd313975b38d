/*
 * Integer codes for engine debug states, valued 0 to 4 but declared out of numeric order.
 */
package com.pelvera.android.utils;

public class EngineDebugState {
	public final static int ScriptCodeRunning=0;
	public final static int ScriptCodeBreak=1;
	public final static int XoneCodeBreak=3;
	public final static int ScriptCodeWait=2;
	public final static int Running=4;
}
