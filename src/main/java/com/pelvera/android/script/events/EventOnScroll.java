/*
 * Exposes scroll measurements to event scripts: callers fill the six public int fields, scripts
 * read them by name through Invoke, and the static initializer registers each name as a property
 * in the type-info table inherited from EventParamObject. Names match without regard to case, so
 * "ScrollX" and "scrollx" reach the same field, and any other name falls through to the base
 * class.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Locale;

import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public class EventOnScroll extends EventParamObject
{
  @ScriptAllowed
  public int dx;
  
  @ScriptAllowed
  public int dy;
  
  @ScriptAllowed
  public int scrollX;

  @ScriptAllowed
  public int scrollY;
  
  @ScriptAllowed
  public int width;

  @ScriptAllowed
  public int height;

  public EventOnScroll(IXoneApp appData, IXoneObject item, String col)
  {
    super(appData, item, col);
  }

  @Override
  public Object Invoke(String member, int invokationType,  Object[] parameters) throws Exception
  {
    // Lowercasing with Locale.US gives the same result on any device locale, so the lowercase
    // literals below always match; each int comes back boxed as an Integer.
    String functionName = member.toLowerCase(Locale.US);
    
    if (functionName.equals("dx"))
      return dx;

    if (functionName.equals("dy"))
      return dy;
    
    if (functionName.equals("scrollx"))
      return scrollX;

    if (functionName.equals("scrolly"))
      return scrollY;

    if (functionName.equals("width"))
      return width;

    if (functionName.equals("height"))
      return height;

    // Handles target and scope; for any other name the base either throws or returns null.
    return super.Invoke(member, invokationType, parameters);
  }

  /**
   * Runs once when the class is first initialized, after the superclass has created the shared
   * table, so these entries are added next to the base entries.
   */
  static
  {
    createTypeInfoData();
  }
  
  private static void createTypeInfoData()
  {
    XoneVBSTypeInfoHolder item = new XoneVBSTypeInfoHolder("dx", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
    item = new XoneVBSTypeInfoHolder("dy", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
    item = new XoneVBSTypeInfoHolder("scrollX", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
    item = new XoneVBSTypeInfoHolder("scrollY", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
    item = new XoneVBSTypeInfoHolder("width", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
    item = new XoneVBSTypeInfoHolder("height", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
  }
}
