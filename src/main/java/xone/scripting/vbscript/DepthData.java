/*
 * Package-private holder of three plain fields, m_depth, m_prio and m_next, with no behavior.
 */
package xone.scripting.vbscript;

class DepthData {
	int m_depth;
	int m_prio;
	boolean m_next;
}
