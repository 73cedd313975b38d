/*
 * Describes an error by number, description and failing SQL text, and can be cleared.
 */
package com.pelvera.interfaces;

public interface IXoneError {
    public int getNumber();
    public String getDescription();
    public void Clear();

    public String getFailedSql();
}
