/*
 * Declares an interface with no members, usable only as a type.
 */
package xone.runtime.core;

public interface IXoneScriptingHost
{
}
