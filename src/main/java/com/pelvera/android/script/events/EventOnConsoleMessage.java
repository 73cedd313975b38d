/*
 * Holds one console message's line number, text, level and source id; the constructor sets none of
 * them, so they stay 0 or null until assigned.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnConsoleMessage extends EventParamObject {

    @ScriptAllowed
    public int lineNumber;

    @ScriptAllowed
    public String message;

    @ScriptAllowed
    public String messageLevel;

    @ScriptAllowed
    public String sourceId;

    public EventOnConsoleMessage(IXoneApp app, IXoneObject xoneObject, String eventName) {

        super(app, xoneObject, eventName);
    }
}
