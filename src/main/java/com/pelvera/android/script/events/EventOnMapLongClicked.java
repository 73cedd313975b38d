/*
 * Long-press counterpart of EventOnMapClicked with the same two fields, but it extends
 * EventParamObject directly, so it is not an EventOnMapClicked for type checks.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnMapLongClicked extends EventParamObject
{
    @ScriptAllowed
    public double latitude;

    @ScriptAllowed
    public double longitude;

    public EventOnMapLongClicked(IXoneApp xoneApp, IXoneObject xoneObject, String eventName, double lat, double lng)
    {
        super(xoneApp, xoneObject, eventName);

        this.latitude = lat;
        this.longitude = lng;
    }

}
