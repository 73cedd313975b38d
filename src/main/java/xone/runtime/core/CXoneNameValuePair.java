/*
 * Mutable pair of a string name and an object value.
 */
package xone.runtime.core;

public class CXoneNameValuePair {
	 public String Name;
	 public Object Value;

    public CXoneNameValuePair(String sName, Object oValue){
        Name = sName;
        Value = oValue;
    }
}
