/*
 * Single dispose method whose boolean result the implementer defines.
 */
package com.pelvera.interfaces;

public interface IDisposable {

	public abstract boolean dispose();

}
