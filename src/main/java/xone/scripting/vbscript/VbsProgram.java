/*
 * A VbsScript subtype that adds no members and builds through the same constructor.
 */
package xone.scripting.vbscript;

public class VbsProgram extends VbsScript
{
    public VbsProgram(String strScriptName, int codeLine)
    {
        super(strScriptName, codeLine);
    }
}
