/*
 * Evaluates an expression stored as a stack of items in postfix order. Evaluate fills a working
 * copy through CopyAndReverse and walks it from index 0. Operands (VbsVariant) go onto a second
 * stack; function and method items pop their parameters, and for methods their target object, then
 * push one result back; any other item is evaluated alone and its result pushed. Only the last
 * item may be evaluated for writing, and the walk must leave exactly one value, which is unwrapped
 * when it is a VbsVariant.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Stack;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class VbsExpression extends ExpressionItem{

    protected ExpressionStack m_stack;

    public VbsExpression(int codeLine)
    {
        super(codeLine);

        m_stack = new ExpressionStack();
    }

    public void push(ExpressionItem item)
    {
        m_stack.push(item);
    }

    public ExpressionItem pop()
    {
        return m_stack.pop();
    }

    public ExpressionItem peek()
    {
        return m_stack.peek();
    }

    /**
     * Returns a new Vector with the items in the stack's index order; changing the vector leaves
     * the expression alone, though the items themselves are shared.
     */
    public Vector<ExpressionItem> ToList()
    {
        Vector<ExpressionItem> result = new Vector<ExpressionItem>();

        for(int i=0;i<m_stack.size();i++)
            result.addElement(m_stack.elementAt(i));

        return result;
    }

    public ExpressionStack GetStack()
    {
        return m_stack;
    }

    /**
     * Equal only when both stacks have the same size and the items at each index are equal by
     * their own equals; a null argument gives false.
     */
    public boolean equals(VbsExpression other)
    {
        if(other==null)
            return false;

        ExpressionStack otherStack = other.GetStack();

        if(otherStack.size() != m_stack.size())
            return false;

        for(int i=0;i<m_stack.size();i++)
        {
            if(!m_stack.elementAt(i).equals(otherStack.elementAt(i)))
                return false;
        }

        return true;
    }

    @Override
    public void Dump(int leaderLenght)
    {
        String leader = GenerateLeader(leaderLenght);

        System.out.print(leader + "VbsExpression::<" + hashCode() + ">\r\n");

        if(m_stack.size()>0)
        {
            System.out.print(leader + "\tItems:\r\n");

            for(int i=0;i<m_stack.size();i++)
                m_stack.elementAt(i).Dump(leaderLenght + 2);
        }
    }

    @Override
    public Object Evaluate(IScriptRuntime rt, int evaluationPurpose) throws Exception
    {
        // Items are read from auxStack starting at index 0, while stack holds intermediate values,
        // each kept as an ExpressionItem.
        Vector<ExpressionItem> auxStack = new Vector<ExpressionItem>();

        m_stack.CopyAndReverse(auxStack);

        int count = auxStack.size();
        Stack<ExpressionItem> stack = new Stack<ExpressionItem>();
        Object result = null;

        for(int i=0;i<count;i++)
        {
            ExpressionItem item = auxStack.elementAt(i);

            // Operands are pushed unevaluated, to be consumed by a later function or method item
            // or left as the final result.
            if(item instanceof VbsVariant)
            {
                stack.push(item);
                continue;
            }

            if(item instanceof VbsFunction)
            {
                VbsFunction func = (VbsFunction)item;

                // Only the last item of an expression evaluated for anything other than reading is
                // evaluated for writing. For example, with count 3 and EP_WRITE, items 0 and 1 get
                // EP_READ and item 2 gets EP_WRITE.
                int func_eval_purpose = EvaluatePurpose.EP_READ;

                if(evaluationPurpose == EvaluatePurpose.EP_READ)
                    func_eval_purpose = EvaluatePurpose.EP_READ;
                else if(i == (count-1))
                    func_eval_purpose = EvaluatePurpose.EP_WRITE;
                else
                    func_eval_purpose = EvaluatePurpose.EP_READ;


                result = EvaluateFunction(rt, func_eval_purpose, func, stack);

                // Plain results are wrapped in a VbsVariant with the item's code line, so the
                // working stack only ever holds ExpressionItem values.
                if(!(result instanceof ExpressionItem))
                    result = new VbsVariant(result, item.getCodeLine());

                stack.push((ExpressionItem)result);

                continue;
            }

            if(item instanceof VbsMethodExp)
            {
                VbsMethodExp expMethod = (VbsMethodExp)item;

                int func_eval_purpose = EvaluatePurpose.EP_READ;

                if(evaluationPurpose == EvaluatePurpose.EP_READ)
                    func_eval_purpose = EvaluatePurpose.EP_READ;
                else if(i == (count-1))
                    func_eval_purpose = EvaluatePurpose.EP_WRITE;
                else
                    func_eval_purpose = EvaluatePurpose.EP_READ;

                try
                {
                    result = EvaluateMethodExp(rt, func_eval_purpose, expMethod, stack);
                }
                catch(XoneScriptException xse)
                {
                    // E_SHOULDTRYDEFAULT makes the method fall back to a VbsMethodExpDefault
                    // further along whose object is this method expression; without one the error
                    // reports an incorrect function or property.
                    if(xse.getCode() == XoneScriptException.E_SHOULDTRYDEFAULT)
                    {
                        //Search for the first VbsMethodExpDefault that references this VbsMethodExp in the expression
                        VbsMethodExpDefault def = null;

                        // The search starts after the current item and stops at the first matching
                        // default; non-matching defaults are reset so a miss leaves def null.
                        for(int j=i+1;j<auxStack.size();j++)
                        {
                            ExpressionItem aux = auxStack.elementAt(j);
                            if(aux instanceof VbsMethodExpDefault)
                            {
                                def = (VbsMethodExpDefault)aux;
                                if(def.GetObject().equals(expMethod))
                                    break;
                                else
                                    def = null;
                            }
                        }

                        if(def==null)
                            throw new XoneScriptException(rt.GetMessage("SYS_MSG_VBS_INCORRECTFUNCPROP","VBS Runtime Error. Incorrect Function/Property '{0}'").replace("{0}",expMethod.GetName()), -1, this.getCodeLine());

                        //Change the Item Name in the VbsMethodExpDefault to Assigned Name
                        def.SetName(expMethod.GetName());

                        // Since the call threw, result still holds the value from the previous
                        // item, or null at the start; it is wrapped and pushed so the walk
                        // continues, with the default now named after this method.
                        if(!(result instanceof ExpressionItem))
                            result = new VbsVariant(result, item.getCodeLine());

                        stack.push((ExpressionItem)result);

                        continue;
                    }
                    else
                        throw xse;
                }

                // On a read, a result that is both a runtime object and a property manager is
                // replaced by its value, so later items see the property's value rather than the
                // property.
                if(evaluationPurpose==EvaluatePurpose.EP_READ || (evaluationPurpose == EvaluatePurpose.EP_WRITE && i<(count-1)))
                {
                    if(result instanceof IRuntimeObject && result instanceof IRuntimePropertyManager)
                    {
                        result = ((IRuntimePropertyManager)result).getValue();
                    }
                }
                else //Final item to be written to
                {

                    // The final item being written must give a runtime object that is also
                    // IAssignable, or the write is rejected.
                    if(!(result instanceof IRuntimeObject))
                        throw new XoneScriptException(rt.GetMessage("SYS_MSG_VBS_CANNOTWRITEFUNC","VBS Runtime Error. Result for function '{0}' cannot be written to.").replace("{0}",expMethod.GetName()), -1, this.getCodeLine());

                    if(!(result instanceof IAssignable))
                        throw new XoneScriptException(rt.GetMessage("SYS_MSG_VBS_CANNOTWRITEFUNC","VBS Runtime Error. Result for function '{0}' cannot be written to.").replace("{0}",expMethod.GetName()), -1, this.getCodeLine());

                }

                if(!(result instanceof ExpressionItem))
                    result = new VbsVariant(result, item.getCodeLine());

                stack.push((ExpressionItem)result);

                continue;
            }

            int itemPurpose = EvaluatePurpose.EP_WRITE;

            if(evaluationPurpose == EvaluatePurpose.EP_READ)
                itemPurpose = EvaluatePurpose.EP_READ;
            else if(i == (count-1))
                itemPurpose = EvaluatePurpose.EP_WRITE;
            else
                itemPurpose = EvaluatePurpose.EP_READ;


            result = item.Evaluate(rt, itemPurpose);

            if(!(result instanceof ExpressionItem))
                result = new VbsVariant(result, item.getCodeLine());

            stack.push((ExpressionItem)result);

            continue;
        }

        // Anything other than one leftover value, such as two operands with nothing consuming
        // them, means the items did not combine into a single result.
        if(stack.size()!=1)
            throw new XoneScriptException(rt.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEEXPR", "VBS Runtime Error. Expression cannot be evaluated."), -1, this.getCodeLine());

        result = stack.pop();

        if(result instanceof VbsVariant)
            return ((VbsVariant)result).getValue();

        return result;
    }

    /**
     * Applies a method expression to values popped off the working stack: first GetParamsCount
     * parameters, then the target object. When IsEvaluating is true they go into a fresh
     * EvaluateContext and expMethod is untouched. Otherwise they are stored on expMethod itself,
     * and after the call, whether it returns or throws, its eval parameters are cleared and its
     * previous object restored so the node can be evaluated again.
     */
    private Object EvaluateMethodExp(IScriptRuntime rt, int evalPurpose, VbsMethodExp expMethod, Stack<ExpressionItem> stack) throws Exception
    {
        Object result = null;

        // For example, GetParamsCount 2 with one value on the stack fails here, reporting the
        // name, expected 2 and available 1.
        if(expMethod.GetParamsCount()>stack.size())
            throw new XoneScriptException(rt.GetMessage("SYS_MSG_VBS_MISSINGPARAMS", "VBS Runtime Error. Missing parameters for Function '{0}'. Expected: {1} Available: {2}.").replace("{0}",expMethod.GetName()).replace("{1}", StringUtils.SafeToString(Integer.valueOf(expMethod.GetParamsCount()))).replace("{2}",StringUtils.SafeToString(Integer.valueOf(stack.size()))), -1, this.getCodeLine());


        if(expMethod.GetParamsCount()>0)
        {
            ExpressionItem var = null;
            EvaluateContext context = null ;

            boolean bCtx = expMethod.IsEvaluating();

            if(bCtx)
                context = expMethod.CreateEvalContext();

            // Parameters come off the top, so the first one added is the value pushed last.
            for(int j=0;j<expMethod.GetParamsCount();j++)
            {
                if(bCtx)
                    context.AddParam(stack.pop());
                else
                    expMethod.InsertEvalParams(stack.pop());
            }

            if(bCtx)
                context.SetObject(stack.pop());
            else
            {
                // The previous object is kept in var so it can be put back once the call is done.
                var = expMethod.GetObject();
                expMethod.SetObject(stack.pop());
            }

            if(bCtx)
                result = context.Evaluate(rt, evalPurpose);
            else
                try
                {
                    result = expMethod.Evaluate(rt, evalPurpose);
                }
                catch(Exception exc)
                {
                    expMethod.GetEvalParams().removeAllElements();
                    expMethod.SetObject(var);

                    throw exc;
                }

            if(!bCtx)
            {
                expMethod.GetEvalParams().removeAllElements();
                expMethod.SetObject(var);
            }
        }
        else
        {
            // With no parameters only the object is popped, and the eval parameters are cleared
            // after the call on success or failure.
            expMethod.SetObject(stack.pop());
            try
            {
                result = expMethod.Evaluate(rt, evalPurpose);
            }
            catch(Exception exc)
            {
                expMethod.GetEvalParams().removeAllElements();
                throw exc;
            }
            expMethod.GetEvalParams().removeAllElements();
        }

        return result;

    }

    /**
     * Applies a function item by popping GetParamsCount values as parameters. They go into a fresh
     * EvaluateContext when IsEvaluating is true, or else into the function's own eval parameters,
     * which are cleared after the call whether it returns or throws. No target object is popped,
     * and with zero parameters the stack is not touched.
     */
    private Object EvaluateFunction(IScriptRuntime rt, int evalPurpose, VbsFunction func, Stack<ExpressionItem> stack) throws Exception
    {
        Object result = null;

        if(func.GetParamsCount()>stack.size())
            throw new XoneScriptException(rt.GetMessage("SYS_MSG_VBS_MISSINGPARAMS", "VBS Runtime Error. Missing parameters for Function '{0}'. Expected: {1} Available: {2}.").replace("{0}",func.GetName()).replace("{1}", StringUtils.SafeToString(Integer.valueOf(func.GetParamsCount()))).replace("{2}",StringUtils.SafeToString(Integer.valueOf(stack.size()))), -1, this.getCodeLine());


        if(func.GetParamsCount()>0)
        {
            EvaluateContext context = null ;

            boolean bCtx = func.IsEvaluating();

            if(bCtx)
                context = func.CreateEvalContext();

            for(int j=0;j<func.GetParamsCount();j++)
            {
                if(bCtx)
                    context.AddParam(stack.pop());
                else
                    func.InsertEvalParams(stack.pop());
            }

            if(bCtx)
                result = context.Evaluate(rt, evalPurpose);
            else
                try
                {
                    result = func.Evaluate(rt, evalPurpose);
                }
                catch(Exception exc)
                {
                    func.GetEvalParams().removeAllElements();
                    throw exc;
                }

            if(!bCtx)
                func.GetEvalParams().removeAllElements();
        }
        else
            result = func.Evaluate(rt, evalPurpose);

        return result;
    }
}
