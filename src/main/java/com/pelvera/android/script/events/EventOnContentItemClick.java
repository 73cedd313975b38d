/*
 * Event object with a position field that the constructor leaves at 0 until it is assigned after
 * construction.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnContentItemClick extends EventParamObject {

    @ScriptAllowed
    public int position;

    public EventOnContentItemClick(IXoneApp app, IXoneObject xoneObject, String eventName) {

        super(app, xoneObject, eventName);
    }
}
