/*
 * Block whose debuggable flag is turned off at construction.
 */
package xone.scripting.vbscript;

public class VbsExpressionBlock extends VbsBlock
{
    public VbsExpressionBlock(int codeLine)
    {
        super(codeLine);
        m_bDebuggable = false;
    }
}
