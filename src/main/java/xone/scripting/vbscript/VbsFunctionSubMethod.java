/*
 * Executes a call to a named method, function or sub with a fixed parameter count. Execute first
 * finds the receiver, either by evaluating m_host and unwrapping property values, or by looking up
 * m_name in the runtime when there is no host. It then evaluates the first m_nParams parameter
 * expressions for reading and invokes m_name as a method on the receiver. A missing receiver is
 * registered with the runtime as an error before it is thrown.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.InvokeType;
import xone.interfaces.ItemPurpose;
import xone.interfaces.VbsNode;
import xone.interfaces.XoneScriptException;

public class VbsFunctionSubMethod  extends ExecuteItem{

    protected String m_name;				//Object Name or Method Name
    protected int m_nParams;                //Number of parameters

    protected ExpressionItem m_host;				//Object for the Method

    /**
     * Execute reads as many entries as m_nParams, not the vector's size, so the vector must hold
     * at least that many.
     */
    protected Vector<ExpressionItem> m_expParams;           //Parameters for the function OR array subscripts

    public VbsFunctionSubMethod(String sName, int nParams, int codeLine)
    {
        super(codeLine);

        m_name = sName;
        m_nParams = nParams;
        m_host = null;
        m_expParams = new Vector<ExpressionItem>();
    }

    /**
     * Appends the given items after any already held, whereas CopyExpParams replaces them.
     */
    public void Add(Vector<ExpressionItem> params)
    {
        for(int i=0;i<params.size();i++)
            m_expParams.addElement(params.elementAt(i));
    }

    int GetParamsCount()
    {
        return m_nParams;
    }

    String GetName(){ return m_name;}

    void SetName(String newName)
    {
        m_name = newName;
    }

    void CopyExpParams(Vector<ExpressionItem> expParams)
    {
        m_expParams.removeAllElements();

        for(int i=0;i<expParams.size();i++)
            m_expParams.addElement(expParams.elementAt(i));
    }

    Vector<ExpressionItem> GetExpParams(){ return m_expParams;}

    @Override
    public void Dump(int leaderLenght)
    {
        String leader = GenerateLeader(leaderLenght);

        System.out.print(leader + "VbsFunctionSubMethod<" + hashCode() + "> Name: " + m_name + "  Params: " + m_nParams + "\r\n");

        if(m_host!=null)
        {
            System.out.print(leader + "\tHost:\r\n");
            m_host.Dump(leaderLenght+2);
        }

        if(m_expParams.size()>0)
        {
            System.out.print(leader + "\texpParams:\r\n");

            for(int i=0;i<m_expParams.size();i++)
                m_expParams.elementAt(i).Dump(leaderLenght+2);
        }
    }

    @Override
    public void Execute(IScriptRuntime rt) throws Exception
    {
        IRuntimeObject item = null;

        if(m_host!=null)
        {

            Object eval_result = m_host.Evaluate(rt, EvaluatePurpose.EP_READ);

            // A null host value reports that an object was expected, adding the variable name when
            // the host is a VbsVar and its line text and number when it is a VbsNode.
            if(eval_result==null)
            {
                String rtError = "VBScript evaluator error, object expected.";

                if(m_host instanceof VbsVar)
                    rtError +="\nUse of empty variable " + ((VbsVar)m_host).GetName();

                if(m_host instanceof VbsNode)
                {
                    rtError +="\nIn line: " + m_host.getLine();
                    rtError +="\nLine number: " + m_host.getCodeLine();
                }

                rt.RegisterError(-1, rtError);
                throw new XoneScriptException(rtError, -1, rt.getCurrentCodeLine());
            }

            if(eval_result instanceof IRuntimeObject)
            {
                item = (IRuntimeObject)eval_result;

                // A property manager is replaced by its value when that value is a runtime object.
                // A null value leaves no receiver, and any other value keeps the property manager
                // as the receiver.
                if(item instanceof IRuntimePropertyManager)
                {
                    eval_result = ((IRuntimePropertyManager)item).getValue();
                    if(eval_result instanceof IRuntimeObject)
                        item = (IRuntimeObject)eval_result;
                    else if(eval_result==null)
                        item = null;
                }
            }
            else
                item = null;

            // Hosts that give no runtime object, such as a plain number, end here.
            if(item==null)
            {
                rt.RegisterError(-1, "VBS Runtime Error. Object expected");
                throw new XoneScriptException("VBS Runtime Error. Object expected", -1, rt.getCurrentCodeLine());

            }

        }
        else
        {
            // Without a host, the name itself is resolved in the runtime for evaluation.
            item = rt.GetNamedItem(m_name, ItemPurpose.ITEM_PURPOSE_EVAL);

            if(item==null)
            {
                String strMessage = rt.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}",m_name);
                rt.RegisterError(-1, strMessage);
                throw new XoneScriptException(strMessage, -1, rt.getCurrentCodeLine());
            }
        }

        Object[] objParams = null;

        // With no parameters, Invoke gets a null array rather than an empty one.
        if(m_nParams>0)
        {
            objParams = new Object[m_nParams];

            // Parameters are evaluated left to right, after the receiver has been found.
            for(int i=0;i<m_nParams;i++)
            {
                Object result = m_expParams.elementAt(i).Evaluate(rt, EvaluatePurpose.EP_READ);
                objParams[i] = result;
            }
        }

        item.Invoke(m_name, InvokeType.INVOKE_TYPE_METHOD, objParams);
    }
}
