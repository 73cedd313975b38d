/*
 * Describes one member parameter: its name, its type code and whether it is optional.
 */
package xone.interfaces;

public interface IRuntimeParameterInfo {
	String getName ();
	int getType ();
	boolean getOptional();
}
