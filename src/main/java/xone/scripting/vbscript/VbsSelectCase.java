/*
 * Executes a Select Case statement by evaluating the selector once and comparing it with each case
 * expression in the order the cases were added. Both the selector and the case values are
 * unwrapped from VbsVariant and from readable runtime objects before comparison. The first match
 * runs its block and stops the search. If nothing matches, the Case Else block runs if one was
 * set, and otherwise nothing runs. The parser builds it through setCaseExp, AddCase and
 * setDefaultCase.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;

public class VbsSelectCase extends ExecuteItem
{

    protected ExpressionItem m_caseExp;
    protected VbsBlock m_Default;
    /**
     * Cases are kept in source order; that order decides which block runs when several cases
     * match.
     */
    protected Vector<VbsCaseBlockPair> m_cases;

    public VbsSelectCase(int codeLine)
    {
        super(codeLine);
        m_cases = new Vector<VbsCaseBlockPair>();
    }

    // este Dump aplica u tipo Debug
    public void Dump(int nLevel)
    {
        String sResult;
        String sLeader = GenerateLeader(nLevel);
        int i;
        VbsCaseBlockPair pair;

        sResult = sLeader + "VbsSelectCase<" + this.hashCode() + ">\r\n";
        System.out.print(sResult);

        if (m_caseExp != null)
        {
            sResult = sLeader + "\tExpression:\r\n";
            System.out.print(sResult);
            m_caseExp.Dump(nLevel + 2);
        }

        if (m_cases.size() > 0)
        {
            for(i = 0; i < m_cases.size(); i++)
            {
                pair = m_cases.elementAt(i);
                sResult = "\tCase:\r\n" + sLeader + "Expression:\r\n";
                System.out.print(sResult);
                pair.m_exp.Dump(nLevel + 2);

                sResult = sLeader + "\tCode:\r\n";
                pair.m_code.Dump(nLevel + 2);
            }
        }

        if (m_Default != null)
        {
            sResult = sLeader + "\tCase Else:\r\n";
            System.out.print(sResult);
            m_Default.Dump(nLevel + 2);
        }
    }

    ////////////////////////////////////////////////////
    // Execute Interface
    ////////////////////////////////////////////////////

    public void Execute(IScriptRuntime runtime) throws Exception
    {
        int i;
        Object oValue;
        VbsCaseBlockPair pair;
        // The search starts with the Case Else block, so it is what runs when no case matches, and
        // nothing runs if it is null.
        VbsBlock defaultBlock = m_Default;

        // setCaseExp must have been called before Execute, because the selector is evaluated
        // without a null check. It is evaluated only once, even though many cases are compared.
        oValue = m_caseExp.Evaluate(runtime, EvaluatePurpose.EP_READ);

        if (oValue instanceof VbsVariant)
            oValue = ((VbsVariant)oValue).getValue();

        // A runtime object that is readable is replaced by its value, so a property holding 3
        // compares as 3 rather than as the property object.
        if (oValue instanceof IRuntimeObject && oValue instanceof IReadable)
            oValue = ((IReadable)oValue).getValue();

        for(i = 0; i < m_cases.size(); i++)
        {
            pair = m_cases.elementAt(i);

            // Case expressions are evaluated lazily, one at a time, so the ones after the first
            // match are never evaluated.
            Object oCase = pair.m_exp.Evaluate(runtime, EvaluatePurpose.EP_READ);

            if (oCase instanceof VbsVariant)
                oCase = ((VbsVariant)oCase).getValue();

            if (oCase instanceof IRuntimeObject && oCase instanceof IReadable)
                oCase = ((IReadable)oCase).getValue();

            // Numbers are compared by value, whatever their boxed types; anything else with
            // oCase.equals(oValue), so a case expression that evaluates to null throws a NullPointerException.
            if (oCase instanceof Number && oValue instanceof Number ? ((Number) oCase).doubleValue() == ((Number) oValue).doubleValue() : oCase.equals(oValue))
            {
                // An example of a match: selector Integer 1 and case Double 1.0 match through
                // doubleValue. The string "1" against Integer 1 does not match, because
                // String.equals rejects it.
                defaultBlock = pair.m_code;
                break;
            }
        }

        if (defaultBlock != null)
            defaultBlock.Execute(runtime);
    }

    /////////////////////////////////////////////////////
    // Al generar el select case, se usan estos metodos:
    /////////////////////////////////////////////////////
    public void setCaseExp(ExpressionItem exp)
    {
        m_caseExp = exp;
    }

    public void setDefaultCase(VbsBlock defaultBlock)
    {
        m_Default = defaultBlock;
    }

    public VbsBlock GetDefaultCase()
    {
        return m_Default;
    }

    public void AddCase(ExpressionItem exp, VbsBlock code)
    {
        m_cases.addElement(new VbsCaseBlockPair(exp, code));
    }
}
