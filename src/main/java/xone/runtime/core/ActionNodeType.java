/*
 * Integer codes for the two action node kinds, insert and delete.
 */
package xone.runtime.core;

public class ActionNodeType {
	 public static final int NODETYPE_INSERT = 1;
	 public static final int NODETYPE_DELETE = 2;
}
