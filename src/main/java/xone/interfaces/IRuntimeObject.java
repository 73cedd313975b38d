/*
 * Script object whose members are invoked by name and call type, with per-name type info, a scope
 * and a default method.
 */
package xone.interfaces;

public interface IRuntimeObject 
{
	Object Invoke (String name, int callType, Object[] args) throws Exception;
	
	IRuntimeTypeInfo GetTypeInfo (String name);
	
	Object GetPropertyManager (String name, Object[] defaultValue) throws XoneScriptException;
		
	IRuntimeScope getScope ();
	
	String getDefaultMethod ();
	
	String getName();
}
