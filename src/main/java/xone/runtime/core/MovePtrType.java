/*
 * Holds integer codes 1 to 4 for moving a pointer: first, last, next and previous.
 */
package xone.runtime.core;

public class MovePtrType
{
	public static final int MOVE_PTR_FIRST 	= 1;
	public static final int MOVE_PTR_LAST 	= 2;
	public static final int MOVE_PTR_NEXT 	= 3;
	public static final int MOVE_PTR_PREV 	= 4;
}
