/*
 * Block whose breakable flag is turned off at construction.
 */
package xone.scripting.vbscript;

public class VbsFunctionBlock extends VbsBlock
{
    public VbsFunctionBlock(int codeLine)
    {
        super(codeLine);
        m_bBreakable = false;
    }
}
