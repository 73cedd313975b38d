package xone.interfaces;

/**
 * Kind codes returned by IRuntimeTypeInfo.getType.
 */
public class RuntimeTypeInfoType {
	
	public static int RTTI_FUNCTION = 1;
	public static int RTTI_PROPERTY = 2;
}
