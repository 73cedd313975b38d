/*
 * Tracks a session opened with a Context and id, recording events, page views and indexed custom
 * variables.
 */
package com.pelvera.interfaces;

import android.content.Context;

public interface IXoneTracker {
    public void StartSession(Context aContext, String aId);
    public void StopSession();
    public void RegisterEvent(String aEventCategory,String aEventAction,String aLabel, int aValue);
    public void RegisterPageView(String aPath);
    public void RegisterCustomVar(int aIndex,String aName,String aValue);
    public void DispatchSession();
}
