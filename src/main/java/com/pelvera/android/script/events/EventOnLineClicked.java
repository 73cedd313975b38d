/*
 * Map line-click event that reuses EventOnMapClicked's latitude and longitude and adds the given
 * id; the constructor does not set marker, so it stays null.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnLineClicked extends EventOnMapClicked
{
    @ScriptAllowed
    public String id;

    @ScriptAllowed
    public Object marker;

    public EventOnLineClicked(IXoneApp xoneApp, IXoneObject xoneObject, String eventName, double lat, double lng, String id)
    {
        super(xoneApp, xoneObject, eventName, lat, lng);

        this.id = id;
    }
}
