/*
 * Statement node for a return: executing it exits the current scope, and Dump prints it with its
 * optional return-value expression.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;

public class VbsReturn extends ExecuteItem
{

    protected ExpressionItem m_retVal;

    public VbsReturn(ExpressionItem retValExp, int codeLine)
    {
        super(codeLine);
        m_retVal = retValExp;
    }

    // este Dump aplica u tipo Debug
    public void Dump(int nLevel)
    {
        // Nodes are told apart in the dump by their hash codes, with nested expressions indented
        // two levels deeper.
        String sResult = GenerateLeader(nLevel) + "VbsReturn<" + this.hashCode() + ">\r\n";
        System.out.print(sResult);

        if (m_retVal != null)
            m_retVal.Dump(nLevel + 2);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    // Execute Interface
    ///////////////////////////////////////////////////////////////////////////////////
	
    public void Execute(IScriptRuntime runtime) throws Exception
    {
    	// Execute only calls Exit on the current scope; it does not evaluate m_retVal.
    	runtime.getCurrentScope().Exit();    	
    }
}
