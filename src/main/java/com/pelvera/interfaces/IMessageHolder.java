/*
 * Loads messages from an InputStream, reporting success as a boolean, then looks them up by code
 * and argument string.
 */
package com.pelvera.interfaces;

import java.io.InputStream;

public interface IMessageHolder
{
// Methods
boolean LoadMessageFile(InputStream inputStream);
String GetMessage(String strCode, String strArgs);
String getLanguage();
}
