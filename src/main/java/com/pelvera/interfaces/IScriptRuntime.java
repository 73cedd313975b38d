/*
 * Holds script execution state: declared variables with dimensions, type lookup by two member
 * names, scopes entered with a runtime object and left by a call that may throw, named items,
 * errors and messages, the current code line, and access to the debugger, locale and object
 * factory.
 */
package com.pelvera.interfaces;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

public interface IScriptRuntime {
// Methods
void AddVariable(String strVarName, int[] intDimensions);
IRuntimeTypeInfo GetTypeInfo(String strMember1, String strMember2);
void EnterScope(IRuntimeObject script);
void LeaveScope() throws Exception;
void SetNamedItem(IRuntimeObject script);
/**
 * Named item lookup also takes a code line as an int.
 */
IRuntimeObject GetNamedItem(String strItemName, int intCodeLine);
void RegisterError(int intResult, String strResult);
String GetMessage(String strCode, String strArgs);
IRuntimeScope getCurrentScope();
IDebugger getDebugger();
int getCurrentCodeLine();
/**
 * The current code line can be both read and set.
 */
void setCurrentCodeLine(int intLine);
ILocale getLocale();
IXoneObjectFactory getObjectFactory();
}
