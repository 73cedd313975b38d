/*
 * Event object with no fields of its own; it passes only the app, object and event name to the
 * base event class.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnEditorAction extends EventParamObject {

    public EventOnEditorAction(IXoneApp app, IXoneObject xoneObject, String eventName)
    {
        super(app, xoneObject, eventName);
    }
}
