/*
 * Empty marker type for a scripting host; it declares no members.
 */
package xone.interfaces;

public interface IXoneScriptingHost {
}
