/*
 * Lets a view report and change a single boolean floating flag.
 */
package com.pelvera.interfaces;

public interface IFloatingView {
	boolean isFloating( );
	void setFloating( boolean _b );
}
