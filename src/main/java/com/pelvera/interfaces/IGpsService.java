/*
 * Returns the GPS position as a mutable StringBuilder, not as numbers.
 */
package com.pelvera.interfaces;

public interface IGpsService {

	public StringBuilder getGpsPosition();
}
