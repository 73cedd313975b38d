/*
 * Represents a parsed If statement. The parser sets the condition with SetExp and appends
 * statements to the Then or Else branch. Execute later evaluates the condition once and runs at
 * most one branch. Dump prints the condition and both branches as an indented tree to standard
 * output.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

public class VbsIf extends ExecuteItem
{
    protected ExpressionItem m_expression;
    /**
     * Branch blocks are created lazily by AddThen and AddElse, so either may stay null when that
     * branch has no statements; Dump and Execute skip null branches.
     */
    protected VbsBlock m_else = null;
    protected VbsBlock m_then = null;

    public VbsIf(int vCodeLine)
    {
        super(vCodeLine);
    }

    void AddThen(ExecuteItem ei)
    {
        // The branch block gets code line -1 rather than a source line, since it only groups the
        // statements added to it.
        if (m_then == null) m_then = new VbsBlock(-1);
        m_then.Add(ei);
    }

    void AddElse(ExecuteItem ei)
    {
        if (m_else == null) m_else = new VbsBlock(-1);
        m_else.Add(ei);
    }

    void SetExp(ExpressionItem ei)
    {
        m_expression = ei;
    }

    @Override
    public void Dump(int nLevel)
    {
        String sLead = GenerateLeader(nLevel);
        String sRes = sLead + "VbsIf<" + hashCode() + ">\r\n";
        System.out.print(sRes);
        if (m_expression != null)
        {
            sRes = sLead + "\tExpression:\r\n";
            System.out.print(sRes);
            m_expression.Dump(nLevel + 2);
        }

        if (m_then != null)
        {
            sRes = sLead + "\tThen:\r\n";
            System.out.print(sRes);
            m_then.Dump(nLevel + 2);
        }

        if (m_else != null)
        {
            sRes = sLead + "\tElse:\r\n";
            System.out.print(sRes);
            m_else.Dump(nLevel + 2);
        }
    }

    @Override
    public void Execute(IScriptRuntime iSrc) throws Exception
    {
        // SetExp must have been called first, because m_expression is dereferenced here without a
        // null check.
        Object res = m_expression.Evaluate(iSrc, EvaluatePurpose.EP_READ);
        if (res == null)
            throw new XoneScriptException(iSrc.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, this.getCodeLine());
        // A runtime object is rejected before conversion, so only non-object results reach
        // SafeToBool.
        if (res instanceof IRuntimeObject)
            throw new XoneScriptException(iSrc.GetMessage("SYS_MSG_VBS_CONDITIONNOTOBJECT", "VBS Runtime Error. Condition expression should not evaluate to an object."), -1, this.getCodeLine());

        if (NumberUtils.SafeToBool(res) == true)
        {
            if (m_then != null)
            {
                m_then.Execute(iSrc);
            }
        }
        else
        {
            if (m_else != null)
            {
                m_else.Execute(iSrc);
            }
        }
    }

    VbsBlock getThen()
    {
        return m_then;
    }

    VbsBlock getElse()
    {
        return m_else;
    }
}
