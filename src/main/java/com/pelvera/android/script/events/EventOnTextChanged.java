/*
 * Carries text-change details to scripts; one of the two translateEvent overloads fills the fields
 * before the event runs.
 */
package com.pelvera.android.script.events;

import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public class EventOnTextChanged extends EventParamObject
{
  @ScriptAllowed
  public String oldText;
  
  @ScriptAllowed
  public String newText;

  @ScriptAllowed
  public String keyPressed;

  public EventOnTextChanged(IXoneApp appData, IXoneObject item, String col)
  {
    super(appData, item, col);
  }
  
  /**
   * Splits s at start: for "abc" with start 2, keyPressed becomes "c" and oldText "ab"; a start at
   * or past the end gives empty strings, and a negative start makes subSequence throw.
   */
  public void translateEvent(CharSequence s, int start)
  {
    // For null or empty text keyPressed is not assigned and keeps its earlier value.
    if (TextUtils.isEmpty(s))
    {
      newText = "";
      oldText = "";
    }
    else
    {
      newText = s.toString();
      
      final int sLen = s.length();
      
      if (start >= sLen)
      {
        keyPressed = "";
        oldText = "";
      }
      else
      {
        keyPressed = s.subSequence(start, start + 1).toString();
        oldText = s.subSequence(0, start).toString();
      }
    }
  }
  
  public void translateEvent(String currentText, String lastText)
  {
    // Only a null or empty currentText is turned into ""; lastText is stored as given, even when
    // null.
    if (TextUtils.isEmpty(currentText))
    {
      newText = "";
      oldText = lastText;
    }
    else
    {
      newText = currentText;
      oldText = lastText;
    }
  }
}
