/*
 * Exposes a current context through one method as an untyped Object.
 */
package com.pelvera.interfaces;

public interface ILocale
{
// Methods
Object currentContext();
}
