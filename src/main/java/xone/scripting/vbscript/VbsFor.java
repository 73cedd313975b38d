/*
 * Runs a VBScript For loop with a step, a control variable, an initial value and a bound that is
 * evaluated again on every pass. The control variable is looked up for assignment, created when
 * missing, and set to the initial value. The body block runs while the variable stays within the
 * bound, and the variable then moves by the step. The loop registers itself as the scope's break
 * target while it runs and clears it in a finally block.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

public class VbsFor extends ExecuteItem{

    protected ExpressionItem m_initial;
    protected ExpressionItem m_final;
    protected ExpressionItem m_step;

    protected VbsVar m_var;
    protected VbsBlock m_block;

    public VbsFor(int codeLine)
    {
        super(codeLine);
        m_block = new VbsBlock(codeLine);
    }

    public void SetVar(VbsVar var)
    {
        m_var = var;
    }

    public void SetIni(ExpressionItem expr)
    {
        m_initial = expr;
    }

    public void SetFin(ExpressionItem expr)
    {
        m_final = expr;
    }

    public void SetStep(ExpressionItem step)
    {
        m_step = step;
    }

    public void AddBody(ExecuteItem item)
    {
        m_block.Add(item);
    }

    @Override
    public void Dump(int leaderLenght)
    {
        String leader = GenerateLeader(leaderLenght);

        System.out.print(leader + "VbsFor<" + hashCode() + ">\r\n");

        if(m_initial!=null)
        {
            System.out.print(leader + "\tInitial Expression:\r\n");
            m_initial.Dump(leaderLenght + 2);
        }
        if(m_final!=null)
        {
            System.out.print(leader + "\tFinal Expression:\r\n");
            m_final.Dump(leaderLenght + 2);
        }
        if(m_step!=null)
        {
            System.out.print(leader + "\tStep:\r\n");
            m_step.Dump(leaderLenght+2);
        }
        if(m_var!=null)
        {
            System.out.print(leader + "\tControl Var:\r\n");
            m_var.Dump(leaderLenght+2);
        }

        if(m_block!=null)
        {
            System.out.print(leader + "\tCode:\r\n");
            m_block.Dump(leaderLenght+2);
        }
    }

    @Override
    public void Execute(IScriptRuntime rt) throws Exception
    {
        double dStep = 1;

        // The step defaults to 1. A null step skips the whole loop without touching the control
        // variable, a runtime object is an error, and anything else goes through SafeToDouble.
        if(m_step!=null)
        {
            Object stepRes = m_step.Evaluate(rt, EvaluatePurpose.EP_READ);

            if(stepRes==null)
                return;

            if(stepRes instanceof IRuntimeObject)
                throw new XoneScriptException(rt.GetMessage("SYS_MSG_VBS_INITVARNOTOBJECT", "VBS Runtime Error. Loop init expression cannot be evaluated to an object."), -1, this.getCodeLine());

            dStep = NumberUtils.SafeToDouble(stepRes);
        }

        //Check if we have to create the control variable

        IRuntimeObject controlVar = rt.GetNamedItem(m_var.GetName(), ItemPurpose.ITEM_PURPOSE_ASSIGN);

        if(controlVar == null)
        {
            rt.AddVariable(m_var.GetName(), null);

            controlVar = rt.GetNamedItem(m_var.GetName(), ItemPurpose.ITEM_PURPOSE_ASSIGN);

            if(controlVar == null)
                throw new XoneScriptException(rt.GetMessage("SYS_MSG_VBS_CANNOTCREATECTLVAR", "VBS Runtime Error. Cannot create loop control variable '{0}'.").replace("{0}",m_var.GetName()), -1, this.getCodeLine());
        }

        // The variable is cast to both IAssignable and IReadable, so an assignment lookup must
        // return an item implementing both.
        IAssignable assVar = (IAssignable)controlVar;
        IReadable readVar = (IReadable)controlVar;

        //Force the initial value
        Object initialResult = m_initial.Evaluate(rt, EvaluatePurpose.EP_READ);

        // A null initial value starts the loop at 0.
        assVar.AssignValue(initialResult==null ? 0D : initialResult);


        //Register this loop as a breakable block
        rt.getCurrentScope().SetBreakTarget(this);

        try
        {

            Object objResult = null;

            // The bound is evaluated before every pass, so changes made to it in the body take
            // effect; a bound that gives a runtime object leaves the while and ends in the error
            // thrown after it.
            while(!((objResult=m_final.Evaluate(rt, EvaluatePurpose.EP_READ)) instanceof IRuntimeObject))
            {

                double dResult = NumberUtils.SafeToDouble(objResult);

                objResult = readVar.getValue();
                if(objResult instanceof IRuntimeObject)
                    throw new XoneScriptException("Error de ejecución. El valor de la expresión final no puede ser un objeto.", -1, this.getCodeLine());

                double dVarValue = NumberUtils.SafeToDouble(objResult);

                // The loop runs while the variable is less than or equal to the bound when the
                // step is zero or positive, and while it is greater than or equal to the bound
                // when the step is negative.
                if(dStep>=0 ? dVarValue>dResult : dVarValue<dResult)
                    return;

                m_block.Execute(rt);

                //Stop when the block signaled an exit
                if(rt.getCurrentScope().getExitSignaled())
                    return;

                // A break ends the loop here. Its signal is cleared only when this loop is the
                // target; otherwise it is left for the enclosing block.
                if(rt.getCurrentScope().getBreakSignaled())
                {
                    if(rt.getCurrentScope().getBreakTarget().equals(this))
                        rt.getCurrentScope().BreakEnd();
                    return;
                }

                // The new value is based on the value read before the body ran, so any assignment
                // to the control variable inside the body is overwritten.
                assVar.AssignValue(dVarValue + dStep);
            }

            throw new XoneScriptException("Error de ejecución. La expresión final no puede ser un objeto.", -1, this.getCodeLine());
        }
        finally{
            rt.getCurrentScope().SetBreakTarget(null);

        }
    }
}
