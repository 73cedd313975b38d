/*
 * Location event object whose latitude and longitude are not set by the constructor and stay 0.0
 * until assigned after construction.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnLocationReady extends EventParamObject {

    @ScriptAllowed
    public double latitude;

    @ScriptAllowed
    public double longitude;

    public EventOnLocationReady(IXoneApp app, IXoneObject xoneObject, String eventName) {

        super(app, xoneObject, eventName);
    }

}
