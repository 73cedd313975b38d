/*
 * Carries a scanned code: the scanned text goes into the inherited data field and the type string
 * into type.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnCodeScanned extends EventParamObject {

    @ScriptAllowed
    public String type;

    public EventOnCodeScanned(IXoneApp app, IXoneObject xoneObject, String eventName, String data, String type)	{

        super(app, xoneObject, eventName);

        // EventCallbackAsyncTask overwrites data with a callback's own data when that is non-null.
        this.data = data;
        this.type = type;
    }
}
