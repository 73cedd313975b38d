/*
 * Map click event holding the given latitude and longitude; EventOnLineClicked and
 * EventOnMarkerDragEnd extend it and pass their coordinates through this constructor.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnMapClicked extends EventParamObject
{
    @ScriptAllowed
    public double latitude;

    @ScriptAllowed
    public double longitude;

    public EventOnMapClicked(IXoneApp xoneApp, IXoneObject xoneObject, String eventName, double lat, double lng)
    {
        super(xoneApp, xoneObject, eventName);

        this.latitude = lat;
        this.longitude = lng;
    }
}
