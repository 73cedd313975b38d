/*
 * Exposes touch position, translation and scale to event scripts. translateEvent stores all five
 * values at once, Invoke returns them by name without regard to case, and the static initializer
 * adds their property entries to the type-info table shared through EventParamObject. Any other
 * name goes to the base class.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Locale;

import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public class EventOnTouch extends EventParamObject
{
  
  @ScriptAllowed
  public int x;
  
  @ScriptAllowed
  public int y;

  @ScriptAllowed
  public int translateX;

  @ScriptAllowed
  public int translateY;

  @ScriptAllowed
  public float scale;

  public EventOnTouch(IXoneApp appData, IXoneObject item, String col)
  {
    super(appData, item, col);
  }

  @Override
  public Object Invoke(String member, int invokationType,  Object[] parameters) throws Exception
  {
    // Lowercasing with Locale.US lets names like "TranslateX" match the lowercase literals below;
    // scale comes back boxed as a Float and the rest as Integer.
    String functionName = member.toLowerCase(Locale.US);
    
    if (functionName.equals("x"))
      return x;
    
    if (functionName.equals("y"))
      return y;
    
    if (functionName.equals("translatex"))
      return translateX;
    
    if (functionName.equals("translatey"))
      return translateY;
    
    if (functionName.equals("scale"))
      return scale;
    
    return super.Invoke(member, invokationType, parameters);
  }

  static
  {
    createTypeInfoData();
  }
  
  private static void createTypeInfoData()
  {
    // Registered as "X" and "Y" but stored under the lowercased key, so GetTypeInfo("x") finds
    // them.
    XoneVBSTypeInfoHolder item = new XoneVBSTypeInfoHolder("X", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
    item = new XoneVBSTypeInfoHolder("Y", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
    item = new XoneVBSTypeInfoHolder("translateX", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
    item = new XoneVBSTypeInfoHolder("translateY", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
    item = new XoneVBSTypeInfoHolder("scale", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
  }
  
  /**
   * Overwrites every field, so an instance reused across touches reports only the latest values.
   */
  public void translateEvent(int x, int y, int translateX, int translateY, float scale)
  {
    this.x = x;
    this.y = y;
    this.translateX = translateX;
    this.translateY = translateY;
    this.scale = scale;
  }
}
