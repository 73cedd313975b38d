/*
 * Reads the event scripts declared for a collection, a field, a frame or a group, and binds each
 * one to either the collection or the data object. For each event name the collection lists, the
 * type selects where the script text comes from. A javascript: or vbscript: prefix picks the
 * language, and scripts without a prefix use the app's default script language.
 */
package com.pelvera.android.script.events;

import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.Collection;

public class EventsManager
{

  public static void addEvents(IXoneAndroidApp appData, IXoneObject objItem, IXoneCollection collection, String type, String propName)  throws Exception 
  {
    // Returns before reading anything when either is null, even for type "coll", which binds to
    // the collection alone.
    if ((collection == null) || (objItem == null)) return;
    
    final Collection<String> embeddedProperties;
    
    if ( type.equals("coll") )
      embeddedProperties = collection.getOwnAttrsEvents();
    else
      embeddedProperties = collection.getAttrsEvents( type, propName );
    
    if ((embeddedProperties == null) || (embeddedProperties.size() == 0)) return;
    
    for (String valEventProperty : embeddedProperties)
    {
      final IBindable bindable;

      if (type.equals("coll"))
      {
        bindable = collection;
      }
      else
      {
        bindable = objItem;
      }

      final String sNormalScript;
      switch(type)
      {
        case "prop":
          sNormalScript = objItem.FieldPropertyValue(propName, valEventProperty);   
        break;
        case "frame":
          sNormalScript = objItem.NodePropertyValue(type, propName, valEventProperty);   
        break;
        case "group":
          sNormalScript = collection.GroupPropertyValue(propName, valEventProperty);  
        break;
        case "coll":
          sNormalScript = collection.CollPropertyValue(valEventProperty);   
        break;
        default:
          sNormalScript = objItem.FieldPropertyValue(propName, valEventProperty);  
      }
      
      // Trimming first lets spaces come before the prefix; text after the prefix is not trimmed
      // again, and a null script here throws NullPointerException.
      final String sEventValue = sNormalScript.trim();

      // The substring offsets equal the prefix lengths: "javascript:alert(1)" binds "alert(1)",
      // and a "vbscript:" prefix is cut at 9.
      if (sEventValue.startsWith("javascript:")) 
      {
        bindable.bind(true, propName, valEventProperty, sEventValue.substring(11));
      } 
      else if (sEventValue.startsWith("vbscript:")) 
      {
        bindable.bindVbscript(true, propName, valEventProperty, sEventValue.substring(9));
      } 
      else
      {
        String scriptLanguage = appData.appData().getDefaultScriptLanguage();
        // Compared ignoring case, so "JavaScript" or "VBScript" settings also match; any other
        // value throws at the first script without a prefix, after earlier events are already
        // bound.
        if (scriptLanguage.compareToIgnoreCase("javascript") == 0) 
        {
          bindable.bind(true, propName, valEventProperty, sEventValue);
        } 
        else
        {
          if (scriptLanguage.compareToIgnoreCase("vbscript") == 0) 
          {
            bindable.bindVbscript(true, propName, valEventProperty, sEventValue);
          } 
          else 
          {
            throw new IllegalArgumentException("Unknown script language for event " + valEventProperty
                + " in property " + propName);
          }
        }
      }
    }
  }
}
