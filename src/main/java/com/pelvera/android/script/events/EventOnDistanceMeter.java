/*
 * Event object with a distance field that the constructor leaves at 0.0 until it is assigned after
 * construction.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnDistanceMeter extends EventParamObject {

    @ScriptAllowed
    public double distance;

    public EventOnDistanceMeter(IXoneApp app, IXoneObject xoneObject, String eventName){

        super(app, xoneObject, eventName);
    }
}
