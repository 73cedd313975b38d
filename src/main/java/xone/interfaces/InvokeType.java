/*
 * Call kinds for invoking a member: a plain method, a property set or a property get.
 */
package xone.interfaces;

public class InvokeType {
	
	public static final int INVOKE_TYPE_METHOD = 0;
	public static final int INVOKE_TYPE_PROPERTY_SET = 1;
	public static final int INVOKE_TYPE_PROPERTY_GET = 2;
}
