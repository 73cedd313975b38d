/*
 * Holds one event binding for a named control. The binding is either script function text or a
 * pair of objects, and is flagged by whether it was declared in XML.
 */
package com.pelvera.android.events;

public class EventHolder {
    private final CharSequence sFunctionText;

    private final Object first;
    private final Object second;
    private final CharSequence sControlName;
    private final CharSequence sEventName;
    /**
     * Read by EventHolderList.clearEventFromXml to decide which entries to drop.
     */
    private boolean bFromXml;

    /**
     * Text form: first and second are null.
     */
    public EventHolder(CharSequence sFunctionText, CharSequence sEventName, CharSequence sControlName, boolean isFromXml) {
        this.sFunctionText = sFunctionText;
        this.sEventName = sEventName;
        this.sControlName = sControlName;

        first = null;
        second = null;

        this.bFromXml = isFromXml;
    }

    /**
     * Object form: the function text is null.
     */
    public EventHolder(Object first, Object second, CharSequence sEventName, CharSequence sControlName, boolean isFromXml) {
        sFunctionText = null;
        this.sEventName = sEventName;
        this.sControlName = sControlName;

        this.first = first;
        this.second = second;

        this.bFromXml = isFromXml;
    }

    public CharSequence getFunctionText() {
        return sFunctionText;
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }

    public CharSequence getEventName() {
        return sEventName;
    }

    public CharSequence getControlName() {
        return sControlName;
    }

    public boolean isFromXml() {
        return bFromXml;
    }
}
