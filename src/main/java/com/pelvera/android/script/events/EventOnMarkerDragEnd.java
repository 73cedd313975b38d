/*
 * Marker drag-end event built on EventOnMapClicked: latitude and longitude hold the lat and lng
 * passed in, tag holds the caller's object, and marker stays null unless assigned.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnMarkerDragEnd extends EventOnMapClicked
{
    @ScriptAllowed
    public Object tag;

    @ScriptAllowed
    public Object marker;

    public EventOnMarkerDragEnd(IXoneApp xoneApp, IXoneObject xoneObject, String eventName, double lat, double lng, Object tag)
    {
        super(xoneApp, xoneObject, eventName, lat, lng);

        this.tag = tag;
    }
}
