/*
 * Wraps one object of any type, returned unchanged by getParameter.
 */
package com.pelvera.interfaces;

public class CallParameter {
	private Object _objItem;

	public CallParameter(Object objItem) {
		_objItem = objItem;
	}

	public Object getParameter() {
		return _objItem;
	}
}
