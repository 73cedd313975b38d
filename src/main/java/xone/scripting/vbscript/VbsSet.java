/*
 * Executes a Set assignment: it resolves the left side to a target, evaluates the right side and
 * stores the value. An IAssignable target receives the value directly. Any other target must be a
 * runtime object with a default member, which is then set through a property-set invoke.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.InvokeType;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class VbsSet extends VbsAssign
{

    /**
     * Copies the left and right expressions from an already parsed assignment, so the two nodes
     * share those expression objects.
     */
    public VbsSet(VbsAssign assign, int codeLine)
    {
        super(codeLine);
        m_leftExp = assign.getLeftExpression();
        m_rightExp = assign.getRightExpression();
    }

    public void Execute(IScriptRuntime runtime) throws Exception
    {
        Object oTarget;
        IAssignable assignable = null;

        oTarget = GetLeftExpression(runtime);

        // A left side that resolves to null cannot receive a value.
        if (oTarget == null)
            throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_NOTLVALUE", "VBS Runtime Error. Expression is not an lvalue."), -1, this.getCodeLine());

        if (oTarget instanceof IAssignable)
        {
            // Non-assignable targets are cast to IRuntimeObject and must name a default member;
            // otherwise the assignment is rejected before the right side is evaluated.
            assignable = (IAssignable) oTarget;
            ((IReadable)oTarget).getValue();
        }
        else if (StringUtils.IsEmptyString(((IRuntimeObject)oTarget).getDefaultMethod()))
            throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_NOTASSIGNABLE", "VBS Runtime Error. Expression is not assignable."), -1, this.getCodeLine());

        // The right side is evaluated only after the target has been checked, so target errors are
        // raised without side effects from the value expression.
        Object oValue = m_rightExp.Evaluate(runtime, EvaluatePurpose.EP_READ);

        if (oValue instanceof VbsVariant)
            oValue = ((VbsVariant)oValue).getValue();

        // handle assignable
        if (oValue instanceof IRuntimeObject && oValue instanceof IRuntimePropertyManager)
            oValue = ((IRuntimePropertyManager)oValue).getValue();

        // Default-member assignment passes the value as the single argument of a property set,
        // e.g. Set obj = x becomes obj.<default> = x.
        if (assignable != null)
            assignable.AssignValue(oValue);
        else
            ((IRuntimeObject)oTarget).Invoke(((IRuntimeObject)oTarget).getDefaultMethod(), InvokeType.INVOKE_TYPE_PROPERTY_SET, new Object[] { oValue });
    }
}
