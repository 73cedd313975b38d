/*
 * Assigns a value outright or at given array indices; both may throw.
 */
package com.pelvera.interfaces;

public interface IAssignable {
    void AssignValue(Object objValue)
            throws Exception;

    void AssignValue(Object objValue, int[] arrayIndices)
            throws Exception;
}
