/*
 * Map-ready event object with no fields of its own; it passes only the app, object and event name
 * to the base class.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnMapReady extends EventParamObject
{
    public EventOnMapReady(IXoneApp xoneApp, IXoneObject xoneObject, String eventName)
    {
        super(xoneApp, xoneObject, eventName);
    }
}
