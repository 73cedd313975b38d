/*
 * Describes a named member's kind, parameter count, accepted parameter counts and parameters keyed
 * by name.
 */
package xone.interfaces;

import java.util.Hashtable;

public interface IRuntimeTypeInfo {
	String getName ();
	int getType ();
	int getParamCount ();
	boolean SupportsParamCount (int paramCount);
	Hashtable<String, IRuntimeParameterInfo> getParameters ();
}
