/*
 * Script used to evaluate a watch expression. It runs its expression block as a normal script,
 * then reads the result variable that the block left in the current scope. It keeps the unwrapped
 * value for getResult and clears the variable.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ItemPurpose;

public class VbsWatchEvaluation extends VbsScript 
{
	public static final String WATCH_NAME = "###evaluate###";
	public static final String WATCH_RESULT = "xpr_debug_result";
	protected Object m_result;
	
	public VbsWatchEvaluation(int codeLine)
	{
		// After the super constructor, its plain block is replaced with an expression block, so
		// AddBody must be called only after construction.
		super(WATCH_NAME, codeLine);
		// force to create an expression block
		m_block = new VbsExpressionBlock(codeLine);
	}

	public Object getResult()
	{
		return m_result;
	}
	
	@Override
	public void Execute(IScriptRuntime runtime) throws Exception 
	{
		// The result variable is read only after the whole block has run in the current scope.
		super.Execute(runtime);
		// obtain the evaluation result (a bit tricky here)
		Object o = runtime.GetNamedItem(WATCH_RESULT, ItemPurpose.ITEM_PURPOSE_EVAL);
		// IReadable is checked before VbsVariant. If the item is neither, m_result is not updated
		// and keeps the previous evaluation's value.
		if (o instanceof IReadable)
			m_result = ((IReadable)o).getValue();
		else if (o instanceof VbsVariant)
			m_result = ((VbsVariant)o).getValue();
		// clear result
		runtime.getCurrentScope().SetNamedItem(WATCH_RESULT, null);
	}
}
