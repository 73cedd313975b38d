/*
 * Holds one text length for scripts, stored by translateEvent; target, scope and everything else
 * come from EventParamObject.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnTextLengthChanged extends EventParamObject
{
  @ScriptAllowed
  public int length;
  
  public EventOnTextLengthChanged(IXoneApp appData, IXoneObject item, String col)
  {
    super(appData, item, col);
  }
  
  public void translateEvent(int length)
  {
    this.length = length;
  }
}
