/*
 * Reads and writes one value; either operation may throw any Exception.
 */
package com.pelvera.interfaces;

public interface IArrayEvaluator {

	void AssignValue(Object newValue) throws Exception;

	Object getValue() throws Exception;
}
