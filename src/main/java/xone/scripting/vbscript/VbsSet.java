package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class VbsSet extends VbsAssign
{

    public VbsSet(VbsAssign assign, int codeLine)
    {
        super(codeLine);
        m_leftExp = assign.getLeftExpression();
        m_rightExp = assign.getRightExpression();
    }

    public void Execute(IScriptRuntime runtime) throws Exception
    {
        Object o1;
        IAssignable assignable = null;

        o1 = GetLeftExpression(runtime);

        if (o1 == null)
            throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_NOTLVALUE", "VBS Runtime Error. Expression is not an lvalue."), -1, this.getCodeLine());

        // An assignable left side is read once before the right side is evaluated, so any side
        // effects of that read happen first.
        if (o1 instanceof IAssignable)
        {
            assignable = (IAssignable) o1;
            ((IReadable)o1).getValue();
        }
        else if (StringUtils.IsEmptyString(((IRuntimeObject)o1).getDefaultMethod()))
            throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_NOTASSIGNABLE", "VBS Runtime Error. Expression is not assignable."), -1, this.getCodeLine());

        // The right side is unwrapped from VbsVariant and from a property manager, so the target
        // receives a plain value.
        Object o2 = m_rightExp.Evaluate(runtime, EvaluatePurpose.EP_READ);

        if (o2 instanceof VbsVariant)
            o2 = ((VbsVariant)o2).getValue();

        // handle assignable
        if (o2 instanceof IRuntimeObject && o2 instanceof IRuntimePropertyManager)
            o2 = ((IRuntimePropertyManager)o2).getValue();

        assignable.AssignValue(o2);
    }
}
