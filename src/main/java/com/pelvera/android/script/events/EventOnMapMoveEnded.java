/*
 * Event object for the end of a map move; latitude and longitude are not set by the constructor
 * and stay 0.0 until assigned.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnMapMoveEnded extends EventParamObject
{
    @ScriptAllowed
    public double latitude;
    @ScriptAllowed
    public double longitude;

    public EventOnMapMoveEnded(IXoneApp xoneApp, IXoneObject xoneObject, String eventName)
    {
        super(xoneApp, xoneObject, eventName);
    }
}
