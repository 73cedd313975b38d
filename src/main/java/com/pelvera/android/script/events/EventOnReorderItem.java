/*
 * Reorder event object whose previousPosition and currentPosition are not set by the constructor
 * and both stay 0 until assigned.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnReorderItem extends EventParamObject {

    @ScriptAllowed
    public int previousPosition;

    @ScriptAllowed
    public int currentPosition;

    public EventOnReorderItem(IXoneApp app, IXoneObject xoneObject, String eventName)
    {
        super(app, xoneObject, eventName);
    }
}
