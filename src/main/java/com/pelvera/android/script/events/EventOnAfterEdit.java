/*
 * Event object for an after-edit callback that takes the collection's name as its event name, so
 * the collection must not be null.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnAfterEdit extends EventParamObject {

    public EventOnAfterEdit(IXoneApp app, IXoneObject xoneObject, IXoneCollection collection)
    {
        super(app, xoneObject, collection.getName());
    }
}
