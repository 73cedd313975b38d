/*
 * Reads a value as a whole or at an array of integer indexes; both reads may throw.
 */
package com.pelvera.interfaces;

public interface IReadable
{
// Methods
Object getValue() throws Exception;
Object getValue(int[] intIndexes) throws Exception;
}
