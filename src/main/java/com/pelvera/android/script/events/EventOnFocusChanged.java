/*
 * Focus-change event object whose isFocused field is copied from the constructor argument and
 * passed on to script callbacks.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnFocusChanged extends EventParamObject {

    @ScriptAllowed
    public boolean isFocused;

    public EventOnFocusChanged(IXoneApp app, IXoneObject xoneObject, String eventName, boolean isFocused)
    {
        super(app, xoneObject, eventName);

        this.isFocused = isFocused;
    }
}
