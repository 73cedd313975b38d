/*
 * A thread-safe list of event bindings, all tagged with one script language fixed at construction.
 */
package com.pelvera.android.events;

import com.pelvera.android.utils.Utils;

import java.util.concurrent.CopyOnWriteArrayList;

public class EventHolderList extends CopyOnWriteArrayList<EventHolder> {
    private final Utils.ScriptLanguage language;

    public EventHolderList(Utils.ScriptLanguage language) {
        this.language = language;
    }

    public Utils.ScriptLanguage getLanguage() {
        return language;
    }

    public void clearEventFromXml() {
        for (EventHolder holder : this) {
            // Removing during the loop is allowed because the copy-on-write iterator walks a
            // snapshot.
            if (holder.isFromXml()) remove(holder);
        }
    }
}
