package xone.scripting.vbscript;

import androidx.annotation.Nullable;

import com.pelvera.android.utils.LoggerManager;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IDebugger;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

/**
 * Ordered list of statements run in sequence; it also decides where the debugger stops on entering
 * and on each line.
 */
public class VbsBlock extends ExecuteItem
{
	protected Vector<ExecuteItem>	m_lines = new Vector<ExecuteItem>();
	protected boolean m_bDebuggable = true;
	protected boolean m_bBreakable = true;

	public VbsBlock(int	 startLine) { super (startLine);}

	public boolean getBreakable(){ return m_bBreakable; }
	public void setBreakable(boolean value){ m_bBreakable = value; }

	public void	Add(ExecuteItem line)
	{
		if (line != null)
		{
			m_lines.addElement(line);
		}
	}
	public void Clear()
	{
		m_lines.removeAllElements();
	}

	public void	Dump(int indent)
	{
		String leader = GenerateLeader(indent);
		String msg = leader + "CVbsBlock<" + hashCode() + ">\r\n";
		System.out.print(msg);
		ExecuteItem	cur;
		int	i;
		if (m_lines.size() > 0)
		{
			msg = leader + "\tLines:\r\n";
			System.out.print(msg);
			for (i = 0; i < m_lines.size(); i++)
			{
				cur = m_lines.elementAt(i);
				cur.Dump(indent + 2);
			}
		}
	}

	/**
	 * Runs each line in order, stopping early when an exit or break is signalled on the current
	 * scope.
	 */
	public void	Execute(IScriptRuntime rt) throws Exception
	{
		Object curScript = rt.getCurrentScope().getCurrentScript();
		String moduleName = curScript == null ? null : ((VbsScript) curScript).getModuleName();
		boolean bCreatedBlock = false;
		// "breakable" blocks stop at their first statement when no block is current or this
		// block is the current one; other blocks stop there only if the break propagates
		IDebugger dbg = m_bDebuggable ? rt.getDebugger() : null;
		
		if (dbg != null)
		{
			Object curBl = dbg.getCurrentBlock();
			boolean bBkPtHit = false;
			
			// A breakable block stops on entry when no block is current or it is the current one
			// itself.
			if (m_bBreakable)
			{
				if (curBl == null)
				{
					bBkPtHit = true;
				}
				else
				{
					bBkPtHit = ((VbsBlock) curBl).equals(this);
				}
			}
			else
			{
				bBkPtHit = dbg.getPropagateBreak(); // if this block is included in a sentence that must stop, then do it at the first statement of the block  
				// A non-breakable block with no stop pending claims the current-block slot, so it
				// must give it back on every way out.
				if (!bBkPtHit && curBl == null)
				{
					dbg.setCurrentBlock(this);
					bCreatedBlock = true;
				}
			}
			if (bBkPtHit)
			{
				dbg.InstructionCompleted();
			}
		}
		else
		{
			bCreatedBlock = false;
		}
		ExecuteItem	cur = null;

		for (int i = 0; i < m_lines.size(); i++)
		{
			cur = m_lines.elementAt(i);

			// Exit and break are checked before each line, so a signal raised by the previous line
			// stops this block before the next line runs.
			if (rt.getCurrentScope().getExitSignaled())
			{
				// Only the target block clears the signal; outer blocks still see it set and also
				// return.
				if (rt.getCurrentScope().getExitTarget().equals(this))
					rt.getCurrentScope().ExitComplete();
				// Stop debugging when we leave this block if needed
				if (bCreatedBlock && dbg != null)
					dbg.setCurrentBlock(null);
				return;
			}
			else if (rt.getCurrentScope().getBreakSignaled())
			{
				if (rt.getCurrentScope().getBreakTarget().equals(this))
					rt.getCurrentScope().BreakEnd();
				// Stop debugging when we leave this block if needed
				if (bCreatedBlock && dbg != null)
					dbg.setCurrentBlock(null);
				return;
			}
			rt.setCurrentCodeLine(cur.getCodeLine());

			// Refresh the debugger object in case the thread switched it to another line of execution
			dbg = m_bDebuggable ? rt.getDebugger() : null;

			boolean bBkPtHit = false;
			if (dbg != null)
			{
				if (!dbg.getBreakPending())
				{
					// Breakpoints are looked up by module and line, so a script with an empty
					// module name never hits a breakpoint.
					if (!StringUtils.IsEmptyString(moduleName) && dbg.CheckBreakpoint(moduleName, rt.getCurrentCodeLine()))
					{
						dbg.Break(dbg.getPropagateBreak());
					}
				}
				bBkPtHit = dbg.getBreakPending();
			}

			if (bBkPtHit)
			{
				dbg.InstructionReady();
				// Wait until the debugger resumes
				while (dbg.getBreakPending())
				{
					try
					{
						Thread.sleep(100);
						dbg = rt.getDebugger();
						if (dbg == null)
							break;
					}catch (InterruptedException e)
					{
						break;
					}
				}
			}
			LoggerManager.DebugLogVbs(moduleName, SafeGetLine(cur), cur.getCodeLine());
			try
			{
				cur.Execute(rt);
				if (dbg != null && bBkPtHit)
					dbg.InstructionCompleted();
			} 
			catch(XoneScriptException scriptErr)
			{
				
				// Errors are always recorded; they are rethrown only while error checking is on,
				// otherwise the next line runs.
				rt.RegisterError(scriptErr.getCode(), scriptErr.getMessage());
				if (rt.getCurrentScope().getErrorCheck())
				{
					if (bCreatedBlock && dbg != null)
						dbg.setCurrentBlock(null);
					throw scriptErr;
				}
				
			}
			catch (Exception e)
			{
				int errCode = -1;
				String errMsg = e.getMessage();
				// Some exceptions carry no message, so a fixed text is recorded and the stack
				// trace is printed instead.
				if (errMsg == null)
				{
					e.printStackTrace();
					errMsg = "Error, check stack trace for details";
				}

				if (e instanceof XoneGenericException)
					errCode = ((XoneGenericException)e).getCode();
				rt.RegisterError(errCode, errMsg);
				if (rt.getCurrentScope().getErrorCheck())
				{
					if (bCreatedBlock && dbg != null)
						dbg.setCurrentBlock(null);
					throw e;
				}
			}
		}
		// Stop debugging when we leave this block
		if (bCreatedBlock && dbg != null)
			dbg.setCurrentBlock(null);
		// Resets the line to -1 only on normal completion; the early returns above leave the last
		// line set.
		rt.setCurrentCodeLine(-1);
	}

	@Nullable
	private static String SafeGetLine(@Nullable ExecuteItem cur) {
		if (cur == null){
			return null;
		}

		return cur.getLine();
	}
}
