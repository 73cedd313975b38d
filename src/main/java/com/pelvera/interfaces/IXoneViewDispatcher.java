/*
 * Accepts dispatcher actions, sets the current group and parent hash code, registers fixed groups
 * and removes items by group.
 */
package com.pelvera.interfaces;

import com.pelvera.absclass.DispatcherStruc;

public interface IXoneViewDispatcher {
    public void AddAction(DispatcherStruc aDispatcher);
    public void RemoveGroupItems(String onlyIfGroupEquals);
    public void setCurrentParentHashCode(int currentParentHashCode);
    public void setCurrentGroup(String currentGroup);
    public void addFixedGroup(String anItem);
}
