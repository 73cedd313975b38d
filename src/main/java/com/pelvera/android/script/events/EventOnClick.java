/*
 * Click event object that records the touch position in x and y when a MotionEvent is given; the
 * three-argument constructor leaves both at 0.
 */
package com.pelvera.android.script.events;

import android.view.MotionEvent;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnClick extends EventParamObject {

    @ScriptAllowed
    public float x;

    @ScriptAllowed
    public float y;

    public EventOnClick(IXoneApp app, IXoneObject xoneObject, String eventName) {

        this(app, xoneObject, eventName, null);
    }

    public EventOnClick(IXoneApp app, IXoneObject xoneObject, String eventName, MotionEvent motionEvent){

        super(app, xoneObject, eventName);

        // getX and getY are in the touched view's own coordinates, not the screen's.
        if (motionEvent != null){

            x = motionEvent.getX();
            y = motionEvent.getY();
        }
    }
}
