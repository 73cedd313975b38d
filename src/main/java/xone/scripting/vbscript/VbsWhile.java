/*
 * Runs a VBScript While loop. The condition expression is evaluated and a VbsVariant is unwrapped
 * to its value. A null result or a runtime object raises a script error; anything else is turned
 * into a boolean through NumberUtils.SafeToBool, and the body block runs while it is true. The
 * loop registers itself as the current scope's break target before the first body run and clears
 * that target on every way out: normal end, exit signal, break signal or exception. SetExpression
 * must be called before Execute, and AddBody appends statements to the body block made in the
 * constructor.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

public class VbsWhile extends ExecuteItem
{
    protected ExpressionItem m_expression;
	protected VbsBlock m_body;

    public VbsWhile(int level)
    {
        super(level);
		// The body block is created here, one level deeper than the loop, so AddBody can append to
		// it at once and m_body is set from construction on.
		m_body = new VbsBlock(level + 1);
    }

	public void Dump(int indent)
	{
		// Prints the loop's hash code, then its expression and body two indent levels deeper, to
		// standard output.
		String leader = GenerateLeader(indent);
		String strDump = leader + "VbsWhile<" + this.hashCode() + ">\r\n";
		System.out.print(strDump);

		if (m_expression != null)
		{
			strDump = leader + "\tExpression:\r\n";
			System.out.print(strDump);
			m_expression.Dump(indent + 2);
		}

		if (m_body != null)
		{
			strDump = leader + "\tCode:\r\n";
			System.out.print(strDump);
			m_body.Dump(indent + 2);
		}
	}

    @Override
    public void Execute(IScriptRuntime runtime) throws Exception
    {
        if (m_expression == null)
        {
            throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_MISSINGEVALEXPR", "VBS Runtime Error. Missing evaluation expression."), -1, getCodeLine());
        }
        // The result is checked for null twice, once raw and once after a VbsVariant is unwrapped,
        // since a variant can itself hold null. Objects are rejected rather than converted to a
        // boolean.
        Object condition = m_expression.Evaluate(runtime, EvaluatePurpose.EP_READ);
        if (condition == null)
        {
            throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, getCodeLine());
        }
        if (condition instanceof VbsVariant)
        {
            condition = ((VbsVariant)condition).getValue();
        }
        if (condition == null)
        {
            throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, getCodeLine());
        }
        if (condition instanceof IRuntimeObject)
        {
            throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_CONDITIONNOTOBJECT", "VBS Runtime Error. Condition expression should not evaluate to an object."), -1, getCodeLine());
        }
        boolean bExecuteBody = NumberUtils.SafeToBool(condition);

        //Ensure body cannot break out of while loop without proper handling
        runtime.getCurrentScope().SetBreakTarget(this);
        try
        {
            //While loop
            while (bExecuteBody)
            {
                //Body execution
                m_body.Execute(runtime);
                //Body could have suspended the while loop
                if (runtime.getCurrentScope().getExitSignaled())
                {
                    //Exit signaled. End loop without processing
                    //the exited scope breaking logic
                    runtime.getCurrentScope().SetBreakTarget(null);
                    return;
                }
                //Check scope break signal
                if (runtime.getCurrentScope().getBreakSignaled())
                {
                    //If the scope is signaled to break on the loop. End loop
                    //and pause break logic
                    //If not. Retain signal and proceed to handle it
                    if (runtime.getCurrentScope().getBreakTarget().equals(this))
                    {
                        // BreakEnd is only called when the break was aimed at this loop; a break
                        // aimed at another target is left signaled for the enclosing code to
                        // handle.
                        runtime.getCurrentScope().BreakEnd();
                    }
                    runtime.getCurrentScope().SetBreakTarget(null);
                    //Exit loop signal handled
                    return;
                }

                //Recheck condition
                condition = m_expression.Evaluate(runtime, EvaluatePurpose.EP_READ);
                if (condition == null)
                {
                    runtime.getCurrentScope().SetBreakTarget(null);
                    throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, getCodeLine());
                }
                if (condition instanceof VbsVariant)
                {
                    condition = ((VbsVariant)condition).getValue();
                }
                if (condition == null)
                {
                    runtime.getCurrentScope().SetBreakTarget(null);
                    throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, getCodeLine());
                }
                if (condition instanceof IRuntimeObject)
                {
                    runtime.getCurrentScope().SetBreakTarget(null);
                    throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_CONDITIONNOTOBJECT", "VBS Runtime Error. Condition expression should not evaluate to an object."), -1, getCodeLine());
                }
                bExecuteBody = NumberUtils.SafeToBool(condition);
            }
        }
        catch (Exception ex)
        {
            //This catch is meant to ensure parent scopes
            //handle any inner break signals.
            //If by any chance an exception is raised and
            //the code logic cannot guarantee the break is reset.
            runtime.getCurrentScope().SetBreakTarget(null);
            // The exception is rethrown unchanged once the break target is cleared.
            throw ex;
        }

        // Reached when the condition turns false; the target is cleared as on every other exit.
        runtime.getCurrentScope().SetBreakTarget(null);
    }

    public void SetExpression(ExpressionItem item)
    {
        m_expression = item;
    }

    public void AddBody(ExecuteItem body)
    {
		m_body.Add(body);
    }
}
