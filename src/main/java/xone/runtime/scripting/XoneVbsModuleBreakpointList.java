/*
 * Keeps the breakpoint line numbers of one named module without duplicates; adding a present line
 * or removing an absent one does nothing.
 */
package xone.runtime.scripting;

import java.util.ArrayList;
import java.util.List;

public class XoneVbsModuleBreakpointList {

	private String m_strName;
	private List<Integer> m_lstBreakpoints;

	public XoneVbsModuleBreakpointList(String strName) {
		m_strName = strName;
		m_lstBreakpoints = new ArrayList<Integer>();
	}

	public void AddBreakpoint(int nLine) {
		if (!m_lstBreakpoints.contains(nLine)) {
			m_lstBreakpoints.add(nLine);
		}
	}

	public void RemoveBreakpoint(int nLine) {
		if (m_lstBreakpoints.contains(nLine)) {
			// Integer.valueOf selects remove(Object); remove(int) would treat the line number as a
			// list index.
			m_lstBreakpoints.remove(Integer.valueOf(nLine));
		}
	}

	public boolean CheckBreakpoint(int nLine) {
		return m_lstBreakpoints.contains(nLine);
	}

	public String getModuleName() {
		return m_strName;
	}

	/**
	 * Returns the internal list itself, so changes through it affect this object.
	 */
	public List<Integer> getBreakpoints() {
		return m_lstBreakpoints;
	}
}
