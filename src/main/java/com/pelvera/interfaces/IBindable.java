/*
 * Looks up an EventHolderList by callback name or by object and event name, and offers two bind
 * methods taking events or script text.
 */
package com.pelvera.interfaces;

import com.pelvera.android.events.EventHolderList;

public interface IBindable {

	public EventHolderList getEventCallback(String callBack);
	public EventHolderList getEventCallback(String objectName, String eventName);

	public void bind(boolean bHandled, Object... events);
	public void bindVbscript(boolean bHandled, String jscript, String connectObject, String connectVarName);

}
