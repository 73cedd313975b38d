/*
 * Refreshes a view's value from a data object and a string; the refresh may throw.
 */
package com.pelvera.interfaces;

public interface IViewAssignable {
	//Methods
	void refreshValue(IXoneObject _data, String _value) throws Exception;
}
