/*
 * Base for script-visible event objects: it keeps the data object, the target name and a free data
 * slot, and answers the script runtime's lookups. Invoke resolves target and scope. GetTypeInfo
 * reads a static table that each subclass's static initializer also fills. GetPropertyManager
 * builds one XoneVBSPropertyManager per member and caches it per instance. appData must be both an
 * IRuntimeObject and an IScriptRuntime, because getScope, error reporting and property managers
 * cast it.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;

@ScriptAllowed
public abstract class EventParamObject implements IRuntimeObject 
{
  @ScriptAllowed
  public final IXoneObject objItem;
  
  @ScriptAllowed
  public final String target;
  
  @ScriptAllowed
  public Object data;
  
  protected IXoneApp appData;

  public EventParamObject(IXoneApp appData, IXoneObject item, String col)
  {
    this.appData = appData;
    
    // List items are unwrapped so scripts see the underlying data object rather than the list
    // wrapper.
    if ( item instanceof IListItem)
    {
      this.objItem = ((IListItem)item).getRealDataObject();
    }
    else
    {
      this.objItem = item;
    }
    
    this.target = col;
  }

  @Override
  public IRuntimeScope getScope()
  {
    return ((IRuntimeObject)appData).getScope();
  }

  @Override
  public Object Invoke(String member, int invokationType,  Object[] parameters) throws Exception
  {
    String functionName = member.toLowerCase(Locale.US);
    
    if (functionName.equals("target"))
      return this.target;
    
    // scope returns the event's data object, not the runtime scope from getScope.
    if (functionName.equals("scope"))
      return this.objItem;
    
    // An unknown member is an error only when there is a data object; with a null item it returns
    // null.
    if (objItem != null)
      throw new XoneScriptException("Function/Method/Property " + member + " not implemented", -1, 
          ((IScriptRuntime)appData).getCurrentCodeLine());
    else
      return null;
  }

  /**
   * Static and shared by all subclasses, keyed by lowercased name, so entries from every loaded
   * event class end up in the same table.
   */
  protected static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList 
    = new Hashtable<>();
  
  static
  {
    createTypeInfoData();
  }
  
  private static void createTypeInfoData()
  {
    XoneVBSTypeInfoHolder item = new XoneVBSTypeInfoHolder("target", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
    item = new XoneVBSTypeInfoHolder("scope", RuntimeTypeInfoType.RTTI_PROPERTY);
    lstTypeInfoList.put(item.getName().toLowerCase(Locale.US), item);
  }

  @Override
  public String getDefaultMethod()
  {
    return "target";
  }

  @Override
  public String getName()
  {
    return "EventObject";
  }

  protected final Hashtable<String, IRuntimePropertyManager> propertyManagers 
    = new Hashtable<String, IRuntimePropertyManager>();
  
  @Override
  public IRuntimeTypeInfo GetTypeInfo(String member)
  {
    String functionName = member.toLowerCase(Locale.US);
    if (lstTypeInfoList.containsKey(functionName))
      return lstTypeInfoList.get(functionName);
    else
      return null;
  }
  
  @Override
  public Object GetPropertyManager(String member, Object[] parameters) throws XoneScriptException
  {
    // Cached per lowercased member, so parameters reach a manager only when it is first created;
    // later calls get the same manager unchanged.
    if (this.propertyManagers.containsKey(member.toLowerCase(Locale.US)))
      return this.propertyManagers.get(member.toLowerCase(Locale.US));
    else
    {
      XoneVBSPropertyManager pPropManager 
        = new XoneVBSPropertyManager(member, this, (IScriptRuntime)appData, this.GetTypeInfo(member));
      
      pPropManager.setParameters(parameters);
      
      this.propertyManagers.put(member.toLowerCase(Locale.US), pPropManager);
      return pPropManager;
    }
  }
}
